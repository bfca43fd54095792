package alroria.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import alroria.BookSettings;
import alroria.Hybrid;
import alroria.Main;
import alroria.ServiceTestBase;
import alroria.crypt.Crypt;
import alroria.util.Utils;
import alroria.webservices.AuthenticationResult;
import alroria.webservices.SyncAccess;
import alroria.xml.XmlDoc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import standin.ServiceStandIn;

/**
 * The local server as the book reaches it, joined as Main joins it, with the student logged in and
 * book 101 open.
 */
public class FlashServerTest extends ServiceTestBase {

	private static FlashServer server;
	private static String base;

	@BeforeClass
	public static void startServer() {
		// Set before the server starts, since every book URL carries it right after the port.
		Main.sessionUUID = UUID.randomUUID().toString();
		server = new FlashServer(false);
		server.tryToListen();
		server.startWorkers();
		new Thread(server).start();
		base = "http://localhost:" + server.getPort() + "/" + Main.sessionUUID + "/";
	}

	@Before
	public void openBook() throws IOException {
		Utils.writeAllBytes("books/101/content/xmls/version.xml",
				Crypt.Encrypt("<Version version=\"1.0\"/>".getBytes(StandardCharsets.UTF_8), "book101key"));
		login("student", "student1");
		SyncAccess.enterBook(101, false);
		BookSettings.setCryptKey("book101key");
		BookSettings.setBookID(101);
		BookSettings.setContentLatestVersion("1.1");
		BookSettings.setValidTill("2099-12-31");
		BookSettings.setBookVersion(1);
		BookSettings.setDisabledTabs("");
	}

	@Test
	public void takesTheNextPortWhen8081IsBusy() throws IOException {
		ServerSocket busy = null;
		// If the shared server does not hold 8081, the test takes that port itself, so 8081 is
		// busy either way. The new server must then land on a port from 8082 to 8089.
		if (server.getPort() != 8081)
			busy = new ServerSocket(8081);
		FlashServer other = new FlashServer(false);
		other.tryToListen();
		// Closed at once; only the port it chose is checked.
		other.close();
		if (busy != null)
			busy.close();
		assertNotEquals(8081, other.getPort());
		assertTrue(other.getPort() > 8081 && other.getPort() <= 8089);
	}

	@Test
	public void servesTheBooksFilesDecryptingItsContent() throws IOException {
		Utils.writeAllBytes("books/101/content/page.xml",
				Crypt.Encrypt("<Page n=\"1\"/>".getBytes(StandardCharsets.UTF_8), "book101key"));
		// The query string does not stop the file from being found; the XML comes back decrypted,
		// with its type guessed from .xml.
		HttpURLConnection page = get(base + "books/101/content/page.xml?v=2");
		assertEquals(200, page.getResponseCode());
		assertEquals("application/xml", page.getContentType());
		assertEquals("<Page n=\"1\"/>", read(page.getInputStream()));

		assertEquals(404, get(base + "books/101/content/missing.xml").getResponseCode());
	}

	@Test
	public void answersTheCrossDomainPolicy() throws IOException {
		// The policy is requested at the server root, without the session segment.
		String policy = read(get("http://localhost:" + server.getPort() + "/crossdomain.xml").getInputStream());
		assertEquals("localhost", new XmlDoc(policy).doXPath("/cross-domain-policy/allow-access-from/@domain").item(0).getNodeValue());
	}

	@Test
	public void answersACommandThroughItsCallbackOrWithNoCallback() throws IOException {
		String answer = fscommand("AuthenticateSession", "onAuth");
		XmlDoc doc = new XmlDoc(answer.substring("params_str=".length()));
		assertEquals("onAuth", ((Element) doc.getFirstChild()).getAttribute("name"));
		assertEquals("number", ((Element) doc.doXPath("//arg[@name='return']").item(0)).getAttribute("type"));
		assertEquals("0", returned(answer));

		assertEquals("true", returned(fscommand("isExistsBBSite", "cb")));
		assertEquals("true", returned(fscommand("CheckRes", "cb", "content/xmls/version.xml")));
		// An empty callback name, or an unknown command, gets the bare no-callback value instead
		// of a params_str answer.
		assertEquals(Main.FLASH_NO_CALLBACK, fscommand("CheckRes", "", "content/xmls/version.xml"));
		assertEquals(Main.FLASH_NO_CALLBACK, fscommand("NoSuchCommand", "cb"));
	}

	@Test
	public void savesGetsAndDeletesToolbarStatesThroughTheService() throws IOException {
		String state = toolbarState("note-1");
		// The arguments follow SaveState's order in FlashRequest: two ints, the state XML, then
		// three ints. An answer of 0 is a successful save.
		assertEquals("0", returned(fscommand("SaveState", "cb", "1", "4", state, "5", "-1", "0")));
		assertTrue(SyncAccess.getState(2, 1, 4, 5, -1, 0, true).contains("note-1"));
		assertTrue(returned(fscommand("GetState", "cb", "1", "4", "5", "-1", "0", "true")).contains("note-1"));
		assertTrue(returned(fscommand("GetBookData", "cb")).contains("<HasToolbar><Page Number=\"5\"/></HasToolbar>"));

		// DeleteState answers the key it removed. Afterwards GetState, given "1" as its flag,
		// returns an empty ToolbarStates element.
		assertEquals("note-1", returned(fscommand("DeleteState", "cb", "1", "4", "note-1", "5", "-1", "0")));
		assertEquals("<ToolbarStates></ToolbarStates>", returned(fscommand("GetState", "cb", "1", "4", "5", "-1", "0", "1")));
	}

	@Test
	public void toolbarStateOfAUserWhoIsNotHybridIsSavedInTheService() throws IOException {
		login("teacher", "teacher1");
		String state = toolbarState("teacher-1");
		assertEquals("0", returned(fscommand("SaveState", "cb", "2", "4", state, "5", "-1", "0")));
		assertTrue(SyncAccess.getState(2, 2, 4, 5, -1, 0, true).contains("teacher-1"));
		// For this user the delete answers -1, where the student's delete answered the removed
		// key.
		assertEquals("-1", returned(fscommand("DeleteState", "cb", "2", "4", "teacher-1", "5", "-1", "0")));

		// After the session key is replaced, the next save answers InvalidSessionKey's value
		// instead of 0.
		SyncAccess.setSessionKey("expired");
		assertEquals(String.valueOf(AuthenticationResult.InvalidSessionKey.value),
				returned(fscommand("SaveState", "cb", "2", "4", toolbarState("teacher-2"), "5", "-1", "0")));
	}

	@Test
	public void keepsTheNewestTenToolbarStatesOfAContentApartFromOtherContents() {
		// The trailing dash in each key stops note-1- from matching inside note-10- or note-12-.
		// Of twelve saves only the newest ten are expected, so note-2- must be gone, and the save
		// with 10 as its third argument must not appear among these states.
		for (int i = 1; i <= 12; i++)
			Hybrid.saveState(5, -1, 1, 4, toolbarState("note-" + i + "-"), false);
		Hybrid.saveState(5, -1, 10, 4, toolbarState("other-content"), false);

		String states = Hybrid.getState(5, -1, 1, 4);
		assertTrue(states, states.contains("note-12-") && states.contains("note-10-"));
		assertFalse(states, states.contains("note-2-") || states.contains("other-content"));
		// Older states come first in the answer: note-9- comes before note-10-.
		assertTrue(states, states.indexOf("note-9-") < states.indexOf("note-10-"));
	}

	@Test
	public void anUnreadableQueueFileEndsTheSending() throws Exception {
		Utils.writeAllBytes(Hybrid.getHybridBookDir() + "queue/1_4_7_-1_0.xml", "damaged".getBytes(StandardCharsets.UTF_8));
		Hybrid.sendOfflineQueue();
		// The first pause lets the sending thread start; the loop then waits up to 5 seconds for
		// it to finish.
		Thread.sleep(300);
		for (int i = 0; i < 50 && sendingQueue(); i++)
			Thread.sleep(100);
		assertFalse(sendingQueue());
	}

	private static boolean sendingQueue() {
		// Detects the sender when any live thread's stack holds a frame from a nested or anonymous
		// class of Hybrid, that is, a class name starting with alroria.Hybrid$.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(frame -> frame.getClassName().startsWith("alroria.Hybrid$"));
	}

	@Test
	public void settingsCarryTheUserAndTheOpenBook() throws IOException {
		Element settings = (Element) new XmlDoc(returned(fscommand("Settings", "cb"))).getFirstChild();
		assertEquals("1", settings.getAttribute("UserID"));
		assertEquals("Student", settings.getAttribute("UserTypeName"));
		assertEquals("true", settings.getAttribute("IsHybrid"));
		assertEquals("101", settings.getAttribute("BookID"));
		// Book version 1 is reported as WV, so the Settings answer carries a name rather than the
		// number.
		assertEquals("WV", settings.getAttribute("BookVersion"));
		// True because the version file says 1.0 and the latest version was set to 1.1.
		assertEquals("true", settings.getAttribute("ContentNeedUpdate"));
		assertEquals(String.valueOf(BookSettings.getSize().x), settings.getAttribute("Width"));
		assertEquals("false", settings.getAttribute("IsOffline"));
	}

	@Test
	public void hybridUserSavesWhileTheServiceIsDownAndSendsTheQueueLater() throws Exception {
		service.stop();
		assertEquals("false", returned(fscommand("IsOnline", "cb")));
		String state = toolbarState("offline-1");
		assertEquals("0", returned(fscommand("SaveState", "cb", "1", "4", state, "7", "-1", "0")));
		assertTrue(Hybrid.hasStatesInQueue());
		assertTrue(Hybrid.hasQueue(7, -1, 0, 4));
		assertEquals("2", returned(fscommand("getSavingBarState", "cb")));
		assertEquals("0", returned(fscommand("SaveState", "cb", "1", "4", toolbarState("offline-2"), "7", "-1", "0")));
		assertEquals("offline-2", returned(fscommand("DeleteState", "cb", "1", "4", "offline-2", "7", "-1", "0")));
		File queue = new File(Hybrid.getHybridBookDir() + "queue/");
		// Two saves and one delete leave three files in the queue directory.
		assertEquals(3, queue.list().length);

		service = ServiceStandIn.start(8090, DATA);
		SyncAccess.connect();
		login("student", "student1");
		Hybrid.sendOfflineQueue();
		// Waits up to 10 seconds for the sender to empty the queue directory.
		for (int i = 0; i < 100 && queue.list().length > 0; i++)
			Thread.sleep(100);
		assertEquals(0, queue.list().length);
		String states = SyncAccess.getState(2, 1, 4, 7, -1, 0, true);
		// After the queue is sent, offline-1 is on the service and offline-2, which was saved and
		// then deleted, is not.
		assertTrue(states, states.contains("offline-1") && !states.contains("offline-2"));
	}

	/**
	 * A toolbar state as the book saves it, dated now in the format Hybrid.syncToolbars reads.
	 */
	private static String toolbarState(String key) {
		// The US locale keeps day and month names in English whatever the machine's locale is.
		String date = new SimpleDateFormat("EEE MMM d HH:mm:ss 'GMT'Z yyyy", Locale.US).format(new Date());
		return "<ToolbarState date=\"" + date + "\" key=\"" + key + "\"/>";
	}

	private static String fscommand(String name, String callBack, String... args) throws IOException {
		XmlDoc doc = new XmlDoc("<invoke/>");
		Element invoke = (Element) doc.getFirstChild();
		doc.addAttribute(invoke, "name", name);
		doc.addAttribute(invoke, "callBack", callBack);
		Element arguments = doc.addNode(invoke, "arguments");
		for (String arg : args)
			doc.addAttribute(doc.addNode(arguments, "arg"), "value", arg);
		HttpURLConnection request = (HttpURLConnection) new URL(base + "fscommand").openConnection();
		request.setRequestMethod("POST");
		request.setDoOutput(true);
		request.getOutputStream().write(doc.toXMLString().getBytes(StandardCharsets.UTF_8));
		assertEquals(200, request.getResponseCode());
		return read(request.getInputStream());
	}

	private static String returned(String answer) {
		// Strips the params_str= prefix, then reads the value attribute of the arg named return.
		return ((Element) new XmlDoc(answer.substring("params_str=".length())).doXPath("//arg[@name='return']").item(0))
				.getAttribute("value");
	}

	private static HttpURLConnection get(String url) throws IOException {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	private static String read(InputStream in) throws IOException {
		try (InputStream input = in) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
