/*
 * Shows the bundled help.htm asset in a full-window WebView, with no title bar and no options
 * menu.
 */
package com.tormenia.passwordmanager.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.app.PasswordManagerApp;

public class HelpActivity extends OnePassActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content, or Android
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_activity);
		WebView helpWebView = (WebView)findViewById(R.id.helpWebView);
		helpWebView.loadUrl("file:///android_asset/help.htm");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}

	@Override
	public void setTheme(int resid) {
		// On tablets the caller's theme is kept; on other devices the plain platform Theme
		// replaces it.
		super.setTheme(PasswordManagerApp.isDeviceTab ? resid : android.R.style.Theme);
	}
}
