/*
 * Turns a password and salt into an AES key and IV, and offers helpers to spot the salted header
 * and to take a plain MD5 digest.
 */
package com.tormenia.passwordmanager.support;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * OpenSSL key derivation (EVP_BytesToKey with MD5, one round): D1 = MD5(key + salt),
 * Dn = MD5(Dn-1 + key + salt); the first keyLenBits/8 bytes are the AES key, the next 16 the IV.
 */
public class OpenSslKey {
	private static final byte[] SALTED_PREFIX = { 'S', 'a', 'l', 't', 'e', 'd', '_', '_' };
	private static final int IV_LEN = 16;

	private byte[] mKey;
	private byte[] mIv;

	public OpenSslKey(byte[] key, byte[] salt, int keyLenBits) throws NoSuchAlgorithmException {
		int keyLen = keyLenBits / 8;
		// For a 256-bit key this is 32 + 16 = 48 bytes, filled by three 16-byte MD5 digests.
		byte[] derived = new byte[keyLen + IV_LEN];
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// The empty starting digest makes the first round hash only key and salt.
		byte[] digest = new byte[0];
		int filled = 0;
		while (filled < derived.length) {
			md5.update(digest);
			md5.update(key);
			md5.update(salt);
			// digest() also resets md5, so each round starts a fresh hash.
			digest = md5.digest();
			// The last digest is cut to what is left: for a 192-bit key, 24 + 16 = 40 bytes, and
			// the third digest gives only 8.
			int len = Math.min(digest.length, derived.length - filled);
			System.arraycopy(digest, 0, derived, filled, len);
			filled += len;
		}
		mKey = Utils.copyOfRange(derived, 0, keyLen);
		mIv = Utils.copyOfRange(derived, keyLen, derived.length);
	}

	public byte[] getKey() {
		return mKey;
	}

	public byte[] getIv() {
		return mIv;
	}

	/**
	 * True when the data starts with the 8 bytes "Salted__".
	 */
	public static boolean isSalted(byte[] data) {
		// Null data or data shorter than the 8-byte prefix is not salted.
		if (data == null || data.length < SALTED_PREFIX.length) {
			return false;
		}
		for (int i = 0; i < SALTED_PREFIX.length; i++) {
			if (data[i] != SALTED_PREFIX[i]) {
				return false;
			}
		}
		return true;
	}

	public static byte[] getMD5(byte[] key) throws NoSuchAlgorithmException {
		return MessageDigest.getInstance("MD5").digest(key);
	}
}
