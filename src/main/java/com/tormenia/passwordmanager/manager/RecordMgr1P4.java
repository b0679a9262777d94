/*
 * Loads a keychain kept as eight encrypted, zipped cache files plus a key file, in two separate
 * steps. initDataList resets the category counters, loads labels, reads the raw bytes of
 * 0000.cache to 0007.cache into mCacheFilesList, and initialises the shared EncryptionDataObject
 * from keys/enckey.js. fillRecordList then has to be called to decrypt and unzip each cache into a
 * JSON array of items, build and count records, sort them and resolve folder children. The cache
 * list is emptied after filling, so calling fillRecordList again without a new initDataList
 * produces an empty list.
 */
package com.tormenia.passwordmanager.manager;

import android.content.Context;
import android.text.TextUtils;

import com.tormenia.passwordmanager.record.Folder;
import com.tormenia.passwordmanager.record.OnePasswordRecord;
import com.tormenia.passwordmanager.support.EncryptionDataObject;
import com.tormenia.passwordmanager.support.Labels;
import com.tormenia.passwordmanager.support.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordMgr1P4 extends RecordMgr
{

    /**
     * Holds each cache file's encrypted bytes from setDataList until fillRecordList has decrypted
     * them.
     */
    private List<CacheFile> mCacheFilesList = new ArrayList<CacheFile>();

    
    public RecordMgr1P4(Context context)
    {
        super(context);
    }

    @Override
    public void initDataList() throws Exception
    {
        initItemTypes();
        Labels.initLabels(mContext); //init labels
        
        setDataList();
    }
    
    @Override
    public void initDataListAfterSyncCompleted() throws Exception 
    {
    	//do nothing
    }

    /**
     * Fills the record list with data. 
     * @throws Exception 
     */
    @Override
    public void fillRecordList() throws Exception
    {
        // Starts a new list on each call; counters are reset only by initDataList, not here.
        mDataList = new ArrayList<OnePasswordRecord>();
        
        Utils.logRAMStatusMsg(mContext, "--- Filling record list-----" );
        
        for (int i = 0; i < mCacheFilesList.size(); i++)
        {
            CacheFile cacheFile = mCacheFilesList.get(i);
            
            // Passes a fixed string and 256 to EncryptionMgr.decrypt; the decrypted result is
            // still zipped and goes to the byte-array overload below.
            byte[] plainBa = EncryptionMgr.decrypt(cacheFile.getBinaryContent(), "SL5", 256);
            
            fillRecordList(plainBa);
            
            Utils.logRAMStatusMsg(mContext,"--- Filling cache-----" + i);
        }
        Utils.logRAMStatusMsg(mContext, "--- END Filling record list-----, clearing cacheList" );
        // Releases the encrypted bytes once every file has been processed.
        mCacheFilesList.clear();
        Utils.logRAMStatusMsg(mContext, "--- cleared---" );
        
        
       
        if (mDataList.isEmpty() == false)
        {
            sortByFirstLine();
        }
        
        // Child resolution runs only if a folder was seen, and each non-deleted folder receives
        // the whole list to search.
        if (mResultSetContainsFolders)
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
    }

    
    /**
     * A cache file that cannot be read throws before enckey.js is read, and the cache files read
     * so far stay in the list until the next call clears it.
     */
    private synchronized void setDataList()throws Exception 
    {
        String keychainFileName = FileMgr.getKeyChainLocation(mContext);
        
        mCacheFilesList.clear();
        
        
        Utils.logRAMStatusMsg(mContext, "--- Setting data list---" );

        for (int i = 0; i < 8; i++)
        {
            // For i from 0 to 7 this yields 0000.cache through 0007.cache, read from the cache
            // directory under the keychain location.
            final String fileName = "000%1.cache".replace("%1", i+"");
            byte[] cacheBa = FileMgr.fileContentToBa(new File(keychainFileName + "/cache/" , fileName));
            if (cacheBa == null)
            {
                Utils.logMsg("Cannot read " + fileName);
                throw new Exception("Cannot read " + fileName);
            }
            CacheFile fileObject = new CacheFile(cacheBa);
            mCacheFilesList.add(fileObject);
            Utils.logRAMStatusMsg(mContext, "--- Setting cacheFile=" + i );
        }
        
        EncryptionDataObject encryptionDataObject =  EncryptionDataObject.getEncryptionDataObject();
                
        // The key file is read as text and parsed as a JSON object; a parse failure propagates out
        // of initDataList.
        encryptionDataObject.initEncryptionData(
                new JSONObject
                ( new String( FileMgr.fileContentToString(
                        new File(keychainFileName + "/keys/" , "enckey.js")
                                ))));
        
        
        Utils.logRAMStatusMsg(mContext, "--- Set encrypted data---" );

    }
    
    
    private void fillRecordList(byte[] cacheFileZippedBa) throws Exception
    {
        Utils.logMsg(" decrypted Ba size=" + cacheFileZippedBa.length);        
         
        Utils.logRAMStatusMsg(mContext, "filling recordset");        
        // The bytes are unzipped, decoded as UTF-8 and parsed as an array of item objects.
        JSONArray itemsJsonArr =new JSONArray(new String(Utils.unzipBa(cacheFileZippedBa),"UTF-8"));
        
        Utils.logRAMStatusMsg(mContext, "just unzipped");
        
        if (itemsJsonArr.length() > 0)
        {
            for (int i = 0; i < itemsJsonArr.length(); i++)
            {
                JSONObject itemJsonObj = itemsJsonArr.getJSONObject(i);
                
                OnePasswordRecord onePassRecord = getOnePasswordRecord(itemJsonObj);
    
                if (onePassRecord != null)
                {
                    // The record is kept only if init does not mark it deleted; the object added
                    // below is the one returned by a second init call on the same JSON.
                    if (onePassRecord.init(itemJsonObj, mContext).isDeleted() == false) //don't add deleted records
                    {
                        // The first non-deleted folder turns the flag on, and later records cannot
                        // turn it off again.
                        if (mResultSetContainsFolders == false)
                        {
                            //resultset doesn't contains folders and the given record is the first folder
                            mResultSetContainsFolders = onePassRecord.isFolder() ;
                        }
                        mDataList.add(onePassRecord.init(itemJsonObj, mContext));
                        
                        addItemToItemType(onePassRecord);
                    }
    
                }
            }
        }
        
        Utils.logRAMStatusMsg(mContext, "END filling recordset");
        

    }
    
    
    private OnePasswordRecord getOnePasswordRecord(JSONObject itemJsonObj)
    {
        OnePasswordRecord onePassRecord = null;
        
        try{

            // getString throws JSONException when typeName is absent; like the explicit throws
            // below, it is caught and logged, and null is returned so the caller skips the item
            // instead of stopping the load.
            String recordType = itemJsonObj.getString("typeName");
            if (TextUtils.isEmpty(recordType))
            {
                throw new Exception("UndefinedItemType");
            }
            onePassRecord = OnePasswordRecord.getNewOnePassRec(recordType);
            if (onePassRecord == null)
            {
                throw new Exception("UnsupportedItemType=" + recordType);
                
            }
        }
        catch (Exception ex)
        {
            Utils.logMsg("ERROR:" + Utils.getExceptionMsg(ex));
        }
        
        return onePassRecord;
    }

    
    /**
     * Holds the encrypted content of one cache file.
     */ 
    class CacheFile
    {
        JSONArray mJSonArr = new JSONArray ();
        /**
         * Holds the encrypted bytes exactly as read from disk.
         */
        byte[] mBinaryContent;
        
        public CacheFile(byte[] binaryContent)
        {
            mBinaryContent = binaryContent;
        }
     
        
        public JSONArray getDataArray(){
            return mJSonArr;
            
        }
        

        /**
         * @return the binaryContent
         */
        public byte[] getBinaryContent()
        {
            return mBinaryContent;
        }
        
    }
}
