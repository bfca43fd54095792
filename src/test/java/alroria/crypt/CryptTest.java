/*
 * Checks that Crypt gives back the original bytes when the same key is passed once as a String and
 * once as its UTF-8 bytes, that the ciphertext differs from the input, and that decrypting with
 * another key throws IOException.
 */
package alroria.crypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CryptTest {

	private final byte[] plain = "<Version version=\"2.5\"/>".getBytes(StandardCharsets.UTF_8);

	@Test
	public void decryptsWhatItEncryptedWithTheSameKey() throws IOException {
		byte[] encrypted = Crypt.Encrypt(plain, "book-key");
		assertFalse(Arrays.equals(plain, encrypted));
		assertArrayEquals(plain, Crypt.Decrypt(encrypted, "book-key".getBytes(StandardCharsets.UTF_8)));
	}

	@Test(expected = IOException.class)
	public void wrongKeyFailsWithIOException() throws IOException {
		Crypt.Decrypt(Crypt.Encrypt(plain, "book-key"), "other-key");
	}
}
