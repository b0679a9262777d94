/*
 * Checks which screen LoginActivity leads to at launch, depending on the SD card state and the
 * stored keychain preferences. Each test sets the external storage state before building the
 * activity, because the decision is taken while the activity is set up.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.LoginActivity;
import com.tormenia.passwordmanager.activity.SetupActivity;
import com.tormenia.passwordmanager.activity.ShowErrorActivity;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void freshInstallOpensSetup() {
		// With the card mounted but no keychain stored, login hands over to setup and finishes
		// itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(SetupActivity.class.getName(), Screens.started(login).getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void noSdCardOpensErrorScreen() {
		// A removed card sends the user to the error screen, which is opened from the same intent
		// so that its header text can be checked.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent intent = Screens.started(login);
		assertEquals(ShowErrorActivity.class.getName(), intent.getComponent().getClassName());
		ShowErrorActivity error = Screens.open(ShowErrorActivity.class, intent).get();
		assertEquals(error.getString(R.string.SdCardMissingMsgHeader), ((TextView) error.findViewById(R.id.errorMsgTextHeader)).getText().toString());
	}

	@Test
	public void setKeychainShowsLoginWithPasswordFieldEnabled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The keychain is written into the root of the shadow SD card; the test never types the
		// password.
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				KeychainWriter.Item.login("1", "Example", "example.com", "ann", "s3cret"));
		// Access method 1 together with a folder path is the same pair that choosing a local
		// folder stores in LocalSetupTest.
		MyPreferencesMgr.setKeyChainAccessMethod(RuntimeEnvironment.getApplication(), 1);
		MyPreferencesMgr.setKeychainFilePath(RuntimeEnvironment.getApplication(), keychain.getPath());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The test waits for the password field to become enabled instead of asserting right after
		// setup.
		Screens.waitFor(() -> login.findViewById(R.id.passwordField).isEnabled());
		assertEquals(login.getString(R.string.EnterPasswordLogin), ((TextView) login.findViewById(R.id.headerLine1)).getText().toString());
		// No other screen is started: login stays open and asks for the password.
		assertEquals(null, Screens.started(login));
	}
}
