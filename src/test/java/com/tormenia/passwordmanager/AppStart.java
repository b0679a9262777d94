/*
 * The keychain file is written to the shadowed external storage before the launcher starts. Each
 * activity's next started intent is then taken from its shadow and used to build and set up the
 * next activity. The loop stops at the first screen that starts nothing. Only visible views with
 * text are printed, walking the view tree depth first.
 */
package com.tormenia.passwordmanager;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.LoginActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start: runs the launcher activity as a phone with a mounted SD card that holds a sample
 * keychain, follows the screens it opens and prints the one it reaches.
 * Run it with: mvn -B test -Dtest=AppStart (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The card is marked mounted first, so both the writer and the app see external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sample = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Sample", "sample",
				KeychainWriter.Item.login("1", "Example", "example.com", "ann", "s3cret"));
		System.out.println("Sample keychain on the SD card: " + sample + " (master password: sample)");
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next;
		// getNextStartedActivity takes the intent off the shadow, so each started screen is
		// followed once.
		while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null) {
			// The class is loaded from the intent's component, and the intent itself is passed on
			// so its extras reach the new screen; setup runs create, start and resume.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("Screen reached: " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are not printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
