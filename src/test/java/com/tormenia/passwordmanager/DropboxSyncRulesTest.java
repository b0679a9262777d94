/*
 * Checks the rules a Dropbox sync follows to decide what to fetch and where the keychain lives,
 * through the setup screen and the item list. Each test builds a remote account folder with
 * KeychainWriter, usually writes the settings file naming the keychain path, links, syncs, then
 * reads the final, detailed and debug result views and the files copied to the emulated SD card.
 * All helpers come from DropboxSyncTest; each remote(tmp) call swaps the served account for a new
 * empty folder, which several tests rely on. The @Before step clears app statics so state from an
 * earlier test does not carry over.
 */
package com.tormenia.passwordmanager;

import static com.tormenia.passwordmanager.DropboxSyncTest.changeItem;
import static com.tormenia.passwordmanager.DropboxSyncTest.link;
import static com.tormenia.passwordmanager.DropboxSyncTest.localData;
import static com.tormenia.passwordmanager.DropboxSyncTest.remote;
import static com.tormenia.passwordmanager.DropboxSyncTest.settings;
import static com.tormenia.passwordmanager.DropboxSyncTest.sync;
import static com.tormenia.passwordmanager.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.LoginActivity;
import com.tormenia.passwordmanager.activity.SetupDropboxActivity;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Robolectric runs the tests of a class in one JVM, so static fields kept by the app survive
	 * from one test to the next unless cleared here.
	 */
	@Before
	public void freshApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DropboxSyncTest.resetStatics();
	}

	@Test
	public void itemCountsAsChangedBeyondFiveSecondsOrWhenItsLocalCopyIsUnreadable() throws Exception {
		File remote = remote(tmp);
		// A tombstone, an item with an update time of 0 and an item whose UUID climbs out of its
		// folder are mixed with three normal logins; only the three normal ones may be counted and
		// written.
		KeychainWriter.Item tombstone = new KeychainWriter.Item("T4", "system.Tombstone", "Gone", "", null);
		KeychainWriter.Item timeless = KeychainWriter.Item.login("Z5", "Zero", "z.com", "zed", "z");
		timeless.updatedAt = 0;
		File keychain = KeychainWriter.writeAgile(remote, "Mine", "pw",
				KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"),
				KeychainWriter.Item.login("B2", "Bravo", "b.com", "bob", "y"),
				KeychainWriter.Item.login("C3", "Charlie", "c.com", "cid", "z"),
				tombstone, timeless,
				KeychainWriter.Item.login("../escape", "Escape", "e.com", "eve", "e"));
		settings(remote, "/Mine.agilekeychain");
		SetupDropboxActivity dropbox = sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));
		File local = localData("Mine.agilekeychain");
		// Three, not six: A1, B2 and C3 are counted while T4, Z5 and ../escape are left out, and
		// the next asserts check that none of those three was written locally.
		assertTrue(text(dropbox, R.id.resultDetailed).contains("Found 3 updated items"));
		assertFalse(new File(local, "T4.1password").exists());
		assertFalse(new File(local, "Z5.1password").exists());
		// This path resolves to the parent of the data folder, so it also checks that nothing was
		// written outside it.
		assertFalse(new File(local, "../escape.1password").exists());

		// nothing changed: neither the keys, the contents nor any item is fetched again
		sync(dropbox);
		assertTrue(text(dropbox, R.id.resultDetailed).contains(dropbox.getString(R.string.NoUpdatesFound)));
		assertFalse(text(dropbox, R.id.resultDebug).contains(dropbox.getString(R.string.ContentsFileChangedMsg)));
		assertFalse(text(dropbox, R.id.resultDebug).contains(dropbox.getString(R.string.EncryptionKeysChangedMsg)));

		// Both items are rewritten a minute later on disk, yet the asserts below show only B2 is
		// fetched; the times given differ by one second, and the test name puts the limit at five
		// seconds.
		changeItem(keychain, "A1", "Alpha", 1300000005L);
		changeItem(keychain, "B2", "Bravo", 1300000006L);
		// A local copy that is not valid JSON makes C3 count as changed even though nothing about
		// it changed remotely.
		KeychainWriter.write(new File(local, "C3.1password"), "{".getBytes("UTF-8"));
		sync(dropbox);
		String debug = text(dropbox, R.id.resultDebug);
		// changeItem rewrote contents.js, so its change is reported, while the keys file was never
		// touched and must not be.
		assertTrue(debug.contains(dropbox.getString(R.string.ContentsFileChangedMsg)));
		assertFalse(debug.contains(dropbox.getString(R.string.EncryptionKeysChangedMsg)));
		// Two items: B2 for its newer time and C3 for its unreadable local copy.
		assertTrue(text(dropbox, R.id.resultDetailed).contains("Found 2 updated items"));
		assertTrue(debug.contains("Got the file B2.1password"));
		assertTrue(debug.contains("Got the file C3.1password"));
		assertFalse(debug.contains("A1.1password"));
	}

	@Test
	public void cacheKeychainResyncFetchesOnlyTheChangedFileAndNeedsItsKeys() throws Exception {
		File remote = remote(tmp);
		// write1p4 builds the cache-based layout, with keys/enckey.js and cache files instead of
		// the data/default files of the agile layout.
		File keychain = KeychainWriter.write1p4(remote, "Mine", "pw", KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"));
		settings(remote, "/Mine.1p4");
		SetupDropboxActivity dropbox = sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));
		File changed = new File(keychain, "cache/0003.cache");
		long stamp = changed.lastModified();
		// 0003.cache gets the bytes of 0007.cache and a time one minute later, so both its content
		// and its time change.
		KeychainWriter.write(changed, Files.readAllBytes(new File(keychain, "cache/0007.cache").toPath()));
		changed.setLastModified(stamp + 60000);
		sync(dropbox);

		assertEquals(dropbox.getString(R.string.SyncResultSuccess), text(dropbox, R.id.resultFinal));
		String results = text(dropbox, R.id.resultDebug);
		// Splitting on the phrase gives two parts when it appears exactly once with text after it,
		// so only 0003.cache was fetched.
		assertEquals(results, 2, results.split("Got the file").length);
		assertTrue(results.contains("Got the file 0003.cache"));
		assertFalse(results.contains(dropbox.getString(R.string.EncryptionKeysChangedMsg)));
		assertArrayEquals(Files.readAllBytes(changed.toPath()),
				Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "dropbox/Mine.1p4/cache/0003.cache").toPath()));

		// With keys/enckey.js gone from the remote side the next sync fails, even though no cache
		// file changed since the last one.
		new File(keychain, "keys/enckey.js").delete();
		sync(dropbox);
		assertEquals(dropbox.getString(R.string.SyncResultFailure), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDetailed).contains(dropbox.getString(R.string.SyncFailedGenericMsg)));
	}

	@Test
	public void settingsFilePathIsNormalisedAndMustNameAKeychain() throws Exception {
		File remote = remote(tmp);
		KeychainWriter.writeAgile(new File(remote, "Sync"), "Mine", "pw", KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"));
		// The leading slash is missing and a trailing slash is present; the debug line shows the
		// path used as /Sync/Mine.agilekeychain, and the stored keychain name is its last segment.
		settings(remote, "Sync/Mine.agilekeychain/");
		SetupDropboxActivity dropbox = sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));
		assertEquals(dropbox.getString(R.string.SyncResultSuccess), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDebug).contains("Getting the keychain /Sync/Mine.agilekeychain…"));
		assertEquals("Mine.agilekeychain", MyPreferencesMgr.getKeyChainName(dropbox));
		assertTrue(new File(localData("Mine.agilekeychain"), "A1.1password").exists());

		// A folder that is not a keychain fails with CannotLocateDataFileMsg, while a keychain
		// path that does not exist fails with a debug line naming that path.
		settings(remote, "/Sync");
		sync(dropbox);
		assertEquals(dropbox.getString(R.string.SyncResultFailure), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDetailed).contains(dropbox.getString(R.string.CannotLocateDataFileMsg)));

		settings(remote, "/Gone.agilekeychain");
		sync(dropbox);
		assertEquals(dropbox.getString(R.string.SyncResultFailure), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDebug).contains("Cannot get the keychain files from /Gone.agilekeychain"));
	}

	@Test
	public void withoutSettingsFileTheRootFoldersAreScanned() throws Exception {
		// No settings file is written, so the sync scans the root folders and finds the keychain
		// inside a 1Password folder.
		KeychainWriter.writeAgile(new File(remote(tmp), "1Password"), "1Password", "pw", KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"));
		SetupDropboxActivity dropbox = sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));
		assertEquals(dropbox.getString(R.string.SyncResultSuccess), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDebug).contains("The settings file .ws.agile.1Password.settings was not found"));
		assertTrue(text(dropbox, R.id.resultDebug).contains("Getting the keychain /1Password/1Password.agilekeychain…"));
		assertEquals("1Password.agilekeychain", MyPreferencesMgr.getKeyChainName(dropbox));

		// remote(tmp) creates a new empty folder and serves it as the account, so this sync sees
		// only a keychain at the root.
		KeychainWriter.writeAgile(remote(tmp), "1Password", "pw", KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"));
		sync(dropbox);
		assertEquals(dropbox.getString(R.string.SyncResultSuccess), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDebug).contains("Getting the keychain /1Password.agilekeychain…"));

		// a 1Password folder whose keychain folder is empty is passed over
		new File(remote(tmp), "1Password/1Password.agilekeychain").mkdirs();
		sync(dropbox);
		assertEquals(dropbox.getString(R.string.SyncResultFailure), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDetailed).contains(dropbox.getString(R.string.CannotLocateDataFileMsg)));
	}

	@Test
	public void verboseOutputShowsTheDetailedLines() throws Exception {
		remote(tmp);
		SetupDropboxActivity dropbox = link(Screens.open(SetupDropboxActivity.class, new Intent()));
		// The preference is committed before the sync starts; the asserts show the verbose line
		// replaces the short one rather than adding to it.
		PreferenceManager.getDefaultSharedPreferences(dropbox).edit().putBoolean("showVerboseSyncOutput", true).commit();
		sync(dropbox);
		assertTrue(text(dropbox, R.id.resultDetailed).contains(dropbox.getString(R.string.LookingForSettingFileDetailedMsg)));
		assertFalse(text(dropbox, R.id.resultDetailed).contains(dropbox.getString(R.string.LookingForSettingFileMsg)));
	}

	@Test
	public void rejectedTokenOnTheListClearsKeysSoSyncOpensTheDropboxScreen() throws Exception {
		File remote = remote(tmp);
		KeychainWriter.writeAgile(remote, "Mine", "pw", KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"));
		settings(remote, "/Mine.agilekeychain");
		// A keychain is synced first so that the login screen has a local copy to unlock.
		sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));
		ItemsListActivity list = DropboxSyncTest.unlock(Robolectric.buildActivity(LoginActivity.class).setup().get(), "pw");
		// Access is withdrawn only after unlocking, so the list's menu sync is the one that meets
		// the rejected token.
		DropboxSyncTest.revokeStoredToken(list);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
		DropboxSyncTest.waitForSync(list);
		assertEquals(list.getString(R.string.SyncResultFailure), text(list, R.id.resultFinal));
		assertNull(MyPreferencesMgr.getDropboxKeys(list));
		// The failed sync opens no other screen; only the next menu sync, with the keys now gone,
		// starts the Dropbox setup screen.
		assertNull(Screens.started(list));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
		assertEquals(SetupDropboxActivity.class.getName(), Screens.started(list).getComponent().getClassName());
	}
}
