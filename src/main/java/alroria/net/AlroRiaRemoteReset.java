package alroria.net;

/**
 * A request for this path on the local server ends the reader (see FlashSocket).
 */
public class AlroRiaRemoteReset {

	/**
	 * Changing this value changes the path the book must request to end the reader.
	 */
	public static final String restKey = "AlroRiaRemoteReset";
}
