/*
 * Tests the settings screen reached from the More menu. Every expected key must exist, taps and
 * list choices must change what MyPreferencesMgr reads, and every list value must parse. It also
 * checks the rules linking password protection, PIN protection and autolock, and that the volume
 * choice sets the notification stream volume. The static helpers openSettings, click and choose
 * drive the screen as a user would and are shared with PinTest. Each helper idles the main looper
 * after acting, so change listeners and dialogs have run before the asserts.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tormenia.passwordmanager.activity.MoreMenuActivity;
import com.tormenia.passwordmanager.activity.MyPreferenceActivity;
import com.tormenia.passwordmanager.activity.PinSetActivity;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * The application context; MyPreferencesMgr reads the same preferences the screen writes.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/** Opens the settings from the More screen, as its Settings row does. */
	static MyPreferenceActivity openSettings() {
		MoreMenuActivity more = Robolectric.buildActivity(MoreMenuActivity.class).setup().get();
		more.findViewById(R.id.settingsRow).performClick();
		Intent intent = Screens.started(more);
		assertEquals(MyPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		MyPreferenceActivity settings = Screens.open(MyPreferenceActivity.class, intent).get();
		// Idles so the preference list has filled its adapter before click searches its rows.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return settings;
	}

	/** Clicks the row of the preference in the settings list, as a user taps it. */
	@SuppressWarnings("deprecation")
	static Preference click(MyPreferenceActivity settings, String key) {
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Rows are matched by identity with the Preference object. Clicking through the ListView
		// runs the same handling as a user tap, including listeners that enable or disable other
		// rows.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, adapter.getItemId(i));
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return pref;
			}
		}
		// Reached when the key has no row in the list, for example an unknown key.
		throw new AssertionError("no row for " + key);
	}

	/** Taps a list preference and picks the entry at the index in its dialog. */
	static void choose(MyPreferenceActivity settings, String key, int index) {
		click(settings, key);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The index is the zero-based position of the entry in the dialog's list.
		shadowOf(dialog).clickOnItem(index);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void everyPreferenceIsThereAndTakesEffect() {
		MyPreferenceActivity settings = openSettings();
		for (String key : new String[] { "usePinProtectionWindow", "usePinProtection", "usePasswordProtection", "useAutolock",
				"autolockInterval", "enableSounds", "soundVolume", "fontSize", "cacheSize", "clearCache", "showAZLink",
				"showExtendedFields", "useFastScrolling", "showVerboseSyncOutput" }) {
			assertNotNull(key, settings.findPreference(key));
		}

		// Each single click is expected to turn a checkbox on, so these asserts rely on every
		// checkbox starting unchecked.
		click(settings, "usePasswordProtection");
		assertTrue(MyPreferencesMgr.isPwdProtected(ctx));
		click(settings, "useAutolock");
		assertTrue(MyPreferencesMgr.isAutolockUsed(ctx));
		// Choices are positions in each list; the expected numbers are what MyPreferencesMgr
		// returns for those entries.
		choose(settings, "autolockInterval", 0);
		assertEquals(1, MyPreferencesMgr.getAutolockInterval(ctx));
		click(settings, "enableSounds");
		assertTrue(MyPreferencesMgr.isSoundsEnabled(ctx));
		choose(settings, "soundVolume", 4);
		assertEquals(7, MyPreferencesMgr.getVolume(ctx));
		choose(settings, "fontSize", 2);
		assertEquals(1.25f, MyPreferencesMgr.getFontSizeMultiplier(ctx), 0f);
		click(settings, "clearCache");
		assertTrue(MyPreferencesMgr.isClearCacheRequired(ctx));
		choose(settings, "cacheSize", 4);
		assertEquals(20, MyPreferencesMgr.getAllowedCacheSize(ctx));
		click(settings, "showAZLink");
		assertTrue(MyPreferencesMgr.isAZLinkShown(ctx));
		click(settings, "showExtendedFields");
		assertTrue(MyPreferencesMgr.showExtendedPropertiesForLogin(ctx));
		click(settings, "useFastScrolling");
		assertTrue(MyPreferencesMgr.isFastScrollingEnabled(ctx));
		click(settings, "showVerboseSyncOutput");
		assertTrue(MyPreferencesMgr.showVerboseSyncOutput(ctx));
		// Password protection is switched off again first, because the PIN row is disabled while
		// it is on.
		click(settings, "usePasswordProtection");
		click(settings, "usePinProtection");
		assertTrue(MyPreferencesMgr.isPinProtected(ctx));

		// This row holds no value; it opens PIN setup instead.
		click(settings, "usePinProtectionWindow");
		assertEquals(PinSetActivity.class.getName(), Screens.started(settings).getComponent().getClassName());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void everyListValueParsesAsTheAppReadsIt() {
		MyPreferenceActivity settings = openSettings();
		for (String key : new String[] { "autolockInterval", "soundVolume", "fontSize", "cacheSize" }) {
			ListPreference pref = (ListPreference) settings.findPreference(key);
			assertEquals(key, pref.getEntries().length, pref.getEntryValues().length);
			// Sets each entry value in turn and calls all four getters. A value one of them cannot
			// parse makes the test throw.
			for (CharSequence value : pref.getEntryValues()) {
				pref.setValue(value.toString());
				MyPreferencesMgr.getAutolockInterval(ctx);
				MyPreferencesMgr.getVolume(ctx);
				MyPreferencesMgr.getFontSizeMultiplier(ctx);
				MyPreferencesMgr.getAllowedCacheSize(ctx);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Test
	public void passwordAndPinProtectionExcludeEachOtherAndGateAutolock() {
		MyPreferenceActivity settings = openSettings();
		CheckBoxPreference pwd = (CheckBoxPreference) settings.findPreference("usePasswordProtection");
		CheckBoxPreference pin = (CheckBoxPreference) settings.findPreference("usePinProtection");
		CheckBoxPreference autolock = (CheckBoxPreference) settings.findPreference("useAutolock");

		// With PIN on, the password tap has no effect because that row is disabled. Autolock is
		// enabled while either protection is on and disabled when both are off.
		click(settings, "usePinProtection");
		click(settings, "usePasswordProtection");
		assertTrue(pin.isChecked()); // the password row is disabled while PIN protection is on
		assertFalse(pwd.isEnabled());
		assertFalse(MyPreferencesMgr.isPwdProtected(ctx));
		assertTrue(autolock.isEnabled());
		click(settings, "useAutolock");
		click(settings, "usePinProtection");
		assertTrue(pwd.isEnabled());
		assertFalse(autolock.isEnabled());

		// Password on disables and unchecks PIN. Turning password off again also unchecks autolock
		// and stores it as off.
		click(settings, "usePasswordProtection");
		assertFalse(pin.isEnabled());
		assertFalse(pin.isChecked());
		assertFalse(MyPreferencesMgr.isPinProtected(ctx));
		assertTrue(autolock.isEnabled());
		click(settings, "usePasswordProtection");
		assertTrue(pin.isEnabled());
		assertFalse(autolock.isEnabled());
		assertFalse(autolock.isChecked());
		assertFalse(MyPreferencesMgr.isAutolockUsed(ctx));
	}

	@Test
	public void volumeSettingSetsTheNotificationVolume() {
		MyPreferenceActivity settings = openSettings();
		// Sounds are switched on before any volume is chosen.
		click(settings, "enableSounds");
		choose(settings, "soundVolume", 1);
		AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		// Volume entry 1 gives notification volume 2 and entry 3 gives 5.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		choose(settings, "soundVolume", 3);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}
}
