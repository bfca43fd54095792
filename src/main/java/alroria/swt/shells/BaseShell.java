/*
 * Declares an empty public class with no fields or methods.
 */
package alroria.swt.shells;

public class BaseShell {
	
}
