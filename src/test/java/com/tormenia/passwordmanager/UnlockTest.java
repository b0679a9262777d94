/*
 * Robolectric tests of the login screen. Each test writes a two-login keychain in the agile or the
 * 1p4 cache format, points the preferences at it, builds LoginActivity and types passwords into
 * it. openLogin must come first, then enter for each attempt. Both wait on the password field,
 * which is disabled while the keychain is read or a password is checked.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.LoginActivity;
import com.tormenia.passwordmanager.activity.MainActivity;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.support.EncryptionDataObject;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 2: unlocking a set keychain on the login screen, both formats. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	/**
	 * Example is written before Bank; the cache test checks that Bank comes first after loading.
	 */
	private static KeychainWriter.Item[] items() throws Exception {
		return new KeychainWriter.Item[] {
				KeychainWriter.Item.login("1", "Example", "example.com", "ann", "s3cret"),
				KeychainWriter.Item.login("2", "Bank", "bank.com", "bob", "b4nk") };
	}

	@Before
	public void freshStart() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a new process holds no master keys (the tests of this class share the statics)
		EncryptionDataObject.getEncryptionDataObject().setMasterKeySL5(null);
		EncryptionDataObject.getEncryptionDataObject().setMasterKeySL3(null);
	}

	@Test
	public void threeWrongPasswordsCountShakeClearAndClose() throws Exception {
		LoginActivity login = openLogin(KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Vault", "right", items()));
		TextView field = (TextView) login.findViewById(R.id.passwordField);
		TextView line1 = (TextView) login.findViewById(R.id.headerLine1);
		TextView line2 = (TextView) login.findViewById(R.id.headerLine2);

		// After the first failure, the header shows the failure text with 1 in place of "%1". The
		// field gets one animation, is emptied and is enabled again.
		enter(login, "wrong");
		assertEquals(login.getString(R.string.ValidatedPassFailed), line1.getText().toString());
		assertEquals(login.getString(R.string.ValidatedPassFailedLine2).replace("%1", "1"), line2.getText().toString());
		assertEquals(View.VISIBLE, line2.getVisibility());
		assertEquals(1, shadowOf(field).getAnimations().size());
		assertEquals("", field.getText().toString());
		assertTrue(field.isEnabled());

		// The second failure switches to the last-attempt line, with 2 in place of "%1".
		enter(login, "wrong again");
		assertEquals(login.getString(R.string.ValidatedPassFailedLastAttemptLine2).replace("%1", "2"), line2.getText().toString());
		assertTrue(!login.isFinishing());

		// The third failure closes the screen with RESULT_CANCELED and EXIT_APP set, and starts no
		// other screen.
		enter(login, "still wrong");
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("EXIT_APP", false));
		assertNull(Screens.started(login));
	}

	@Test
	public void agileKeychainLoadsRecordsFirstAndRightPasswordOpensMain() throws Exception {
		LoginActivity login = openLogin(KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Vault", "right", items()));
		// In the agile format the records are loaded as soon as the screen opens, before any
		// password, while the keys stay unset until the right one is entered.
		assertEquals(2, RecordMgr.getRecordMgr(login).getDataList().size());
		assertTrue(!EncryptionDataObject.getEncryptionDataObject().isValid());

		enter(login, "right");
		assertEquals(MainActivity.class.getName(), Screens.started(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertTrue(EncryptionDataObject.getEncryptionDataObject().isValid());
	}

	@Test
	public void cacheKeychainDecryptsCachesAfterRightPasswordAndOpensMain() throws Exception {
		LoginActivity login = openLogin(KeychainWriter.write1p4(Environment.getExternalStorageDirectory(), "Vault", "right", items()));
		// In the cache format nothing is loaded until the password opens the cache. Afterwards
		// Bank comes first, though it was written second.
		assertNull(RecordMgr.getRecordMgr(login).getDataList());

		enter(login, "right");
		assertEquals(MainActivity.class.getName(), Screens.started(login).getComponent().getClassName());
		assertEquals(2, RecordMgr.getRecordMgr(login).getDataList().size());
		assertEquals("Bank", RecordMgr.getRecordMgr(login).getDataList().get(0).getTitle());
	}

	@Test
	public void damagedCacheFileAfterRightPasswordSaysSoAndOpensNoMain() throws Exception {
		File keychain = KeychainWriter.write1p4(Environment.getExternalStorageDirectory(), "Vault", "right", items());
		// Overwrites one of the written cache files with seven plain bytes, so loading fails even
		// after the right password.
		KeychainWriter.write(new File(keychain, "cache/0003.cache"), "damaged".getBytes("UTF-8"));
		LoginActivity login = openLogin(keychain);

		enter(login, "right");
		assertTrue(login.isFinishing());
		assertNull(Screens.started(login));
		assertTrue(Screens.toast().endsWith("cannot load keychain"));
	}

	/** A 1280x800 screen at 240 dpi: about 6.3 inches across, a tablet, where Back asks to exit in landscape too. */
	@Test
	@Config(qualifiers = "w853dp-h533dp-land-hdpi")
	public void backInLandscapeOnA1280x800TabletAsksToExit() throws Exception {
		// Worked numbers: 1280 px / 1.5 (the hdpi scale) gives the 853 dp width, and 800 / 1.5 the
		// 533 dp height. The 1509 px diagonal over 240 dpi gives 6.3 inches. Back is sent to the
		// field's onKeyPreIme.
		LoginActivity login = openLogin(KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Vault", "right", items()));
		login.findViewById(R.id.passwordField).onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Sets the keychain as the local one, as setup does, and waits until the password can be entered. */
	private static LoginActivity openLogin(File keychain) throws Exception {
		// The access method and path are stored, and a new record manager is made, before the
		// screen is built. The cache test relies on getDataList then being null until the password
		// is entered.
		MyPreferencesMgr.setKeyChainAccessMethod(RuntimeEnvironment.getApplication(), 1);
		MyPreferencesMgr.setKeychainFilePath(RuntimeEnvironment.getApplication(), keychain.getPath());
		RecordMgr.getNewRecordMgr(RuntimeEnvironment.getApplication());
		// setup() creates, starts and resumes the screen. The field stays disabled until the
		// keychain has been read, hence the wait.
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Screens.waitFor(() -> login.findViewById(R.id.passwordField).isEnabled());
		return login;
	}

	/** Types the password and presses Done, then waits for the check to finish. */
	private static void enter(final LoginActivity login, String password) throws Exception {
		final TextView field = (TextView) login.findViewById(R.id.passwordField);
		field.setText(password);
		// Done submits the password. The wait ends when the field is enabled again after a
		// failure, or when the screen finishes after success, the third failure or a load error.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Screens.waitFor(() -> field.isEnabled() || login.isFinishing());
	}
}
