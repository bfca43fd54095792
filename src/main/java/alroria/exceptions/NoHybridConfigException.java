/*
 * Checked exception with no state of its own beyond the serial version.
 */
package alroria.exceptions;

public class NoHybridConfigException extends Exception {
	private static final long serialVersionUID = 1L;
}
