/*
 * Gates the app behind the stored PIN. Each time it resumes, it reads the PIN from preferences; if
 * none is set, it unlocks the app and returns RESULT_OK at once, otherwise it builds a PinView
 * around that PIN and shows it. PinView reports back through the PinListener callbacks. A key
 * press gives sound and vibration, a wrong attempt plays a sound, and success unlocks and returns
 * RESULT_OK. A complete failure, or a confirmed back press, returns RESULT_CANCELED with EXIT_APP.
 * Both exits clear the static running flag.
 */
package com.tormenia.passwordmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.control.PinView;
import com.tormenia.passwordmanager.manager.LockMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.SoundMgr;
import com.tormenia.passwordmanager.support.CommonConstants;

public class PinActivity extends Activity implements PinView.PinListener {

	private SoundMgr mSoundsManager;

	/**
	 * Static, so it is shared by all instances; this class only ever resets it to false, on
	 * success and on the failure exit.
	 */
	private static boolean mIsActivityRunningAlready = false;

	private View mHeaderPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content is set; here the content view is only set later, in
		// onResume.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSoundsManager = new SoundMgr(this);
		LockMgr.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any exception while reading the PIN or building the view ends up as an error toast with
		// its message, and no PIN view is shown.
		try {
			String pin = MyPreferencesMgr
					.getPin(this);
			// No stored PIN means PIN protection is off, so the screen unlocks and closes itself;
			// the return keeps a PinView from being built.
			if (pin == null) {
				ActivityHelper.showToast(this,
						CommonConstants.ToastMsg.WARNING, R.string.PinProtectionNotify);
				MyPreferencesMgr.unlockApplication(this);
				setResult(RESULT_OK);
				finish();
				return;
			}
			// Built in onResume, so a fresh PinView with the current stored PIN replaces the old
			// one on every return to the foreground.
			PinView pinView = new PinView(this, pin);
			this.setContentView(pinView.getView());

			// Header is hidden in landscape and shown otherwise; onConfigurationChanged applies
			// the same rule when the orientation changes.
			mHeaderPanel = findViewById(R.id.headerPanel);
			mHeaderPanel
					.setVisibility(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE
							: View.VISIBLE);
		} catch (Exception ex) {
			ActivityHelper.showToast(this, CommonConstants.ToastMsg.ERROR,
					ex.getMessage());
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mHeaderPanel.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE
				: View.VISIBLE);
	}

	@Override
	public void onAttemptFailure() {
		mSoundsManager.playSound(R.raw.click6a);
	}

	@Override
	public void onButtonClick() {
		mSoundsManager.playSoundRestrictOSVersion(R.raw.keypress_std);
		Vibrator v = (Vibrator) getContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		// A 40 ms buzz accompanies the key sound on every press.
		v.vibrate(40);
	}

	@Override
	public void onCompleteFailure() {
		// finish activity
		exitWithFailure();
	}

	@Override
	public void onSuccess() {

		MyPreferencesMgr.unlockApplication(this);
		
		// No data intent, so the caller finds no EXIT_APP extra on success.
		setResult(RESULT_OK, null);
		setActivityRunningAlready(false);
		finish();
	}

	@Override
	public Context getContext() {
		return this;
	}

	public void onBackPressed() {
		// Back does not leave directly: dialog 1 asks first, and its confirm button leads to
		// exitWithFailure.
		showDialog(1);
	}

	/**
	 * Only id 1 is handled; any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {

		AlertDialog dialog = null;

		switch (id) {
		case 1:
			dialog = ActivityHelper.getCloseAppDialog(this,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							exitWithFailure();
						}
					});
			break;
		}

		return dialog;
	}

	@Override
	public void setTheme(int resid) {
		// On tablets the requested theme is replaced by the dialog theme, so the PIN screen floats
		// over the app.
		super
				.setTheme(PasswordManagerApp.isDeviceTab ? android.R.style.Theme_Dialog
						: resid);
	}

	@Override
	protected void onDestroy() {
		mSoundsManager.destroy();
		super.onDestroy();
	}
	
	public static boolean isActivityRunningAlready() {
		return mIsActivityRunningAlready;
	}

	private static void setActivityRunningAlready(
			boolean isActivityRunningAlready) {
		PinActivity.mIsActivityRunningAlready = isActivityRunningAlready;
	}

	private void exitWithFailure() {
		// RESULT_CANCELED plus EXIT_APP=true tells the caller to quit; used by both complete
		// failure and a confirmed back press.
		setResult(RESULT_CANCELED, new Intent().putExtra("EXIT_APP", true));
		setActivityRunningAlready(false);
		finish();
	}
}
