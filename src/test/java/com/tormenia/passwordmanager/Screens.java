package com.tormenia.passwordmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tormenia.passwordmanager.manager.EncryptionMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: waiting for the app's background tasks, following started screens, reading texts. */
public class Screens {

	/** Runs the main looper until the condition holds (the app's AsyncTasks run on real threads). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the local keychain and loads and unlocks it with the calls the login screen makes. */
	public static void unlock(Context ctx, File keychain, String password) throws Exception {
		MyPreferencesMgr.setKeyChainAccessMethod(ctx, 1);
		MyPreferencesMgr.setKeychainFilePath(ctx, keychain.getPath());
		int format = MyPreferencesMgr.getKeychainFormatType(ctx);
		RecordMgr.getNewRecordMgr(ctx).initDataList();
		if (!EncryptionMgr.validatePassword(password, format)) {
			throw new AssertionError("wrong password");
		}
		if (format == 1) {
			RecordMgr.getRecordMgr(ctx).fillRecordList();
		}
	}

	/** The intent of the next screen the activity started, or null. */
	public static Intent started(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** Creates, starts and resumes the screen that the intent names. */
	public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The row view a list shows at a position, once the list has laid out its new adapter. */
	public static View row(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The visible texts of a screen, one per line. */
	public static String texts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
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
