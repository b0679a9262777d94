/*
 * Loads a keychain from the data/default directory under the keychain location. contents.js holds
 * a JSON array in which each element is itself an array describing one item, and encryptionKeys.js
 * initialises the shared EncryptionDataObject. All loading happens in initDataList, which resets
 * the category counters, fills and sorts the list, resolves folder children and then loads labels;
 * fillRecordList does nothing, and a completed sync triggers a full reload. Load failures are
 * raised as PasswordManagerException with code 1 for a bad location, 4 for missing files and 0 for
 * a corrupt file, while sorting errors are only logged.
 */
package com.tormenia.passwordmanager.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tormenia.passwordmanager.record.Folder;
import com.tormenia.passwordmanager.record.OnePasswordRecord;
import com.tormenia.passwordmanager.support.EncryptionDataObject;
import com.tormenia.passwordmanager.support.Labels;
import com.tormenia.passwordmanager.support.PasswordManagerException;
import com.tormenia.passwordmanager.support.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordMgr1Pass extends RecordMgr
{


    protected  RecordMgr1Pass(Context context)
    {
        super(context);
    }

    @Override
    public void initDataList() throws Exception
    {
        // Used only for the timing log below.
        long startTime = (new Date()).getTime();
        
        initItemTypes();
        setDataList();
       
        Labels.initLabels(mContext); //init labels
        Utils.logMsg("Init data list took:" + ((new Date()).getTime() - startTime) + " msec");
        
       
    }
    
    @Override
    public void initDataListAfterSyncCompleted() throws Exception 
    {
    	// Reloads everything from disk after a sync, which also resets the category counters.
    	initDataList();
    }
    
    /**
     * @throws Exception 
     * 
     */
    private synchronized void setDataList()throws Exception 
    {
        long startTime = (new Date()).getTime();
        
        // A new list on each load, so records from the previous load are discarded.
        mDataList = new ArrayList<OnePasswordRecord>();
                
        String keyChainLocationPath = FileMgr.getKeyChainLocation(mContext); 
        // Checked before any listing; the failure carries code 1 and the location path in its
        // message.
        if (!FileMgr.keychainLocationSetCorrectly(mContext))
        {
            throw new PasswordManagerException(
                                    1, 
                                    "Keychain %1 is corrupt".replace("%1", keyChainLocationPath));
        }
        
        File defaultFolder = new File(keyChainLocationPath, "/data/default");
        
        
        // Keeps only the two expected names, compared without case. listFiles returns null if the
        // directory is missing or cannot be read.
        File contentFiles[] = defaultFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().equalsIgnoreCase("encryptionKeys.js") ||
                        file.getName().equalsIgnoreCase("contents.js");
            }
        });

        
        // Both files must be found; a null result or fewer than two matches raises code 4.
        if (contentFiles != null && contentFiles.length == 2)
        {
            // listFiles gives no guaranteed order, so contents.js and encryptionKeys.js may be
            // processed in either order.
            for (File file : contentFiles)
            {
                try
                {
                    if (file.getName().equalsIgnoreCase("contents.js"))
                    {
                        JSONArray contentJsonArray =new JSONArray(FileMgr.fileContentToString(file));
                        
                        for (int i = 0;i< contentJsonArray.length(); i++)
                        {
                            
                            // Each element is an array: index 1 is read as the type name and index
                            // 7 as the deleted flag.
                            JSONArray elementJsonArr = contentJsonArray.getJSONArray(i);
                                                    
                            
                            OnePasswordRecord onePassRecord = getOnePasswordRecord(elementJsonArr);
    
                            if (onePassRecord != null)
                            {
                                // The flag is set before the isDeleted check, so a folder that
                                // init marks as deleted still turns it on.
                                if (mResultSetContainsFolders == false)
                                {
                                    //resultset doesn't contains folders and the given record is the first folder
                                    mResultSetContainsFolders = onePassRecord.isFolder() ;
                                }
                                
                                
                                // init runs first so isDeleted can be checked; the record added is
                                // the result of a second init call on the same array.
                                onePassRecord.init(elementJsonArr, mContext);
                                if (onePassRecord.isDeleted() == false) //don't add deleted records
                                {
                                    mDataList.add(onePassRecord.init(elementJsonArr, mContext));
                                    addItemToItemType(onePassRecord);
                                }
                            }
                            
                        }
    
                    }
                    else
                    {
                        
                        
                        EncryptionDataObject.getEncryptionDataObject().initEncryptionData(
                                 new JSONObject(new String(FileMgr.fileContentToString(file)
                                       ))); 
                    }
                    
                 
                }
                catch (Exception ex)
                {
                    // Any failure in either file is wrapped as code 0 with the file name and stack
                    // text; records added before the failure stay in mDataList.
                    throw new PasswordManagerException(0, "Corrupted file:"+ file.getName()+":"+ Utils.getExceptionStackAsString(ex));
                }
            }
        }
        else
        {
            throw new PasswordManagerException(4, "ContentOrKeychainFilesMissing");
        }
        
        Utils.logMsg("setting data list before sorting:" + ((new Date()).getTime() - startTime));
        // Errors from sorting or child resolution are only logged, so initDataList still returns
        // normally with the list left as far as it got.
        try
        {
            
            if (mDataList.isEmpty() == false)
            {
                sortByFirstLine();
            }
            Utils.logMsg("setting data list after sorting:" + ((new Date()).getTime() - startTime));
            if (mResultSetContainsFolders == true)
            {
                //find children
                Iterator<OnePasswordRecord> iterator = mDataList.iterator();
                while (iterator.hasNext())
                {
                    OnePasswordRecord folderRec = iterator.next();
                    if (folderRec.isFolder()  && (folderRec.isDeleted() == false))
                    {
                        ((Folder)folderRec).findChildren(mDataList);
                    }
                }
            }
            Utils.logMsg("found all children and completed:" + ((new Date()).getTime() - startTime));
        }
        catch (Exception ex)
        {
            Utils.logMsg("ERROR: cannotSortArray:"+ Utils.getExceptionMsg(ex));
        }

    }
    
    
    private OnePasswordRecord getOnePasswordRecord(JSONArray elementArray)
    {
        OnePasswordRecord onePassRecord = null;
        
        try
        {
            // Returns null when index 1 is empty, when index 7 is "Y" in any case, or when the
            // type is unsupported. A JSONException, for example from an array shorter than eight
            // elements, is logged and also gives null, and the caller skips null records.
            String recordType  = elementArray.getString(1);
            if (TextUtils.isEmpty(recordType) == false)
            {
                String deleted = elementArray.getString(7);
                if (deleted.equalsIgnoreCase("Y"))
                {
                  //don't add to list the deleted elements
                }
                else
                {
                    onePassRecord = OnePasswordRecord.getNewOnePassRec(recordType);
                    if (onePassRecord == null)
                    {
                        Utils.logMsg("UnsupportedItemType=" + recordType);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            Utils.logMsg("corrupted JSON Arr element ="+elementArray.toString());
        }
        
        return onePassRecord;
    }
    
    /**
     * Does nothing: the record list is filled in initDataList.
     */
    @Override
    public void fillRecordList()
    {
    }
}
