/*
 * Declares a single alert style constant built from a type code and a button code.
 */
package alroria.util;

public enum AlertStyle {

	ICON_ERROR_ABORT(0x00000201, 0x00000002);

	AlertStyle(int type, int button){

	}
}
