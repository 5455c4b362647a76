package com.syledor.tapatalkcc.activity;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the saved forum passwords with a key made from the device id (AES-GCM; the text is
 * Base64 of the random nonce and the cipher text).
 */
public class PasswordCrypt {
	private static final int NONCE_LENGTH = 12;
	private SecretKeySpec key;

	public void setPassword(String password) {
		try {
			// The first 16 bytes of SHA-256 give an AES-128 key. A null password hashes the text
			// "null".
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					String.valueOf(password).getBytes("UTF-8"));
			key = new SecretKeySpec(digest, 0, 16, "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public String encrypt(String text) {
		try {
			byte[] nonce = new byte[NONCE_LENGTH];
			// A fresh nonce for every call means one password never encrypts to the same text
			// twice; GCM requires that a nonce never repeats under one key.
			new SecureRandom().nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
			byte[] sealed = cipher.doFinal(text.getBytes("UTF-8"));
			// The layout is the 12-byte nonce followed by the cipher text, which carries the
			// 16-byte tag.
			byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, NONCE_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null for text that this key did not encrypt.
	 */
	public String decrypt(String text) {
		try {
			byte[] in = Base64.decode(text, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// A wrong key, changed text, bad Base64 or input shorter than the nonce all throw, and
			// so give null.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, in, 0, NONCE_LENGTH));
			return new String(cipher.doFinal(in, NONCE_LENGTH, in.length - NONCE_LENGTH), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
