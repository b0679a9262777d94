package com.tormenia.passwordmanager.dropbox;

import android.os.Environment;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.PasswordManagerException;
import com.tormenia.passwordmanager.support.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;

/**
 * Sync processor that mirrors the remote data/default folder into external storage and downloads
 * item files newer than the local copies.
 */
public class SyncProcessor1Pass extends SyncProcessor implements SyncProcessorIface {
	
	/**
	 * Local file name to its last-modified time in milliseconds. It is filled only when the local
	 * folder already exists, so on a first sync every file counts as missing.
	 */
	Hashtable<String, Long> mLocalFilesHt = new Hashtable<String, Long>();


	SyncProcessor1Pass(DropboxSyncTask syncTask, boolean getDateFromFile) {
		super(syncTask, getDateFromFile);
		mSyncTask = syncTask;
	}

	/**
	 * Comparing canonical paths with a trailing separator means "..", symlinks and a sibling
	 * folder sharing the prefix (such as "default2") are all treated as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(folderPath + File.separator);
	}



	@Override
	public CommonConstants.SyncStatus performSync(String dropboxRemotePath) throws Exception {
		DropboxAPI.Entry dataFolderEntries;
		CommonConstants.SyncStatus status;
		try {
			// Grab the current data/default folder entries
			dataFolderEntries = mSyncTask.getApi().metadata(dropboxRemotePath + "/data/default", 0, null, true, null);		
			// Process files
			status = loadDataFiles(mSyncTask.getApi(), dataFolderEntries.contents, dropboxRemotePath);
		} catch (Exception ex) {
			mSyncTask.updateProgress(getString(R.string.CannotGetDataFilesSimpleMsg),
					Utils.getStringWithParams(getString(R.string.CannotGetDataFilesMsg), new String[]{dropboxRemotePath, mSyncTask.getExceptionMsg(ex)}), 
					getString(R.string.SyncFailedGenericMsg));
			status = CommonConstants.SyncStatus.SYNC_STATUS_FAIL;
		} 
		return status;
	} 

	/**
	 * Downloads encryptionKeys.js into the local keychain folder when the remote copy is newer.
	 */
	private void processEncryptionKeysFile(
			DropboxAPI<AndroidAuthSession> api,
			List<DropboxAPI.Entry> contents, String dropboxRemotePath,
			File keychainLocalFolder) throws Exception {
		// When no remote entry is named encryptionKeys.js, the file is still downloaded and
		// stamped with the current time.
		boolean getNewVersion = true;
		long modifiedTimeStamp = new Date().getTime();

		File encryptionKeysLocalFile = new File(keychainLocalFolder, "encryptionKeys.js");
		// An empty placeholder exists locally even if the download below fails.
		if (!encryptionKeysLocalFile.exists()) {
			encryptionKeysLocalFile.createNewFile();
		}
		
		// Calculate if encrytionKeys.js has been changed
		for (DropboxAPI.Entry entry : contents) {
			// The name match ignores case, and only the first matching entry is used.
			if (entry.fileName().equalsIgnoreCase("encryptionKeys.js")) {
				modifiedTimeStamp = new Date(entry.modified).getTime();
				getNewVersion = (!mLocalFilesHt.containsKey("encryptionKeys.js")) || isFileUpdated(mLocalFilesHt.get("encryptionKeys.js"), modifiedTimeStamp);
				break;
			}
		}

		if (getNewVersion) {
			// load new version
			mSyncTask.updateProgress(null, getString(R.string.EncryptionKeysChangedMsg), null);
			DropboxAPI.DropboxInputStream downloadedFile = getDownloadedFile(api, dropboxRemotePath + "encryptionKeys.js");
			if (!downloadedFileOk(downloadedFile)) {
				String error = "Error: Missing or corrupted encKeys.js file";
				if (downloadedFile != null) {
					// The HTTP status code is added only when a response came back.
					error += "\n("+downloadedFile.getFileInfo().getResonse().getStatusLine().getStatusCode()+")";
					downloadedFile.close();
				}
				mSyncTask.updateProgress(null, error, null);
				// Throwing here makes loadDataFiles return SYNC_STATUS_FAIL before contents.js is
				// touched.
				throw new Exception(error);
			}
			try {
				FileMgr.downloadedFileToLocalFile(downloadedFile, encryptionKeysLocalFile, modifiedTimeStamp);
			} catch (Exception ex) {
				mSyncTask.updateProgress(null, getString(R.string.CannotSaveFileMsg, new String[]{"encryptionKeys.js", Utils.getExceptionMsg(ex)}), null);
				throw ex;
			}
		} 
	}

	/**
	 * Returns the content of contents.js, downloading it first when the remote copy is newer.
	 */
	private String processContentFile(
			DropboxAPI<AndroidAuthSession> api,
			List<DropboxAPI.Entry> contents, String dropboxRemotePath,
			File localKeychainFolder) throws Exception {
		boolean getNewVersion = true;
		long modifiedTimeStamp = new Date().getTime();

		File contentsLocalFile = new File(localKeychainFolder, "contents.js");
		if (!contentsLocalFile.exists()) {
			contentsLocalFile.createNewFile();
		}		

		// Calculate if contents.js has been changed
		for (DropboxAPI.Entry entry : contents) {
			if (entry.fileName().equalsIgnoreCase("contents.js")) {
				modifiedTimeStamp = new Date(entry.modified).getTime();
				getNewVersion = (!mLocalFilesHt.containsKey("contents.js")) || isFileUpdated(mLocalFilesHt.get("contents.js"), modifiedTimeStamp);
				break;
			}
		}

		String contentFileString;
		if (getNewVersion) {
			// load new version
			mSyncTask.updateProgress(null, getString(R.string.ContentsFileChangedMsg), null);
			DropboxAPI.DropboxInputStream downloadedFile = getDownloadedFile(api,  dropboxRemotePath+"contents.js");
			if (!downloadedFileOk(downloadedFile)) {
				String error = "Error: Missing or corrupted contents.js file";
				if (downloadedFile != null) {
					error += "\n("+downloadedFile.getFileInfo().getResonse().getStatusLine().getStatusCode()+")";
					downloadedFile.close();
				}
				mSyncTask.updateProgress(null, error, null);
				throw new Exception(error);
			}			

			try {
				contentFileString = FileMgr.downloadedFileToLocalFile(downloadedFile, contentsLocalFile, modifiedTimeStamp);
			} catch (PasswordManagerException ex) {
				mSyncTask.updateProgress(null, getString(R.string.CannotSaveFileMsg, new String[]{"contents.js", Utils.getExceptionMsg(ex)}), null);
				throw ex;
			}
		} else {
			// use old version
			contentFileString = FileMgr.fileContentToString(contentsLocalFile);
		}
		return contentFileString;
	}
	
	@Override
	protected CommonConstants.SyncStatus loadDataFiles(
			DropboxAPI<AndroidAuthSession> api,
			List<DropboxAPI.Entry> contents, 
			String dropboxRemotePath) throws Exception {
		/*
		 * 
		 * Process:
		 * 1. create standard local folder 
		 * 2. Get all contents of local folder 
		 * 3. Process encryption keys file
		 *    3.1 Get mod timestamp 
		 *    3.2 If file is not in the mLocalFilesHt or older than the current one, get it
		 * 4. Process contents file
		 * 5. Download files with 1password name
		 *     5.1 Look which files are newer in the server
		 *     5.2 If a File is in the server and not in the local storage, add it to download list 
		 * 6. Download all files
		 */
		
		String[] pathParts = dropboxRemotePath.replaceAll("\\\\", "/").split("/");
		// Takes the last path segment as the keychain name, e.g. "/Sync/My.keychain/" gives
		// "My.keychain" because split drops the trailing empty part.
		String remoteKeyChainName = pathParts[pathParts.length-1];

		List<JSONArray> contentsEntitiesToDownload = new ArrayList<JSONArray>();
		
		// The local layout mirrors the remote one under external storage.
		String dataFolderLocalPath = "/dropbox/"+remoteKeyChainName+"/"+"data/default";

		// 1. create standard local folder
		File keychainLocalFolder = new File(Environment.getExternalStorageDirectory(), dataFolderLocalPath);
		if (!keychainLocalFolder.exists()) {
			keychainLocalFolder.mkdirs();
		} else {
			// 2. Get all contents of local folder
			for (File file : keychainLocalFolder.listFiles()) {
				mLocalFilesHt.put(file.getName(), file.lastModified());
			}
		} 

		Utils.logMsg("begin processEncryptonKeys");

		// 3. Process encryption keys file
		if (!dropboxRemotePath.endsWith("/"))
			dropboxRemotePath+="/";

		// After this the path ends with "/", so file names below are appended directly.
		dropboxRemotePath+=("data/default"+"/");

		try {
			processEncryptionKeysFile(api, contents, dropboxRemotePath, keychainLocalFolder);
		} catch (Exception e) {
			return CommonConstants.SyncStatus.SYNC_STATUS_FAIL;
		}
		Utils.logMsg("end processEncryptonKeys");
		Utils.logMsg("begin processContentFile");

		// 4. Process contents file
		JSONArray jSonContentArray;
		try {
			// Both download failures and JSON parse errors end here as an invalid contents.js.
			jSonContentArray = new JSONArray(processContentFile(api, contents, dropboxRemotePath, keychainLocalFolder));
		} catch (Exception ex) {
			String msg = getString(R.string.InvalidFileMsg, "contents.js");
			mSyncTask.updateProgress(msg, msg+"("+Utils.getExceptionMsg(ex)+")", msg);
			return CommonConstants.SyncStatus.SYNC_STATUS_FAIL;
		}

		Utils.logMsg("end processContentFile");

		// 5. Download files with 1password name that are not in the local file cache
		for (int i = 0; i < jSonContentArray.length(); i++) {
			// Each element is an array: index 0 is the item name, index 1 its type, index 4 a
			// timestamp in seconds.
			JSONArray jSonElementArray = jSonContentArray.getJSONArray(i);

			// If not tombstone
			if (!jSonElementArray.getString(1).endsWith("Tombstone")) {
				String fileName = jSonElementArray.getString(0)+".1password";
				// Skips names that would resolve outside the keychain folder.
				if (!isInsideFolder(keychainLocalFolder, new File(keychainLocalFolder, fileName))) {
					continue;
				}
				// Seconds to milliseconds, e.g. "1300000000" becomes 1300000000000.
				long remoteFileTimeStamp = new Long(jSonElementArray.getString(4))*1000;

				// Items with a zero or negative timestamp are never downloaded. mGetDateFromFile
				// selects whether the cached time or the file itself is compared.
				if (remoteFileTimeStamp> 0 
						&& 
						( (!mLocalFilesHt.containsKey(fileName)) // file is not in the local file hashtable
								||
								(!mGetDateFromFile && isFileUpdated(mLocalFilesHt.get(fileName), remoteFileTimeStamp)) // or stored in cache hashtable is older
								|| 
								( mGetDateFromFile && isFileUpdated(new File(keychainLocalFolder, fileName), remoteFileTimeStamp)) // or local doesntmatch from how recent it was downloaded
						)
						) {
					// Entity found in server
					contentsEntitiesToDownload.add(jSonElementArray);			   			
				}
			}
		}

		// 5.1 Show number of updated files found
		int entitiesToDownloadNo = contentsEntitiesToDownload.size();
		String message;
		if (entitiesToDownloadNo>0) {
			message = getString(R.string.FoundUpdatesMsg).replace("%1", ""+entitiesToDownloadNo);
		} else {
			message = getString(R.string.NoUpdatesFound);
		}

		mSyncTask.updateProgress(message, message, message);

		// 6. Download files with 1password name
		int i=0;
		for (JSONArray entityToDownload : contentsEntitiesToDownload) {
			String fileName = entityToDownload.getString(0)+".1password";
			// The counter is 1-based, so the messages read "1 of N" up to "N of N".
			String syncMsg = getString(R.string.GotFileOutOfMsg).replace("%1", ""+(++i)).replace("%2", ""+entitiesToDownloadNo);

			mSyncTask.updateProgress(syncMsg, null, null);
			// A failed or missing download is reported, and the loop moves on to the next item.
			DropboxAPI.DropboxInputStream downloadedFile = getDownloadedFile(api, dropboxRemotePath+fileName);
			if (downloadedFile!=null) {
				File localItemFile = new File(keychainLocalFolder, fileName);
				if (!localItemFile.exists()) {
					localItemFile.createNewFile();
				}
				try {
					long updatedTimestamp = (new Long(entityToDownload.getString(4)))*1000;
					FileMgr.downloadedFileToLocalFile(downloadedFile, localItemFile, updatedTimestamp);
					mSyncTask.updateProgress(null, getString(R.string.GotFileMsg, localItemFile.getName()), null);
				} catch (Exception ex) {
					mSyncTask.updateProgress(null, getString(R.string.CannotSaveFileMsg, new String[]{fileName, Utils.getExceptionMsg(ex)}), null);
				}
			} else {
				mSyncTask.updateProgress(null, getString(R.string.ErrorGettingFileSimpleMsg, new String[]{fileName, dropboxRemotePath}), null);
			}
		}

		Utils.logMsg("END loadDataFilesx");

		// SYNC_STATUS_OK is returned even if some individual items could not be fetched or saved.
		return CommonConstants.SyncStatus.SYNC_STATUS_OK;

	}
}
