/*
 * Checks autolock through the shadow of the application's AlarmManager. Setup logs in, turns on
 * PIN protection and a two-minute autolock, and opens MainActivity. Each test then opens screens
 * and reads or fires the scheduled alarm. It checks the locked flag and which screen the current
 * one started. Screens are opened through the Screens helper, and settings are changed through
 * PreferencesTest.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.MainActivity;
import com.tormenia.passwordmanager.activity.MyPreferenceActivity;
import com.tormenia.passwordmanager.activity.PinActivity;
import com.tormenia.passwordmanager.activity.PinSetActivity;
import com.tormenia.passwordmanager.activity.SetupActivity;
import com.tormenia.passwordmanager.activity.SingleRecordActivity;
import com.tormenia.passwordmanager.manager.LockMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AutolockTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * This is the shadow of the same AlarmManager the app code gets, so the alarms it schedules
	 * appear here.
	 */
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));

	/** Logged in with PIN protection and a two-minute autolock; LockMgr starts afresh for each test. */
	@Before
	public void loggedInWithAutolock() throws Exception {
		// The names must match LockMgr's static fields; ReflectionHelpers throws if a field is
		// renamed.
		for (String field : new String[] { "mSharedPrefs", "mCloseIntent", "mAlarmMgr", "mCurrentActivity" }) {
			ReflectionHelpers.setStaticField(LockMgr.class, field, null);
		}
		LockTest.logIn(ctx);
		// commit writes at once, so the settings are in place before MainActivity is built.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("usePinProtection", true)
				.putBoolean("useAutolock", true).putString("autolockInterval", "2").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Fires the pending alarm: its broadcast reaches LockMgr.AppTimeoutReceiver through the manifest. */
	private void fireAlarm() {
		// The earliest alarm is fired, and idling the main looper delivers its broadcast before
		// the caller checks the lock.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String started(Activity screen) {
		Intent intent = Screens.started(screen);
		// Gives null when the screen started nothing, otherwise the class name compared with
		// PinActivity's.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Taps the first item row of the list; returns the screen it starts. */
	private static Intent openItem(ItemsListActivity list) {
		ListAdapter rows = list.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are clicked in order, and rows that start nothing are passed over; the first
			// started intent is returned.
			rows.getView(i, null, list.getListView()).performClick();
			Intent intent = Screens.started(list);
			if (intent != null) {
				return intent;
			}
		}
		throw new AssertionError("no item row");
	}

	private void assertAlarmIn(int minutes) {
		// The delay is measured against the wall clock, with 5000 ms of slack for the test's own
		// run time. Two minutes is 120000 ms, so the delay must lie strictly between 115000 and
		// 125000 ms.
		long delay = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		assertTrue("alarm in " + delay + " ms", Math.abs(delay - minutes * 60000L) < 5000);
	}

	@Test
	public void alarmLocksTheListSettingsAndItemScreens() {
		ItemsListActivity list = Screens.list(0).get();
		assertAlarmIn(2);
		fireAlarm();
		assertTrue(MyPreferencesMgr.isAppLocked(ctx));
		assertEquals(PinActivity.class.getName(), started(list));

		// Each part unlocks first, so the next screen opens normally and arms its own alarm before
		// firing.
		MyPreferencesMgr.unlockApplication(ctx);
		SingleRecordActivity item = Screens.open(SingleRecordActivity.class, openItem(list)).get();
		fireAlarm();
		assertTrue(MyPreferencesMgr.isAppLocked(ctx));
		assertEquals(PinActivity.class.getName(), started(item));

		MyPreferencesMgr.unlockApplication(ctx);
		MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
		fireAlarm();
		assertTrue(MyPreferencesMgr.isAppLocked(ctx));
		assertEquals(PinActivity.class.getName(), started(settings));
	}

	@Test
	public void touchingTheScreenRestartsTheCountdown() throws Exception {
		ItemsListActivity list = Screens.list(0).get();
		long first = alarms.peekNextScheduledAlarm().triggerAtTime;
		// The short sleep makes the re-armed trigger time strictly later than the first one.
		Thread.sleep(20);
		list.onUserInteraction();
		// Exactly one alarm means the old one was replaced, not joined by a second.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime > first);
		assertAlarmIn(2);
	}

	@Test
	public void alarmLeavesSetupAndPinSetScreensUnlocked() {
		// For each screen, firing must leave the app unlocked and the screen must start nothing.
		for (Class<? extends Activity> type : new Class[] { SetupActivity.class, PinSetActivity.class }) {
			Activity screen = Robolectric.buildActivity(type).setup().get();
			fireAlarm();
			assertFalse(type.getSimpleName(), MyPreferencesMgr.isAppLocked(ctx));
			assertNull(started(screen));
		}
	}

	@Test
	public void changingThePreferenceReArmsOrCancelsTheAlarm() {
		MyPreferenceActivity settings = PreferencesTest.openSettings();
		assertAlarmIn(2);
		// Picks entry 3 of the interval list, which the next assertion ties to ten minutes.
		PreferencesTest.choose(settings, "autolockInterval", 3);
		assertAlarmIn(10);
		assertEquals(1, alarms.getScheduledAlarms().size());
		// The first click turns autolock off and removes every alarm; the second turns it back on
		// with the ten-minute interval still in force.
		PreferencesTest.click(settings, "useAutolock");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		PreferencesTest.click(settings, "useAutolock");
		assertAlarmIn(10);
	}

	@Test
	public void noAlarmWithoutAutolock() {
		// The setting is turned off after setup; rebuilding MainActivity and opening the list must
		// leave no alarm scheduled.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("useAutolock", false).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		Screens.list(0);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
