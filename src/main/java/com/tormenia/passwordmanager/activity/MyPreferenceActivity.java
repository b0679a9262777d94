/*
 * Shows the settings screen from R.xml.preferences and keeps its protection options consistent.
 * Password and PIN protection exclude each other, and autolock is only usable while one of them is
 * on. The screen registers itself with LockMgr so that stopping it in the background locks the
 * app. Resuming while locked, or after the screen was off, routes to ActivityHelper's lock.
 * Results from PIN setup go to ActivityHelper.
 */
package com.tormenia.passwordmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.manager.LockMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.support.ScreenReceiver;

public class MyPreferenceActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);       
        // Registers this screen with LockMgr so onStop can tell whether it is still the current
        // activity. onResume registers it again after returning from another screen.
        LockMgr.setCurrentActivity(this);
        
        //usePinProtection pref 
        Preference usePinProtectionPref = getPreferenceScreen().findPreference("usePinProtectionWindow");
        usePinProtectionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
			@Override
			public boolean onPreferenceClick(Preference preference) {				
				// Request code 10 identifies the PIN setup result, which onActivityResult hands to
				// ActivityHelper.
				MyPreferenceActivity.this.startActivityForResult(new Intent(MyPreferenceActivity.this,PinSetActivity.class), 10);
				return true;
			}
		});
        
        //usePasswordProtection pref
        final CheckBoxPreference pwdProtectionPref = (CheckBoxPreference)getPreferenceScreen().findPreference("usePasswordProtection");
        //usePinProtection pref        
        final CheckBoxPreference pinProtectionPref = (CheckBoxPreference)getPreferenceScreen().findPreference("usePinProtection");
        //useAutolock pref
        final CheckBoxPreference autolockPref = (CheckBoxPreference)getPreferenceScreen().findPreference("useAutolock");
        
        pwdProtectionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				//dependency between pwd and pin
				if(pwdProtectionPref.isChecked()){
					pinProtectionPref.setEnabled(false); //disable Pin protection
					pinProtectionPref.setChecked(false);					
				}else{
					pinProtectionPref.setEnabled(true); //enable Pin protection
				}
				
				//dependency on pwd and Autolock
				if((pwdProtectionPref.isChecked()) || (pinProtectionPref.isChecked())){
					autolockPref.setEnabled(true);					
				}else {					
					autolockPref.setEnabled(false);
					autolockPref.setChecked(false);
				}	
				return true;
			}
		});
        
        pinProtectionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				//dependency between pwd and pin
				if(pinProtectionPref.isChecked()){
					pwdProtectionPref.setEnabled(false);
					pwdProtectionPref.setChecked(false);					
				}else{
					pwdProtectionPref.setEnabled(true);//enable password protection
				}
				
				//dependency on pwd, pin and Autolock
				if((pwdProtectionPref.isChecked()) || (pinProtectionPref.isChecked())){
					autolockPref.setEnabled(true);					
				}else {					
					// As in the password handler, autolock is disabled and unchecked.
					autolockPref.setEnabled(false);					
					autolockPref.setChecked(false);
				}	
				return true;
			}
		});
    }
    
    @Override
	public void onStop() {
		//lock app when this activity is stopped without finishing while it is the current activity
		if (!isFinishing()) {
			Activity currentActivity = LockMgr.getCurrentActivity();
			if ((currentActivity != null) && (currentActivity == this)) {
				MyPreferencesMgr.lockApplication(this);			
			}
		}
		super.onStop();
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	LockMgr.setCurrentActivity(this);
    	    	
    	// When the app is terminating, this screen closes first. Otherwise the app is locked if it
    	// is already marked locked or if ScreenReceiver recorded the screen as off.
    	if (PasswordManagerApp.isTerminating) {
    		finish();
    	}
    	else if(MyPreferencesMgr.isAppLocked(this) || (!ScreenReceiver.wasScreenOn)) {
			ActivityHelper.lockApplication(this);
		}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		ActivityHelper.doOnActivityResult(this, requestCode, resultCode, data);
	}
}
