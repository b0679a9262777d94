/*
 * Tests the rules that unlocking and browsing depend on, directly against FileMgr, EncryptionMgr,
 * EncryptionDataObject and the loaded record manager. It covers which folders count as keychains,
 * which password and format pairs unlock, that item blobs open with their security level's key,
 * and which items loading keeps or skips. Each test writes agile or 1p4 keychains to mounted
 * external storage through KeychainWriter and then loads or unlocks them through Screens.
 * EncryptionDataObject is a shared singleton, so freshStart clears its keys before each test.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.tormenia.passwordmanager.manager.EncryptionMgr;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.manager.RecordMgrIface;
import com.tormenia.passwordmanager.record.OnePasswordRecord;
import com.tormenia.passwordmanager.support.EncryptionDataObject;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules unlocking and browsing rest on: keychain checks, password checks, decryption, loading. */
@RunWith(RobolectricTestRunner.class)
public class KeychainRulesTest {

	private Context mContext;
	private File mSdCard;

	@Before
	public void freshStart() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mContext = RuntimeEnvironment.getApplication();
		mSdCard = Environment.getExternalStorageDirectory();
		// The keys live in a singleton that outlives each test; clearing both stops an earlier
		// test's unlock from making isValid true here.
		EncryptionDataObject.getEncryptionDataObject().setMasterKeySL5(null);
		EncryptionDataObject.getEncryptionDataObject().setMasterKeySL3(null);
	}

	@Test
	public void keychainFolderValidity() throws Exception {
		File agile = KeychainWriter.writeAgile(mSdCard, "A", "pw");
		File cache = KeychainWriter.write1p4(mSdCard, "C", "pw");
		// Both formats are accepted, while a null path and a path to a file that does not exist
		// are rejected.
		assertTrue(FileMgr.keychainFileValid(agile.getPath()));
		assertTrue(FileMgr.keychainFileValid(cache.getPath()));
		assertFalse(FileMgr.keychainFileValid(null));
		assertFalse(FileMgr.keychainFileValid(new File(mSdCard, "X.zip").getPath()));

		// The contents file is still found when the case of its name changes, but not once it is
		// gone.
		new File(agile, "data/default/contents.js").renameTo(new File(agile, "data/default/CONTENTS.JS"));
		assertTrue(FileMgr.keychainFileValid(agile.getPath()));
		new File(agile, "data/default/CONTENTS.JS").delete();
		assertFalse(FileMgr.keychainFileValid(agile.getPath()));

		// The 1p4 check looks for the cache file by this exact name, so the rename fails the
		// check. It is renamed back so that the next check fails only because the key file is
		// missing.
		new File(cache, "cache/0007.cache").renameTo(new File(cache, "cache/0008.cache"));
		assertFalse(FileMgr.keychainFileValid(cache.getPath()));
		new File(cache, "cache/0008.cache").renameTo(new File(cache, "cache/0007.cache"));
		new File(cache, "keys/enckey.js").delete();
		assertFalse(FileMgr.keychainFileValid(cache.getPath()));
	}

	@Test
	public void passwordChecksBothFormats() throws Exception {
		EncryptionDataObject keys = EncryptionDataObject.getEncryptionDataObject();
		Screens.load(mContext, KeychainWriter.writeAgile(mSdCard, "A", "right"));
		// A wrong password fails and leaves no valid keys.
		assertFalse(EncryptionMgr.validatePassword("wrong", 2));
		assertFalse(keys.isValid());
		// For the agile keychain the right password passes with 2 as the second argument but not
		// with 1.
		assertFalse(EncryptionMgr.validatePassword("right", 1));
		assertTrue(EncryptionMgr.validatePassword("right", 2));
		assertTrue(keys.isValid());
		// An agile unlock yields two different master keys, one per security level.
		assertFalse(Arrays.equals(keys.getMasterKeySL5(), keys.getMasterKeySL3()));

		Screens.load(mContext, KeychainWriter.write1p4(mSdCard, "C", "right"));
		// Loading another keychain drops the keys of the agile unlock.
		assertFalse(keys.isValid());
		assertFalse(EncryptionMgr.validatePassword("wrong", 1));
		// For the 1p4 keychain the right password passes with 1 but fails with an unexpected value
		// such as -999.
		assertFalse(EncryptionMgr.validatePassword("right", -999));
		assertTrue(EncryptionMgr.validatePassword("right", 1));
		// A 1p4 unlock stores one 1024-byte key as both the SL5 key and the SL3 key.
		assertTrue(Arrays.equals(keys.getMasterKeySL5(), keys.getMasterKeySL3()));
		assertEquals(1024, keys.getMasterKeySL5().length);
	}

	@Test
	public void reloadingTheSameKeysKeepsTheUnlockOthersDropIt() throws Exception {
		File agile = KeychainWriter.writeAgile(mSdCard, "A", "pw");
		Screens.unlock(mContext, agile, "pw");
		// Loading the folder that was just unlocked keeps the keys valid.
		Screens.load(mContext, agile);
		assertTrue(EncryptionDataObject.getEncryptionDataObject().isValid());
		// A different keychain drops the unlock even though its password is the same.
		Screens.load(mContext, KeychainWriter.writeAgile(mSdCard, "B", "pw"));
		assertFalse(EncryptionDataObject.getEncryptionDataObject().isValid());
	}

	@Test
	public void itemBlobsDecryptWithTheirLevelsKey() throws Exception {
		KeychainWriter.Item sl3 = KeychainWriter.Item.login("3", "Low", "low.com", "lo", "p3");
		// This item is marked SL3 while the other keeps the writer's own level, so both keys are
		// exercised.
		sl3.securityLevel = "SL3";
		RecordMgrIface records = Screens.unlock(mContext, KeychainWriter.writeAgile(mSdCard, "A", "pw",
				KeychainWriter.Item.login("5", "High", "high.com", "hi", "p5"), sl3), "pw");
		assertEquals("p5", password(records.findRecordByUuid("5")));
		OnePasswordRecord low = records.findRecordByUuid("3");
		assertEquals("p3", password(low));
		// fail() throws an AssertionError, which is an Error and not an Exception, so the empty
		// catch below does not swallow it, and the test fails if decryption succeeds.
		try {
			EncryptionMgr.decrypt(encrypted(low), "SL5", 128);
			fail("an SL3 item opened with the SL5 key");
		} catch (Exception expected) {
		}
		// a blob without the Salted__ header: AES key MD5(level key), zero IV
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(
				EncryptionDataObject.getEncryptionDataObject().getMasterKeySL5()), "AES"), new IvParameterSpec(new byte[16]));
		// The round trip shows that decrypt handles that scheme when the blob has no header.
		assertEquals("plain", new String(EncryptionMgr.decrypt(cipher.doFinal("plain".getBytes("UTF-8")), "SL5", 128), "UTF-8"));

		// Items in a 1p4 keychain decrypt the same way.
		records = Screens.unlock(mContext, KeychainWriter.write1p4(mSdCard, "C", "pw", KeychainWriter.Item.login("9", "Cache", "c.com", "ca", "p9")), "pw");
		assertEquals("p9", password(records.findRecordByUuid("9")));
	}

	@Test
	public void agileLoadingSkipsDeletedAndUnsupportedItems() throws Exception {
		KeychainWriter.Item deleted = KeychainWriter.Item.login("2", "Gone", "gone.com", "g", "g");
		deleted.deleted = true;
		RecordMgrIface records = Screens.load(mContext, KeychainWriter.writeAgile(mSdCard, "A", "pw",
				KeychainWriter.Item.login("1", "Kept", "kept.com", "k", "k"), deleted,
				new KeychainWriter.Item("3", "webforms.WebFormTombstone", "Tomb", "", null),
				new KeychainWriter.Item("4", "unknown.Thing", "Odd", "", null),
				new KeychainWriter.Item("5", "identities.Identity", "Me", "", null)));
		// The deleted login, the tombstone and the unknown type are skipped, leaving the kept
		// login and the identity in load order.
		assertEquals("[Kept, Me]", titles(records));
		// In the type counts, index 0 counts the login, index 2 the identity, and index 7 both
		// kept items.
		assertEquals(1, records.getItemTypes()[0].getNoOfItems());
		assertEquals(1, records.getItemTypes()[2].getNoOfItems());
		assertEquals(2, records.getItemTypes()[7].getNoOfItems());
	}

	@Test
	public void cacheLoadingSkipsTrashedAndUnsupportedItems() throws Exception {
		KeychainWriter.Item trashed = KeychainWriter.Item.login("2", "Gone", "gone.com", "g", "g");
		trashed.deleted = true;
		RecordMgrIface records = Screens.unlock(mContext, KeychainWriter.write1p4(mSdCard, "C", "pw",
				KeychainWriter.Item.login("1", "Kept", "kept.com", "k", "k"), trashed,
				new KeychainWriter.Item("4", "unknown.Thing", "Odd", "", null),
				new KeychainWriter.Item("5", "identities.Identity", "Me", "", null)), "pw");
		assertEquals("[Kept, Me]", titles(records));
		// A trashed item is absent from lookups as well as from the list.
		assertNull(records.findRecordByUuid("2"));
		assertEquals(2, records.getItemTypes()[7].getNoOfItems());
	}

	@Test
	public void missingFilesStopLoading() throws Exception {
		File agile = KeychainWriter.writeAgile(mSdCard, "A", "pw");
		// Each case removes or breaks one file the loader needs, so the load must throw.
		new File(agile, "data/default/encryptionKeys.js").delete();
		assertLoadFails(agile);

		File cache = KeychainWriter.write1p4(mSdCard, "C", "pw");
		new File(cache, "cache/0003.cache").delete();
		assertLoadFails(cache);

		File corrupt = KeychainWriter.writeAgile(mSdCard, "D", "pw");
		// "[[" is not valid JSON, so the contents file cannot be parsed.
		KeychainWriter.write(new File(corrupt, "data/default/contents.js"), "[[".getBytes("UTF-8"));
		assertLoadFails(corrupt);
	}

	/**
	 * A failed load must throw an Exception. The AssertionError from fail() is not matched by the
	 * catch, so a load that succeeds fails the test.
	 */
	private void assertLoadFails(File keychain) {
		try {
			Screens.load(mContext, keychain);
			fail("loaded " + keychain);
		} catch (Exception expected) {
		}
	}

	private String encrypted(OnePasswordRecord record) throws Exception {
		// Reads the item's file from the current keychain location and returns its encrypted
		// field, the raw blob used in the decryption checks above.
		return new JSONObject(FileMgr.fileContentToString(new File(FileMgr.getKeyChainLocation(mContext), "data/default/" + record.getUuid() + ".1password")))
				.getString("encrypted");
	}

	/** Opens the item's file and decrypts its secure contents as the item view does; gives its password field. */
	private String password(OnePasswordRecord record) throws Exception {
		assertNotNull(record);
		// loadRecord reads the item's file first; the decryption below comes after it.
		record.loadRecord(mContext);
		JSONObject secure = new JSONObject(record.getSecureContentDecryptedString(mContext));
		// For items built with Item.login, the field at index 1 holds the password, as the p5, p3
		// and p9 asserts show.
		return secure.getJSONArray("fields").getJSONObject(1).getString("value");
	}

	private static String titles(RecordMgrIface records) {
		List<String> titles = new ArrayList<String>();
		// Titles are kept in the order getDataList returns them.
		for (OnePasswordRecord record : records.getDataList()) {
			titles.add(record.getTitle());
		}
		return titles.toString();
	}
}
