package com.hc360.secret;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in of the secret library's helper (the library can't be had here): AES with a key fixed
 * in this stand-in, as Base64 text. The configure centre stand-in decrypts with the same key.
 */
public class SecretHelper {

	private static final SecretKeySpec KEY = new SecretKeySpec(
			"stand-in-aes-key".getBytes(StandardCharsets.US_ASCII), "AES");

	public static String encrypt(String text) throws SecretException {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new SecretException(e);
		}
	}

	public static String decrypt(String text) throws SecretException {
		try {
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, KEY);
			return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new SecretException(e);
		}
	}
}
