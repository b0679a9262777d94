/*
 * Drives the app's exit paths under Robolectric. The back key on the first tab, or the exit menu
 * item, shows a confirmation dialog. Confirming it clears the clipboard, empties the page cache
 * when the preferences allow it, sets the static PasswordManagerApp.isTerminating flag and kills
 * the process after a delay. tab() stands in for the tab host by building an ItemsListActivity and
 * attaching it to MainActivity by hand, and exitDialog() checks that the latest dialog is the exit
 * prompt. The last test calls Utils.clearCache directly to pin down when the cache is emptied.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;

import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.MainActivity;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.support.Utils;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {

	@After
	public void resetTerminating() {
		// isTerminating is static, so a test that confirms exit would otherwise leave it true for
		// every later test in the same JVM.
		PasswordManagerApp.isTerminating = false;
	}

	@Test
	public void backOnFirstTabAsksToExitAndConfirmingEndsApp() throws Exception {
		Screens.logIn();
		Context ctx = RuntimeEnvironment.getApplication();
		clipboard().setText("s3cret");
		// Turns cache clearing on with a 1 MB limit, so the 1 MB file written next reaches the
		// limit and is removed on exit.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("clearCache", true).putString("cacheSize", "1").commit();
		File cached = fillCache(ctx, 1);
		MainActivity main = Screens.open(MainActivity.class, new Intent()).get();
		tab(main, 0).onBackPressed();
		AlertDialog dialog = exitDialog(main);
		// Confirms the exit; the clipboard and cache checks that follow show this work is done
		// once the main looper is idle.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", clipboard().getText().toString());
		assertFalse(cached.exists());
		assertTrue(PasswordManagerApp.isTerminating);
		// The kill is posted with a delay. Idling the looper once runs only what is due now, so
		// the process is still alive here and is killed once 800 ms of looper time have passed.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void exitMenuAsksToExitAndBackOnLaterTabGoesToPreviousTab() throws Exception {
		Screens.logIn();
		MainActivity main = Screens.open(MainActivity.class, new Intent()).get();
		Activity list = tab(main, 1);
		// The tab host is switched by hand because tab() only attaches the child activity.
		main.getTabHost().setCurrentTab(1);
		// Back on a later tab steps to tab 0 instead of asking to exit, so no dialog appears.
		list.onBackPressed();
		assertEquals(0, main.getTabHost().getCurrentTab());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		RoboMenu menu = new RoboMenu(list);
		// Builds the options menu into a RoboMenu first to prove the exit item exists;
		// clickMenuItem then routes the click to the activity.
		list.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_exit));
		shadowOf(list).clickMenuItem(R.id.menu_exit);
		AlertDialog dialog = exitDialog(list);
		// Cancelling closes the dialog and leaves the terminating flag false.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(PasswordManagerApp.isTerminating);
	}

	@Test
	public void cacheIsClearedOnlyWhenPreferenceOnAndCacheReachesAllowedSize() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File cached = fillCache(ctx, 2);
		// With clearCache unset, the 2 MB file survives whatever its size.
		Utils.clearCache(ctx);
		assertTrue("preference off", cached.exists());
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("clearCache", true).commit();
		Utils.clearCache(ctx);
		assertTrue("under the default 5 MB", cached.exists());
		// Lowering the limit to 2 makes the 2 MB file equal to the limit, which is enough to clear
		// it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("cacheSize", "2").commit();
		Utils.clearCache(ctx);
		assertFalse("at the allowed size", cached.exists());
	}

	/** Robolectric's TabHost starts no tab screens: opens the list of the tab as the current child of main. */
	private static Activity tab(MainActivity main, int type) {
		ActivityController<ItemsListActivity> list = Robolectric.buildActivity(ItemsListActivity.class, new Intent().putExtra("SELECTED_ITEM_TYPE", type));
		// The parent is set before setup(), so the list's onCreate already runs with main as its
		// parent. setCurrentActivity makes main treat the list as its shown tab.
		shadowOf(list.get()).setParent(main);
		shadowOf(main).setCurrentActivity(list.setup().get());
		return list.get();
	}

	private static AlertDialog exitDialog(Activity activity) {
		// This returns null when no dialog was shown, so the isShowing check then fails with a
		// NullPointerException.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.ExitAppPrompt), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	private static File fillCache(Context ctx, int megabytes) throws Exception {
		File cached = new File(ctx.getCacheDir(), "page.cache");
		// One megabyte here is 1024 * 1024 = 1,048,576 zero bytes, so fillCache(ctx, 2) writes
		// 2,097,152 bytes.
		KeychainWriter.write(cached, new byte[megabytes * 1024 * 1024]);
		return cached;
	}

	private static ClipboardManager clipboard() {
		return (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
	}
}
