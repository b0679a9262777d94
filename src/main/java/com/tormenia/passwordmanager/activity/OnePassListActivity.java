/*
 * Provides the shared base for list screens, passing create, resume, stop, result, dialog and menu
 * handling to ActivityHelper. It also implements the Synchronizable callbacks by forwarding each
 * one to ActivityHelper with this activity. Any user interaction resets the LockMgr timeout. The
 * options menu adds exit and Dropbox sync handling. Sync starts only when ActivityHelper reports
 * readiness; otherwise the user is sent to Dropbox setup.
 */
package com.tormenia.passwordmanager.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.dropbox.DropboxSyncTask;
import com.tormenia.passwordmanager.dropbox.Synchronizable;
import com.tormenia.passwordmanager.manager.LockMgr;
import com.tormenia.passwordmanager.support.CommonConstants;

/**
 * 
 * @see ListActivity
 * 
 * This class is an extension to the ListActivity. It is the base class for the application's activities that have a list and use a list adapter.
 * It is the super class of e.g. {@link ItemsListActivity}, {@link MoreItemTypesActivity}.
 */

public abstract class OnePassListActivity extends ListActivity implements Synchronizable {

	protected DropboxSyncTask mSyncTask;
	protected StringBuffer mSyncMessages;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		ActivityHelper.doOnCreate(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Unlike OnePassActivity, no subclass is exempt here: every resume goes to
		// ActivityHelper.doOnResume.
		ActivityHelper.doOnResume(this);
	}
	
	@Override
	public void onStop() {
		// doOnStop runs only when the activity stops without finishing, for example when it goes
		// to the background.
		if (!isFinishing()) {
			ActivityHelper.doOnStop(this);
		}		
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		ActivityHelper.doOnActivityResult(this, requestCode, resultCode, data);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.options_menu, menu);		
		// The exit item is kept only for ItemsListActivity and subclasses other than
		// ItemsListStandAloneActivity; every other list screen removes it. Sync stays in this
		// menu, unlike OnePassActivity's.
		if (!((this instanceof ItemsListActivity) && (!(this instanceof ItemsListStandAloneActivity)))) {
			menu.removeItem(R.id.menu_exit);
		}
		return result;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean result = super.onMenuOpened(featureId, menu);
		
		ActivityHelper.doOnMenuOpened(this, featureId, menu);
		
		return result;
	}
	
	@Override
	public void onUserInteraction() {
		/** reset activity timeout */
		LockMgr.setTimeout();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		return ActivityHelper.doOnCreateDialog(this, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so search, exit and sync report the item as handled; other ids return
		// ActivityHelper's result.
		boolean returnValue = true;
		
		switch (item.getItemId()) {
			case R.id.menu_search: {
				onSearchRequested();
				break;
			}
			case R.id.menu_exit:
				// Dialog id 1 is built by onCreateDialog, which defers to
				// ActivityHelper.doOnCreateDialog.
				showDialog(1);
				break;
				
			case R.id.menu_sync: {
				// When ready, the soft keyboard is hidden and a new DropboxSyncTask runs with this
				// activity as its Synchronizable. Otherwise SetupDropboxActivity is opened
				// instead.
				if (ActivityHelper.isReadyForSync(this)) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					DropboxSyncTask syncTask = new DropboxSyncTask(this);
					syncTask.execute();
				}
				else {
					startActivity(new Intent(this, SetupDropboxActivity.class));
				}
				break;
			}
			default:
				returnValue = ActivityHelper.doOnOptionsItemSelected(this, item);			
		}
		return returnValue;
	}
	
	@Override
	public void setStartSync() {
		ActivityHelper.doSetStartSync(this);
	}

	
	@Override
	public void updateSyncProgress(String... params) {
		ActivityHelper.doUpdateSyncProgress(this, params);
	}

	
	@Override
	public void setFinishSync(CommonConstants.SyncStatus syncResult) {
		ActivityHelper.doSetFinishSync(this, syncResult);
	}

	@Override
	public Context getContext() {
		return OnePassListActivity.this;
	}
	
	/**
	 * Public with a single View parameter, the signature a layout's android:onClick handler needs.
	 */
	public void hidePopupBtn_click(View view) {
		ActivityHelper.hidePopup(this);
	}
	
	public void reportSyncResults_click(View caller) {
		ActivityHelper.doReportSyncResults_click(this);
	}

	@Override
	public DropboxAPI<AndroidAuthSession> getApi() {
		return ActivityHelper.getApi(this);
	}
}
