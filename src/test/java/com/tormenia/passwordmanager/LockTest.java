/*
 * Tests the app lock: PIN or master-password protection, switched on through default shared
 * preferences, locking from the menu, on leaving the app's screens and on screen off, and
 * unlocking without reloading the keychain. @Before writes a one-item .1p4 keychain, unlocks it
 * through Screens.unlock and stores the digest of the PIN. Activities started by the app are built
 * by hand from the intents it starts, and their results are delivered back with receiveResult.
 * @After resets the two static flags that the tests change, so that one test's lock state does not
 * leak into the next.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.LoginActivity;
import com.tormenia.passwordmanager.activity.MainActivity;
import com.tormenia.passwordmanager.activity.MoreMenuActivity;
import com.tormenia.passwordmanager.activity.MyPreferenceActivity;
import com.tormenia.passwordmanager.activity.PinActivity;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.manager.RecordMgrIface;
import com.tormenia.passwordmanager.support.ScreenReceiver;
import com.tormenia.passwordmanager.support.Utils;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LockTest {

	private static final String PASSWORD = "pw";
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Several tests copy a secret here first and check that locking empties it.
	 */
	private final ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
	/**
	 * Kept so that the tests can drive the list's pause, stop and resume.
	 */
	private ActivityController<ItemsListActivity> listScreen;

	/**
	 * A .1p4 keychain on the SD card, loaded and opened with its password as the login screen leaves
	 * it, and the PIN 2468 stored.
	 */
	@Before
	public void loggedIn() throws Exception {
		logIn(ctx);
	}

	/**
	 * Static and package-visible, so other test classes can call it to set up the same unlocked
	 * keychain.
	 */
	static void logIn(Context ctx) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File keychain = KeychainWriter.write1p4(Environment.getExternalStorageDirectory(), "Lock", PASSWORD,
				KeychainWriter.Item.login("1", "Example", "example.com", "ann", "s3cret"));
		Screens.unlock(ctx, keychain, PASSWORD);
		// Only the digest is stored, so pressing 2468 unlocks and 1111 is refused.
		MyPreferencesMgr.setPin(ctx, Utils.stringToBase64Digest("2468"));
	}

	@After
	public void resetStatics() {
		ScreenReceiver.wasScreenOn = true;
		PasswordManagerApp.isTerminating = false;
	}

	/**
	 * commit writes synchronously, so the app reads the new value at once.
	 */
	private void protect(String key) {
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean(key, true).commit();
	}

	/**
	 * Opens the main screen and its first list tab. Robolectric cannot start the activities of a
	 * TabActivity's tabs, so the list is started on its own with the intent the tab gives it.
	 */
	private ItemsListActivity openList() {
		Robolectric.buildActivity(MainActivity.class).setup();
		listScreen = Screens.list(0);
		return listScreen.get();
	}

	/**
	 * Returns null when nothing was started, so the tests can compare it with a class name without
	 * a null check.
	 */
	private static String screenOf(Intent intent) {
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void lockMenuShownOnlyWhileProtectionIsOn() {
		ItemsListActivity list = openList();
		// With neither protection on, the lock item is hidden. Each protection alone shows it: the
		// PIN is switched off before the password is switched on.
		assertFalse(Screens.menu(list).findItem(R.id.menu_lock).isVisible());
		protect("usePinProtection");
		assertTrue(Screens.menu(list).findItem(R.id.menu_lock).isVisible());
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("usePinProtection", false).commit();
		protect("usePasswordProtection");
		assertTrue(Screens.menu(list).findItem(R.id.menu_lock).isVisible());
	}

	@Test
	public void lockMenuLocksAndRightPinReturnsToTheScreen() {
		protect("usePinProtection");
		ItemsListActivity list = openList();
		clipboard.setText("s3cret");
		list.onOptionsItemSelected(Screens.menu(list).findItem(R.id.menu_lock));
		assertTrue(MyPreferencesMgr.isAppLocked(ctx));
		// Locking from the menu also empties the clipboard.
		assertEquals("", clipboard.getText().toString());
		Intent lock = Screens.started(list);
		assertEquals(PinActivity.class.getName(), screenOf(lock));

		PinActivity pin = Screens.open(PinActivity.class, lock).get();
		PinTest.press(pin, "2468");
		// The PIN screen finishes only after its delayed work has run, hence the 500 ms.
		Screens.later(500);
		assertTrue(pin.isFinishing());
		shadowOf(list).receiveResult(lock, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		// Pausing and resuming makes the list check the lock again. Now unlocked, it starts
		// nothing.
		listScreen.pause().resume();
		assertFalse(MyPreferencesMgr.isAppLocked(ctx));
		assertNull(Screens.started(list));
	}

	@Test
	public void leavingTheCurrentScreenLocksAndComingBackAsksForThePin() {
		protect("usePinProtection");
		ItemsListActivity list = openList();
		clipboard.setText("s3cret");
		// Stopping the current screen without moving to another app screen locks at once.
		listScreen.pause().stop();
		assertTrue(MyPreferencesMgr.isAppLocked(ctx));
		listScreen.restart().start().resume();
		assertEquals(PinActivity.class.getName(), screenOf(Screens.started(list)));
		assertEquals("", clipboard.getText().toString());
	}

	@Test
	public void leavingWithPasswordProtectionAsksForTheMasterPassword() {
		protect("usePasswordProtection");
		ActivityController<MoreMenuActivity> controller = Robolectric.buildActivity(MoreMenuActivity.class).setup();
		controller.pause().stop().restart().start().resume();
		Intent lock = Screens.started(controller.get());
		assertEquals(LoginActivity.class.getName(), screenOf(lock));
		// With password protection, the lock screen is LoginActivity, marked with the APP_LOCKED
		// extra.
		assertTrue(lock.getBooleanExtra("APP_LOCKED", false));
	}

	@Test
	public void goingToAnotherScreenOfTheAppDoesNotLock() {
		protect("usePinProtection");
		ItemsListActivity list = openList();
		list.onOptionsItemSelected(Screens.menu(list).findItem(R.id.menu_more));
		Intent intent = Screens.started(list);
		// The next screen is created before the previous one stops, as on a device. In that order
		// the stop does not lock.
		ActivityController<MoreMenuActivity> more = Robolectric.buildActivity(MoreMenuActivity.class, intent).create();
		listScreen.pause().stop();
		more.start().resume();
		more.get().findViewById(R.id.settingsRow).performClick();
		ActivityController<MyPreferenceActivity> settings = Robolectric.buildActivity(MyPreferenceActivity.class, Screens.started(more.get())).create();
		more.pause().stop().destroy();
		settings.start().resume();
		assertFalse(MyPreferencesMgr.isAppLocked(ctx));
		assertNull(Screens.started(settings.get()));

		// Stopping the settings screen with no other app screen following it locks.
		settings.pause().stop();
		assertTrue(MyPreferencesMgr.isAppLocked(ctx));
		settings.restart().start().resume();
		assertEquals(PinActivity.class.getName(), screenOf(Screens.started(settings.get())));
	}

	@Test
	public void screenTurningOffLocks() {
		protect("usePinProtection");
		ItemsListActivity list = openList();
		ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// later(0) runs the work that the screen-off broadcast posted; the lock shows on the next
		// resume.
		Screens.later(0);
		listScreen.pause().resume();
		assertEquals(PinActivity.class.getName(), screenOf(Screens.started(list)));
		assertTrue(MyPreferencesMgr.isAppLocked(ctx));
	}

	@Test
	public void thirdWrongPinExitsTheApp() {
		protect("usePinProtection");
		ItemsListActivity list = openList();
		list.onOptionsItemSelected(Screens.menu(list).findItem(R.id.menu_lock));
		Intent lock = Screens.started(list);
		PinActivity pin = Screens.open(PinActivity.class, lock).get();
		// Three wrong PINs, each followed by 100 ms for the PIN screen's delayed work.
		for (int i = 0; i < 3; i++) {
			PinTest.press(pin, "1111");
			Screens.later(100);
		}
		shadowOf(list).receiveResult(lock, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		// The flag is raised once the list receives the PIN screen's result, and the process is
		// killed 800 ms later.
		assertTrue(PasswordManagerApp.isTerminating);
		Screens.later(800);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void passwordUnlocksWithoutReloadingTheKeychain() throws Exception {
		protect("usePasswordProtection");
		protect("enableSounds");
		ItemsListActivity list = openList();
		// References kept from before the lock, compared after unlocking to show that the same
		// records are still in use.
		RecordMgrIface records = RecordMgr.getRecordMgr(ctx);
		List<?> items = records.getDataList();
		list.onOptionsItemSelected(Screens.menu(list).findItem(R.id.menu_lock));
		Intent lock = Screens.started(list);
		assertEquals(LoginActivity.class.getName(), screenOf(lock));

		final LoginActivity login = Screens.open(LoginActivity.class, lock).get();
		assertEquals(login.getString(R.string.EnterPasswordUnlock), ((TextView) login.findViewById(R.id.headerLine1)).getText().toString());
		final EditText field = (EditText) login.findViewById(R.id.passwordField);
		field.setText("wrong");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Screens.waitFor(() -> field.isEnabled());
		assertEquals(login.getString(R.string.ValidatedPassFailed), ((TextView) login.findViewById(R.id.headerLine1)).getText().toString());
		// The sound pool is reached by reflection. Its load is reported by hand so that the
		// failure click played on a wrong password is recorded.
		SoundPool sounds = ReflectionHelpers.getField(ReflectionHelpers.getField(login, "mSoundsManager"), "mSoundPool");
		shadowOf(sounds).notifyResourceLoaded(R.raw.click6a, true);
		assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.click6a));

		field.setText(PASSWORD);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Screens.waitFor(() -> login.isFinishing());
		assertFalse(MyPreferencesMgr.isAppLocked(ctx));
		assertNull(Screens.started(login));
		// The same RecordMgr and the same list instance prove the keychain was not loaded again.
		assertSame(records, RecordMgr.getRecordMgr(ctx));
		assertSame(items, records.getDataList());
		assertEquals(1, items.size());
		shadowOf(list).receiveResult(lock, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		listScreen.pause().resume();
		assertNull(Screens.started(list));
	}

	@Test
	public void backOnTheLockedLoginClosesItAndAsksTheAppToExit() {
		protect("usePasswordProtection");
		ItemsListActivity list = openList();
		list.onOptionsItemSelected(Screens.menu(list).findItem(R.id.menu_lock));
		LoginActivity login = Screens.open(LoginActivity.class, Screens.started(list)).get();
		login.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.later(0);
		assertTrue(login.isFinishing());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("EXIT_APP", false));
		assertFalse(PasswordManagerApp.isTerminating);
	}
}
