/*
 * Button outcomes of a dialog. BlockingJDialog produces only YES and EXIT.
 */
package alroria.frames;

public enum DialogResult {
	YES, EXIT, NO, CANCEL
}
