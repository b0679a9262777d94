/*
 * Turns a fling into a left or right stroke callback. A listener has to be registered through
 * onStrokeDetected before any fling arrives, as MyOnTouchListener does in its constructor.
 */
package com.tormenia.passwordmanager.support;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Classifies horizontal flings as right-to-left or left-to-right strokes and reports them to the
 * registered GestureStrokeListener.
 */
public class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
	/**
	 * Distances are in pixels and velocity in pixels per second. For example, a fling from x=400
	 * to x=250 travels 150, which exceeds 120 and counts as right to left if its horizontal speed
	 * exceeds 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private GestureStrokeListener mGestureStrokeListener;

	public interface GestureStrokeListener {
		public void onStrokeRightLeft();

		public void onStrokeLeftRight();

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Any exception is swallowed, including the one thrown when no listener has been
		// registered, so a fling never crashes the view.
		try {
			// A fling that drifts more than 250 pixels vertically is ignored and treated as not
			// horizontal.
			if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				return false;
			}

			// right to left swipe
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				mGestureStrokeListener.onStrokeRightLeft();
				return false;
				// left to right swipe
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				mGestureStrokeListener.onStrokeLeftRight();
			}
		} catch (Exception e) {
		}
		// The method always returns false, so the fling is never reported as consumed.
		return false;
	}

	public void onStrokeDetected(GestureStrokeListener gestureStrokeListener) {
		mGestureStrokeListener = gestureStrokeListener;
	}

}
