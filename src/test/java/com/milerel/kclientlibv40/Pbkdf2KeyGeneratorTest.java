package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;

import javax.crypto.Mac;

import org.junit.Test;

public class Pbkdf2KeyGeneratorTest {

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	// As CUtil.pbkdf2Hex uses it (HMAC-SHA256, 256 bits), the generator gives the published
	// PBKDF2-HMAC-SHA256 value for "password"/"salt" with 2 iterations; the default generator is
	// HMAC-SHA1 and gives the RFC 6070 value, and bits past a whole byte are dropped.
	@Test
	public void derivesPbkdf2Keys() throws Exception {
		Pbkdf2KeyGenerator sha256 = new Pbkdf2KeyGenerator(Mac.getInstance("HmacSHA256"));
		sha256.init("password".getBytes("US-ASCII"), "salt".getBytes("US-ASCII"), 2);
		assertEquals("ae4d0c95af6b46d32d0adff928f06dd02a303f8ef3c251dfd6e2d85a95474c43", hex(sha256.generateDerivedKey(256)));

		Pbkdf2KeyGenerator sha1 = new Pbkdf2KeyGenerator();
		sha1.init("password".getBytes("US-ASCII"), "salt".getBytes("US-ASCII"), 2);
		assertEquals("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957", hex(sha1.generateDerivedKey(160)));
		assertEquals(12, sha1.generateDerivedKey(100).length);
	}
}
