/*
 * Locks the app after a set number of minutes by arming an AlarmManager alarm that broadcasts
 * APP_TIMEOUT_INTENT. setCurrentActivity records the current activity, registers the preference
 * listener once and rearms the alarm, so each activity change pushes the deadline forward. When
 * the alarm fires, AppTimeoutReceiver locks through ActivityHelper if the current activity is a
 * OnePassListActivity, MyPreferenceActivity or OnePassActivity. All state sits in static fields
 * shared by these paths.
 */
package com.tormenia.passwordmanager.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.tormenia.passwordmanager.activity.ActivityHelper;
import com.tormenia.passwordmanager.activity.LoginActivity;
import com.tormenia.passwordmanager.activity.MyPreferenceActivity;
import com.tormenia.passwordmanager.activity.OnePassActivity;
import com.tormenia.passwordmanager.activity.OnePassListActivity;
import com.tormenia.passwordmanager.activity.PinSetActivity;
import com.tormenia.passwordmanager.activity.SetupActivity;
import com.tormenia.passwordmanager.activity.SetupDropboxActivity;
import com.tormenia.passwordmanager.activity.SetupLocalActivity;

public class LockMgr { 	
	    
	public static final String APP_TIMEOUT_INTENT = "com.tormenia.passwordmanager.app.APP_TIMEOUT";
	private static final Intent APP_TIMEOUT_INTENT_OBJ = new Intent(APP_TIMEOUT_INTENT);
	
	private static SharedPreferences mSharedPrefs = null;
	private static PendingIntent mCloseIntent = null;
	private static AlarmManager mAlarmMgr = null;
	private static MyPreferenceChangeListener myPreferenceChangeListener = new MyPreferenceChangeListener();
	private static long mLockIntervalMin = 0l;
	private static boolean mUseAutolock = false;
	private static Activity mCurrentActivity = null;

    /**
     * Does nothing while autolock is off. With no current activity it only cancels the alarm.
     */
    public static class AppTimeoutReceiver extends BroadcastReceiver {        
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	if (mUseAutolock) { 
        		if (null != mCurrentActivity) {
	        		if (mCurrentActivity instanceof OnePassListActivity 
	        				|| mCurrentActivity instanceof MyPreferenceActivity	        				
	        				|| mCurrentActivity instanceof OnePassActivity) {
	        			// lockingIsNotRequired reads mCurrentActivity, the same object passed
	        			// here, and checks it against the setup, PIN and login activity classes.
	        			if (!lockingIsNotRequired(mCurrentActivity)) {
	        				ActivityHelper.lockApplication(mCurrentActivity);
	        			}        			
	        		}
        		} else {
        			cancelTimeout(); 
        		} 
        	}
        }
   } 
    
    /**
     * Reacts only to the useAutolock and autolockInterval keys. Turning autolock off cancels the
     * alarm. Turning it on, or changing the interval, rereads the interval (default "5") as whole
     * minutes and rearms the alarm. A non-numeric interval throws NumberFormatException.
     */
    private static  class MyPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		@Override
		public void onSharedPreferenceChanged 
			(SharedPreferences sharedPrefs, String key) {
			
		 	if (TextUtils.isEmpty(key)) {
		 		return;
		 	}
		 	
		 	if (key.equalsIgnoreCase("useAutolock") 
		 			|| key.equalsIgnoreCase("autolockInterval")) {
		 		
		 		if (!sharedPrefs.getBoolean("useAutolock", false)) {
		 			mUseAutolock = false;
		 			cancelTimeout();
		 		} else {
		 			mUseAutolock = true;
		 			mLockIntervalMin = new Integer(sharedPrefs.getString("autolockInterval", "5")).intValue();
		 			setTimeout(); 
		 		}
		 	} 
					
		}
    }
    
    public static void cancelTimeout() {
		if (null != mAlarmMgr) {	
			mAlarmMgr.cancel(mCloseIntent);	
		}
	}
    
    /**
     * Setting the alarm again with the same PendingIntent replaces the earlier one. The manager
     * and PendingIntent are created on first use from mCurrentActivity, which must be non-null at
     * that point. An interval of 5 gives 1000 * 5 * 60 = 300000 ms from now.
     */
    public static void setTimeout() {
		if (mUseAutolock) {	
			
			if (null == mAlarmMgr) {	
				
				mAlarmMgr = (AlarmManager) mCurrentActivity.getSystemService(Context.ALARM_SERVICE);
				
				if (null == mCloseIntent) {
					mCloseIntent = PendingIntent.getBroadcast(mCurrentActivity, 
							0, 
							APP_TIMEOUT_INTENT_OBJ, 
							0);
				}
			}
			
			mAlarmMgr.set(AlarmManager.RTC_WAKEUP, 
					System.currentTimeMillis() + 1000*mLockIntervalMin*60, 
					mCloseIntent);				
		}
	}
	
	
    private static boolean lockingIsNotRequired(Activity activity) {
    	return (mCurrentActivity instanceof SetupActivity 
		|| mCurrentActivity instanceof SetupDropboxActivity 
		|| mCurrentActivity instanceof SetupLocalActivity 
		|| mCurrentActivity instanceof PinSetActivity 
		|| mCurrentActivity instanceof LoginActivity);
    }
  
	
	public static Activity getCurrentActivity() {
		return mCurrentActivity;
	}
	
	public static void setCurrentActivity(Activity currentActivity) {
		
		mCurrentActivity = currentActivity;
		
		// The listener is registered only with the first preferences object and never again.
		if (null != mCurrentActivity) {
			if (null == mSharedPrefs) {
				mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mCurrentActivity);
				mSharedPrefs.registerOnSharedPreferenceChangeListener(myPreferenceChangeListener); 
			}
		} 
		if (null != mCurrentActivity) {
			setTimeout();
		} 
	}
	
	/**
	 * These two setters change the fields without rearming; the next setTimeout uses the new
	 * values.
	 */
	public static void setLockIntervalMin(int lockIntervalMin) {
		mLockIntervalMin = lockIntervalMin;
	}
	
	public static void setUseAutolock(boolean useAutolock) {
		mUseAutolock = useAutolock;
	}
	
	
 }
