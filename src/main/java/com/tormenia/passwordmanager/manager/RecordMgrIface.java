package com.tormenia.passwordmanager.manager;

import com.tormenia.passwordmanager.record.OnePasswordRecord;
import com.tormenia.passwordmanager.support.KeyChainItemType;

import java.util.ArrayList;

/**
 * Common contract for both keychain formats. Instances come from RecordMgr.getRecordMgr or
 * getNewRecordMgr.
 */
public interface RecordMgrIface
{

    /**
     * Loads the keychain. For one format, fillRecordList must also be called before getDataList
     * returns records.
     */
    public abstract void initDataList() throws Exception;
    
    public void initDataListAfterSyncCompleted() throws Exception ;

    /**
     * 
     * Fills the record list with data.
     * @throws Exception 
     */
    public void fillRecordList() throws Exception;

    /**
     * @return the mDataList
     */
    public ArrayList<OnePasswordRecord> getDataList();

    /**
     * Clears and releases the data list.
     */
    public void clearDataList();


    /**
     * Return only top folders, sorted. No children.
     * @return
     */
    public ArrayList<OnePasswordRecord> getTopFolders();

    /**
     * Matching ignores case. Returns null when absent.
     */
    public OnePasswordRecord findRecordByUuid(String uuId);

    /**
     * Returns only direct children, folders first.
     */
    public ArrayList<OnePasswordRecord> getChildren(String uuId);

    /**
     * @return the keyChainItemTypes
     */
    public KeyChainItemType[] getItemTypes();

    public void sortByFirstLine();

    void sortBySecondLine();

    public boolean isResultSetContainsFolders();

    public boolean isRecordSortedByFirstLine();

}
