/*
 * Shows the about screen without a title bar and fills its version label by replacing the "%1"
 * marker in the AboutVersionNoMsg string with the value from Utils.getAppVersion. The layout is
 * rebuilt on every configuration change, so the new layout resources are used after a rotation.
 */
package com.tormenia.passwordmanager.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.support.Utils;

public class AboutActivity extends OnePassActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ensureUI();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ensureUI();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	public void setTheme(int resid) {
		// Tablets keep the requested theme; every other device always gets the platform's plain
		// Theme instead.
		super.setTheme(PasswordManagerApp.isDeviceTab ? resid : android.R.style.Theme);
	}
	
	private void ensureUI() {
      //gui stuff
      setContentView(R.layout.about_activity);
      //version number
      TextView txtVersion = (TextView)findViewById(R.id.appVersion);
      txtVersion.setText(getString(R.string.AboutVersionNoMsg).replace("%1", Utils.getAppVersion(AboutActivity.this)));
	}
	
}
