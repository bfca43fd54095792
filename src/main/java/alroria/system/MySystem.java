/*
 * Wraps a few System calls and holds the shared debug-only out and err printers used across the
 * program. exit sets the exit flag before doing anything else, so a later call made during
 * shutdown returns at once. It then logs the code, logs out the web session when a user ID is set,
 * disposes the SWF shell and the proxy, and finally ends the JVM while holding exitLock.
 */
package alroria.system;

import alroria.Main;
import alroria.UserInfo;
import alroria.webservices.SyncAccess;

public class MySystem {

	public static MyErr err = new MyErr();
	public static MyOut out = new MyOut();
	public static boolean exit = false;
	public static Object exitLock = new Object();

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static void setProperty(String key, String value) {
		System.setProperty(key, value);
	}

	public static void exit(int code) {
		if (!exit) {
			exit = true;
			MySystem.out.println("Exit code: " + code);
			if (UserInfo.userID != -1)
				SyncAccess.logoutSession();
			Main.disposeSwfShell(); // Here close all the swfs
			Main.closeProxy();
			synchronized (exitLock) {
				System.out.print("sys exit.");
				System.exit(code);
			}
		}		
	}
}
