/*
 * Builds a menu of six rows, each with an icon, a label and a click listener: sync setup,
 * settings, help, what's new, feedback and about. Each listener either starts another activity and
 * then finishes this one, or, for what's new, shows an HTML dialog and keeps this screen open. A
 * configuration change rebuilds the whole layout. On non-tablet devices the central panel is then
 * pinned to the top in landscape.
 */
package com.tormenia.passwordmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.support.Utils;

public class MoreMenuActivity extends OnePassActivity {
	
	/**
	 * Row codes passed to getListenerForRow to select its branch; they are not view ids.
	 */
	private static final int ROW_UPDATE_SETTINGS = 0;
	private static final int ROW_PREFERENCES = 1;
	private static final int ROW_HELP = 2;
	private static final int ROW_WHATISNEW = 3;
	private static final int ROW_FEEDBACK = 4;
	private static final int ROW_ABOUT = 5;
	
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
		
		// The gravity is set after ensureUI because setContentView has just replaced the views;
		// the params of the new panel are changed in place. Tablet layouts keep the gravity from
		// their layout file.
		if (!PasswordManagerApp.isDeviceTab) {
			// align mainPropertyGroupsPanel at top in landscape, at center otherwise
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.mainPropertyGroupsPanel).getLayoutParams();
			params.gravity = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.CENTER;
		}
	}

	private void ensureUI() {
		setContentView(R.layout.more_menu_activity);
				
		// Each row id is looked up in the layout just set, so setContentView must come first.
		fillRow(R.id.syncRow, R.drawable.more_sync, R.string.UpdateSyncSettingsMsg, getListenerForRow(ROW_UPDATE_SETTINGS));
		fillRow(R.id.settingsRow, R.drawable.more_settings, R.string.Settings, getListenerForRow(ROW_PREFERENCES));
		fillRow(R.id.helpRow, R.drawable.more_help, R.string.HelpLbl, getListenerForRow(ROW_HELP));
		fillRow(R.id.whatisNewRow, R.drawable.more_whatisnew, R.string.WhatsNewMsg, getListenerForRow(ROW_WHATISNEW));
		fillRow(R.id.feedbackRow, R.drawable.more_feedback, R.string.FeedbackMsg, getListenerForRow(ROW_FEEDBACK));
		fillRow(R.id.aboutRow, R.drawable.more_info, R.string.AboutMenu, getListenerForRow(ROW_ABOUT));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * The row must be a LinearLayout with rowIcon and rowText children, or the cast and lookups
	 * fail.
	 */
	private void fillRow(int rowId, int rowIconResId, int rowTextResId, View.OnClickListener listener) {
		LinearLayout rowLayout = (LinearLayout) findViewById(rowId);
		
		((ImageView)rowLayout.findViewById(R.id.rowIcon)).setImageResource(rowIconResId);
		((TextView)rowLayout.findViewById(R.id.rowText)).setText(getString(rowTextResId));
		
		rowLayout.setOnClickListener(listener);
	}
	
	private View.OnClickListener getListenerForRow(final int rowId) {
		View.OnClickListener listener = new View.OnClickListener() {
			
			Activity currentActivity = MoreMenuActivity.this;
			@Override
			public void onClick(View v) {
				switch (rowId) {
					case ROW_UPDATE_SETTINGS:
						// The setup screen is started with RESTART_REQ set to true.
						MoreMenuActivity.this.startActivityForResult(new Intent(currentActivity, SetupActivity.class).putExtra(
							"RESTART_REQ", true), 0);
						break;
					case ROW_PREFERENCES:
						MoreMenuActivity.this.startActivityForResult(new Intent(currentActivity, MyPreferenceActivity.class), 0);
						break;
					case ROW_HELP:
						MoreMenuActivity.this.startActivityForResult(new Intent(currentActivity, HelpActivity.class), 0);
						break;
					case ROW_WHATISNEW:
						Utils.getHTMDialog(currentActivity, "whatsnew.htm", R.string.WhatsNewMsg).show();
						break;
					case ROW_FEEDBACK:
						// The email intent is built from the support address resource, the
						// feedback label and an empty string.
						MoreMenuActivity.this.startActivityForResult(Utils.getEmailIntent(currentActivity, getString(R.string.appProperty_supportEmail), getString(R.string.FeedbackMsg), ""), 0);
						break;
					case ROW_ABOUT:
						MoreMenuActivity.this.startActivityForResult(new Intent(currentActivity, AboutActivity.class), 0);
						break;
				}
				// Every choice except What's New finishes this menu after launching its target.
				// What's New shows a dialog over this activity, so the activity stays alive.
				if (rowId != ROW_WHATISNEW)
					MoreMenuActivity.this.finish();
			}
		};		
		return listener;
	}
}
