/*
 * Holds the keys for the whole process. A keychain load passes the parsed key file to
 * initEncryptionData, which stores each level's key data, validation text and iteration count.
 * After a password check, the derived master keys are stored with the setters. Every instance
 * method is synchronized on the single instance, so a load on one thread and a password check on
 * another never see a half-updated set.
 */
package com.tormenia.passwordmanager.support;

import android.text.TextUtils;

import de.rtner.misc.BinTools;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The keys of the loaded keychain (encryptionKeys.js or enckey.js), one instance for the process.
 * The master keys are set by EncryptionMgr.validatePassword once a password opens them.
 */
public class EncryptionDataObject {

	/**
	 * Hex key, drawn once for the running process, that keeps the autologin text of web forms
	 * encrypted in memory.
	 */
	public static String mObf;

	static {
		// 32 random bytes become a 64-character hex string.
		byte[] obfKey = new byte[32];
		new SecureRandom().nextBytes(obfKey);
		mObf = BinTools.bin2hex(obfKey);
	}

	/**
	 * Created when the class loads; the private constructor makes this the only instance.
	 */
	private static final EncryptionDataObject mEncryptionDataObject = new EncryptionDataObject();

	private String mEncryptionDataSL5;
	private String mEncryptionValidationSL5;
	private int mIterationsSL5;
	private String mEncryptionDataSL3;
	private String mEncryptionValidationSL3;
	private int mIterationsSL3;

	/**
	 * Null until a password is validated, and cleared again whenever initEncryptionData sees
	 * different keys.
	 */
	private byte[] mMasterKeySL5;
	private byte[] mMasterKeySL3;

	private EncryptionDataObject() {
	}

	public static EncryptionDataObject getEncryptionDataObject() {
		return mEncryptionDataObject;
	}

	/**
	 * Reads the "list" entries of the SL5 and SL3 levels, each the one whose identifier the
	 * top-level "SL5"/"SL3" names. SL5 is required; a keychain of format 1 has no SL3.
	 * Keys other than the ones held drop the master keys, so the object is invalid until a
	 * password is validated for the new keys; reloading the same keys (after a sync) keeps them.
	 */
	public synchronized void initEncryptionData(JSONObject keysJson) throws JSONException {
		JSONObject keySL5 = getKeyEntry(keysJson, "SL5");
		if (keySL5 == null) {
			// A missing SL5 is reported as a JSONException, so callers that handle a bad key file
			// also handle this case.
			throw new JSONException("No SL5 key");
		}
		JSONObject keySL3 = getKeyEntry(keysJson, "SL3");

		String dataSL5 = keySL5.getString("data");
		String validationSL5 = keySL5.getString("validation");
		int iterationsSL5 = keySL5.getInt("iterations");
		String dataSL3 = null;
		String validationSL3 = null;
		// Without SL3 these stay null and 0, so two loads that both lack SL3 compare as equal
		// below.
		int iterationsSL3 = 0;
		if (keySL3 != null) {
			dataSL3 = keySL3.getString("data");
			validationSL3 = keySL3.getString("validation");
			iterationsSL3 = keySL3.getInt("iterations");
		}

		// TextUtils.equals treats two nulls as equal, so only a real change in any of the six
		// values clears the master keys.
		if (!TextUtils.equals(dataSL5, mEncryptionDataSL5) || !TextUtils.equals(validationSL5, mEncryptionValidationSL5)
				|| iterationsSL5 != mIterationsSL5 || !TextUtils.equals(dataSL3, mEncryptionDataSL3)
				|| !TextUtils.equals(validationSL3, mEncryptionValidationSL3) || iterationsSL3 != mIterationsSL3) {
			mMasterKeySL5 = null;
			mMasterKeySL3 = null;
		}

		// The new values are stored only after the comparison; assigning them first would make
		// every reload look unchanged.
		mEncryptionDataSL5 = dataSL5;
		mEncryptionValidationSL5 = validationSL5;
		mIterationsSL5 = iterationsSL5;
		mEncryptionDataSL3 = dataSL3;
		mEncryptionValidationSL3 = validationSL3;
		mIterationsSL3 = iterationsSL3;
	}

	private static JSONObject getKeyEntry(JSONObject keysJson, String level) throws JSONException {
		// getJSONArray throws when "list" is missing, so such a file fails even before the SL5
		// check.
		JSONArray list = keysJson.getJSONArray("list");
		// Without a top-level name for the level, the first list entry of that level is taken,
		// whatever its identifier.
		String identifier = keysJson.has(level) ? keysJson.getString(level) : null;
		for (int i = 0; i < list.length(); i++) {
			JSONObject entry = list.getJSONObject(i);
			// optString gives an empty string for a missing "level", so such entries never match.
			if (level.equals(entry.optString("level"))
					&& (identifier == null || identifier.equals(entry.optString("identifier")))) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * True once a password has been validated for the loaded keys.
	 */
	public synchronized boolean isValid() {
		// Both levels must be set; setting only the SL5 key leaves the object invalid.
		return mMasterKeySL5 != null && mMasterKeySL3 != null;
	}

	public synchronized String getEncryptionDataSL5() {
		return mEncryptionDataSL5;
	}

	public synchronized String getEncryptionValidationSL5() {
		return mEncryptionValidationSL5;
	}

	public synchronized int getIterationsSL5() {
		return mIterationsSL5;
	}

	public synchronized String getEncryptionDataSL3() {
		return mEncryptionDataSL3;
	}

	public synchronized String getEncryptionValidationSL3() {
		return mEncryptionValidationSL3;
	}

	public synchronized int getIterationsSL3() {
		return mIterationsSL3;
	}

	public synchronized byte[] getMasterKeySL5() {
		return mMasterKeySL5;
	}

	public synchronized void setMasterKeySL5(byte[] masterKey) {
		// The caller's array is stored as it is, so later changes to it show through here.
		mMasterKeySL5 = masterKey;
	}

	public synchronized byte[] getMasterKeySL3() {
		return mMasterKeySL3;
	}

	public synchronized void setMasterKeySL3(byte[] masterKey) {
		mMasterKeySL3 = masterKey;
	}
}
