/*
 * Sets a shared static flag on screen-off and screen-on broadcasts; any other intent leaves it
 * unchanged.
 */
package com.tormenia.passwordmanager.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Remembers whether the screen went off; the screens lock the application when they resume
 * while it is off.
 */
public class ScreenReceiver extends BroadcastReceiver {

	/**
	 * Starts true, so the screen counts as on until an off broadcast arrives; being static, every
	 * screen reads the same value.
	 */
	public static boolean wasScreenOn = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			wasScreenOn = false;
		} else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			wasScreenOn = true;
		}
	}
}
