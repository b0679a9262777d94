/*
 * Mirrors one keychain folder from Dropbox into external storage in three ordered steps run by
 * performSync: the key file, then the cache folder, then the data/default item files. Each step
 * compares a remote modification time with the local file's lastModified and downloads only when
 * the local file is missing or isFileUpdated reports a change. Failures in the key or cache step,
 * and any exception from a folder listing, are caught in performSync and become SYNC_STATUS_FAIL,
 * while a failed item download inside loadDataFiles is skipped.
 */
package com.tormenia.passwordmanager.dropbox;

import android.os.Environment;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sync processor for a .1p4 keychain: mirrors keys/enckey.js, the cache folder and the data/default
 * item files into external storage, downloading the files that are missing or whose time differs.
 */
public class SyncProcessor1Pt  extends SyncProcessor implements SyncProcessorIface  {
	
	
	SyncProcessor1Pt(DropboxSyncTask syncTask, boolean getDateFromFile) {
		super(syncTask, getDateFromFile);
		mSyncTask = syncTask;		
	}

	@Override
	public CommonConstants.SyncStatus performSync(String dropboxRemotePath) throws Exception {
		CommonConstants.SyncStatus status;
		try {
			// The local folder is named after the last path segment, so a remote path of
			// /Apps/Work.1p4 maps to <external storage>/dropbox/Work.1p4; loadDataFiles rebuilds
			// the same name, and the two must stay in step.
			String keychainLocalFolderPath = Environment.getExternalStorageDirectory() + "/dropbox/" + new File(dropboxRemotePath).getName();
			processEnKeysFile(mSyncTask.getApi(), dropboxRemotePath, keychainLocalFolderPath);
			// The cache listing is copied into an ArrayList because processCacheFiles takes that
			// type; a listing failure throws into the catch below.
			processCacheFiles(mSyncTask.getApi(), new ArrayList<DropboxAPI.Entry>(mSyncTask.getApi().metadata(dropboxRemotePath + "/cache", 0, null, true, null).contents), dropboxRemotePath, keychainLocalFolderPath);
			// Runs only after the key and cache steps returned without throwing; the raw remote
			// path is passed, and loadDataFiles appends /data/default/ itself.
			status = loadDataFiles(mSyncTask.getApi(), mSyncTask.getApi().metadata(dropboxRemotePath + "/data/default", 0, null, true, null).contents, dropboxRemotePath);
		} catch (Exception ex) {
			mSyncTask.updateProgress(getString(R.string.CannotGetDataFilesSimpleMsg),
					Utils.getStringWithParams(getString(R.string.CannotGetDataFilesMsg), new String[]{dropboxRemotePath, mSyncTask.getExceptionMsg(ex)}), 
					getString(R.string.SyncFailedGenericMsg));
			status = CommonConstants.SyncStatus.SYNC_STATUS_FAIL;
		}
		return status;
	}

	/**
	 * Creates the local cache folder if needed, then fetches each remote cache entry that is
	 * absent locally or whose time check reports a change.
	 */
	private void processCacheFiles(DropboxAPI api, ArrayList<DropboxAPI.Entry> contents, String dropboxRemotePath, String keychainLocalFolderPath) throws Exception {
		//TODO: Delete all cached files that are not in server
		File cacheDir = new File(keychainLocalFolderPath+"/"+"cache/");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		for (DropboxAPI.Entry entry : contents) {
			String cacheFileName = entry.fileName();;
			File localCacheFile = new File(cacheDir.getAbsoluteFile()+"/"+cacheFileName);
			long remoteCacheFileTimestamp = new Date(entry.modified).getTime();

			// check if exist or file is old
			if (!localCacheFile.exists() || isFileUpdated(remoteCacheFileTimestamp, localCacheFile.lastModified())) {
				// All cache files are needed, so a failed download ends the sync.
				DropboxAPI.DropboxInputStream downloadedFile = getDownloadedFile(api, dropboxRemotePath + "/cache/" + cacheFileName);
				if (!downloadedFileOk(downloadedFile)) {
					if (downloadedFile != null) downloadedFile.close();
					throw new Exception(getString(R.string.InvalidFileMsg, cacheFileName));
				}
				FileMgr.downloadedFileToLocalFile(downloadedFile, localCacheFile, remoteCacheFileTimestamp);
				mSyncTask.updateProgress(null, getString(R.string.GotFileMsg, cacheFileName), null);
			} else {
				// File is already in local storage and updated
			} 
		}
	}


	/**
	 * Reads the single-file metadata of keys/enckey.js, with the list flag false, only to get its
	 * modification time, and downloads the file when the local copy is missing or isFileUpdated
	 * reports a change.
	 */
	private void processEnKeysFile(DropboxAPI api, String dropboxRemotePath, String keychainLocalFolderPath) throws Exception {
		File keysLocalFile = new File(keychainLocalFolderPath+"/"+"keys/", "enckey.js");
		String remoteKeysFile = dropboxRemotePath + "/keys/enckey.js";
		// A missing remote file throws here and ends the sync.
		long remoteKeysFileTimestamp = new Date(api.metadata(remoteKeysFile, 0, null, false, null).modified).getTime();
		if (!keysLocalFile.exists() || isFileUpdated(keysLocalFile.lastModified(), remoteKeysFileTimestamp)) {
			mSyncTask.updateProgress(null, getString(R.string.EncryptionKeysChangedMsg), null);
			DropboxAPI.DropboxInputStream downloadedFile = getDownloadedFile(api, remoteKeysFile);
			if (!downloadedFileOk(downloadedFile)) {
				if (downloadedFile != null) downloadedFile.close();
				throw new Exception(getString(R.string.InvalidFileMsg, "enckey.js"));
			}
			// The keys subfolder is not created anywhere else in this class, so it must exist
			// before the downloaded stream is written into it.
			keysLocalFile.getParentFile().mkdirs();
			FileMgr.downloadedFileToLocalFile(downloadedFile, keysLocalFile, remoteKeysFileTimestamp);
		}
	}


	/**
	 * Fetches each data/default entry that is missing locally or changed; a bad download is closed
	 * and skipped, so the result is SYNC_STATUS_OK unless writing a file throws, which performSync
	 * turns into a failure.
	 */
	@Override
	protected CommonConstants.SyncStatus loadDataFiles(DropboxAPI<AndroidAuthSession> api,  List<DropboxAPI.Entry> contents,  String dropboxRemotePath)
			throws Exception {
		File dataDir = new File(Environment.getExternalStorageDirectory() + "/dropbox/" + new File(dropboxRemotePath).getName() + "/data/default");
		dataDir.mkdirs();
		for (DropboxAPI.Entry entry : contents) {
			File localItemFile = new File(dataDir, entry.fileName());
			long remoteFileTimestamp = new Date(entry.modified).getTime();
			if (!localItemFile.exists() || isFileUpdated(localItemFile.lastModified(), remoteFileTimestamp)) {
				// A failed or missing download is reported by getDownloadedFile, and the loop moves on.
				DropboxAPI.DropboxInputStream downloadedFile = getDownloadedFile(api, dropboxRemotePath + "/data/default/" + entry.fileName());
				if (downloadedFileOk(downloadedFile)) {
					FileMgr.downloadedFileToLocalFile(downloadedFile, localItemFile, remoteFileTimestamp);
					mSyncTask.updateProgress(null, getString(R.string.GotFileMsg, entry.fileName()), null);
				} else if (downloadedFile != null) {
					downloadedFile.close();
				}
			}
		}
		return CommonConstants.SyncStatus.SYNC_STATUS_OK;
	}

}
