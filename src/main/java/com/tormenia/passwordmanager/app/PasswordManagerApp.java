/*
 * Application subclass that sets up process-wide state at start: it applies the stored
 * notification volume when sounds are enabled, classifies the device as a tablet by its physical
 * screen diagonal, and listens to the default shared preferences so that later changes to the
 * volume setting reach the notification stream.
 */
package com.tormenia.passwordmanager.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.support.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PasswordManagerApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Written once in onCreate; LoginFld reads it to decide whether Back or Menu asks to exit.
	 */
	public static boolean isDeviceTab   = false;
	
	//Application life variables
	public static boolean isTerminating  = false;
	public static boolean isSyncInProgress  = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		if (MyPreferencesMgr.isSoundsEnabled(this))
			getAudioManager().setStreamVolume(AudioManager.STREAM_NOTIFICATION, MyPreferencesMgr.getVolume(this),0);
		
		
		isDeviceTab = isDeviceTablet(getResources());
		
	}
	

	private boolean isDeviceTablet(Resources res){
		// Compute screen size
		DisplayMetrics dm = res.getDisplayMetrics();
		// Each side in inches keeps its fraction; e.g. 1080 px at 480 dpi gives 2.25.
		double screenWidth = (double) dm.widthPixels / dm.densityDpi;
		double screenHeight = (double) dm.heightPixels / dm.densityDpi;
		double size = Math.sqrt(Math.pow(screenWidth, 2)
				+ Math.pow(screenHeight, 2));

		// Tablet devices should have a screen size greater than 6 inches
		BigDecimal d = new BigDecimal(size).setScale(2, RoundingMode.UP);
		Utils.logMsg("Device : "+screenWidth+"x"+screenHeight+" (diag:"+d.doubleValue()+")");
		// The rounded diagonal must exceed 6 inches; e.g. 1200x1920 px at 240 dpi gives 5 by 8
		// inches, a 9.434 diagonal rounded up to 9.44, so the device counts as a tablet.
		return (d.doubleValue() > 6);

	}

	private AudioManager getAudioManager(){
		return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	}
	//Default sound is 3 for unknown device configuration
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the volume key matters; its value is stored as text and parsed, with 3 used when it
		// is absent.
		if (key.equalsIgnoreCase("soundVolume")){
			getAudioManager().setStreamVolume(AudioManager.STREAM_NOTIFICATION, 
					Integer.parseInt(sharedPreferences.getString(key, "3")), 0);
		}
		
	}
}
