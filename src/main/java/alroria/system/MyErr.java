/*
 * Prints a message to standard error only when Main reports debug mode.
 */
package alroria.system;

import alroria.Main;

public class MyErr {
	public void println(String msg) {
		if (!Main.getIsDebug())
			return;
		System.err.println(msg);
	}
}
