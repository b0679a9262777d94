/*
 * Abstract base for loading a keychain and querying its records, holding the record list, the
 * folder flag, the sort mode and eight per-category item counters. A static factory picks
 * RecordMgr1Pass or RecordMgr1P4 from the stored keychain format and keeps a single shared
 * instance in a static field. Subclasses are expected to call initItemTypes before loading, then
 * pass each loaded record to addItemToItemType so the counters accumulate. Until a subclass fills
 * mDataList it is null, and the query methods then return an empty list or null instead of
 * failing.
 */
package com.tormenia.passwordmanager.manager;

import android.content.Context;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.record.OnePasswordRecord;
import com.tormenia.passwordmanager.support.KeyChainItemType;
import com.tormenia.passwordmanager.support.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public abstract class RecordMgr implements RecordMgrIface
{
    /**
     * Stays null until a subclass loads records, and clearDataList sets it back to null.
     */
    protected ArrayList<OnePasswordRecord> mDataList = null;
    protected Context mContext = null;
    /**
     * Set to true by subclasses as soon as a loaded record is a folder, which makes them resolve
     * folder children after sorting.
     */
    protected boolean mResultSetContainsFolders;
    protected boolean mRecordSortedByFirstLine;
    /**
     * The one shared manager: getRecordMgr reuses it and getNewRecordMgr replaces it.
     */
    private static RecordMgrIface mRecordMgr = null;
    
    
    
    /**
     * Slots 0 to 6 hold one category each and slot 7 holds the total across all categories;
     * initItemTypes fills them.
     */
    protected KeyChainItemType[] mKeyChainItemTypes = new KeyChainItemType[8];
    

    protected RecordMgr(Context context)
    {
        mContext = context;
    }

    
    public static RecordMgrIface getNewRecordMgr(Context context)
    {
            // Format 2 selects RecordMgr1Pass and 1 selects RecordMgr1P4; any other value is
            // logged and also falls back to RecordMgr1Pass. Every call replaces the cached
            // instance, so records loaded by the previous manager are no longer reachable through
            // this field.
            int keyChainFormatType = MyPreferencesMgr.getKeychainFormatType(context);
            if (keyChainFormatType == 2)
            {
                mRecordMgr = new RecordMgr1Pass(context);
            }
            else if (keyChainFormatType == 1)
            {
                mRecordMgr = new RecordMgr1P4(context);
            }
            else
            {
                Utils.logMsg("Undefied keychainFormatType!");
                mRecordMgr = new RecordMgr1Pass(context);
            }
            
            Utils.logMsg("Getting recordMgr:" + mRecordMgr.getClass().getName());

        return mRecordMgr;
    }
    public static RecordMgrIface getRecordMgr(Context context)
    {
        // Creates the manager only on the first call; later calls ignore the context and return
        // the cached instance even if the keychain settings have changed since.
        if (mRecordMgr == null)        
        {
            mRecordMgr = getNewRecordMgr(context); 
        }

        return mRecordMgr;
    }
    
    
    @Override
    public ArrayList<OnePasswordRecord> getDataList()
    {
        return mDataList;
    }
    @Override
    public void clearDataList()
    {
        // Clearing before nulling also empties the list for any caller still holding the reference
        // returned by getDataList.
        if ((mDataList != null) && (mDataList.isEmpty() == false))
        {
            mDataList.clear();
        }
        mDataList = null;
    }

    @Override
    public ArrayList<OnePasswordRecord> getTopFolders()
    {
        ArrayList<OnePasswordRecord> topFoldersList = new ArrayList<OnePasswordRecord>();

        if (mDataList != null)
        {
            Iterator<OnePasswordRecord> iterator = mDataList.iterator();
            while (iterator.hasNext()) //add only top folders
            {
                OnePasswordRecord rec = iterator.next();
                // A top folder is a folder with no parent uuid; non-folder records without a
                // parent are left out.
                if (rec.isFolder() && (rec.getParentUuid() == null))
                {
                    topFoldersList.add(rec);
                }
            }
        }

        if (topFoldersList.isEmpty() == false)
        {
            // A null comparator makes Utils.doSort use its default ordering, the same one
            // sortByFirstLine uses.
            Utils.doSort(topFoldersList, null);
        }

        return topFoldersList;
    }

    @Override
    public OnePasswordRecord findRecordByUuid(String uuId)
    {
        if (mDataList != null)
        {
            Iterator<OnePasswordRecord> iterator = mDataList.iterator();
            while (iterator.hasNext())
            {
                OnePasswordRecord rec = iterator.next();
                // Matching ignores case and returns the first match; a null uuId matches nothing,
                // so the method returns null.
                if (rec.getUuid().equalsIgnoreCase(uuId))
                {
                    return rec;
                }
            }
        }

        return null;
    }
    
    @Override
    public ArrayList<OnePasswordRecord> getChildren(String uuId)
    {
        ArrayList<OnePasswordRecord> folderChildren = new ArrayList<OnePasswordRecord>();

        if (mDataList != null)
        {
            Iterator<OnePasswordRecord> iterator = mDataList.iterator();
            while (iterator.hasNext()) //add only direct children of the given folder
            {
                OnePasswordRecord rec = iterator.next();
                // Only direct children match, so grandchildren are not included.
                if ((rec.getParentUuid() != null) && (rec.getParentUuid().equalsIgnoreCase(uuId)))
                {
                    folderChildren.add(rec);
                }
            }

            // folders first, then by first display line
            Comparator<OnePasswordRecord> cmp = new Comparator<OnePasswordRecord>() {

                @Override
                public int compare(OnePasswordRecord object1, OnePasswordRecord object2)
                {
                    // Folders always come before items, and records of the same kind are compared
                    // by first display line with case-sensitive compareTo. For example, folders
                    // "B" and "A" plus item "A0" come out as A, B, A0.
                    if ((object1.isFolder() && object2.isFolder()) || ((object1.isFolder() == false) && (object2.isFolder() == false)))
                    {
                        return object1.getDisplayListStrLine1().compareTo(object2.getDisplayListStrLine1());
                    }
                    else if (object1.isFolder() && (object2.isFolder() == false))
                    {
                        return -1;
                    }
                    else if ((object1.isFolder() == false) && object2.isFolder())
                    {
                        return 1;
                    }

                    return 0;
                }
            };

            Utils.doSort(folderChildren, cmp);
        }

        return folderChildren;
    }


    /**
     * @return the keyChainItemTypes
     */
    @Override
    public KeyChainItemType[] getItemTypes()
    {
        return mKeyChainItemTypes;
    }
    
    
    @Override
    public void sortByFirstLine()
    {
        // Also records the sort mode for isRecordSortedByFirstLine; subclasses call this only when
        // the list is non-empty.
        Utils.doSort(mDataList, null);
        mRecordSortedByFirstLine = true;
    }
    @Override
    public void sortBySecondLine()
    {
        Comparator<OnePasswordRecord> comparator = new Comparator<OnePasswordRecord>() {
            @Override
            public int compare(OnePasswordRecord object1, OnePasswordRecord object2)
            {
                // Both lines are lowercased first, so unlike getChildren this ordering ignores
                // case.
                return object1.getDisplayListStrLine2().toLowerCase().compareTo(object2.getDisplayListStrLine2().toLowerCase());

            }
        };

        Utils.doSort(mDataList, comparator);
        mRecordSortedByFirstLine = false;
    }
    
    @Override
    public boolean isResultSetContainsFolders()
    {
        return mResultSetContainsFolders;
    }

    @Override
    public boolean isRecordSortedByFirstLine()
    {
        return mRecordSortedByFirstLine;
    }
    
    /**
     * Creates fresh counter objects on each call, so it has to run before records are counted;
     * otherwise counts from a previous load would be kept.
     */
    protected void initItemTypes() {
        mKeyChainItemTypes[0] = new KeyChainItemType(0, mContext.getString(R.string.KeyChainType_Logins));
        mKeyChainItemTypes[1] = new KeyChainItemType(1, mContext.getString(R.string.KeyChainType_Accounts));
        mKeyChainItemTypes[2] = new KeyChainItemType(2, mContext.getString(R.string.KeyChainType_Identities));
        mKeyChainItemTypes[3] = new KeyChainItemType(3, mContext.getString(R.string.KeyChainType_SecureNotes));
        mKeyChainItemTypes[4] = new KeyChainItemType(4, mContext.getString(R.string.KeyChainType_Software));
        mKeyChainItemTypes[5] = new KeyChainItemType(5, mContext.getString(R.string.KeyChainType_Wallet));
        mKeyChainItemTypes[6] = new KeyChainItemType(6, mContext.getString(R.string.KeyChainType_Passwords));
        mKeyChainItemTypes[7] = new KeyChainItemType(7, mContext.getString(R.string.KeyChainType_All));
    }
    
    protected void addItemToItemType(OnePasswordRecord onePassRecord)
    {
        if (onePassRecord.isFolder() == false) //folders are not counted
        {
            int position = -999;
            
            // Categories are tried in the order 1, 2, 0, 4, 5, 3, 6, and the first match wins, so
            // a record in several categories is counted once. For example, a record belonging to
            // both 1 and 0 counts under 1, and also in the total at slot 7.
            if (onePassRecord.belongsToKeyChainType(1))
            {
                position = 1;
            }
            else if (onePassRecord.belongsToKeyChainType(2))
            {
                position = 2;
            }
            else if (onePassRecord.belongsToKeyChainType(0))
            {
                position = 0;
            }
            else if (onePassRecord.belongsToKeyChainType(4))
            {
                position = 4;
            }
            else if (onePassRecord.belongsToKeyChainType(5))
            {
                position = 5;
            }
            else if (onePassRecord.belongsToKeyChainType(3))
            {
                position = 3;
            }
            else if (onePassRecord.belongsToKeyChainType(6))
            {
                position = 6;
            }
            if (position < 0)
            {
                // A record that matches no category is logged and left out of every counter,
                // including the total.
                Utils.logMsg("ERROR: item doesn't belong to any type: "+ onePassRecord.getUuid()+":" + onePassRecord.getTitle());
            }
            else
            {
                mKeyChainItemTypes[position ].incrementItemCount();
                mKeyChainItemTypes[7].incrementItemCount();
            }
        }
    }

    @Override
    public abstract void fillRecordList() throws Exception;
}
