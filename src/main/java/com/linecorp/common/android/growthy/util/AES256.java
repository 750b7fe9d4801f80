/*
 * A stateless singleton: each call derives the key and builds a fresh Cipher, so calls from
 * different threads share nothing. decrypt undoes encrypt by splitting the IV back off the front.
 */
package com.linecorp.common.android.growthy.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encoding of the shared keychain file: AES-256/CBC/PKCS5Padding under a fixed key (SHA-256 of the
 * keychain name), so every process reads what an earlier one wrote. The output is a random 16-byte
 * IV followed by the cipher text. Both methods return null on failure.
 */
public class AES256 {
	private static final String TAG = "AES256";
	private static final AES256 instance = new AES256();

	private AES256() {
	}

	public static AES256 getInstance() {
		return instance;
	}

	public byte[] encrypt(byte[] data) {
		try {
			byte[] iv = new byte[16];
			// A fresh IV on each call makes equal inputs encrypt to different outputs.
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
			// Padding makes the cipher text a multiple of 16, so 20 input bytes give 32 bytes of
			// cipher text plus the 16-byte IV, 48 in all.
			byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
			System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
			return out;
		} catch (Exception e) {
			GLog.e(TAG, "encrypt failed. " + e);
			return null;
		}
	}

	public byte[] decrypt(byte[] data) {
		try {
			// Input shorter than 16 bytes makes the length negative, so doFinal throws and null
			// comes back; bad padding or a null array also end in null.
			return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
		} catch (Exception e) {
			GLog.e(TAG, "decrypt failed. " + e);
			return null;
		}
	}

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest("com.linecorp.trident.keychain".getBytes("UTF-8"));
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return c;
	}
}
