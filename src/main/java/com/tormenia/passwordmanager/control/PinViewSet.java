/*
 * PIN creation pad that asks for four digits twice. Digit and clear buttons edit the first entry
 * until it has four digits. After 300 ms the bullets are blanked, a ViewSwitcher slides to its
 * next page and confirmation mode starts, in which the second entry is filled the same way.
 * Matching entries show a saved message and hand the PIN to the listener after 800 ms. A mismatch
 * shakes the bullets, shows an error for 800 ms and empties both entries back in first-entry mode.
 */
package com.tormenia.passwordmanager.control;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tormenia.passwordmanager.R;

public class PinViewSet implements View.OnClickListener {

	private static final int bullets[] = {R.id.unlockPinImg1, R.id.unlockPinImg2, R.id.unlockPinImg3, R.id.unlockPinImg4};
	
	/**
	 * False while the first entry is typed and true during confirmation; it selects which buffer
	 * the buttons edit.
	 */
	private boolean mIsConfirmationMode;
	private ViewSwitcher mSwitcher             		= null;
	private StringBuffer mPinFirstAttempt 				= new StringBuffer(4);
	private StringBuffer mPinSecondAttempt 				= new StringBuffer(4);

	private final View mPinViewLayout;
	private TextView mHeaderMsg;
	private final PinListener mListener;
	
	
	
	/**
	 * The listener must be non-null, because its context is read at once to inflate the layout.
	 */
	public PinViewSet(PinListener listener) 
	{
		mListener	 			= listener;
		LayoutInflater inflater = (LayoutInflater) mListener.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPinViewLayout 			= inflater.inflate(R.layout.pin_set_activity, null);
		mHeaderMsg 				= (TextView)findViewById(R.id.headerLine1);

		int btnsId[]	= {
				R.id.digit1, R.id.digit2, R.id.digit3,
				R.id.digit4, R.id.digit5, R.id.digit6,
				R.id.digit7, R.id.digit8, R.id.digit9,
				R.id.digit0,
				R.id.clearBtn};

		for (int btnId : btnsId)
			((Button)findViewById(btnId)).setOnClickListener(this);

		//Set animation for incoming and old screens of pin switcher
		mSwitcher = (ViewSwitcher)mPinViewLayout.findViewById(R.id.pinViewSwitcher);
		mSwitcher.setInAnimation(AnimationUtils.loadAnimation(mListener.getContext(), R.anim.slide_right_out));
		mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mListener.getContext(), R.anim.slide_right_in));
	} 

	public View getView() {
		return mPinViewLayout;
	}

	
	private void showBullet(View currentView,int position){
		((ImageView)currentView.findViewById(bullets[position])).setImageResource(R.drawable.unlock_pin_bullet);
	}
	private void clearBullet(View currentView,int position){
		((ImageView)currentView.findViewById(bullets[position])).setImageResource(R.drawable.unlock_pin);
	}
	private void clearBullets(View currentView){
		for (int i = 0; i < bullets.length ;i++) 
			((ImageView)currentView.findViewById(bullets[i])).setImageResource(R.drawable.unlock_pin);
	}
	private View findViewById(int resourceId) {
		return mPinViewLayout.findViewById(resourceId);
	}
	/**
	 * Returns the first entry as typed; it holds the created PIN only after a match, because a
	 * mismatch empties it.
	 */
	public String getCreatedPin(){
		return mPinFirstAttempt.toString();
	}
	
	@Override
	public void onClick(View view) 
	{
		// Stays 0 when clear is pressed on an empty entry.
		int noOfDigitsEntered = 0;
		
		// Clear is not reported through onButtonClick, unlike digits.
		if (view.getId() == R.id.clearBtn)
		{ // clear last digit 
			
			if (!mIsConfirmationMode)
			{
				if (mPinFirstAttempt.length() > 0)
				{
					mPinFirstAttempt.delete(mPinFirstAttempt.length() - 1, mPinFirstAttempt.length());
					noOfDigitsEntered = mPinFirstAttempt.length(); 
				}
			} else {
				 if (mPinSecondAttempt.length() > 0)
			        {
						mPinSecondAttempt.delete(mPinSecondAttempt.length() - 1, mPinSecondAttempt.length());
						noOfDigitsEntered = mPinSecondAttempt.length();
			        }
			}
			// The bullet index equals the new length; e.g. going from 3 digits down to 2 blanks
			// bullet 2, and on an empty entry bullet 0 is blanked again.
			clearBullet(mSwitcher.getCurrentView(), noOfDigitsEntered);
		} else 
		{
			final char enteredDigit = ((Button)view).getText().charAt(0);
			mListener.onButtonClick();
			// An entry keeps four digits; more typed while it is handled below are ignored.
			if ((mIsConfirmationMode ? mPinSecondAttempt : mPinFirstAttempt).length() == 4) return;
			if (!mIsConfirmationMode){
				mPinFirstAttempt.append(enteredDigit);
				noOfDigitsEntered = mPinFirstAttempt.length(); 
			} else{ 
					mPinSecondAttempt.append(enteredDigit);
					noOfDigitsEntered = mPinSecondAttempt.length();
				}	
			// Bullets are lit on the switcher's current page, so the same indices serve both
			// entries.
			if (noOfDigitsEntered <= 4) showBullet(mSwitcher.getCurrentView(),noOfDigitsEntered-1);

			if (noOfDigitsEntered == 4)
			{// All pin characters are being entered
				if (!mIsConfirmationMode){
					/*
					 * All pin characters have been entered for the first time,
					 * now present a confirmation activity (change mode also!)
					 */
					Handler delayProcessing = new Handler();
					// The mode switches only when this runs; digits typed during the 300 ms are
					// ignored above.
					delayProcessing.postDelayed(new Runnable() {
						@Override
						public void run() {
							//Post delayed actions
							clearBullets(mSwitcher.getCurrentView());
							//set next view
							mSwitcher.showNext();
							mIsConfirmationMode =  true;
							//change the header text
							mHeaderMsg.setText(R.string.ConfirmPin);
						}
					}, 300);
				} else {
					if (mPinFirstAttempt.toString().equalsIgnoreCase(mPinSecondAttempt.toString())){
						//Pin match successfully
						mHeaderMsg.setText(R.string.PinSaved);
						Handler delayProcessing = new Handler();
						// The buffer is read when the task runs 800 ms later, not copied now.
						delayProcessing.postDelayed(new Runnable() {
							@Override
							public void run() {
								//Post delayed actions
								//Report success to listener
								mListener.onSuccess(mPinFirstAttempt.toString());
							}}, 800);
					}
					else{
						//Invalid PIN
						updateUIForFailure(mSwitcher.getCurrentView());
						// Both buffers are emptied and the mode is reset at once, while the shake
						// and message run, so the next digit starts a new first entry.
						mIsConfirmationMode = false;
						mPinFirstAttempt.setLength(0);
						mPinSecondAttempt.setLength(0);
					} 
				}	

			}
		}
	}
	private void updateUIForFailure(View currentView) 
	{
		// Each bullet gets its own shake and is blanked; the header switches to the mismatch text
		// and back to the enter prompt 800 ms later.
		for (int i = 0; i < bullets.length ;i++)  
		{
			ImageView aBullet = ((ImageView)currentView.findViewById(bullets[i]));
			aBullet.startAnimation(shakeAnimation());
			aBullet.setImageResource(R.drawable.unlock_pin);
			mHeaderMsg.setText(R.string.PinDontMatch);
			Handler delayProcessing = new Handler();
			delayProcessing.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHeaderMsg.setText(R.string.EnterPin);
				}}, 800);
		}
	}
	
	private Animation shakeAnimation(){
		// Horizontal shake of up to 10 px, five sine cycles over 300 ms, the same as in PinView.
		Animation shakeAnim = new TranslateAnimation(0, 10, 0, 0);
		shakeAnim.setDuration(300);
		shakeAnim.setInterpolator(new CycleInterpolator(5));
		return shakeAnim;
	}
	public interface PinListener {
		/**
		 * User has clicked a button
		 */
		public void 		onButtonClick();
		/**
		 * Both entries of the pin matched
		 * @param pin the created pin
		 */
		public void 		onSuccess(String pin);
		/**
		 * Context used to inflate the view and load resources
		 */
		public Context 		getContext();
	}
}
