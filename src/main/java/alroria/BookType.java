/*
 * Integer codes for BookSettings.setType, which getSize maps to screen sizes.
 */
package alroria;

public class BookType {

	public final static int NORMAL = 1;
	public final static int NETBOOK = 2;

}
