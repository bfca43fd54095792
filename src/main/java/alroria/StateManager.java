/*
 * Stub persistence: save discards its arguments and load always returns null, so nothing is kept
 * between calls.
 */
package alroria;

public class StateManager {
	public static void save(String field, String value) {
		// Do nothing
	}

	public static String load(String field) {
		return null;
	}
}
