/*
 * Maps the integer codes 1 to 5 to constants. getEnum scans every value and returns null for a
 * code that has no match.
 */
package alroria;

public enum BookVersion {
	WV(1), TV(2), SV(3), MM(4), WVN(5);

	private int typeInt;

	private BookVersion(int typeInt) {
		this.typeInt = typeInt;
	}

	public static BookVersion getEnum(int typeInt) {
		for (BookVersion b : values()) {
			if (b.typeInt == typeInt)
				return b;
		}
		return null;
	}
}
