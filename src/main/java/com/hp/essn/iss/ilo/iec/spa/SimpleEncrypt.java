/*
 * Converts saved credential strings to Base64 AES text and back. The 128-bit key is the first 16
 * bytes of the SHA-256 digest of the seed. PKCS5 padding rounds each result up to a multiple of 16
 * bytes, so a 5-byte text gives 16 bytes and 24 Base64 characters.
 */
package com.hp.essn.iss.ilo.iec.spa;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved credentials with AES under a key made from the seed. The stored form is
 * Base64 text, and the empty string stays empty.
 */
public class SimpleEncrypt {
	public static final String SEED = "iLO saved credentials";

	public static String encrypt(String seed, String text) throws Exception {
		// Without this check, empty text would encrypt to a whole padding block.
		if (text.length() == 0)
			return "";
		return Base64.encodeToString(cipher(seed, Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String seed, String text) throws Exception {
		if (text.length() == 0)
			return "";
		return new String(cipher(seed, Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
	}

	private static Cipher cipher(String seed, int mode) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
		return c;
	}
}
