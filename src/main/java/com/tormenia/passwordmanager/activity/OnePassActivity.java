package com.tormenia.passwordmanager.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.dropbox.DropboxSyncTask;
import com.tormenia.passwordmanager.dropbox.Synchronizable;
import com.tormenia.passwordmanager.manager.LockMgr;
import com.tormenia.passwordmanager.support.CommonConstants;

/**
 * 
 * @see Activity
 * 
 *
 * This class is an extension to the Activity. It is the base Activity class for the application's activities 
 * that are not list activities, e.g. {@link SetupActivity}, {@link PinSetActivity} 
 */

public class OnePassActivity extends Activity implements Synchronizable {
	
	protected DropboxSyncTask mSyncTask;
	protected StringBuffer mSyncMessages;
	
	/**
	 * It is called when activity is started. It should have all initializations that needs to be done before activity is visible to user.
	 * @param savedInstanceState
	 *            the bundle containing the data saved when the activity was last killed		
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lifecycle work is delegated to ActivityHelper so this class and OnePassListActivity
		// behave alike.
		ActivityHelper.doOnCreate(this);
	}
	
	/**
	 * It is called when activity re-starts after onPause or user returns back to existing activity. 	
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Setup, Dropbox setup and PIN-set screens skip ActivityHelper.doOnResume; every other
		// subclass runs it.
		if (isLockingRequired()) {
			ActivityHelper.doOnResume(this);
		}
	}
	
	/**
	 * Creates the dialog for the given id.
	 * @param id
	 *            the id to identify which dialog box needs to be created 
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return ActivityHelper.doOnCreateDialog(this, id);
	}
	
	/**
	 * Called with the result when a launched activity finishes.
	 * @param requestCode 
	 * 				the id to identify the launched activity
	 * @param resultCode 
	 * 				the result from launched activity
	 * @param data
	 * 				Intent containing name/value pairs 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		ActivityHelper.doOnActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Inflates the options menu and removes the exit and sync items.
	 * @param menu
	 * 			the menu to be prepared
	 * 
	 * @return true for the menu to be displayed. 
	 * 		false if it is not to be shown
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		
		// Non-list screens never offer Exit or Sync; OnePassListActivity handles those items.
		getMenuInflater().inflate(R.menu.options_menu, menu);			
		menu.removeItem(R.id.menu_exit);
		menu.removeItem(R.id.menu_sync);
		
		return result;
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		boolean result = super.onMenuOpened(featureId, menu);
		
		ActivityHelper.doOnMenuOpened(this, featureId, menu);
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue;
		
		switch (item.getItemId()) {
			case R.id.menu_search: {
				// Search is handled here; every other item goes to ActivityHelper.
				onSearchRequested();   // method of Activity
				returnValue = true;
				break;
			}
	
			default:
				returnValue = ActivityHelper.doOnOptionsItemSelected(this, item);			
		}
		return returnValue;
	}
	
	@Override
	public void onStop() {
		// Closing via finish() skips doOnStop; only leaving the screen while it stays alive runs
		// it.
		if (!isFinishing()) {
			ActivityHelper.doOnStop(this);
		}
		super.onStop();
	}
	
	/**
	 * Any touch or key press restarts the lock timeout.
	 */
	@Override
	public void onUserInteraction() {
		/** reset activity timeout */
		LockMgr.setTimeout();
	}
	
	/**
	 * Synchronizable callers get this activity as their Context.
	 */
	@Override
	public Context getContext() {
		return OnePassActivity.this;
	}
	
	@Override
	public void setFinishSync(CommonConstants.SyncStatus syncResult) {
		ActivityHelper.doSetFinishSync(this, syncResult);
	}

	@Override
	public void setStartSync() {
		ActivityHelper.doSetStartSync(this);
	}
	
	@Override
	public void updateSyncProgress(String... params) {
		ActivityHelper.doUpdateSyncProgress(this, params);
	}
	
	public void reportSyncResults_click(View caller) {
		ActivityHelper.doReportSyncResults_click(this);
	}
	
	public void hidePopupBtn_click(View view) {
		ActivityHelper.hidePopup(this);
	}
	
	/**
	 * A new screen that must skip the resume handling has to be added to this instanceof list.
	 */
	private boolean isLockingRequired() {
		return !((this instanceof SetupDropboxActivity) || (this instanceof SetupActivity) || (this instanceof PinSetActivity));
	}
	
	@Override
	public DropboxAPI<AndroidAuthSession> getApi() {
		return ActivityHelper.getApi(this);
	}
}
