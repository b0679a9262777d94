/*
 * Static helpers shared by the Robolectric tests. They step the main looper, either until a
 * condition holds or for a span of virtual time. They prepare and unlock a keychain the way setup
 * and login do, and open screens from intents and follow the intents they start. They also read
 * texts, toasts, buttons and list rows out of view trees. They keep no state of their own but act
 * on the main looper and the app's preferences, so their order within a test matters, for example
 * logIn before opening screens.
 */
package com.tormenia.passwordmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.manager.EncryptionMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.manager.RecordMgrIface;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: waiting for the app's background tasks, following started screens, reading texts. */
public class Screens {

	/** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 second wall-clock limit. Each pass idles the looper so results posted back by
		// background threads are handled, then sleeps 10 ms to give those threads time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more idle runs anything posted by the pass that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for the given time, firing what is posted within it. */
	public static void later(long ms) {
		// idleFor moves the looper clock ahead, so tasks delayed by up to ms run. later(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Sets the keychain as the local one and loads it, as setup does; gives its records. */
	public static RecordMgrIface load(Context ctx, File keychain) throws Exception {
		MyPreferencesMgr.setKeyChainAccessMethod(ctx, 1);
		MyPreferencesMgr.setKeychainFilePath(ctx, keychain.getPath());
		RecordMgrIface records = RecordMgr.getNewRecordMgr(ctx);
		records.initDataList();
		return records;
	}

	/** Sets the local keychain and loads and unlocks it with the calls the login screen makes; gives its records. */
	public static RecordMgrIface unlock(Context ctx, File keychain, String password) throws Exception {
		RecordMgrIface records = load(ctx, keychain);
		// Only format 1 fills the record list after the password check; other formats return once
		// the password is validated.
		int format = MyPreferencesMgr.getKeychainFormatType(ctx);
		// A wrong password fails the test instead of returning records that were never unlocked.
		if (!EncryptionMgr.validatePassword(password, format)) {
			throw new AssertionError("wrong password");
		}
		if (format == 1) {
			records.fillRecordList();
		}
		return records;
	}

	/** Mounts the SD card and unlocks an .agilekeychain on it (password pw) that holds one web login. */
	public static void logIn() throws Exception {
		// External storage must be reported as mounted before the keychain is written into its
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				KeychainWriter.Item.login("1", "Example", "example.com", "ann", "s3cret"));
		unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
	}

	/** The intent of the next screen the activity started, or null. */
	public static Intent started(Activity from) {
		// getNextStartedActivity removes the intent it returns, so a second call gives the next
		// one, or null when none is left.
		return shadowOf(from).getNextStartedActivity();
	}

	/** Creates, starts and resumes the screen that the intent names. */
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views are ready for
		// taps.
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The list screen of a tab, opened on its own with the intent the tab gives it (Robolectric starts no tab screens). */
	public static ActivityController<ItemsListActivity> list(int type) {
		// SELECTED_ITEM_TYPE carries which item type the list shows.
		return open(ItemsListActivity.class, new Intent().putExtra("SELECTED_ITEM_TYPE", type));
	}

	/** The options menu of a screen, created and opened. */
	public static Menu menu(Activity activity) {
		// Calls onCreateOptionsMenu and then onMenuOpened, as the framework does when the menu
		// opens, so items set up on opening are in their final state.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** The row view a list shows at a position, once the list has laid out its new adapter. */
	public static View row(ListView list, int position) {
		// Idles so a new adapter is laid out. The child index is the position minus the first
		// visible one, and a row that is not on screen gives null.
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The text of a screen's text view. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the latest toast. */
	public static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	/** The button with the text among the view and its children, or null. */
	public static Button button(View view, String text) {
		// Depth-first search returning the first match. contentEquals compares the characters
		// whatever CharSequence type the button holds.
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The visible texts of a screen, one per line. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		// A hidden or gone view skips its whole subtree, since none of it is shown. Texts come out
		// in depth-first order, and buttons count as text views.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
