/*
 * Lets the user choose a new PIN through PinViewSet. Each key press plays a tone through the sound
 * manager. On success, the chosen PIN is turned into Utils.stringToBase64Digest output and stored
 * with MyPreferencesMgr.setPin, the sounds are released, and the screen closes 900 ms later.
 */
package com.tormenia.passwordmanager.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.Window;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.control.PinViewSet;
import com.tormenia.passwordmanager.manager.LockMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.SoundMgr;
import com.tormenia.passwordmanager.support.Utils;

public class PinSetActivity extends OnePassActivity implements
		PinViewSet.PinListener {

	SoundMgr mSoundsManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mSoundsManager = new SoundMgr(getContext());
		LockMgr.setCurrentActivity(this);

		PinViewSet pinView = new PinViewSet(this);
		this.setContentView(pinView.getView());
	}

	@Override
	protected void onDestroy() {
		// Leaving with back skips onSuccess, so the sounds are released here as well.
		mSoundsManager.destroy();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false suppresses the options menu.
		return false;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void onButtonClick() {
		mSoundsManager.playSound(R.raw.dtmf2a);
	}

	@Override
	public void onSuccess(String selectedPin) {
		// The stored value is the digest string, not the typed digits; PinActivity reads it back
		// with getPin and hands it to PinView.
		String pinStringToPersist = Utils.stringToBase64Digest(selectedPin);

		MyPreferencesMgr.setPin(this, pinStringToPersist);
		mSoundsManager.destroy();

		// The Handler binds to the calling thread's looper, so finish runs there after the 900 ms
		// delay rather than immediately.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				finish();
			}
		}, 900);

	}
}
