/*
 * Holds the settings of the book currently being opened in static fields, so they are shared
 * across the whole process. ChooseBook.loadBook fills them when a book is entered. setBookID also
 * reads the installed content version from the book's version.xml, and it decrypts that file with
 * the stored key, so setCryptKey has to run before it. needUpdate compares that installed version
 * with the latest one from the subscription, and getSize turns the type constant into a window
 * size.
 */
package alroria;

import alroria.crypt.Crypt;
import alroria.system.MySystem;
import alroria.util.Utils;
import alroria.xml.XmlDoc;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;

public class BookSettings {

	private static int type;
	private static RGB themeColor;
	private static Integer bookID;
	private static String cryptKey;
	private static String contentVersion;
	private static String contentLatestVersion;
	private static String validTill;
	private static BookVersion bookVersion;
	private static String disabledTabs;

	/**
	 * NORMAL gives 1024x768 and NETBOOK gives 1024x600. Any other value, including the unset
	 * default 0, gives 0x0.
	 */
	public static Point getSize() {
		switch (type) {
		case BookType.NORMAL:
			return new Point(1024, 768);
		case BookType.NETBOOK:
			return new Point(1024, 600);
		default:
			return new Point(0, 0);
		}
	}

	public static int getType() {
		return type;
	}

	public static void setType(int type) {
		BookSettings.type = type;
	}

	public static RGB getThemeColor() {
		return themeColor;
	}

	public static void setThemeColor(RGB themeColor) {
		BookSettings.themeColor = themeColor;
	}

	/**
	 * Returns null until setBookID has been called once.
	 */
	public static Integer getBookID() {
		return bookID;
	}

	public static void setBookID(int bookID) {
		BookSettings.bookID = bookID;

		// readContentVersion decrypts with getCryptKey(), so the key must already be set when this
		// runs.
		readContentVersion(bookID);
	}

	/**
	 * Updates ContentVersion from version.xml
	 */
	private static void readContentVersion(int bookID) {
		try {
			String versionPath = "books/" + bookID
					+ "/content/xmls/version.xml";
			Crypt.Decrypt(Utils.readAllBytes(versionPath),
					BookSettings.getCryptKey());
			// With Main.doEncryptions on, the file bytes are decrypted with the book key and
			// turned into a String; otherwise the file is read as plain text. The "version"
			// attribute of the document's first child becomes the content version.
			setContentVersion(new XmlDoc(Main.doEncryptions ? new String(
					Crypt.Decrypt(Utils.readAllBytes(versionPath),
							BookSettings.getCryptKey())) : Utils
					.readAllText(versionPath)).getFirstChild().getAttributes()
					.getNamedItem("version").getNodeValue());
		} catch (IOException e) {
			MySystem.err.println("Could not get book version. (" + bookID + ")");
			// A book whose version.xml cannot be read counts as version "1.0", so needUpdate still
			// has a value to compare against.
			contentVersion = "1.0";
		}
	}

	public static void setCryptKey(String cryptKey) {
		BookSettings.cryptKey = cryptKey;
	}

	public static String getCryptKey() {
		return cryptKey;
	}

	public static String getContentVersion() {
		return contentVersion;
	}

	public static void setContentVersion(String bookVersion) {
		contentVersion = bookVersion;
	}

	public static void setContentLatestVersion(String contentLatestVersion) {
		BookSettings.contentLatestVersion = contentLatestVersion;
	}

	public static String getContentLatestVersion() {
		return contentLatestVersion;
	}

	/**
	 * Versions are compared number by number, so "1.10" is above "1.9". Throws if either version
	 * has not been set.
	 */
	public static Boolean needUpdate() {
		int compVersion = Utils.compareVersions(BookSettings.getContentLatestVersion(),
				BookSettings.getContentVersion());
		// For example, latest "2.0" against installed "1.0" gives true, and equal versions give
		// false.
		return compVersion > 0;
	}

	public static void setValidTill(String validTill) {
		BookSettings.validTill = validTill;
	}

	public static void setBookVersion(int bookVersion) {
		BookSettings.bookVersion = BookVersion.getEnum(bookVersion);
	}

	public static BookVersion getBookVersion() {
		return bookVersion;
	}

	/**
	 * Parses the stored "yyyy-MM-dd" date as midnight in the default time zone and returns it as
	 * epoch milliseconds, for example "2000-01-31". An unparsable string gives 0.
	 */
	public static long getValidTill() {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		Date res = null;
		try {
			res = df.parse(BookSettings.validTill);
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
		return res.getTime();
	}

	public static void setDisabledTabs(String disabledTabs) {
		BookSettings.disabledTabs = disabledTabs;
	}

	public static String getDisabledTabs() {
		return disabledTabs;
	}
}
