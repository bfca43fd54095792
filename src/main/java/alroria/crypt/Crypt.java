package alroria.crypt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the MD5 digest of the key's bytes as the AES key. Any failure, such as a wrong key,
 * comes out as an IOException.
 */
public class Crypt {

	public static byte[] Encrypt(byte[] data, String key) throws IOException {
		return Encrypt(data, key.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] Encrypt(byte[] data, byte[] key) throws IOException {
		return run(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] Decrypt(byte[] data, String key) throws IOException {
		return Decrypt(data, key.getBytes(StandardCharsets.UTF_8));
	}

	public static byte[] Decrypt(byte[] data, byte[] key) throws IOException {
		return run(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] run(int mode, byte[] data, byte[] key) throws IOException {
		try {
			// ECB with PKCS5 padding always outputs whole 16-byte blocks, so a 24-byte plain text
			// becomes 32 bytes.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// MD5 yields 16 bytes, so a key of any length becomes an AES-128 key.
			cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A wrong key mostly shows up here as a padding failure.
			throw new IOException("Crypt failed: " + e.getMessage(), e);
		}
	}
}
