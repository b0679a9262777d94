/*
 * Contract for whatever a sync reports to: it is told when sync starts, receives progress text and
 * the final status, and supplies the Android context and Dropbox API.
 */
package com.tormenia.passwordmanager.dropbox;

import android.content.Context;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.tormenia.passwordmanager.support.CommonConstants;

/**
 * Interfase define the attributes that a synchronizable element should have 
 *
 */
public interface Synchronizable { 
	public void setStartSync();			 
	public void updateSyncProgress(String... progressUpdate);
	
	public Context getContext();
	public DropboxAPI<AndroidAuthSession> getApi();
	
	public void setFinishSync(CommonConstants.SyncStatus syncStatus);
}
