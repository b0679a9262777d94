/*
 * Builds encrypted keychain folders on disk in the agile and .1p4 layouts so that tests can load
 * them through the app. Item holds one entry's plain fields and its secure JSON. writeAgile and
 * write1p4 each create random 1024-byte master keys, wrap them with the password through keyEntry,
 * and write one file per item through writeItemFile. Every encrypted blob, including wrapped keys,
 * per-item secrets and .1p4 caches, is "Salted__", an 8-byte salt and AES-CBC ciphertext, built by
 * withSaltHeader and aes. Each call draws fresh salts and keys from the shared RANDOM, so repeated
 * writes give different bytes for the same items.
 */
package com.tormenia.passwordmanager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes keychain folders in both formats (see KEYCHAIN-FORMATS.md), for the tests and the start. */
public class KeychainWriter {

	/**
	 * PBKDF2 round count used to wrap every master key; it is also written into each key entry as
	 * "iterations".
	 */
	public static final int ITERATIONS = 1000;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** One item of a keychain; secure contents are the item's secure JSON. */
	public static class Item {
		public final String uuid, typeName, title, domain, folderUuid;
		/**
		 * Only "SL3" picks the agile SL3 key; any other value, this default included, is encrypted
		 * with the SL5 key.
		 */
		public String securityLevel = "SL5";
		public boolean deleted;
		public long updatedAt = 1300000000L;
		public JSONObject secureContents = new JSONObject();

		public Item(String uuid, String typeName, String title, String domain, String folderUuid) {
			this.uuid = uuid;
			this.typeName = typeName;
			this.title = title;
			this.domain = domain;
			// A null folder becomes "" so the JSON written for the item always holds a string for
			// the folder.
			this.folderUuid = folderUuid == null ? "" : folderUuid;
		}

		/**
		 * Replaces the whole secure JSON and returns this, so it can be chained after the
		 * constructor as login does.
		 */
		public Item secure(String json) throws Exception {
			secureContents = new JSONObject(json);
			return this;
		}

		/** A web form with a username and a password field. */
		public static Item login(String uuid, String title, String domain, String user, String password) throws Exception {
			// The secure JSON holds one fields array with a username and a password entry; the
			// values are pasted into the text as given.
			return new Item(uuid, "webforms.WebForm", title, domain, null).secure(
					"{\"fields\":[{\"designation\":\"username\",\"name\":\"u\",\"value\":\"" + user
							+ "\"},{\"designation\":\"password\",\"name\":\"p\",\"value\":\"" + password + "\"}]}");
		}
	}

	/** Writes dir/name.agilekeychain (AES-128, SL5 and SL3 keys); returns the keychain folder. */
	public static File writeAgile(File dir, String name, String password, Item... items) throws Exception {
		File keychain = new File(dir, name + ".agilekeychain");
		File data = new File(keychain, "data/default");
		data.mkdirs();
		// Two independent keys: items with securityLevel "SL3" use sl3, all others use sl5.
		byte[] sl5 = randomBytes(1024), sl3 = randomBytes(1024);
		// The list holds both wrapped keys, and the top-level "SL5" and "SL3" entries map each
		// level to the identifier of its entry in that list.
		JSONObject keys = new JSONObject()
				.put("list", new JSONArray().put(keyEntry("SL5", "ID5", sl5, password, 128)).put(keyEntry("SL3", "ID3", sl3, password, 128)))
				.put("SL5", "ID5").put("SL3", "ID3");
		write(new File(data, "encryptionKeys.js"), keys.toString().getBytes("UTF-8"));
		JSONArray contents = new JSONArray();
		for (Item item : items) {
			// Each contents.js row is a positional array: uuid, type, title, domain, updatedAt,
			// folder, an empty string, then "Y" or "N" for deleted.
			contents.put(new JSONArray().put(item.uuid).put(item.typeName).put(item.title).put(item.domain)
					.put(item.updatedAt).put(item.folderUuid).put("").put(item.deleted ? "Y" : "N"));
			writeItemFile(data, item, "SL3".equals(item.securityLevel) ? sl3 : sl5, 128);
		}
		write(new File(data, "contents.js"), contents.toString().getBytes("UTF-8"));
		return keychain;
	}

	/** Writes dir/name.1p4 (AES-256, one key, eight cache files); returns the keychain folder. */
	public static File write1p4(File dir, String name, String password, Item... items) throws Exception {
		File keychain = new File(dir, name + ".1p4");
		File data = new File(keychain, "data/default");
		data.mkdirs();
		// The keys and cache folders are made here; write would also create the parent folders of
		// any file it writes.
		new File(keychain, "keys").mkdirs();
		new File(keychain, "cache").mkdirs();
		byte[] key = randomBytes(1024);
		// A single key, wrapped with a 256-bit derived key, serves every item regardless of its
		// securityLevel.
		JSONObject keys = new JSONObject().put("list", new JSONArray().put(keyEntry("SL5", "ID5", key, password, 256))).put("SL5", "ID5");
		write(new File(keychain, "keys/enckey.js"), keys.toString().getBytes("UTF-8"));
		JSONArray[] caches = new JSONArray[8];
		for (int i = 0; i < 8; i++) {
			caches[i] = new JSONArray();
		}
		// Items are dealt round-robin over the eight caches: with ten items, items 0 and 8 go to
		// cache 0, and items 1 and 9 go to cache 1.
		for (int i = 0; i < items.length; i++) {
			Item item = items[i];
			JSONObject obj = new JSONObject().put("typeName", item.typeName).put("uuid", item.uuid).put("title", item.title)
					.put("folderUuid", item.folderUuid).put("locationKey", item.domain).put("location", item.domain)
					.put("securityLevel", item.securityLevel);
			if (item.deleted) {
				obj.put("trashed", "true");
			}
			caches[i % 8].put(obj);
			writeItemFile(data, item, key, 256);
		}
		// All eight cache files are written even when empty; an empty cache is a gzipped "[]" that
		// is then encrypted.
		for (int i = 0; i < 8; i++) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(zipped);
			gz.write(caches[i].toString().getBytes("UTF-8"));
			gz.close();
			// "000" + i gives the names 0000.cache to 0007.cache. Each file is gzipped first and
			// then encrypted with the master key.
			write(new File(keychain, "cache/000" + i + ".cache"), salted(zipped.toByteArray(), key, 256));
		}
		return keychain;
	}

	/**
	 * The item file repeats the plain fields and adds "encrypted": the base64 of the secure JSON,
	 * salted with the given master key.
	 */
	private static void writeItemFile(File data, Item item, byte[] masterKey, int keyLenBits) throws Exception {
		JSONObject obj = new JSONObject().put("uuid", item.uuid).put("title", item.title).put("typeName", item.typeName)
				.put("securityLevel", item.securityLevel).put("location", item.domain).put("locationKey", item.domain)
				.put("updatedAt", item.updatedAt).put("folderUuid", item.folderUuid)
				.put("encrypted", b64(salted(item.secureContents.toString().getBytes("UTF-8"), masterKey, keyLenBits)));
		write(new File(data, item.uuid + ".1password"), obj.toString().getBytes("UTF-8"));
	}

	/**
	 * Wraps masterKey with a key derived from the password and returns the key entry JSON.
	 */
	private static JSONObject keyEntry(String level, String id, byte[] masterKey, String password, int keyLenBits) throws Exception {
		byte[] salt = randomBytes(8);
		// PBKDF2 yields the key length plus 128 bits. For 128 this is 32 bytes, the first 16
		// forming the AES key and the last 16 the IV. For 256 it is 48 bytes, split 32 and 16.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, keyLenBits + 128);
		byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		// A 1024-byte key is a whole number of blocks, so PKCS5 adds a full 16-byte block and the
		// ciphertext is 1040 bytes.
		byte[] cipherText = aes(masterKey, Arrays.copyOfRange(derived, 0, keyLenBits / 8), Arrays.copyOfRange(derived, keyLenBits / 8, derived.length));
		// "validation" is the master key encrypted with itself via salted, so a reader can check
		// an unwrapped key against it.
		return new JSONObject().put("level", level).put("identifier", id).put("iterations", ITERATIONS)
				.put("data", b64(withSaltHeader(salt, cipherText)))
				.put("validation", b64(salted(masterKey, masterKey, keyLenBits)));
	}

	/** "Salted__" + salt + AES-CBC, with key and IV from the OpenSSL MD5 derivation of the key. */
	public static byte[] salted(byte[] plain, byte[] key, int keyLenBits) throws Exception {
		byte[] salt = randomBytes(8);
		// Each MD5 round hashes the previous digest, the key and the salt. For 128 bits, 32 bytes
		// are needed and two 16-byte rounds suffice. For 256 bits, 48 bytes take three rounds.
		int keyLen = keyLenBits / 8;
		ByteArrayOutputStream derived = new ByteArrayOutputStream();
		byte[] round = new byte[0];
		while (derived.size() < keyLen + 16) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(round);
			md5.update(key);
			md5.update(salt);
			round = md5.digest();
			derived.write(round);
		}
		byte[] d = derived.toByteArray();
		// The derived bytes split into keyLen bytes of AES key followed by a 16-byte IV. Any
		// surplus from the last round is ignored.
		return withSaltHeader(salt, aes(plain, Arrays.copyOfRange(d, 0, keyLen), Arrays.copyOfRange(d, keyLen, keyLen + 16)));
	}

	private static byte[] aes(byte[] plain, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(plain);
	}

	/**
	 * Output layout: 8 ASCII bytes "Salted__", the salt (8 bytes for every caller here), then the
	 * ciphertext.
	 */
	private static byte[] withSaltHeader(byte[] salt, byte[] cipherText) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("Salted__".getBytes("US-ASCII"));
		out.write(salt);
		out.write(cipherText);
		return out.toByteArray();
	}

	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	private static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	/**
	 * Creates missing parent folders first, so callers can write into folders that do not exist
	 * yet.
	 */
	public static void write(File file, byte[] content) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
	}
}
