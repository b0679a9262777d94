/*
 * Four-digit PIN unlock pad built from an inflated layout. Digit buttons fill an entry buffer and
 * light one bullet each, and clear removes the last digit. On the fourth digit, a check delayed by
 * 100 ms blanks the bullets and compares a digest of the entry with the stored PIN value. A match
 * reports success after a further 200 ms. A mismatch counts a failed attempt, shakes the bullets
 * and updates the header, and reports complete failure when the count reaches the configured
 * limit. A swipe on the bullet panel wipes the entry.
 */
package com.tormenia.passwordmanager.control;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.support.MyGestureListener;
import com.tormenia.passwordmanager.support.MyOnTouchListener;
import com.tormenia.passwordmanager.support.Utils;

public class PinView implements View.OnClickListener,
MyGestureListener.GestureStrokeListener {

	/**
	 * Bullet ids in display order; index i shows whether digit i+1 has been typed.
	 */
	private static final int bullets[] = {R.id.unlockPinImg1, R.id.unlockPinImg2, R.id.unlockPinImg3, R.id.unlockPinImg4};
	/**
	 * Static, so each new PinView overwrites these four views with its own.
	 */
	private static ImageView[] pinPanels = new ImageView[4];
	
	private StringBuffer mPinEntered 				= new StringBuffer(4);

	/**
	 * Stored PIN in the form that Utils.stringToBase64Digest yields; it must not be null by the
	 * time four digits are entered.
	 */
	private String  mPinToValidate 				= null;
	private int     mNoOfTries;
	private int     mMaxNoOfLoginAttempts;
	private final View pinViewLayout;
	private final PinListener mListener;
	
	public PinView(PinListener listener, String aPin) throws Exception 
	{
		// The listener is needed at once for the context, so a null one fails construction.
		if (listener == null) throw new Exception("No pin listener provided !");
		mListener	 			= listener;
		mPinToValidate	 		= aPin; 
		LayoutInflater inflater = (LayoutInflater) mListener.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		pinViewLayout = inflater.inflate(R.layout.pin_activity, null);
		mMaxNoOfLoginAttempts = mListener.getContext().getResources().getInteger(R.integer.appProperty_loginAttempts);
		// This object is handed to MyOnTouchListener for the bullet panel as its
		// GestureStrokeListener.
		findViewById(R.id.bulletPanel).setOnTouchListener(new MyOnTouchListener(this));

		int btnsId[]	= {
				R.id.digit1, R.id.digit2, R.id.digit3,
				R.id.digit4, R.id.digit5, R.id.digit6,
				R.id.digit7, R.id.digit8, R.id.digit9,
				R.id.digit0,
				R.id.clearBtn};

		for (int btnId : btnsId)
			((Button)findViewById(btnId)).setOnClickListener(this);

		for (int i = 0; i < bullets.length ;i++) pinPanels[i] = (ImageView)findViewById(bullets[i]);
	}
	public View getView() {
		return pinViewLayout;
	}

	@Override
	public void onClick(View view) 
	{
		// Every tap, clear included, is reported first.
		mListener.onButtonClick();
		if (view.getId() == R.id.clearBtn) 
		{ // clicked on clear button , clear last digit 
			if (mPinEntered.length() > 0)
			{
				mPinEntered.delete(mPinEntered.length() - 1, mPinEntered.length());
				// After removal the length equals the index of the bullet to blank; e.g. going
				// from 3 digits down to 2 blanks bullet index 2.
				pinPanels[mPinEntered.length()].setImageResource(R.drawable.unlock_pin);
			}
		} else 
		{
			// Digits typed while the check below is pending are ignored, so the entry never
			// exceeds the four digits that have bullets.
			if (mPinEntered.length() == 4) return;
			mPinEntered.append(((Button)view).getText().charAt(0));
			int noOfDigitsEntered = mPinEntered.length();
			if (noOfDigitsEntered <= 4) pinPanels[noOfDigitsEntered-1].setImageResource(R.drawable.unlock_pin_bullet);

			if (noOfDigitsEntered == 4)
			{// All pin characters are being entered
				// A Handler created here posts back to the UI thread's looper, letting the fourth
				// bullet show for 100 ms before the check.
				Handler delayProcessing = new Handler();
				delayProcessing.postDelayed(new Runnable() {
					@Override
					public void run() {
						for (ImageView pinView : pinPanels)pinView.setImageResource(R.drawable.unlock_pin);
						// Only the digest of the typed digits is compared with the stored value,
						// ignoring case.
						if (mPinToValidate.equalsIgnoreCase(Utils.stringToBase64Digest(mPinEntered.toString()))){
							//User validated successully!
							setHeaderText(getString(R.string.PinAccepted), null , false);
							Handler delayProcessing = new Handler();
							delayProcessing.postDelayed(new Runnable() {
								@Override
								public void run() {
									//Post delayed actions
									//Report success to listener
									mListener.onSuccess();
								}}, 200);
						}else {
							//Invalid PIN
							mListener.onAttemptFailure();
							mNoOfTries++;
							updateUIForFailure();
							// Equality, so complete failure is reported once, on the attempt that
							// reaches the limit; e.g. with a limit of 3 it fires on the third
							// wrong PIN.
							if (mNoOfTries == mMaxNoOfLoginAttempts){
								//Complete failure! All attempts over
								mListener.onCompleteFailure();
							} 
						} 
						// Runs after either outcome so that the next digit starts a fresh entry;
						// until then the four-digit guard ignores typing.
						mPinEntered.setLength(0);	
					}
				}, 100);

			}
		}
	}
	private View findViewById(int resourceId){
		return pinViewLayout.findViewById(resourceId);
	}
	private String getString(int resourceId){
		return mListener.getContext().getResources().getString(resourceId);
	}

	private void setHeaderText(String aLine1, String aLine2, boolean isError){
		TextView headerTextLine1 = ((TextView)findViewById(R.id.headerLine1));
		TextView headerTextLine2 = ((TextView)findViewById(R.id.headerLine2));
		View headerPanel = findViewById(R.id.headerPanel);
		if (!TextUtils.isEmpty(aLine1)) headerTextLine1.setText(aLine1);
		if (!TextUtils.isEmpty(aLine2))
		{
			headerTextLine2.setVisibility(View.VISIBLE);
			headerTextLine2.setText(aLine2);
		} else headerTextLine2.setVisibility(View.GONE);

		if (isError)
			headerPanel.setBackgroundResource(R.drawable.unlock_panel_error);
		else
			headerPanel.setBackgroundResource(R.drawable.unlock_panel_top);

	}

	private void updateUIForFailure()
	{
		for (ImageView pinView : pinPanels) { pinView.startAnimation(shakeAnimation()); }
		// %1 becomes the failure count; with a limit of 3, the first failure shows the plain
		// message with 1, the second the last-attempt message, and the third the exit message.
		String finalMessage = getString(R.string.ValidatedPassFailedLine2).replace("%1", mNoOfTries+"");
		if (mNoOfTries + 1 == mMaxNoOfLoginAttempts)
			finalMessage = getString(R.string.ValidatedPassFailedLastAttemptLine2).replace("%1", mNoOfTries+"");
		else if (mNoOfTries == mMaxNoOfLoginAttempts)
			finalMessage = getString(R.string.ExitingAppMsg);

		setHeaderText(getString(R.string.ValidatedPassFailed),finalMessage, true);
	}

	private Animation shakeAnimation(){
		// Horizontal offset of up to 10 px, driven by CycleInterpolator(5) as five sine cycles in
		// 300 ms, which gives a shake.
		Animation shakeAnim = new TranslateAnimation(0, 10, 0, 0);
		shakeAnim.setDuration(300);
		shakeAnim.setInterpolator(new CycleInterpolator(5));
		return shakeAnim;
	}

	@Override
	public void onStrokeLeftRight() {
		// Clears the entry at once, then blanks bullets 0, 1 and 2, one every 100 ms, left to
		// right.
		mPinEntered.setLength(0);
		clearBullet(0);
		Utils.delayAction(new Runnable() {
			@Override
			public void run() {
				clearBullet(1);
				Utils.delayAction(new Runnable() {
					@Override
					public void run() {
						clearBullet(2);
					}}, 100);
			}}, 100);
	}

	@Override
	public void onStrokeRightLeft() {
		// Same wipe run right to left, starting at bullet 2.
		mPinEntered.setLength(0);
		clearBullet(2);
		Utils.delayAction(new Runnable() {
			@Override
			public void run() {
				clearBullet(1);
				Utils.delayAction(new Runnable() {
					@Override
					public void run() {
						clearBullet(0);
					}}, 100);
			}}, 100);
	}

	private void clearBullet(int aBulletNo){
		pinPanels[aBulletNo].setImageResource(R.drawable.unlock_pin);
	}
	/**
	 * Callback for PinView events 
	 *
	 */
	public interface PinListener {

		public Context  getContext();
		/**
		 * User has clicked a button
		 */
		public void 	onButtonClick();
		/**
		 * On first attempt success , process success
		 */
		public void 	onSuccess();
		/**
		 * On attempt failure , each failure will be rported seperately
		 */
		public void 	onAttemptFailure();
		/**
		 * On complete failure , all atempts are over
		 */
		public void 	onCompleteFailure();
	}
}
