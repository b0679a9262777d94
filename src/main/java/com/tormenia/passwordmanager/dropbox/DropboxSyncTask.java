/*
 * Runs a background sync against a Dropbox account: it checks for a network connection, finds the
 * remote keychain folder, then passes that path to a processor chosen by the folder's extension
 * and returns the processor's status. Progress goes out as three-string arrays (title, detailed
 * message, simple message) through updateProgress, and the UI thread forwards them to the
 * Synchronizable. The Synchronizable also gets the start signal and the final status. Processors
 * call back into this task for resource strings, progress messages and storing the keychain name.
 * The keychain's last path segment is saved to preferences before the processor runs.
 */
package com.tormenia.passwordmanager.dropbox;

import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.PasswordManagerException;
import com.tormenia.passwordmanager.support.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DropboxSyncTask extends AsyncTask<Void, String, CommonConstants.SyncStatus> {

	private Synchronizable mSynchronizable = null;
    /**
     * Taken from the Synchronizable in the constructor, so the session must exist before the task
     * is created.
     */
    DropboxAPI<AndroidAuthSession> mApi = null;
    
	String mErrorMessage = "";

	public DropboxSyncTask(Synchronizable synchActivity) {
		super();
        mSynchronizable = synchActivity;
        mApi = synchActivity.getApi();
    }

    public DropboxAPI<AndroidAuthSession> getApi() {
        return mApi;
    }

	@Override
	protected void onPreExecute() {		
		// Runs on the UI thread before doInBackground, so the view can enter its syncing state
		// before any progress arrives.
		mSynchronizable.setStartSync();
	}

	
	@Override
	protected void onProgressUpdate(String... values) {
		super.onProgressUpdate(values);
		// Each array comes from updateProgress and holds the title, detailed and simple messages,
		// any of which may be null.
		mSynchronizable.updateSyncProgress(values);
	}
	
	@Override
	protected void onCancelled() {		
		// Progress published after cancel is never delivered; this runs on the UI thread, so the
		// message goes to the view directly.
		// This array has two entries, while updateProgress always sends three, so
		// updateSyncProgress must accept both lengths.
		mSynchronizable.updateSyncProgress(new String[]{getString(R.string.SyncTaskCancelledMsg), null});
		
	}
	@Override
	protected void onPostExecute(CommonConstants.SyncStatus result) {
		super.onPostExecute(result);
		
		// Receives SUCCESS, FAIL, INVALID_LOGIN or the processor's own status; AsyncTask skips
		// this call once the task is cancelled.
		mSynchronizable.setFinishSync(result);

	}

    /**
     * Failures caught here become a progress message plus a FAIL or INVALID_LOGIN status instead
     * of an exception.
     */
    protected CommonConstants.SyncStatus doInBackground(Void... params) {
        Utils.logMsg("===============begin do in Background==============");
        NetworkInfo ni = Utils.getNetworkConnection(mSynchronizable.getContext());
        Utils.logMsg("got network connection");
        CommonConstants.SyncStatus ret = CommonConstants.SyncStatus.SYNC_STATUS_SUCCESS;
        // A null NetworkInfo means there is no usable connection, so the sync returns FAIL without
        // calling the API.
        if (ni == null) {
            updateProgress(getString(R.string.ConnectionFailedMsgShort), getString(R.string.ConnectionFailedMsg), getString(R.string.ConnectionFailedMsgShort));
            ret = CommonConstants.SyncStatus.SYNC_STATUS_FAIL;
        } else {
            updateProgress(null, Utils.getStringWithParams(getString(R.string.UsingConnectionMsg), ni.getTypeName()), null);
            String beginSyncMsg = Utils.getStringWithParams(getString(R.string.BeginSyncMsg), Utils.getCurrentTimeString());
            updateProgress(null, beginSyncMsg, beginSyncMsg);

            try {
                String keychainPath = null;
                try {
                    updateProgress(null, getString(R.string.LookingForSettingFileDetailedMsg), getString(R.string.LookingForSettingFileMsg));
                    keychainPath = getOnePassKeychainRemotePath();
                } catch (Exception e) {
                    // HTTP 401 means the stored access was rejected, so the saved keys are cleared
                    // and INVALID_LOGIN is returned; any other lookup failure returns FAIL.
                    if (e instanceof DropboxServerException && (((DropboxServerException)e).error == 401)) {
                        DropboxServerException de = (DropboxServerException)e;
                        updateProgress("Authentication failed", "Dropbox Authentication failed: (" + de.toString() + " ) link to Dropbox and try again", "Authentication failed. Please link to Dropbox and try again");
                        MyPreferencesMgr.clearKeys(mSynchronizable.getContext());
                        return CommonConstants.SyncStatus.SYNC_STATUS_INVALID_LOGIN;
                    }
                    updateProgress(null, getExceptionMsg(e), getString(R.string.CannotLocateDataFileMsg));
                    return CommonConstants.SyncStatus.SYNC_STATUS_FAIL;
                }
                String dataFolderPath = keychainPath;
                // Keeps the extension test below working when the path has a trailing slash, e.g.
                // '/a.agilekeychain/' becomes '/a.agilekeychain'.
                if (dataFolderPath.endsWith("/")) dataFolderPath = dataFolderPath.substring(0, dataFolderPath.length() - 1);
                // True above API level 10; it is handed to the processor as its date-source flag.
                boolean getDateFromFile = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;

                SyncProcessorIface syncProcessor = null;
                // The extension picks the format, ignoring case: '.agilekeychain' selects
                // SyncProcessor1Pass and '.1p4' selects SyncProcessor1Pt. The lookup already
                // rejects other endings.
                if (dataFolderPath.toLowerCase().endsWith(".agilekeychain")) {
                    syncProcessor = new SyncProcessor1Pass(this, getDateFromFile);
                } else if (dataFolderPath.toLowerCase().endsWith(".1p4")) {
                    syncProcessor = new SyncProcessor1Pt(this, getDateFromFile);
                } else {
                    throw new Exception("Urecognizable keychain in path:" + dataFolderPath);
                }
                ret = syncProcessor.performSync(dataFolderPath);
            } catch (Exception e) {
                // A PasswordManagerException supplies its own reason; any other exception appears
                // as a full stack trace in the detailed message.
                updateProgress(getString(R.string.CannotGetDataFilesSimpleMsg), (e instanceof PasswordManagerException) ? ((PasswordManagerException)e).getReason() : Utils.getExceptionStackAsString(e) , null);
                return CommonConstants.SyncStatus.SYNC_STATUS_FAIL;
            }
        }
        return ret;
    }
	
	
    public String getString(int resourceId) {
		// Goes through the Synchronizable's Context, so processors and the background thread can
		// both use it.
		return mSynchronizable.getContext().getString(resourceId);
	}	
	
	public int[] finishWithSuccessMessage() {
		// The local time replaces %1 in the finish text; the method returns the fixed pair {1, 0}.
		String succMsg = getString(R.string.FinishSyncMsg).replace("%1", getCurrentTimeString());
		updateProgress(getString(R.string.FinishSyncSimpleMsg), succMsg, succMsg);
				
		return new int[]{1, 0};
	}

	public void storeKeychainName(String aKeyChainName) {
		MyPreferencesMgr.setKeyChainName(mSynchronizable.getContext(), aKeyChainName);
	}
	
	public static boolean downloadedFileOk(DropboxAPI.DropboxInputStream file) {		
		// A stream counts as downloaded only if it is non-null and its HTTP response status is
		// 200.
		if (file == null) return false;
		return file.getFileInfo().getResonse().getStatusLine().getStatusCode() == 200; 
	}

    //locates the keychain path from the settings file or by searching the Dropbox root folder
    private String getOnePassKeychainRemotePath() throws DropboxException, Exception {
        // Stays null unless the settings file or the root-folder scan finds a location; a null
        // value ends in the exception below.
        String keyChainPath = null;
        for (int i = 0; i < 3; ++i) { //retry up to 3 times
            try {
                // The settings file holds the keychain path as text, normalised to start and end
                // with '/', e.g. 'Folder/x.agilekeychain' becomes '/Folder/x.agilekeychain/'.
                DropboxAPI.DropboxInputStream file = mApi.getFileStream("/.ws.agile.1Password.settings", null);
                updateProgress(null, getString(R.string.FoundSettingFileMsg), null);
                keyChainPath = FileMgr.inputStreamToString(file);
                if (!keyChainPath.startsWith("/")) {
                    keyChainPath = "/" + keyChainPath;
                }
                if (!keyChainPath.endsWith("/")) {
                    keyChainPath = keyChainPath + "/";
                }
                break;
            } catch (DropboxException e) {
                //if the wrong access - client should re-link
                if (e instanceof DropboxServerException && (((DropboxServerException) e).error == 401)) {
                    throw e;
                }
                // Only the third failure starts the root-folder scan; earlier failures log and
                // wait 500 ms.
                if (i == 2) {
                    updateProgress(
                            getString(R.string.SettingFileNotFoundSimpleMsg),
                            Utils.getStringWithParams(getString(R.string.SettingFileNotFoundMsg), new String[]{".ws.agile.1Password.settings", getExceptionMsg(e)}),
                            null
                    );
                    //try searching for "1Password" folder in the root directory of the Dropbox account
                    for (int j = 0; j < 3; ++j) {
                        try {
                            boolean addFolder = false;
                            // Lists the root with its contents. A root folder with the expected
                            // name counts only if the fixed keychain folder inside it exists and
                            // is non-empty. A root-level keychain folder is taken directly.
                            DropboxAPI.Entry rootFolderMetadata = mApi.metadata("/", 0, null, true, null);
                            for (DropboxAPI.Entry aRootEntry : rootFolderMetadata.contents) {
                                if (aRootEntry.isDir) {
                                    if (aRootEntry.fileName().equalsIgnoreCase("1Password")) {
                                        DropboxAPI.Entry kcMetadata = mApi.metadata("/1Password/1Password.agilekeychain", 0, null, true, null);
                                        if (kcMetadata != null && kcMetadata.isDir && kcMetadata.contents != null && kcMetadata.contents.size() > 0) {
                                            addFolder = true;
                                            break;
                                        }
                                    } else if (aRootEntry.fileName().equalsIgnoreCase("1Password.agilekeychain")) {
                                        keyChainPath = "/1Password.agilekeychain";
                                        break;
                                    }
                                }
                            }
                            // A scan that finds nothing still breaks out, leaving keyChainPath
                            // null; only an exception leads to another try after 500 ms.
                            if (addFolder) keyChainPath = "/1Password/1Password.agilekeychain";
                            break;
                        } catch (Exception ee) {
                            Thread.sleep(500);
                        }
                    }
                } else {
                    Utils.logMsg("cannot get settings file trying: " + i + " error:" + getExceptionMsg(e));
                    Thread.sleep(500);
                }
            }
        }
        //trim path if it ends with "/" (folder)
        if (!TextUtils.isEmpty(keyChainPath) && keyChainPath.endsWith("/")) {
            keyChainPath = keyChainPath.substring(0, keyChainPath.length() - 1);
        }
        // A missing path and an unknown extension throw the same exception, which doInBackground
        // reports as FAIL.
        if (TextUtils.isEmpty(keyChainPath) || (!keyChainPath.toLowerCase().endsWith(".agilekeychain") && !keyChainPath.toLowerCase().endsWith(".1p4"))) {
            throw new Exception(getString(R.string.CannotLocateSettingFileMsg));
        }
        String locatedDataFileSimpleMsg = getString(R.string.LocatedDataFileMsg);
        updateProgress(locatedDataFileSimpleMsg, Utils.getStringWithParams(getString(R.string.GettingDataFileMsg), keyChainPath), locatedDataFileSimpleMsg);
        String[] elems = keyChainPath.split("/");
        // The last segment is the keychain folder name, e.g. 'x.agilekeychain'.
        storeKeychainName(elems[elems.length - 1]);
        return keyChainPath;
    }


    private String getCurrentTimeString() {
    	// Uses 24-hour local time, e.g. 14:05:09.
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
    	return sdf.format(date);
    }

    public void updateProgress(String titleMsg, String detailedSyncMsg, String simpleSyncMsg) {
    	// publishProgress only queues the array; onProgressUpdate later delivers it on the UI
    	// thread.
    	publishProgress(new String[]{titleMsg, detailedSyncMsg, simpleSyncMsg});
    }		
		
    public String getExceptionMsg(Exception e) {
        if (e instanceof DropboxServerException)
            return e.toString();
        else
            return Utils.getExceptionMsg(e);
    }

}
