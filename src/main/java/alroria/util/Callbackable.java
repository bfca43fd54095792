/*
 * Callback contract that takes a sender, a result and a token supplied by the caller.
 */
package alroria.util;

public interface Callbackable {
	void callback(Object sender, Object result, Object token);
}
