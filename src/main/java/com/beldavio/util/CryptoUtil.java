/*
 * AES-CBC helpers. encrypt and decrypt build a fresh Cipher through init on every call, using the
 * key string's UTF-8 bytes as the AES key and the caller's IV. That key must be 16, 24 or 32 bytes
 * and the IV 16 bytes, or Cipher.init throws. The tests carry the IV as the first 16 bytes, ahead
 * of the ciphertext.
 */
package com.beldavio.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES/CBC/PKCS5Padding with the key's bytes: the cipher shared by the page and the app. */
public class CryptoUtil {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String decrypt(String key, byte[] cipher, byte[] iv) throws Exception {
		return new String(init(Cipher.DECRYPT_MODE, key, iv).doFinal(cipher),
				StandardCharsets.UTF_8);
	}

	public static byte[] encrypt(String key, String content, byte[] iv) throws Exception {
		return init(Cipher.ENCRYPT_MODE, key, iv).doFinal(
				content.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Each character is drawn uniformly from the 62 letters and digits. All of them are ASCII, so
	 * length characters give length bytes, for example 16 for an IV.
	 */
	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}
		return sb.toString();
	}

	private static Cipher init(int mode, String key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
				new IvParameterSpec(iv));
		return cipher;
	}
}
