package com.milerel.kclientlibv40;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cipher behind the ENCRYPT and DECRYPT script commands (files and strings) and CUtil.encrypt
 * and decrypt. Whatever one of these encrypts, the matching decrypt call of this class restores.
 *
 * Encrypted data is: the 4 bytes "DCF1", a flags byte (1 when the profile/passphrase flag was
 * set), a random 16-byte IV, an 8-byte key check, then the data in AES-256/CBC with PKCS#5
 * padding. The AES key is the SHA-256 of the flags byte, the key table nKey (each int as 4
 * big-endian bytes; none when null) and the UTF-8 key text; the key check is the first 8 bytes of
 * the SHA-256 of the AES key. The format adds at most 45 bytes, within the 50 the callers allow.
 *
 * The file and buffer calls answer the result codes the callers translate: 0 done, 1 the source
 * can't be read, 2 the destination can't be written, 3 the source is already encrypted, 4 the
 * source is not encrypted, 7 the cipher failed, 8 the output does not fit or memory ran out, 9 the
 * key (or the flag) differs from the one the data was encrypted with. The last boolean of every
 * call is true at every caller and is not used.
 */
public class NativeDCipher
{
	static final byte[] MAGIC = {'D', 'C', 'F', '1'};
	static final int HEADER_SIZE = 4 + 1 + 16 + 8;

	public static boolean Encrypt(String key, byte[] data, int length, byte[] out, int[] outLength, boolean passphrase, boolean unused)
	{
		return EncryptToFileOrBuffer(data, length, key, null, null, out, outLength, passphrase, unused) == 0;
	}

	public static boolean Decrypt(String key, byte[] data, int length, byte[] out, int[] outLength, boolean passphrase, boolean unused)
	{
		return DecryptFromFileOrBuffer(key, null, null, data, length, out, outLength, passphrase, unused) == 0;
	}

	static int EncryptFile(String source, String destination, String key, int[] nKey, boolean profile, boolean unused)
	{
		byte[] data = readFile(source);
		if (data == null)
			return 1;
		return EncryptToFileOrBuffer(data, data.length, key, nKey, destination, null, null, profile, unused);
	}

	static int DecryptFile(String source, String destination, String key, int[] nKey, boolean profile, boolean unused)
	{
		int[] outLength = new int[1];
		byte[] out;
		try
		{
			out = new byte[(int) new File(source).length()];
		}
		catch (OutOfMemoryError e)
		{
			return 8;
		}
		int result = DecryptFromFileOrBuffer(key, nKey, source, null, 0, out, outLength, profile, unused);
		if (result != 0)
			return result;
		return writeFile(destination, out, outLength[0]) ? 0 : 2;
	}

	/**
	 * Encrypts length bytes of source. The result goes to the file when one is named, otherwise to
	 * out, with its size in outLength[0].
	 */
	static int EncryptToFileOrBuffer(byte[] source, int length, String key, int[] nKey, String file, byte[] out,
			int[] outLength, boolean profile, boolean unused)
	{
		try
		{
			if (length >= MAGIC.length && Arrays.equals(Arrays.copyOf(source, MAGIC.length), MAGIC))
				return 3;
			byte flags = (byte) (profile ? 1 : 0);
			byte[] aesKey = deriveKey(flags, nKey, key);
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
			byte[] body = cipher.doFinal(source, 0, length);

			byte[] result = new byte[HEADER_SIZE + body.length];
			System.arraycopy(MAGIC, 0, result, 0, MAGIC.length);
			result[4] = flags;
			System.arraycopy(iv, 0, result, 5, 16);
			System.arraycopy(keyCheck(aesKey), 0, result, 21, 8);
			System.arraycopy(body, 0, result, HEADER_SIZE, body.length);

			if (file != null)
				return writeFile(file, result, result.length) ? 0 : 2;
			if (result.length > out.length)
				return 8;
			System.arraycopy(result, 0, out, 0, result.length);
			outLength[0] = result.length;
			return 0;
		}
		catch (OutOfMemoryError e)
		{
			return 8;
		}
		catch (Exception e)
		{
			return 7;
		}
	}

	/**
	 * Decrypts the named file when there is one, otherwise length bytes of source. The result
	 * goes to out, with its size in outLength[0].
	 */
	static int DecryptFromFileOrBuffer(String key, int[] nKey, String file, byte[] source, int length, byte[] out,
			int[] outLength, boolean profile, boolean unused)
	{
		try
		{
			if (file != null)
			{
				source = readFile(file);
				if (source == null)
					return 1;
				length = source.length;
			}
			if (length < HEADER_SIZE + 16 || !Arrays.equals(Arrays.copyOf(source, MAGIC.length), MAGIC))
				return 4;
			byte[] aesKey = deriveKey((byte) (profile ? 1 : 0), nKey, key);
			if (!Arrays.equals(Arrays.copyOfRange(source, 21, 29), keyCheck(aesKey)))
				return 9;
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(source, 5, 16));
			byte[] result = cipher.doFinal(source, HEADER_SIZE, length - HEADER_SIZE);
			if (result.length > out.length)
				return 8;
			System.arraycopy(result, 0, out, 0, result.length);
			outLength[0] = result.length;
			return 0;
		}
		catch (OutOfMemoryError e)
		{
			return 8;
		}
		catch (Exception e)
		{
			return 7;
		}
	}

	static byte[] deriveKey(byte flags, int[] nKey, String key) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(flags);
		if (nKey != null)
		{
			for (int value : nKey)
				digest.update(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
		}
		digest.update(key.getBytes(StandardCharsets.UTF_8));
		return digest.digest();
	}

	static byte[] keyCheck(byte[] aesKey) throws Exception
	{
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(aesKey), 8);
	}

	/**
	 * The whole file, or null when it can't be read.
	 */
	static byte[] readFile(String path)
	{
		try (FileInputStream in = new FileInputStream(path))
		{
			byte[] data = new byte[(int) in.getChannel().size()];
			int done = 0;
			int n;
			while (done < data.length && (n = in.read(data, done, data.length - done)) > 0)
				done += n;
			return Arrays.copyOf(data, done);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	static boolean writeFile(String path, byte[] data, int length)
	{
		try (FileOutputStream out = new FileOutputStream(path))
		{
			out.write(data, 0, length);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
