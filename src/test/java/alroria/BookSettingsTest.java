/*
 * Checks that BookSettings reads the content version from the book's encrypted version.xml, using
 * the key and ID set first. It falls back to 1.0 when the file is missing, and needUpdate is true
 * for a later minor version, including one with two digits such as 2.10.
 */
package alroria;

import static org.junit.Assert.assertEquals;

import alroria.crypt.Crypt;
import alroria.util.Utils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BookSettingsTest {

	@Test
	public void readsTheContentVersionFromTheEncryptedVersionFile() throws Exception {
		Utils.writeAllBytes("books/7/content/xmls/version.xml",
				Crypt.Encrypt("<Version version=\"2.5\"/>".getBytes(StandardCharsets.UTF_8), "key7"));
		// The key is set before reading, because the version file is decrypted with it.
		BookSettings.setCryptKey("key7");
		BookSettings.setBookID(7);
		assertEquals("2.5", BookSettings.getContentVersion());

		BookSettings.setContentLatestVersion("2.6");
		assertEquals(true, BookSettings.needUpdate());
		BookSettings.setContentLatestVersion("2.10");
		assertEquals(true, BookSettings.needUpdate());
	}

	@Test
	public void fallsBackToVersionOneWithoutTheFile() {
		BookSettings.setCryptKey("key8");
		BookSettings.setBookID(8);
		assertEquals("1.0", BookSettings.getContentVersion());
	}
}
