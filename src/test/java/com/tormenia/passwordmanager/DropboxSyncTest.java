/*
 * End-to-end checks of Dropbox sync from the setup and list screens, plus the helpers both sync
 * test classes share. A test serves a temporary folder as the Dropbox account, writes a keychain
 * into it with KeychainWriter and a settings file naming its path, then links and syncs the
 * Dropbox screen. sync clicks Sync and waits until PasswordManagerApp.isSyncInProgress clears.
 * Results are read from the popup's result views, from preferences and from files copied under
 * dropbox/ on external storage, and some tests go on to unlock the copy at the login screen and
 * read the item list. resetStatics must run before each test.
 */
package com.tormenia.passwordmanager;

import static com.tormenia.passwordmanager.Screens.later;
import static com.tormenia.passwordmanager.Screens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.LoginActivity;
import com.tormenia.passwordmanager.activity.MainActivity;
import com.tormenia.passwordmanager.activity.SetupActivity;
import com.tormenia.passwordmanager.activity.SetupDropboxActivity;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.record.OnePasswordRecord;
import com.tormenia.passwordmanager.support.EncryptionDataObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {

	/**
	 * File at the account root whose content is the keychain path; DropboxSyncRulesTest shows that
	 * without it the sync scans the root folders.
	 */
	static final String SETTINGS = ".ws.agile.1Password.settings";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void freshApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		resetStatics();
	}

	@Test
	public void firstSyncCopiesKeychainThenLoginUnlocksIt() throws Exception {
		File remote = remote(tmp);
		File keychain = KeychainWriter.writeAgile(new File(remote, "Sync"), "Mine", "pw",
				KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"),
				KeychainWriter.Item.login("B2", "Bravo", "b.com", "bob", "y"));
		settings(remote, "/Sync/Mine.agilekeychain");

		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.findViewById(R.id.useDropboxBtn).performClick();
		Intent toDropbox = Screens.started(setup);
		SetupDropboxActivity dropbox = link(Screens.open(SetupDropboxActivity.class, toDropbox));
		dropbox.findViewById(R.id.doSyncBtn).performClick();
		// back is refused while the sync runs
		dropbox.onBackPressed();
		assertFalse(dropbox.isFinishing());
		waitForSync(dropbox);

		assertEquals(dropbox.getString(R.string.SyncResultSuccess), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDetailed).contains("Found 2 updated items"));
		assertTrue(text(dropbox, R.id.resultDetailed).contains("Sync finished at"));
		assertEquals("Mine.agilekeychain", MyPreferencesMgr.getKeyChainName(dropbox));
		File local = localData("Mine.agilekeychain");
		// Every file under the remote keychain's data/default must arrive byte for byte in the
		// local data folder.
		for (String name : new String[] {"encryptionKeys.js", "contents.js", "A1.1password", "B2.1password"}) {
			assertArrayEquals(name, Files.readAllBytes(new File(keychain, "data/default/" + name).toPath()),
					Files.readAllBytes(new File(local, name).toPath()));
		}

		dropbox.findViewById(R.id.hidePopupBtn).performClick();
		// Closing the success popup and advancing two seconds of looper time lets the screen
		// finish on its own.
		later(2000);
		assertTrue(dropbox.isFinishing());
		// Robolectric does not deliver the result back by itself, so it is handed to the setup
		// screen here; the login screen is started only after the further 1.5 seconds advanced
		// below.
		shadowOf(setup).receiveResult(toDropbox, shadowOf(dropbox).getResultCode(), shadowOf(dropbox).getResultIntent());
		later(1500);
		Intent toLogin = Screens.started(setup);
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

		ItemsListActivity list = unlock(Screens.open(LoginActivity.class, toLogin).get(), "pw");
		assertEquals("[Alpha, Bravo]", titles(list));
	}

	@Test
	public void syncFromListMenuFetchesChangedItemsAndRefreshesList() throws Exception {
		File remote = remote(tmp);
		File keychain = KeychainWriter.writeAgile(remote, "Mine", "pw",
				KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"),
				KeychainWriter.Item.login("B2", "Bravo", "b.com", "bob", "y"));
		// No leading slash here; DropboxSyncRulesTest checks this normalisation directly.
		settings(remote, "Mine.agilekeychain");
		sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));
		File localB = new File(localData("Mine.agilekeychain"), "B2.1password");
		// The local B2 copy's time is kept to prove the next sync does not rewrite B2.
		long bStamp = localB.lastModified();
		ItemsListActivity list = unlock(Robolectric.buildActivity(LoginActivity.class).setup().get(), "pw");

		// Only A1 changes remotely, and its new title moves it after Bravo in the list.
		changeItem(keychain, "A1", "Zulu", 1300000100L);
		Menu menu = Screens.menu(list);
		assertTrue(menu.findItem(R.id.menu_sync).isVisible());
		assertTrue(list.onOptionsItemSelected(menu.findItem(R.id.menu_sync)));
		// The popup is shown as soon as the menu item is chosen, before the sync finishes.
		assertEquals(View.VISIBLE, list.findViewById(R.id.popupPanel).getVisibility());
		waitForSync(list);

		assertEquals(list.getString(R.string.SyncResultSuccess), text(list, R.id.resultFinal));
		assertTrue(text(list, R.id.resultDetailed).contains("Found 1 updated items"));
		assertTrue(text(list, R.id.resultDebug).contains("Got the file A1.1password"));
		assertFalse(text(list, R.id.resultDebug).contains("B2.1password"));
		assertEquals(bStamp, localB.lastModified());
		assertEquals("[Bravo, Zulu]", titles(list));
	}

	@Test
	public void noNetworkShowsConnectionFailure() throws Exception {
		settings(remote(tmp), "/Mine.agilekeychain");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the mobile network reported as disconnected, the sync ends in failure with both
		// connection messages, and the Sync button takes the completed label.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		SetupDropboxActivity dropbox = sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));

		assertEquals(dropbox.getString(R.string.SyncResultFailure), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDetailed).contains(dropbox.getString(R.string.ConnectionFailedMsgShort)));
		assertTrue(text(dropbox, R.id.resultDebug).contains(dropbox.getString(R.string.ConnectionFailedMsg)));
		assertEquals(dropbox.getString(R.string.SyncCompletedBtnLbl), text(dropbox, R.id.doSyncBtn));
	}

	@Test
	public void rejectedTokenClearsKeysAndUnlinks() throws Exception {
		File remote = remote(tmp);
		KeychainWriter.writeAgile(remote, "Mine", "pw", KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"));
		settings(remote, "/Mine.agilekeychain");
		SetupDropboxActivity dropbox = link(Screens.open(SetupDropboxActivity.class, new Intent()));
		// Access is withdrawn before the first sync, so nothing is ever copied and the local data
		// folder is never created.
		revokeStoredToken(dropbox);
		sync(dropbox);

		assertEquals(dropbox.getString(R.string.SyncResultFailure), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDetailed).contains("Authentication failed"));
		assertNull(MyPreferencesMgr.getDropboxKeys(dropbox));
		DropboxLinkTest.assertLinked(dropbox, false);
		assertFalse(localData("Mine.agilekeychain").exists());
	}

	@Test
	public void missingContentsOrKeysFileEndsWithFailureLine() throws Exception {
		File remote = remote(tmp);
		File keychain = KeychainWriter.writeAgile(remote, "Mine", "pw", KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"));
		settings(remote, "/Mine.agilekeychain");
		File contents = new File(keychain, "data/default/contents.js");
		File keys = new File(keychain, "data/default/encryptionKeys.js");
		byte[] contentsBytes = Files.readAllBytes(contents.toPath());
		// contents.js is removed before the first sync, so the item it would list is never
		// fetched.
		contents.delete();
		SetupDropboxActivity dropbox = sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));
		assertEquals(dropbox.getString(R.string.SyncResultFailure), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDetailed).contains("Invalid file contents.js"));
		assertTrue(text(dropbox, R.id.resultDebug).contains("Missing or corrupted contents.js"));
		assertFalse(new File(localData("Mine.agilekeychain"), "A1.1password").exists());

		// contents.js is restored with its original bytes and encryptionKeys.js removed instead;
		// the debug line names that file encKeys.js.
		KeychainWriter.write(contents, contentsBytes);
		keys.delete();
		sync(dropbox);
		assertEquals(dropbox.getString(R.string.SyncResultFailure), text(dropbox, R.id.resultFinal));
		assertTrue(text(dropbox, R.id.resultDebug).contains("Missing or corrupted encKeys.js"));
		assertFalse(new File(localData("Mine.agilekeychain"), "A1.1password").exists());
	}

	@Test
	public void cacheKeychainSyncCopiesItsFilesThenLoginUnlocksIt() throws Exception {
		File remote = remote(tmp);
		File keychain = KeychainWriter.write1p4(remote, "Mine", "pw",
				KeychainWriter.Item.login("A1", "Alpha", "a.com", "ann", "x"),
				KeychainWriter.Item.login("B2", "Bravo", "b.com", "bob", "y"));
		settings(remote, "/Mine.1p4");
		SetupDropboxActivity dropbox = sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));

		assertEquals(dropbox.getString(R.string.SyncResultSuccess), text(dropbox, R.id.resultFinal));
		assertEquals("Mine.1p4", MyPreferencesMgr.getKeyChainName(dropbox));
		File local = new File(Environment.getExternalStorageDirectory(), "dropbox/Mine.1p4");
		// The 1p4 layout keeps keys in keys/enckey.js, items in data/default and eight cache files
		// 0000 to 0007, and each must match the remote copy byte for byte.
		List<String> names = new ArrayList<String>(List.of("keys/enckey.js", "data/default/A1.1password", "data/default/B2.1password"));
		for (int i = 0; i < 8; i++) {
			names.add("cache/000" + i + ".cache");
		}
		for (String name : names) {
			assertArrayEquals(name, Files.readAllBytes(new File(keychain, name).toPath()), Files.readAllBytes(new File(local, name).toPath()));
		}

		ItemsListActivity list = unlock(Robolectric.buildActivity(LoginActivity.class).setup().get(), "pw");
		assertEquals("[Alpha, Bravo]", titles(list));
		// Reading A1's fields after unlocking shows that the copied files open with the password.
		assertEquals("[URL=http://a.com, Username=ann, Password=x]", ItemViewTest.groups(ItemViewTest.view(0)));
	}

	@Test
	public void longPressOnResultsOffersToMailThem() throws Exception {
		remote(tmp);
		SetupDropboxActivity dropbox = sync(link(Screens.open(SetupDropboxActivity.class, new Intent())));
		String results = text(dropbox, R.id.resultDebug);
		// An empty account has no settings file, which is enough result text for the long press to
		// offer.
		assertTrue(results.contains(dropbox.getString(R.string.CannotLocateSettingFileMsg)));

		dropbox.findViewById(R.id.resultDetailed).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dropbox.getString(R.string.SendUploadResultsPrompt), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper work so the positive button's action has started its intent
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent chooser = Screens.started(dropbox);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {dropbox.getString(R.string.appProperty_supportEmail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The mail body ends with the full debug result text.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(results));
	}

	// ---- helpers, shared with DropboxSyncRulesTest

	/** Forgets what an earlier test of the class left in the app's statics, as a new process starts. */
	static void resetStatics() {
		EncryptionDataObject.getEncryptionDataObject().setMasterKeySL5(null);
		EncryptionDataObject.getEncryptionDataObject().setMasterKeySL3(null);
		// Set through reflection; nulling it drops the record manager an earlier test built for
		// its own keychain.
		ReflectionHelpers.setStaticField(RecordMgr.class, "mRecordMgr", null);
		// A flag left true by an earlier sync would keep waitForSync from seeing the new sync
		// finish.
		PasswordManagerApp.isSyncInProgress = false;
	}

	/** A new empty folder served as the Dropbox account. */
	static File remote(TemporaryFolder tmp) throws Exception {
		File root = tmp.newFolder();
		// The property is global to the JVM, so each call replaces the folder served by any
		// earlier call; calling remote twice in one test switches accounts.
		System.setProperty("dropbox.stub.root", root.getPath());
		return root;
	}

	static void settings(File remote, String keychainPath) throws Exception {
		// The path is written exactly as given, which lets tests pass paths with missing or extra
		// slashes.
		KeychainWriter.write(new File(remote, SETTINGS), keychainPath.getBytes("UTF-8"));
	}

	/** The synced keychain's data folder on the SD card. */
	static File localData(String keychainName) {
		// Only the agile layout keeps its files here; tests on 1p4 keychains read dropbox/<name>
		// directly.
		return new File(Environment.getExternalStorageDirectory(), "dropbox/" + keychainName + "/data/default");
	}

	/** Clicks Link; the stand-in's sign-in opens no screen, so leaving and coming back finishes it. */
	static SetupDropboxActivity link(ActivityController<SetupDropboxActivity> controller) {
		controller.get().findViewById(R.id.doLinkBtn).performClick();
		controller.pause().resume();
		return controller.get();
	}

	/**
	 * Returns the same activity so calls chain as sync(link(...)).
	 */
	static SetupDropboxActivity sync(SetupDropboxActivity dropbox) throws Exception {
		dropbox.findViewById(R.id.doSyncBtn).performClick();
		waitForSync(dropbox);
		return dropbox;
	}

	static void waitForSync(Activity activity) throws Exception {
		// Polls until the flag clears; the visible hide button then shows the popup reached its
		// finished state.
		Screens.waitFor(() -> !PasswordManagerApp.isSyncInProgress);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.hidePopupBtn).getVisibility());
	}

	/** The Dropbox account withdraws the access the stored keys carry. */
	static void revokeStoredToken(Context context) {
		String[] keys = MyPreferencesMgr.getDropboxKeys(context);
		// keys[0] and keys[1] form the stored token pair; the session is built with those tokens
		// and no app key pair.
		new AndroidAuthSession(null, null, new AccessTokenPair(keys[0], keys[1])).unlink();
	}

	/**
	 * Types the password on the login screen and returns the main screen's first list (opened on
	 * its own: Robolectric starts no tab activities).
	 */
	static ItemsListActivity unlock(LoginActivity login, String password) throws Exception {
		TextView field = (TextView) login.findViewById(R.id.passwordField);
		// The password field may start disabled, so typing waits until it is enabled.
		Screens.waitFor(() -> field.isEnabled());
		field.setText(password);
		// The Done action submits the password, and a correct one finishes the login screen and
		// starts MainActivity.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Screens.waitFor(() -> login.isFinishing());
		Intent toMain = Screens.started(login);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		ItemsListActivity list = Screens.list(0).get();
		// Runs pending main-looper work so the list is filled before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** Gives an item a new title and time on Dropbox, as another device saving it would. */
	static void changeItem(File keychain, String uuid, String title, long updatedAt) throws Exception {
		File contents = new File(keychain, "data/default/contents.js");
		JSONArray items = new JSONArray(new String(Files.readAllBytes(contents.toPath()), "UTF-8"));
		for (int i = 0; i < items.length(); i++) {
			// contents.js is an array of arrays with the UUID at index 0, the title at index 2 and
			// the update time at index 4; every entry with a matching UUID is changed.
			if (items.getJSONArray(i).getString(0).equals(uuid)) {
				items.getJSONArray(i).put(2, title).put(4, updatedAt);
			}
		}
		// Both contents.js and the item's own file get the new title and time, so the index and
		// the item agree.
		touch(contents, items.toString());
		File item = new File(keychain, "data/default/" + uuid + ".1password");
		// An unknown uuid leaves contents.js as it was but fails here, since the item file does
		// not exist.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(item.toPath()), "UTF-8"));
		touch(item, json.put("title", title).put("updatedAt", updatedAt).toString());
	}

	/** Rewrites a remote file a minute later than its last change. */
	static void touch(File file, String content) throws Exception {
		long stamp = file.lastModified();
		KeychainWriter.write(file, content.getBytes("UTF-8"));
		// Adding 60000 ms to the old time keeps the new time later than the last sync even when
		// the rewrite lands within the same second.
		file.setLastModified(stamp + 60000);
	}

	/** The titles of the list's rows. */
	static String titles(ItemsListActivity list) {
		List<String> titles = new ArrayList<String>();
		ListAdapter adapter = list.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows that are not OnePasswordRecord are skipped, so only item titles are collected.
			if (adapter.getItem(i) instanceof OnePasswordRecord) {
				titles.add(((OnePasswordRecord) adapter.getItem(i)).getDisplayListStrLine1());
			}
		}
		// List.toString gives the "[Alpha, Bravo]" form the tests compare against.
		return titles.toString();
	}
}
