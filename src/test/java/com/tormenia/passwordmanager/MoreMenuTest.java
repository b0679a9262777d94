/*
 * Checks each row of the More menu under Robolectric. A row is tapped, the test reads the intent
 * the menu started, and then it opens the target screen from that intent to check what it shows.
 * Every test begins from a logged-in state with a fresh menu built by openMenu. The click helper
 * ties a row tap to the next started intent. The sync test sets the static
 * PasswordManagerApp.isTerminating flag, so resetTerminating clears it after each test.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.AboutActivity;
import com.tormenia.passwordmanager.activity.HelpActivity;
import com.tormenia.passwordmanager.activity.MoreMenuActivity;
import com.tormenia.passwordmanager.activity.MyPreferenceActivity;
import com.tormenia.passwordmanager.activity.SetupActivity;
import com.tormenia.passwordmanager.app.PasswordManagerApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {

	private MoreMenuActivity menu;

	@Before
	public void openMenu() throws Exception {
		// Unlocks a test keychain before the menu is built, so the menu opens in the state it has
		// after a login.
		Screens.logIn();
		menu = Screens.open(MoreMenuActivity.class, new Intent()).get();
	}

	@After
	public void resetTerminating() {
		// A static field keeps its value across tests in the same JVM, so it is reset here to keep
		// later tests from seeing a terminating app.
		PasswordManagerApp.isTerminating = false;
	}

	@Test
	public void updateSyncSettingsReopensSetupAndAsksToRestartAfterSetup() {
		// The sync row must start setup and also finish the menu behind it, as the next two
		// asserts check.
		Intent setupIntent = click(R.id.syncRow);
		assertEquals(SetupActivity.class.getName(), setupIntent.getComponent().getClassName());
		assertTrue(menu.isFinishing());
		SetupActivity setup = Screens.open(SetupActivity.class, setupIntent).get();
		setup.findViewById(R.id.useLocalBtn).performClick();
		// Hands setup the result of the screen it started after useLocalBtn: RESULT_OK with
		// SETUP_LOCAL_STATUS 1. This is what brings up the restart dialog.
		shadowOf(setup).receiveResult(Screens.started(setup), Activity.RESULT_OK, new Intent().putExtra("SETUP_LOCAL_STATUS", 1));
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(restart.isShowing());
		assertEquals(setup.getString(R.string.RestartAppDialogHeader), shadowOf(restart).getTitle().toString());
		restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the positive button before the flag is read; without this idle
		// the flag would still be false.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(PasswordManagerApp.isTerminating);
	}

	@Test
	public void settingsOpensPreferences() {
		Intent intent = click(R.id.settingsRow);
		assertEquals(MyPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		PreferenceActivity prefs = Screens.open(MyPreferenceActivity.class, intent).get();
		// Finding the clearCache key shows the preference screen was actually filled, not just
		// that the activity started.
		assertNotNull(prefs.getPreferenceScreen().findPreference("clearCache"));
	}

	@Test
	public void helpShowsHelpPage() throws Exception {
		Intent intent = click(R.id.helpRow);
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		HelpActivity help = Screens.open(HelpActivity.class, intent).get();
		// The page comes from the app's assets; the next assert makes sure that asset exists and
		// is not empty.
		assertEquals("file:///android_asset/help.htm", shadowOf((WebView) help.findViewById(R.id.helpWebView)).getLastLoadedUrl());
		assertTrue(help.getAssets().open("help.htm").available() > 0);
	}

	@Test
	public void whatsNewShowsPageInDialogOverMenu() throws Exception {
		// Tapped directly rather than through click, because this row shows a dialog over the menu
		// and starts no screen.
		menu.findViewById(R.id.whatisNewRow).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(menu.getString(R.string.WhatsNewMsg), shadowOf(dialog).getTitle().toString());
		assertEquals("file:///android_asset/whatsnew.htm", shadowOf((WebView) shadowOf(dialog).getView()).getLastLoadedUrl());
		assertTrue(menu.getAssets().open("whatsnew.htm").available() > 0);
		assertFalse(menu.isFinishing());
	}

	@Test
	public void feedbackOpensMailChooserToSupportWithDeviceDetails() {
		Intent chooser = click(R.id.feedbackRow);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real mail intent as its EXTRA_INTENT; the asserts below read that
		// inner intent.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(menu.getString(R.string.appProperty_supportEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(menu.getString(R.string.FeedbackMsg), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body is passed as the assert message, so a failure prints it. The "1.0" matches the
		// version the About test expects.
		assertTrue(body, body.contains("Model: " + Build.MODEL) && body.contains("1.0"));
	}

	@Test
	public void aboutShowsAppVersion() {
		Intent intent = click(R.id.aboutRow);
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		AboutActivity about = Screens.open(AboutActivity.class, intent).get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
	}

	/**
	 * Taps the row and returns the intent the menu started, or null if it started none. Each call
	 * consumes that intent.
	 */
	private Intent click(int rowId) {
		menu.findViewById(rowId).performClick();
		return Screens.started(menu);
	}
}
