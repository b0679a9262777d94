/*
 * Lets the user browse the folder tree one level at a time, starting from the top folders. Each
 * level is shown by building a new FoldersEfficientAdapter over a list of records. Tapping a
 * folder row that has children replaces the list with those children. Tapping a non-folder row
 * loads that record and opens SingleRecordActivity. The field mParentUuid is set on each step down
 * and read by goUp, so the up icon, the back key and row clicks share that one piece of navigation
 * state. The header labels and the up icon are refreshed together with every list swap.
 */
package com.tormenia.passwordmanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.adapter.EfficientAdapter;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.record.Folder;
import com.tormenia.passwordmanager.record.OnePasswordRecord;
import com.tormenia.passwordmanager.support.CommonConstants;

import java.util.ArrayList;
import java.util.List;

public class FoldersActivity extends OnePassListActivity
{
    /**
     * Uuid of the parent of the folder whose contents are shown; null means goUp returns to the
     * top folder list. Trace for A (top) → B → C: opening A leaves it null, and opening B sets it
     * to A. goUp then shows A's children and resets it to A's parent, null.
     */
    private String mParentUuid = null;

    /**
     * @see android.app.Activity#onCreate
     */
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.folder_activity);

        // Start at the top folder level; the up icon is disabled below because there is no level
        // above it.
        setListAdapter(new FoldersEfficientAdapter(this, RecordMgr.getRecordMgr(this).getTopFolders()));

        ImageView btnUp = (ImageView)findViewById(R.id.folderUpIcon);

        btnUp.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                goUp();
            }
         });

        activateGoUpIcon(false);

        setViewLabels("Root folder", "content");
    }

    /**
     * @see android.app.Activity#onCreateOptionsMenu(Menu)
     */
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        boolean result = super.onCreateOptionsMenu(menu);

        // Remove the folder, search and sync entries from the menu the superclass builds, and
        // return the superclass's own result.
        menu.removeItem(R.id.menu_folders);
        menu.removeItem(R.id.menu_search);
        menu.removeItem(R.id.menu_sync);

        return result;
    }

    /**
     * @see android.app.Activity#onBackPressed            
     */
    public void onBackPressed() 
    {
        FoldersEfficientAdapter adapter = (FoldersEfficientAdapter)getListView().getAdapter();						
        // The first row's parent uuid tells which level is shown. Null means the top folders, so
        // back leaves the activity; otherwise back climbs one level, as the up icon does. An empty
        // list also leaves.
        if(adapter.getCount() > 0)
        {
           OnePasswordRecord firstRec = (OnePasswordRecord)adapter.getItem(0);
           if(firstRec.getParentUuid() == null)
              super.onBackPressed();
           else
              goUp();
         }
        else
           super.onBackPressed();
    }

    /**
     * Navigate to the parent folder if it exists and set layout accordingly.
     */
    private void goUp()
    {
        if(null != mParentUuid)
        {   
            // The children of mParentUuid are the siblings of the folder last opened, which is the
            // level one step up. If this list is empty, or its parent record is not found, nothing
            // changes.
            ArrayList<OnePasswordRecord> parentItems = RecordMgr.getRecordMgr(this).getChildren(mParentUuid);
            if(!parentItems.isEmpty())
            {
               // parentItems.get(0).getParentUuid() is mParentUuid itself; the record is fetched
               // for its display name and for its own parent uuid.
               OnePasswordRecord parentRecord = 
            		   RecordMgr.getRecordMgr(this).findRecordByUuid(parentItems.get(0).getParentUuid());

               if(null != parentRecord)
               {
                  // Moving mParentUuid to the grandparent lets the next goUp climb again; once it
                  // is null, the following call shows the top folders.
                  mParentUuid = parentRecord.getParentUuid();
                  setListAdapter(new FoldersEfficientAdapter(this, parentItems));
                  // The count replaces "%1" in NoOfItemsMsg; for example, 3 children put "3" in
                  // its place.
                  setViewLabels(parentRecord.getDisplayListStrLine1(), 
                 	      getString(R.string.NoOfItemsMsg).replace("%1",Integer.toString(parentItems.size())));

                  activateGoUpIcon(true);
               }
            }

        }
        else
        {
           // mParentUuid is null, so the top folders are shown and the up icon is disabled.
           ArrayList<OnePasswordRecord> topFolders = RecordMgr.getRecordMgr(this).getTopFolders();
           setListAdapter(new FoldersEfficientAdapter(this,topFolders));
           setViewLabels(getString(R.string.AllFoldersMsg), 
            	             getString(R.string.NoOfItemsMsg).replace("%1",Integer.toString(topFolders.size())));

           activateGoUpIcon(false);
        }
    }

    /**
     * Describe current layout in 2 lines of text. 
     * 
     * @param label1Str - text for top line
     * @param label2Str - text for bottom line
     */
    private void setViewLabels(String label1Str, String label2Str)
    {
       TextView lbl1 = (TextView)findViewById(R.id.folderViewLabel1);
       lbl1.setText(label1Str);

       TextView lbl2 = (TextView)findViewById(R.id.folderViewLabel2);
       lbl2.setText(label2Str);
    }

    /**
     * Enable or disable Go_UP navigational button depending on current layout
     *  
     * @param isEnabled flag telling whether an Icon has to be enabled
     */
    private void activateGoUpIcon(boolean isEnabled)
    {
       ImageView folderUpIcon = (ImageView)findViewById(R.id.folderUpIcon);
       folderUpIcon.setEnabled(isEnabled);
       folderUpIcon
           .setImageResource(isEnabled ? R.drawable.folder_up : R.drawable.folder_up_disabled);
    }

    /** 
     * Efficient inner class for listview list adapter implementation.
     *
     * @see android.widget.ListAdapter
     */
    class FoldersEfficientAdapter extends EfficientAdapter 
    {
           int mSelectedItem = 0;
           float mFontSizeMultiplier;
           float mLargeFontSize;
           float mMediumFontSize;

           public FoldersEfficientAdapter(Context context, List<OnePasswordRecord> onePasswordRecords) 
           {
                  super(context, onePasswordRecords, 0);

                  // Sizes are computed once per adapter as a dimension in pixels times the user's
                  // multiplier. For example, 20 px × 1.5 gives 30 px. They are applied with
                  // COMPLEX_UNIT_PX, so no further density scaling happens.
                  mFontSizeMultiplier = MyPreferencesMgr.getFontSizeMultiplier(context);
                  mLargeFontSize      = context.getResources().getDimension(R.dimen.large_font_size);
                  mMediumFontSize     = context.getResources().getDimension(R.dimen.medium_font_size);
           }

           public void setSelectedItem(int selectedItem) 
           {
                  mSelectedItem = selectedItem;
           }

           /**
            * @see android.widget.ListAdapter#getView(int, View, ViewGroup)
            */
           @Override
           public View getView(int position, View convertView, ViewGroup parent) 
           {
              // A fresh row is inflated on every call instead of reusing convertView, so a
              // recycled view of the other layout (record or folder) is never filled with the
              // wrong fields.
              final OnePasswordRecord dataRow = (OnePasswordRecord) getItem(position);

              TextView line1View  = null; 
              ImageView rowImage  = null;
              View      view      = null;
              if(!dataRow.isFolder()) // not folder
              {
                 view = mInflater.inflate(R.layout.item_list_record, null);
                 line1View = (TextView)view.findViewById(R.id.recordViewTextLine1);
                 TextView line2View = (TextView)view.findViewById(R.id.recordViewTextLine2);
                 rowImage = (ImageView)view.findViewById(R.id.recordViewIcon);
  
                 line2View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 
  	      	   mMediumFontSize*mFontSizeMultiplier);

                 line2View.setText(dataRow.getDisplayListStrLine2());
              }
              else
              {
                  view = mInflater.inflate(R.layout.folder_record, null);
                  line1View = (TextView)view.findViewById(R.id.folderName);
                  rowImage = (ImageView)view.findViewById(R.id.folderIcon);

                  // An empty folder hides its arrow; clicking it only shows the "no items" toast.
                  if(((Folder)dataRow).isEmpty())
                     view.findViewById(R.id.grayArrow).setVisibility(View.INVISIBLE);
              }

              rowImage.setImageResource(dataRow.getSmallIconResId());
              line1View.setText(dataRow.getDisplayListStrLine1());

              line1View.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,mLargeFontSize*mFontSizeMultiplier);

              view.setOnClickListener(new View.OnClickListener() 
              {
                  // Holds the activity so the listener and any new adapters it builds use the
                  // activity as their context.
                  Activity currentActivity = FoldersActivity.this;

                  @Override
                  public void onClick(View v) 
                  {
                     if(dataRow.isFolder())
                     {
                  	List<OnePasswordRecord> childRecords = 
                  			RecordMgr.getRecordMgr(currentActivity).getChildren(dataRow.getUuid());
                           if(!childRecords.isEmpty())
                           {
                               // The clicked folder's parent becomes the level that goUp returns
                               // to from its children; an empty folder leaves the level as it is.
                               FoldersActivity.this.mParentUuid = dataRow.getParentUuid();
                               FoldersActivity.this.setListAdapter(new FoldersEfficientAdapter(currentActivity,childRecords));
                               FoldersActivity.this.setViewLabels(dataRow.getDisplayListStrLine1(), 
                   	                FoldersActivity.this.getString(R.string.NoOfItemsMsg).replace("%1",Integer.toString(childRecords.size())));
                               FoldersActivity.this.activateGoUpIcon(true);
                           }
                           else
                              ActivityHelper.showToast(currentActivity, 
                  	          CommonConstants.ToastMsg.INFO,FoldersActivity.this.getString(R.string.NoItemsInFolderMsg));
                     }
                     else   
                     {
                        // Record details are loaded only when the record is not yet marked
                        // selected, before it is passed under "SELECTED_ITEM".
                        if(!dataRow.isAlreadySelected())
                           dataRow.loadRecord(FoldersActivity.this);

                        Intent newActivity = new Intent(currentActivity, SingleRecordActivity.class)
                              .putExtra("SELECTED_ITEM", dataRow);
                        startActivityForResult(newActivity, 0);
                     }
                  }
                });

                return view;
           }
    }
}
