package com.tormenia.passwordmanager.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.tormenia.passwordmanager.support.CommonConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sync processor variant whose performSync and loadDataFiles always return null instead of a
 * status.
 */
public class SyncProcessor1Pt  extends SyncProcessor implements SyncProcessorIface  {
	
	
	/**
	 * The boolean is passed unchanged to the superclass constructor.
	 */
	SyncProcessor1Pt(DropboxSyncTask syncTask, boolean isDeviceTablet) {
		super(syncTask, isDeviceTablet);
		mSyncTask = syncTask;		
	}

	@Override
	public CommonConstants.SyncStatus performSync(String dropboxRemotePath) throws Exception {
		return null;
	}

	private void processCacheFiles(DropboxAPI api, ArrayList<DropboxAPI.Entry> contents, String dropboxRemotePath, String keychainLocalFolderPath) throws Exception {
		//TODO: Delete all cached files that are not in server
		File cacheDir = new File(keychainLocalFolderPath+"/"+"cache/");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		for (DropboxAPI.Entry entry : contents) {
			String cacheFileName = entry.fileName();;
			// The local cache file takes the name of the remote entry.
			File localCacheFile = new File(cacheDir.getAbsoluteFile()+"/"+cacheFileName);
			// The remote modification time in milliseconds, for comparison with lastModified().
			long remoteCacheFileTimestamp = new Date(entry.modified).getTime();

			// check if exist or file is old
			if (!localCacheFile.exists() || isFileUpdated(remoteCacheFileTimestamp, localCacheFile.lastModified())) {
				// cache files are not downloaded
			} else {
				// File is already in local storage and updated
			} 
		}
	}


	private void processEnKeysFile(DropboxAPI api, String dropboxRemotePath, String keychainLocalFolderPath) throws Exception {
		File keysLocalFile = new File(keychainLocalFolderPath+"/"+"keys/", "enckey.js");
	}


	@Override
	protected CommonConstants.SyncStatus loadDataFiles(DropboxAPI<AndroidAuthSession> api,  List<DropboxAPI.Entry> contents,  String dropboxRemotePath)
			throws Exception {
		return null;
	}

}
