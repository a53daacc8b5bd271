// Stands in for the PC server's side of the cipher of encrypted sessions (SYNENC=1), the one the
// client's NativeDCipher uses with no key table and the passphrase flag off.
package pcserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * "DCF1", a flags byte (0), a random 16-byte IV, an 8-byte key check (the first 8 bytes of the
 * SHA-256 of the AES key), then the data in AES-256/CBC/PKCS#5; the AES key is the SHA-256 of
 * the flags byte and the key text (UTF-8).
 */
class SessionCipher {

	static byte[] encrypt(String key, byte[] data) throws GeneralSecurityException {
		byte[] aesKey = aesKey(key);
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		byte[] head = Session.concat(Session.concat(new byte[] {'D', 'C', 'F', '1', 0}, iv), check(aesKey));
		return Session.concat(head, cipher.doFinal(data));
	}

	/** The data, or an IOException when it is not encrypted with this key. */
	static byte[] decrypt(String key, byte[] data) throws GeneralSecurityException, IOException {
		byte[] aesKey = aesKey(key);
		if (data.length < 45 || !new String(data, 0, 4, StandardCharsets.ISO_8859_1).equals("DCF1") || data[4] != 0
				|| !Arrays.equals(Arrays.copyOfRange(data, 21, 29), check(aesKey)))
			throw new IOException("the data is not encrypted with the session's key");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(data, 5, 16));
		return cipher.doFinal(data, 29, data.length - 29);
	}

	static byte[] aesKey(String key) throws GeneralSecurityException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update((byte) 0);
		return digest.digest(key.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] check(byte[] aesKey) throws GeneralSecurityException {
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(aesKey), 8);
	}
}
