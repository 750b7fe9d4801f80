/*
 * Encrypts a string with AES under a key derived from a caller string and returns the ciphertext
 * as lowercase hex. The plaintext gets a fixed "LG," prefix, padKey stretches or cuts the key to
 * 16 characters, and toHex turns the bytes into text. Every crypto or encoding failure is logged
 * and leaves the byte array null, which toHex maps to a null result.
 */
package com.linecorp.common.android.growthy;

import com.linecorp.common.android.growthy.util.GLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class AesCipher {
	private static final String tag = "d";

	private AesCipher() {

	}

	/**
	 * Encrypts "LG," followed by the raw data with AES, using the key
	 * extended or cut to 16 characters.
	 * 
	 * @param key
	 *            key string, it will be extended up to 16. Max Size is 16
	 * @return the encrypted bytes as a hex string, or null on failure
	 */
	public static String encrypt(final String key, final String rawData) {

		final String plainText = "LG," + rawData;
		String padKey = padKey(key);

		byte[] encByte = null;

		try {
			// The padded key is 16 characters, which makes a 16-byte AES-128 key only when every
			// character encodes to one UTF-8 byte; other byte counts are checked by init, which
			// may throw InvalidKeyException.
			SecretKeySpec keysp = new SecretKeySpec(padKey.getBytes("UTF-8"), "AES");
			Cipher c = Cipher.getInstance("AES");
			if (c != null) {
				c.init(Cipher.ENCRYPT_MODE, keysp);
				encByte = c.doFinal(plainText.getBytes("UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			GLog.e(tag, "UnsupportedEncodingException. e:" + e.toString());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			GLog.e(tag, "NoSuchAlgorithmException. e:" + e.toString());
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
			GLog.e(tag, "NoSuchPaddingException. e:" + e.toString());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
			GLog.e(tag, "IllegalBlockSizeException. e:" + e.toString());
		} catch (BadPaddingException e) {
			e.printStackTrace();
			GLog.e(tag, "BadPaddingException. e:" + e.toString());
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			GLog.e(tag, "InvalidKeyException. e:" + e.toString());
		}

		return toHex(encByte);
	}

	// repeats the key until it is 16 characters long, or cuts it to 16
	private static String padKey(final String key) {

		if (key.length() >= 16) {
			return key.substring(0, 16);
		}

		StringBuilder sb = new StringBuilder();

		// Whole copies come first, then a prefix for the remainder. For "abcde", 16/5 = 3 copies
		// give 15 characters and 16%5 = 1 adds "a", giving "abcdeabcdeabcdea". The key must be
		// non-null and non-empty, since its length is the divisor.
		for (int i = 0; i < (16 / key.length()); i++) {
			sb.append(key);
		}

		sb.append(key.subSequence(0, (16 % key.length())));
		return sb.toString();
	}

	/**
	 * Returns null for null or empty input, which is how encrypt reports failure to its caller.
	 */
	private static String toHex(byte[] buf) {
		if (buf == null || buf.length == 0) {
			return null;
		}

		StringBuffer sb = new StringBuffer(buf.length * 2);
		for (int i = 0; i < buf.length; i++) {
			// Masking with 0xff makes the byte unsigned, and prefixing "0" then keeping the last
			// two characters fixes the width: byte -1 gives "ff", byte 5 gives "05".
			String strc = ("0" + Integer.toHexString(buf[i] & 0xff));
			sb.append(strc.substring(strc.length() - 2));

		}

		return sb.toString();
	}
}
