/*
 * Starts the reader in a fixed order. It reads the debug flag, makes a random session UUID that
 * every book URL carries, and picks the book layout from the screen height. It then binds the
 * local FlashServer, starts its workers and its accept thread, and opens the login window on the
 * AWT event thread. The static fields link the later stages: login builds the ChooseBook list,
 * loadWhiteboard and loadMultimedia open or reuse the single SwtSwfPanel at a URL on the server's
 * port, and closeProxy stops the server. getSwUrl reads the server's port, so it needs main to
 * have bound the server first.
 */
package alroria;

import alroria.frames.ChooseBook;
import alroria.frames.OnlineLogin;
import alroria.server.FlashServer;
import alroria.swt.shells.SwtSwfPanel;
import alroria.system.MySystem;
import alroria.webservices.SyncAccess;
import alroria.xml.XmlDoc;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.UUID;

import org.eclipse.swt.SWT;

/**
 * Starts the reader: the local server for the book's requests, then the login window. Holds the
 * process-wide state that joins login, book list, book panel and server.
 */
public class Main {

	/**
	 * What the book gets when there is nothing to call back; the same value as
	 * SyncAccess.NO_CALLBACK, which a cancel answers.
	 */
	public static final String FLASH_NO_CALLBACK = "-10";
	/**
	 * Random for each run; getSwUrl puts it as the first path segment of every book URL.
	 */
	public static String sessionUUID;
	public static Boolean doEncryptions = true;

	private static boolean isDebug = false;
	/**
	 * Volatile because server worker threads read it (IsOnline, Settings, exit) while other
	 * threads may set it.
	 */
	private static volatile boolean isOffline = false;
	private static FlashServer flashServer;
	private static ChooseBook chooseBook;
	private static SwtSwfPanel swfPanel;

	public static void main(String[] args) {
		for (String arg : args) {
			if ("debug".equals(arg))
				isDebug = true;
		}
		sessionUUID = UUID.randomUUID().toString();
		// A screen under 768 pixels tall gets the NETBOOK layout; for example, 600 gives NETBOOK
		// and 768 gives NORMAL.
		BookSettings.setType(Toolkit.getDefaultToolkit().getScreenSize().height < 768 ? BookType.NETBOOK : BookType.NORMAL);

		flashServer = new FlashServer(false);
		flashServer.tryToListen();
		// A port of -1 means no port could be bound, so the program exits with the proxy error
		// code before any window is shown.
		if (flashServer.getPort() == -1) {
			MySystem.exit(GenralErrors.ProxyInitError.getValue());
			return;
		}
		flashServer.startWorkers();
		new Thread(flashServer, "FlashServer").start();

		SyncAccess.connect();
		// The login frame is a Swing window, so it is built on the AWT event thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new OnlineLogin().setVisible(true);
			}
		});
	}

	public static boolean getIsDebug() {
		return isDebug;
	}

	public static boolean isOffline() {
		return isOffline;
	}

	public static void setIsOffline(boolean offline) {
		isOffline = offline;
	}

	public static SwtSwfPanel getSwfPanel() {
		return swfPanel;
	}

	/**
	 * True once MySystem.exit has begun.
	 */
	public static boolean exitIssued() {
		return MySystem.exit;
	}

	/**
	 * Shows the list of the user's books from the login answer.
	 */
	public static void login(XmlDoc doc) {
		chooseBook = new ChooseBook();
		chooseBook.loadSubs(doc);
		chooseBook.setVisible(true);
	}

	public static void showChooseBook() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				chooseBook.setVisible(true);
			}
		});
	}

	/**
	 * Opens the book; BookSettings already holds its key and ID.
	 */
	public static void loadWhiteboard(String bookID, String cryptKey) {
		openSwf(getSwUrl(bookID, false), false);
	}

	public static void loadMultimedia(String bookID) {
		chooseBook.setVisible(false);
		openSwf(getSwUrl(bookID, true), true);
	}

	private static void openSwf(String url, boolean isMM) {
		MySystem.out.println("Open: " + url);
		// Only one panel is kept; a disposed one is replaced by a new panel, otherwise the
		// existing panel just switches URL and mode.
		if (swfPanel == null || swfPanel.getIsDisposed()) {
			swfPanel = new SwtSwfPanel();
			swfPanel.startUI(url, isMM);
		} else {
			swfPanel.setWhiteboard(url, isMM);
		}
	}

	public static String getSwUrl(String swName, boolean isMM) {
		return "http://localhost:" + flashServer.getPort() + "/" + sessionUUID + "/books/" + swName
				+ (isMM ? "/multimedia/index.html" : "/index.html");
	}

	/**
	 * A failure to reach the service sets the reader offline; with askRetry the user chooses to
	 * retry (the caller calls again) or to quit.
	 */
	public static void analyzeWSException(RemoteException e, boolean askRetry) {
		MySystem.err.println("Web service error: " + e.getMessage());
		// Walks the whole cause chain, so an IOException at any depth marks the reader offline;
		// any other cause leaves the flag as it was.
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof IOException) {
				setIsOffline(true);
				break;
			}
		}
		if (askRetry)
			SyncAccess.askUserDoRetry(SWT.ABORT);
	}

	public static void disposeSwfShell() {
		if (swfPanel != null && !swfPanel.getIsDisposed())
			swfPanel.disposeShellSync();
	}

	/**
	 * Does nothing if main never created the server; the pending requests are closed before the
	 * listener itself.
	 */
	public static void closeProxy() {
		if (flashServer == null)
			return;
		flashServer.closeRequests();
		flashServer.close();
	}
}
