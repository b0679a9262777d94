/*
 * Feeds a view's touch events to a GestureDetector backed by MyGestureListener, so that horizontal
 * flings on that view reach the given stroke listener.
 */
package com.tormenia.passwordmanager.support;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MyOnTouchListener implements View.OnTouchListener {
	GestureDetector gestureDetector;

	MyGestureListener gestureListener = new MyGestureListener();

	public MyOnTouchListener(MyGestureListener.GestureStrokeListener gestureStrokeListener) {
		gestureDetector = new GestureDetector(gestureListener);
		gestureListener.onStrokeDetected(gestureStrokeListener);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
}
