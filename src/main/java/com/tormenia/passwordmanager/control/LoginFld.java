package com.tormenia.passwordmanager.control;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.tormenia.passwordmanager.app.PasswordManagerApp;

public class LoginFld extends EditText {

	private OnExitRequestListener mOnExitRequestListener;

	public LoginFld(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LoginFld(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoginFld(Context context) {
		super(context);
	}

	public void setOnExitRequestListener(OnExitRequestListener aOnExitRequestListener){
		mOnExitRequestListener = aOnExitRequestListener;
	}

	/**
	 * Runs before the input method sees the key, so Back and Menu can be taken here.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		// true means the key is consumed; it stays true on the exit branch.
		boolean result = true;

		int orientation  = getContext().getResources().getConfiguration().orientation;
		int keycode = event.getKeyCode();
		if (keycode == KeyEvent.KEYCODE_BACK || keycode == KeyEvent.KEYCODE_MENU) {

			// On a tablet or in portrait, Back or Menu asks the listener to exit.
			if (PasswordManagerApp.isDeviceTab || orientation == Configuration.ORIENTATION_PORTRAIT) {
				//In this case keyboard will not be shown
				//Hence the request is to quit application
				// It is made once per press, on the key up.
				if (mOnExitRequestListener != null && event.getAction() == KeyEvent.ACTION_UP) mOnExitRequestListener.onExitRequested();
			} else {//In landscape , click of menu or back causes key board to hide
				// Normal dispatch here lets the key hide the keyboard instead of exiting.
				result = super.dispatchKeyEvent(event);	
			}
		} else {
			/*
			 * Any other key is pressed , treat this as any other key (that is
			 * execute default handler)
			 */
			result = super.dispatchKeyEvent(event);	
		}
		return result;
	}
	
	public interface OnExitRequestListener {
		public void onExitRequested();
	}
}
