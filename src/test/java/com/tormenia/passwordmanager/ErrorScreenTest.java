/*
 * Checks how the error screen splits the ERROR_MSG extra into a header and a body, and what its
 * two buttons do. A message of the form code|text shows the text as body and a header picked by
 * the code: 1, 2 and 4 have headers while 3 and 7 get an empty one. A message with no bar shows
 * whole, with an empty header. The header and body helpers read the two text views, and button
 * finds a button by its label.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.LoginActivity;
import com.tormenia.passwordmanager.activity.ShowErrorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

	@Test
	public void sdCardErrorFromLoginShowsSdCardHeaderAndText() {
		// A removed card makes the login screen start the error screen, and that intent is reused
		// to open it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShowErrorActivity error = Screens.open(ShowErrorActivity.class, Screens.started(login)).get();
		assertEquals(error.getString(R.string.SdCardMissingMsgHeader), header(error));
		// The body resource itself holds a code|text message, so only the part after the bar is
		// expected on screen.
		assertEquals(error.getString(R.string.SdCardMissingMsgBody).split("\\|")[1], body(error));
	}

	@Test
	public void codePicksHeaderAndMessageWithoutBarShowsWhole() {
		ShowErrorActivity error = show("1|no file");
		assertEquals(error.getString(R.string.DataFileMissingMsg), header(error));
		assertEquals("no file", body(error));
		assertEquals("", header(show("3|plain")));
		assertEquals(error.getString(R.string.ContextFileMissing), header(show("4|x")));
		assertEquals("", header(show("7|unknown code")));
		// A colon and a digit do not make a code; without a bar the whole message is the body.
		error = show("Something went wrong: 2 files");
		assertEquals("", header(error));
		assertEquals("Something went wrong: 2 files", body(error));
	}

	@Test
	public void okCloses() {
		// Code 2 is the one whose header is the SD card header, as the mail test shows.
		ShowErrorActivity error = show("2|No card");
		button(error, R.string.OkBtn).performClick();
		assertTrue(error.isFinishing());
	}

	@Test
	public void sendMailOpensChooserWithHeaderAndText() {
		ShowErrorActivity error = show("2|No card");
		button(error, R.string.SendMailBtnLbl).performClick();
		Intent chooser = Screens.started(error);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(error.getString(R.string.appProperty_supportEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject is the header chosen by code 2, and the mail text ends with the body.
		assertEquals(error.getString(R.string.SdCardMissingMsgHeader), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("No card"));
	}

	private static ShowErrorActivity show(String msg) {
		return Screens.open(ShowErrorActivity.class, new Intent().putExtra("ERROR_MSG", msg)).get();
	}

	private static String header(Activity error) {
		return ((TextView) error.findViewById(R.id.errorMsgTextHeader)).getText().toString();
	}

	private static String body(Activity error) {
		return ((TextView) error.findViewById(R.id.errorMsgTextView)).getText().toString();
	}

	private static Button button(Activity activity, int textId) {
		// Searches the whole window by label, so no view id is needed.
		return Screens.button(activity.getWindow().getDecorView(), activity.getString(textId));
	}
}
