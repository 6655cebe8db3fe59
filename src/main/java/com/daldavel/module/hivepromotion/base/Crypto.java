package com.daldavel.module.hivepromotion.base;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes, and AES with a key taken from the hash of a key string, so that the same type and key
 * string decrypt what they encrypted. Ciphertext travels as Base64 text.
 */
public class Crypto {
	public enum CryptoHashType { MD5, SHA1 }

	/** The hash of data as lowercase hex. */
	public static String createHash(CryptoHashType type, byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : digest(type, data)) {
			// Masked to 0..255 so each byte prints as two digits; for example, byte -1 prints
			// "ff".
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}

	/** Encrypts data and returns it as Base64 with the given android.util.Base64 flags. */
	public static byte[] encryptAES(CryptoHashType type, String key, byte[] data, int base64Flags) {
		return Base64.encode(aes(Cipher.ENCRYPT_MODE, type, key, data), base64Flags);
	}

	public static String encryptAES(CryptoHashType type, String key, String data) {
		// NO_WRAP keeps the Base64 on one line.
		return new String(encryptAES(type, key, data.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), StandardCharsets.US_ASCII);
	}

	public static String decryptAES(CryptoHashType type, String key, String data) {
		// The plaintext is read back as UTF-8, matching the String form of encryptAES.
		return new String(aes(Cipher.DECRYPT_MODE, type, key, Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
	}

	private static byte[] digest(CryptoHashType type, byte[] data) {
		try {
			return MessageDigest.getInstance(type == CryptoHashType.MD5 ? "MD5" : "SHA-1").digest(data);
		} catch (GeneralSecurityException e) {
			// Every Java platform must provide MD5 and SHA-1, so this is not expected.
			throw new IllegalStateException(e);
		}
	}

	private static byte[] aes(int mode, CryptoHashType type, String key, byte[] data) {
		try {
			// With ECB there is no IV, so the same key and input always give the same ciphertext.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			// The key is the first 16 bytes of the hash (AES-128): all 16 of MD5, or SHA-1's 20
			// cut to 16.
			cipher.init(mode, new SecretKeySpec(Arrays.copyOf(digest(type, key.getBytes(StandardCharsets.UTF_8)), 16), "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			// A wrong key or corrupt data on decrypt (bad padding) also ends here, as an unchecked
			// exception.
			throw new IllegalStateException(e);
		}
	}
}
