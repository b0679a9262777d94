/*
 * Tests the PIN setup keypad (enter a PIN, confirm it, save its digest, close) and the unlock
 * keypad (accept, count failed attempts, ask the app to exit). It also covers the case of no
 * stored PIN and sound playback. Keys are tapped through press. Both screens move on through
 * delayed posts on the main looper, so tests advance virtual time with Screens.later between
 * steps. Stored PINs are always the Utils.stringToBase64Digest form set through MyPreferencesMgr.
 * The sounds helper reaches the screen's private sound pool by reflection, so Robolectric's
 * SoundPool shadow can report what was loaded and played.
 */
package com.tormenia.passwordmanager;

import static com.tormenia.passwordmanager.Screens.later;
import static com.tormenia.passwordmanager.Screens.text;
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
import android.media.SoundPool;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.tormenia.passwordmanager.activity.MoreMenuActivity;
import com.tormenia.passwordmanager.activity.MyPreferenceActivity;
import com.tormenia.passwordmanager.activity.PinActivity;
import com.tormenia.passwordmanager.activity.PinSetActivity;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.support.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

	/**
	 * The application context the activities also use, so preferences written here are the ones
	 * they read.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Indexed by digit value: DIGITS[key - '0'] turns '0'..'9' into its button. Any other
	 * character except 'c' falls outside 0..9 and throws.
	 */
	private static final int[] DIGITS = { R.id.digit0, R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4, R.id.digit5,
			R.id.digit6, R.id.digit7, R.id.digit8, R.id.digit9 };

	/** Taps the keys: a digit, or c for clear. */
	static void press(Activity screen, String keys) {
		for (char key : keys.toCharArray()) {
			screen.findViewById(key == 'c' ? R.id.clearBtn : DIGITS[key - '0']).performClick();
		}
	}

	private static SoundPool sounds(Activity screen) {
		// Reads the private field mSoundsManager of the screen, then that object's mSoundPool.
		// Both names must match the app's fields or the lookup fails.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "mSoundsManager"), "mSoundPool");
	}

	/**
	 * Reaches PIN setup the way a user does: open settings, tap the PIN window row, then open the
	 * screen from the intent that row started.
	 */
	private PinSetActivity openPinSetFromSettings() {
		MyPreferenceActivity settings = PreferencesTest.openSettings();
		PreferencesTest.click(settings, "usePinProtectionWindow");
		Intent intent = Screens.started(settings);
		assertEquals(PinSetActivity.class.getName(), intent.getComponent().getClassName());
		return Screens.open(PinSetActivity.class, intent).get();
	}

	@Test
	public void setPinConfirmedSavesOnlyTheDigestAndCloses() {
		PinSetActivity pinSet = openPinSetFromSettings();
		press(pinSet, "1234");
		// The 300 ms step lets the delayed switch from the first entry to the confirm prompt run.
		later(300);
		assertEquals(pinSet.getString(R.string.ConfirmPin), text(pinSet, R.id.headerLine1));
		press(pinSet, "1234");
		assertEquals(pinSet.getString(R.string.PinSaved), text(pinSet, R.id.headerLine1));
		// Saving and closing happen at different delays. At 800 ms the digest is stored but the
		// screen is still open; it finishes only after a further 900 ms.
		later(800);
		assertEquals(Utils.stringToBase64Digest("1234"), MyPreferencesMgr.getPin(ctx));
		// The whole default preferences map is searched for the plain PIN, so only its digest may
		// be stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getAll().toString().contains("1234"));
		assertFalse(pinSet.isFinishing());
		later(900);
		assertTrue(pinSet.isFinishing());
	}

	@Test
	public void setPinMismatchShowsMessageAndStartsOver() {
		PinSetActivity pinSet = Robolectric.buildActivity(PinSetActivity.class).setup().get();
		press(pinSet, "1234");
		later(300);
		press(pinSet, "1235");
		// The mismatch message appears at once. After 800 ms the screen goes back to EnterPin with
		// nothing saved, and a second matching round then saves.
		assertEquals(pinSet.getString(R.string.PinDontMatch), text(pinSet, R.id.headerLine1));
		later(800);
		assertEquals(pinSet.getString(R.string.EnterPin), text(pinSet, R.id.headerLine1));
		assertNull(MyPreferencesMgr.getPin(ctx));
		press(pinSet, "5678");
		later(300);
		press(pinSet, "5678");
		later(800);
		assertEquals(Utils.stringToBase64Digest("5678"), MyPreferencesMgr.getPin(ctx));
	}

	@Test
	public void setPinClearRemovesTheLastDigit() {
		PinSetActivity pinSet = Robolectric.buildActivity(PinSetActivity.class).setup().get();
		// "123c" enters three digits and clears the third, so that indicator shows the empty
		// unlock_pin drawable again.
		press(pinSet, "123c");
		ImageView third = (ImageView) ((ViewSwitcher) pinSet.findViewById(R.id.pinViewSwitcher)).getCurrentView()
				.findViewById(R.id.unlockPinImg3);
		assertEquals(R.drawable.unlock_pin, shadowOf(third.getDrawable()).getCreatedFromResId());
		press(pinSet, "45");
		later(300);
		// Trace: "45" makes the first entry 1245. In the confirm step, a leading c with no digits
		// changes nothing, 1 2 then c leaves 1, and 2 4 5 gives 1245, which matches and is saved.
		press(pinSet, "c12c245");
		later(800);
		assertEquals(Utils.stringToBase64Digest("1245"), MyPreferencesMgr.getPin(ctx));
	}

	/** Clear right after a fifth digit, typed while four are being checked, keeps both keypads working. */
	@Test
	public void clearAfterAQuickFifthDigitKeepsTheKeypadsWorking() {
		PinSetActivity pinSet = Robolectric.buildActivity(PinSetActivity.class).setup().get();
		// Four digits start the check, the fifth arrives while it is pending, and c follows. The
		// confirm prompt must still appear after 300 ms.
		press(pinSet, "12345c");
		later(300);
		assertEquals(pinSet.getString(R.string.ConfirmPin), text(pinSet, R.id.headerLine1));

		MyPreferencesMgr.setPin(ctx, Utils.stringToBase64Digest("2468"));
		PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		// The correct PIN is followed at once by an extra digit and a clear. The unlock keypad
		// must still take the next entry and finish within the following 300 ms of looper time.
		press(pin, "24680c");
		later(100);
		press(pin, "2468");
		later(100);
		later(200);
		assertTrue(pin.isFinishing());
	}

	@Test
	public void rightPinUnlocksAndCloses() {
		MyPreferencesMgr.setPin(ctx, Utils.stringToBase64Digest("2468"));
		// The app is locked first, so the test can show that a correct PIN unlocks it.
		MyPreferencesMgr.lockApplication(ctx);
		PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		press(pin, "2468");
		// PinAccepted shows after 100 ms; unlocking, finishing and RESULT_OK follow once another
		// 200 ms have run.
		later(100);
		assertEquals(pin.getString(R.string.PinAccepted), text(pin, R.id.headerLine1));
		later(200);
		assertFalse(MyPreferencesMgr.isAppLocked(ctx));
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
	}

	@Test
	public void wrongPinShakesCountsAndThirdAsksToExit() {
		MyPreferencesMgr.setPin(ctx, Utils.stringToBase64Digest("2468"));
		MyPreferencesMgr.lockApplication(ctx);
		PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		press(pin, "1111");
		later(100);
		// One animation on the first indicator is the shake. Attempt 2 warns it is the last;
		// attempt 3 ends the screen with RESULT_CANCELED and EXIT_APP, and the app stays locked.
		assertEquals(1, shadowOf((View) pin.findViewById(R.id.unlockPinImg1)).getAnimations().size());
		assertEquals(pin.getString(R.string.ValidatedPassFailed), text(pin, R.id.headerLine1));
		assertEquals("Failed attempts: 1. Please try again.", text(pin, R.id.headerLine2));
		press(pin, "1111");
		later(100);
		assertEquals("Failed attempts: 2. This is your last attempt.", text(pin, R.id.headerLine2));
		assertFalse(pin.isFinishing());
		press(pin, "1111");
		later(100);
		assertEquals(pin.getString(R.string.ExitingAppMsg), text(pin, R.id.headerLine2));
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
		assertTrue(shadowOf(pin).getResultIntent().getBooleanExtra("EXIT_APP", false));
		assertTrue(MyPreferencesMgr.isAppLocked(ctx));
	}

	@Test
	public void backOnThePinScreenAsksTheAppToExit() {
		MyPreferencesMgr.setPin(ctx, Utils.stringToBase64Digest("2468"));
		PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		// Back only opens a confirm dialog; the screen finishes after its positive button.
		// later(0) then runs what was posted for the current time.
		pin.onBackPressed();
		assertFalse(pin.isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		later(0);
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pin).getResultCode());
		assertTrue(shadowOf(pin).getResultIntent().getBooleanExtra("EXIT_APP", false));
	}

	@Test
	public void noPinStoredSaysSoAndClosesUnlocked() {
		// PIN protection is on but no PIN is stored. Locking the app and then pausing and resuming
		// the menu makes the menu start the PIN screen.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("usePinProtection", true).commit();
		ActivityController<MoreMenuActivity> beneath = Robolectric.buildActivity(MoreMenuActivity.class).setup();
		MyPreferencesMgr.lockApplication(ctx);
		beneath.pause().resume();
		Intent lock = Screens.started(beneath.get());
		assertEquals(PinActivity.class.getName(), lock.getComponent().getClassName());
		PinActivity pin = Screens.open(PinActivity.class, lock).get();
		assertTrue(pin.isFinishing());
		// The PIN screen finishes at once and shows its notice exactly once.
		assertEquals(pin.getString(R.string.PinProtectionNotify), Screens.toast());
		assertEquals(1, ShadowToast.shownToastCount());

		// Hands the PIN screen's result to the menu as the system would. After the next resume the
		// app is unlocked and no new PIN screen is started.
		shadowOf(beneath.get()).receiveResult(lock, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		beneath.pause().resume();
		assertFalse(MyPreferencesMgr.isAppLocked(ctx));
		assertNull(Screens.started(beneath.get()));
		assertFalse(beneath.get().isFinishing());
	}

	@Test
	public void soundsPlayOnlyWhenEnabled() {
		MyPreferencesMgr.setPin(ctx, Utils.stringToBase64Digest("2468"));
		PinActivity quiet = Robolectric.buildActivity(PinActivity.class).setup().get();
		press(quiet, "1111");
		later(100);
		// With sounds off the pool never loaded click6a, so the shadow rejects the resource.
		// Reaching the throw means it was loaded anyway.
		try {
			shadowOf(sounds(quiet)).notifyResourceLoaded(R.raw.click6a, true);
			throw new AssertionError("sound loaded while sounds are off");
		} catch (IllegalArgumentException notLoaded) {
		}

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("enableSounds", true).commit();
		PinActivity pin = Robolectric.buildActivity(PinActivity.class).setup().get();
		press(pin, "1111");
		later(100);
		// The resource is reported as loaded before the test asks whether it was played.
		shadowOf(sounds(pin)).notifyResourceLoaded(R.raw.click6a, true);
		assertTrue(shadowOf(sounds(pin)).wasResourcePlayed(R.raw.click6a));

		press(pin, "1");
		assertFalse(shadowOf(sounds(pin)).wasResourcePlayed(R.raw.keypress_std)); // the system clicks from Android 4.0
		// Lowers SDK_INT so the press of 2 plays keypress_std. The finally block restores
		// VANILLA_ICE_CREAM even if the press throws, so the static field does not leak into other
		// tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.GINGERBREAD_MR1);
		try {
			press(pin, "2");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
		}
		shadowOf(sounds(pin)).notifyResourceLoaded(R.raw.keypress_std, true);
		assertTrue(shadowOf(sounds(pin)).wasResourcePlayed(R.raw.keypress_std));

		// On the setup screen each key plays dtmf2a, so two presses give two playbacks.
		PinSetActivity pinSet = Robolectric.buildActivity(PinSetActivity.class).setup().get();
		press(pinSet, "1");
		shadowOf(sounds(pinSet)).notifyResourceLoaded(R.raw.dtmf2a, true);
		press(pinSet, "2");
		assertEquals(2, shadowOf(sounds(pinSet)).getResourcePlaybacks(R.raw.dtmf2a).size());
	}
}
