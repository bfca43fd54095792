/*
 * Prints a message or an exception to standard output, and does nothing unless Main reports debug
 * mode.
 */
package alroria.system;

import alroria.Main;

public class MyOut {
	public void println(Exception ex) {
		if (!Main.getIsDebug())
			return;
		System.out.println(ex);
	}

	public void println(String msg) {
		if (!Main.getIsDebug())
			return;
		System.out.println(msg);
	}
}
