/*
 * Shows the keychain list when an incoming intent, such as a search or a clicked suggestion,
 * starts or reaches this screen, and reuses the list building of ItemsListActivity. onCreate adds
 * a label naming the selected type. onNewIntent rebuilds the list for each new intent and, for a
 * clicked suggestion, opens the matching record directly. Back finishes this activity.
 */
package com.tormenia.passwordmanager.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.record.OnePasswordRecord;

import java.util.List;

/**
 * List view activity which handles Intents from other Applications.
 * 
 * @see com.tormenia.passwordmanager.activity.ItemsListActivity
 * @see android.widget.ListView
 */
public class ItemsListStandAloneActivity extends ItemsListActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);

      // super.onCreate has already read mSelectedTypeId from "SELECTED_ITEM_TYPE". Ids 3 to 6 get
      // their own label; any other id, including the default 0, shows the "All" label.
      int selectedItemTypeNameResId = R.string.KeyChainType_All;
      switch(mSelectedTypeId)
      {
         case 3 :
            selectedItemTypeNameResId = R.string.KeyChainType_SecureNotes;
            break;
         case 4 :
            selectedItemTypeNameResId = R.string.KeyChainType_Software;
            break;
         case 5 :
            selectedItemTypeNameResId = R.string.KeyChainType_Wallet;
            break;
         case 6 :
            selectedItemTypeNameResId = R.string.KeyChainType_Passwords;
            break;
         default :
            break;
      }

      TextView itemTypeLbl = (TextView)findViewById(R.id.itemTypeLbl);
      itemTypeLbl.setVisibility(View.VISIBLE);
      itemTypeLbl.setText(selectedItemTypeNameResId);
   }

   /**
    * @see android.app.Activity#onBackPressed
    */
    public void onBackPressed() 
    {
        // Finishes instead of calling the parent's switchTab as ItemsListActivity does.
        finish(); 
    }

    /**
     * Action is triggered when this activity is called by Intent and its singleTop mode is on.
     * 
     */
    protected void onNewIntent(Intent intent) 
    {
        // Stored so that later getIntent calls return this intent rather than the one that first
        // started the activity.
        setIntent(intent);

               // use search for data requested
       if(intent.hasExtra("QUERY_STRING"))
          setListViewInternal(0, true, intent.getStringExtra("QUERY_STRING"));
        else
            setListView(mSelectedTypeId);

       // For a search action, the list is rebuilt again from SearchManager.QUERY, replacing the
       // one built just above; an empty query keeps the earlier list.
       if(Intent.ACTION_SEARCH.equals(intent.getAction()))
           {
          // SuggestionsAdapter is performing queries for suggestions
          final String query = intent.getStringExtra(SearchManager.QUERY);

         if(!TextUtils.isEmpty(query)) 
                 setListViewInternal(0, true, query); 

          }
         else 
            if (Intent.ACTION_VIEW.equals(intent.getAction())) 
            {
                // User has clicked on a suggestion from the list to view data with that Uuid
                final Uri data = intent.getData();
               if(data != null) 
              {
                  // The last path segment is taken as the record uuid and compared ignoring case;
                  // a path ending in "ABC" matches a uuid "abc".
                  final String recordUuid = data.getLastPathSegment();
                 if(!TextUtils.isEmpty(recordUuid))
                 {
                    final List<OnePasswordRecord> dataList = RecordMgr.getRecordMgr(this).getDataList();
                    if(dataList != null && !dataList.isEmpty())
                    {
                        for(OnePasswordRecord dataRecord : dataList)
                        {
                             if(dataRecord.getUuid().equalsIgnoreCase(recordUuid))
                        {   
                                if(!dataRecord.isAlreadySelected())
                                dataRecord.loadRecord(this);
                           
                           Intent newActivity = 
                            new Intent(this, SingleRecordActivity.class)
                            .putExtra("SELECTED_ITEM", dataRecord);
                           startActivityForResult(newActivity, 0);
                        
                                // Only the first matching record is opened.
                                break; 
                        }
                        }
                   }
                 }
              }
           }
    }
}
