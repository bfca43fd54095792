/*
 * Answers the book's HTTP requests on a worker thread. Each worker blocks on the queue it shares
 * with the server and takes a FlashSocket already sorted into a RequestType. It brackets the
 * answer with requestBegin and requestEnd, writes one HTTP/1.1 response and closes the socket.
 * File requests read from books/ and decrypt content, while fscommands go through command, which
 * calls SyncAccess, Hybrid, BookSettings and the open panel. command returns a type/value pair
 * that FlashSocket.getReturn wraps. An Exit request starts the shutdown path only after its own
 * answer has been sent.
 */
package alroria.server;

import alroria.BookSettings;
import alroria.Hybrid;
import alroria.Main;
import alroria.UserInfo;
import alroria.crypt.Crypt;
import alroria.frames.BlockingJDialog;
import alroria.frames.DialogResult;
import alroria.system.MySystem;
import alroria.util.Callbackable;
import alroria.util.Utils;
import alroria.webservices.AuthenticationResult;
import alroria.webservices.SyncAccess;
import alroria.xml.XmlDoc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;

import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Element;

/**
 * Worker that takes the book's requests from its queue, until a Kill, and answers each: a file of
 * the book, the cross-domain policy, or an fscommand, whose answer is the callback of
 * FlashSocket.getReturn.
 */
public class FlashRequest extends Thread {

	/**
	 * The policy lets Flash content served from localhost load data from this server.
	 */
	private static final String CROSS_DOMAIN = "<?xml version=\"1.0\"?><cross-domain-policy>"
			+ "<allow-access-from domain=\"localhost\"/></cross-domain-policy>";
	/**
	 * Shared by every command that only reports success, so the array must not be changed.
	 */
	private static final String[] TRUE = { "boolean", "true" };

	private final FlashServer server;
	private final BlockingQueue<FlashSocket> queue;
	/**
	 * Volatile because abortGet reads it from another thread; it is null whenever no request is
	 * being answered.
	 */
	private volatile FlashSocket current;
	/**
	 * Starts as Unknown, is set from each socket taken, and is read by getRequestType from other
	 * threads.
	 */
	private volatile RequestType requestType = RequestType.Unknown;

	public FlashRequest(FlashServer server, BlockingQueue<FlashSocket> queue, String name) {
		super(name);
		this.server = server;
		this.queue = queue;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	/**
	 * Closes the request in progress, if any.
	 */
	public void abortGet() {
		// Reads the field once into a local, so a reset to null in run cannot happen between the
		// null check and the close.
		FlashSocket socket = current;
		if (socket == null)
			return;
		try {
			socket.close();
		} catch (IOException e) {
			MySystem.err.println(getName() + ": abort failed.");
		}
	}

	@Override
	public void run() {
		while (true) {
			FlashSocket socket;
			try {
				// Blocks until a request arrives; an interrupt ends the worker.
				socket = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			requestType = socket.getRequestType();
			// A Kill socket only stops the worker: it returns before setting current or calling
			// requestBegin, so no answer is written.
			if (requestType == RequestType.Kill)
				return;
			current = socket;
			server.requestBegin(this);
			try {
				answer(socket);
			} catch (Exception e) {
				MySystem.err.println(getName() + ": " + requestType + " failed: " + e);
			} finally {
				// current is cleared before the close so abortGet no longer targets this socket.
				// The close and requestEnd also run when the answer threw, so every requestBegin
				// is matched by a requestEnd.
				current = null;
				try {
					socket.close();
				} catch (IOException e) {
				}
				server.requestEnd(this);
			}
			// Checked only after the answer was written and the socket closed, so the book gets
			// its reply before the program may end.
			if (requestType == RequestType.Exit)
				exit();
		}
	}

	private void answer(FlashSocket socket) throws IOException {
		switch (requestType) {
		case FileLoad:
			loadFile(socket);
			return;
		case CrossDomain:
			send(socket, "200 OK", "text/xml", CROSS_DOMAIN.getBytes(StandardCharsets.UTF_8));
			return;
		// A request that could not be sorted gets the bare no-callback value as plain text, not a
		// wrapped callback.
		case Unknown:
			send(socket, "200 OK", "text/plain", Main.FLASH_NO_CALLBACK.getBytes(StandardCharsets.UTF_8));
			return;
		default:
			// Every other type is an fscommand: ret[0] is the type and ret[1] the value, so
			// {"boolean","true"} becomes the argument named return.
			String[] ret = command(socket);
			send(socket, "200 OK", "text/plain; charset=UTF-8",
					socket.getReturn(ret[0], ret[1], "return").getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Runs the book's command; answers its return type and value.
	 */
	private String[] command(FlashSocket socket) {
		switch (requestType) {
		case AuthenticateSession:
			return number(SyncAccess.authenticateUserSession().value);
		case Settings:
			return string(settings());
		case ThemeColor:
			// The first parameter is an HTML color string; the color is stored in the book
			// settings and also applied to the open panel at once.
			RGB rgb = Utils.htmlColor2RGB(socket.getParam(0));
			BookSettings.setThemeColor(rgb);
			Main.getSwfPanel().setThemeColor(rgb);
			return TRUE;
		case IsBrowserOpen:
			return bool(Main.getSwfPanel().isWebLinkVisible());
		case OpenWebLink:
			return openWeblink(socket.getParam(0));
		case CloseBrowser:
			Main.getSwfPanel().showWeblinkBrowser(false, "about:blank");
			return TRUE;
		case OpenLmsSite:
			return openWeblink(SyncAccess.LmsUrl);
		case OpenTestSite:
			return openWeblink(SyncAccess.TestUrl);
		case OpenUpdateSite:
			return openWeblink(SyncAccess.UpdateSiteUrl);
		case OpenSurpriseSite:
			return openWeblink(SyncAccess.SurpriseUrl);
		case openBBSite:
			return openWeblink(SyncAccess.BBSiteURL);
		case openDictionarySite:
			return openWeblink(SyncAccess.DictionarySiteURL);
		case isExistsBBSite:
			// True exactly when the configured BB site URL is not an empty string.
			return bool(!SyncAccess.BBSiteURL.isEmpty());
		case Minimize:
			Main.getSwfPanel().minimize(false);
			return TRUE;
		case CheckRes:
			// The path is relative to the open book's folder; for example, book 101 with
			// content/xmls/version.xml checks books/101/content/xmls/version.xml.
			return bool(new File("books/" + BookSettings.getBookID() + "/" + socket.getParam(0)).exists());
		case GetState:
			// The sixth parameter counts as true for "true" or "1"; any other text is false.
			return string(SyncAccess.getState(UserInfo.userID, intParam(socket, 0), intParam(socket, 1),
					intParam(socket, 2), intParam(socket, 3), intParam(socket, 4),
					"true".equals(socket.getParam(5)) || "1".equals(socket.getParam(5))));
		case SaveState:
			return number(SyncAccess.saveState(UserInfo.userID, intParam(socket, 0), intParam(socket, 1),
					socket.getParam(2), intParam(socket, 3), intParam(socket, 4), intParam(socket, 5), false));
		case DeleteState:
			return string(SyncAccess.deleteState(UserInfo.userID, intParam(socket, 0), intParam(socket, 1),
					socket.getParam(2), intParam(socket, 3), intParam(socket, 4), intParam(socket, 5), false));
		case GetBookData:
			return string(SyncAccess.getBookDataBySession(BookSettings.getBookID()));
		case GetStudentsScore:
			return string(SyncAccess.getStudentScore(UserInfo.userID, intParam(socket, 0), intParam(socket, 1),
					intParam(socket, 2), intParam(socket, 3)));
		case GetAlerts:
			return string(SyncAccess.getAlerts(UserInfo.userID));
		case InsertWeblink:
			return string(SyncAccess.insertWebLink(socket.getParam(0), intParam(socket, 1), UserInfo.userID,
					socket.getParam(2)));
		case UpdateWeblink:
			SyncAccess.updateWeblink(socket.getParam(0), intParam(socket, 1), UserInfo.userID, socket.getParam(2),
					intParam(socket, 3));
			return TRUE;
		case DeleteWeblink:
			SyncAccess.deleteWeblink(UserInfo.userID, intParam(socket, 0));
			return TRUE;
		case getSavingBarState:
			// Percentage of the activity allowance used, rounded up; for example, 1 used of 40
			// gives 2.5, and ceil gives 3. The float cast keeps the division from truncating to 0.
			// A maximum of 0 gives Infinity (or NaN for 0/0), which the int cast turns into
			// Integer.MAX_VALUE (or 0).
			return number((int) Math.ceil(((float) Hybrid.getUsedActivityCount() / UserInfo.getMaxActivityCount()) * 100));
		case IsOnline:
			SyncAccess.connect();
			return bool(!Main.isOffline());
		case AbortGets:
			server.abortGets();
			return TRUE;
		default: // Exit: the program ends once the answer is sent
			return TRUE;
		}
	}

	private static String[] bool(boolean value) {
		return new String[] { "boolean", String.valueOf(value) };
	}

	private static String[] number(int value) {
		return new String[] { "number", String.valueOf(value) };
	}

	private static String[] string(String value) {
		return new String[] { "string", value };
	}

	private static int intParam(FlashSocket socket, int index) {
		// A null or non-numeric parameter throws NumberFormatException; run logs it, and the
		// socket closes with nothing written.
		return Integer.parseInt(socket.getParam(index));
	}

	private String[] openWeblink(String url) {
		Main.getSwfPanel().showWeblinkBrowser(true, url);
		return TRUE;
	}

	private String settings() {
		// Builds a single <Settings/> element with one attribute per value; String.valueOf turns a
		// null object field into the text "null" instead of throwing.
		XmlDoc doc = new XmlDoc("<Settings/>");
		Element settings = (Element) doc.getFirstChild();
		doc.addAttribute(settings, "UserID", String.valueOf(UserInfo.userID));
		doc.addAttribute(settings, "UserType", String.valueOf(UserInfo.type));
		doc.addAttribute(settings, "UserTypeName", UserInfo.getStringType());
		doc.addAttribute(settings, "FirstName", String.valueOf(UserInfo.firstName));
		doc.addAttribute(settings, "LastName", String.valueOf(UserInfo.lastName));
		doc.addAttribute(settings, "ResourcesBasePath", String.valueOf(UserInfo.resBasePath));
		doc.addAttribute(settings, "IsHybrid", String.valueOf(UserInfo.getIsHybrid()));
		doc.addAttribute(settings, "MaxActivityCount", String.valueOf(UserInfo.getMaxActivityCount()));
		doc.addAttribute(settings, "BookID", String.valueOf(BookSettings.getBookID()));
		doc.addAttribute(settings, "BookVersion", String.valueOf(BookSettings.getBookVersion()));
		doc.addAttribute(settings, "ContentVersion", String.valueOf(BookSettings.getContentVersion()));
		doc.addAttribute(settings, "ContentLatestVersion", String.valueOf(BookSettings.getContentLatestVersion()));
		doc.addAttribute(settings, "ContentNeedUpdate", String.valueOf(BookSettings.needUpdate()));
		doc.addAttribute(settings, "ValidTill", String.valueOf(BookSettings.getValidTill()));
		doc.addAttribute(settings, "DisabledTabs", String.valueOf(BookSettings.getDisabledTabs()));
		doc.addAttribute(settings, "Width", String.valueOf(BookSettings.getSize().x));
		doc.addAttribute(settings, "Height", String.valueOf(BookSettings.getSize().y));
		doc.addAttribute(settings, "AppVersion", SyncAccess.getAppVersion());
		doc.addAttribute(settings, "AppNeedUpdate", String.valueOf(SyncAccess.appNeedUpdate()));
		doc.addAttribute(settings, "IsOffline", String.valueOf(Main.isOffline()));
		return doc.toXMLString();
	}

	/**
	 * Answers a file under books/, decrypted with the open book's key where it lies in a book's
	 * content folder; 404 where it cannot be read.
	 */
	private void loadFile(FlashSocket socket) throws IOException {
		String path = socket.getPath();
		byte[] data;
		try {
			data = Utils.readAllBytes(path);
			// Only files inside a book's content folder are decrypted, and matches needs the whole
			// path to fit. For example, books/101/content/page.xml is decrypted but
			// books/101/index.html is not. With doEncryptions off, every file is served as stored.
			if (Main.doEncryptions && path.matches("books/[^/]+/content/.+"))
				data = Crypt.Decrypt(data, BookSettings.getCryptKey());
		} catch (IOException e) {
			MySystem.out.println("Not found: " + path);
			send(socket, "404 Not Found", "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Flash files get their type set by hand and the rest are guessed from the extension, so
		// .xml gives application/xml. An unknown extension falls back to application/octet-stream.
		String type = path.endsWith(".swf") ? "application/x-shockwave-flash" : URLConnection.guessContentTypeFromName(path);
		send(socket, "200 OK", type == null ? "application/octet-stream" : type, data);
	}

	private void send(FlashSocket socket, String status, String contentType, byte[] body) throws IOException {
		OutputStream out = socket.getSocket().getOutputStream();
		// Headers are encoded as ISO-8859-1. Content-Length is the body's byte count, not its
		// character count, and Connection: close matches the close that run always does.
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + contentType + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/**
	 * After the Exit answer: a user with changes still queued while online may stay to send them;
	 * else the program ends once no request runs.
	 */
	private void exit() {
		// When offline or with nothing queued, the user is not asked.
		if (!Main.isOffline() && Hybrid.hasStatesInQueue()) {
			AuthenticationResult pending = AuthenticationResult.PendingChanges;
			DialogResult result = new BlockingJDialog("Error (" + pending.value + ")", pending.message).popup();
			// YES starts sending the queue and returns without adding the idle notifier, so this
			// path does not end the program.
			if (result == DialogResult.YES) {
				Hybrid.sendOfflineQueue();
				return;
			}
		}
		// The callback ignores its arguments: any call ends the program with status 0.
		server.addIdleNotifier(new Callbackable() {
			public void callback(Object sender, Object result, Object token) {
				MySystem.exit(0);
			}
		});
	}
}
