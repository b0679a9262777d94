/*
 * Shared base for format-specific sync processors: it holds the owning task, which supplies
 * strings and progress, and provides a retrying download and timestamp checks. Each subclass
 * implements loadDataFiles for its own keychain layout.
 */
package com.tormenia.passwordmanager.dropbox;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.Utils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public abstract class SyncProcessor {
	protected DropboxSyncTask mSyncTask;
	protected boolean mGetDateFromFile;
	
	SyncProcessor(DropboxSyncTask aSyncTask, boolean aGetDateFromFile) {
        mSyncTask = aSyncTask;
        mGetDateFromFile = aGetDateFromFile;
    }

    protected String getString(int aResId) {
        return mSyncTask.getString(aResId);
    }

    protected String getString(int aResId, String aParam) {
        return Utils.getStringWithParams(getString(aResId), aParam);
    }

    protected String getString(int aResId, String[] aParams ) {
        return Utils.getStringWithParams(getString(aResId), aParams);
    }


    /**
     * Reads updatedAt in seconds from the local JSON and scales it to milliseconds. A difference
     * within 5000 ms either way counts as unchanged, e.g. local 1000 s against remote 1003000 ms
     * gives 3000, so false. A missing or unparseable file returns true and is treated as updated.
     */
    protected boolean isFileUpdated(File aFile, long remoteStamp) {
    	//for 1PM files - modified date is stored in json
    	boolean ret = true;
    	try {
			JSONObject jo = new JSONObject(FileMgr.fileContentToString(aFile));
			long uaTime = new Long(jo.getString("updatedAt"))*1000L;
			long diff = remoteStamp - uaTime;		
			Utils.logMsg("file opened: " + aFile.getName() + " localStamp:" + uaTime + " remoteStamp:" + remoteStamp);
			if (diff <= 5000L && diff >= -5000L) ret = false;
		} catch (Exception e) {
			Utils.logMsg("Corrupted file " + aFile.getName() + ":" + Utils.getExceptionMsg(e));
			
		} 						
		return ret;
    }
    
    
    /**
     * Uses the same 5000 ms tolerance, but the local stamp is already in milliseconds and the
     * default is false.
     */
    protected boolean isFileUpdated(long localStamp, long remoteStamp) {
    	boolean ret = false;
		long diff = remoteStamp - localStamp;		
		Utils.logMsg("check lastModified-  localStamp:" + localStamp + " remoteStamp:" + remoteStamp);
		if (diff > 5000L || diff < -5000L) ret = true;
		return ret;
    }
    
    
    protected abstract CommonConstants.SyncStatus loadDataFiles(DropboxAPI<AndroidAuthSession> aApi, List<DropboxAPI.Entry> entries, String dataFolderPath) throws Exception;

    
    protected DropboxAPI.DropboxInputStream getDownloadedFile(DropboxAPI<AndroidAuthSession> aApi, String remoteFile) {
    	DropboxAPI.DropboxInputStream ret = null;    	
    	// After the third failure the method sends a progress message and returns null, which
    	// downloadedFileOk treats as a failed download.
    	for (int i = 0; i < 3; ++i) { //retry up to 3 times
    		try {
    			ret = aApi.getFileStream(remoteFile, null);
   				break;
    		} catch (Exception e) {
				if (i == 2) {
					mSyncTask.updateProgress(null, getString(R.string.ErrorGettingFileSimpleMsg, new String[]{remoteFile, Utils.getExceptionMsg(e)}), getString(R.string.SyncFailedGenericMsg));
					break;
				}					
				try {
					// If the sleep is interrupted, the next try starts at once.
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					//do nothing
				}
			}
    	}
    	return ret;    	 
    }
    
    
	public static boolean downloadedFileOk(DropboxAPI.DropboxInputStream file) {		
		if (file == null) return false;
		return file.getFileInfo().getResonse().getStatusLine().getStatusCode() == 200; 
	}

}
