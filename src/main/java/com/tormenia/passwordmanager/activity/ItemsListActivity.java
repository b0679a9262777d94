package com.tormenia.passwordmanager.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.adapter.EfficientAdapter;
import com.tormenia.passwordmanager.adapter.SectionedAdapter;
import com.tormenia.passwordmanager.control.AzLinkControl;
import com.tormenia.passwordmanager.control.CompositeButton;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.manager.RecordMgrIface;
import com.tormenia.passwordmanager.record.OnePasswordRecord;
import com.tormenia.passwordmanager.record.WebForm;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.SearchProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * List view activity for displaying certain type of 1Password keychain items.
 * In case 'All' passwords case is selected, the items can be sorted w.r.t. a title or a web site.
 * Allows to access individual record data via 'SingleRecordActivity' activity.
 *
 * @see android.app.ListActivity
 * @see android.widget.ListView
 */
public class ItemsListActivity extends OnePassListActivity
{
   private TextView mHeaderTextView;      // shown at the top of the list's rows 
   protected int    mSelectedTypeId;      // id of the type selected by user on a main screen

   private final static int SORT_BY_TITLE  = 0;  // possible ways to sort list's content
   private final static int SORT_BY_DOMAIN = 1;

   private int mCurrentSort = SORT_BY_TITLE;  // SORT_BY_TITLE is always default

   /**
    * @see android.app.Activity#onBackPressed
    */
   public void onBackPressed() 
   {
      ((MainActivity)getParent()).switchTab(); 
   }

   /**
    * @see android.app.Activity#onCreate(Bundle)
    */
   protected void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.list_activity);

      mHeaderTextView = buildHeader(); 
      // The header is added before any adapter is set, because older ListView versions reject
      // addHeaderView afterwards; setListView below sets the adapter. The header takes position 0,
      // which scrollToLetter skips.
      getListView().addHeaderView(mHeaderTextView);

      // Apply fast scrollbar setting from User Settings
      if(MyPreferencesMgr.isFastScrollingEnabled(this))
            getListView().setFastScrollEnabled(true);              

     // Show sorting choices only for 'Logins' list, do not shown them for other type
      mSelectedTypeId = getIntent().getIntExtra("SELECTED_ITEM_TYPE", 0);
      // Sort buttons exist only for type 0, which is also the value used when the extra is
      // missing. Button index 0 sorts by title; any other index sorts by domain.
      if(mSelectedTypeId == 0)
      {
         CompositeButton buttons = 
                (CompositeButton)findViewById(R.id.segmentedBtnControl);
          buttons.clearButtons();
          buttons.addButtons(getString(R.string.ShowLoginsByTitle),
             getString(R.string.ShowLoginsByDomain));
            buttons.setPushedButtonIndex(0);

            buttons.setOnClickListener(
                new CompositeButton.OnClickListenerSegmentedButton() 
                {
                   public void onClick(int index) 
                   {
                       mCurrentSort = 
                         (index == SORT_BY_TITLE) ? SORT_BY_TITLE : SORT_BY_DOMAIN;
                       setListView(mSelectedTypeId);
                   }
               });
         }
          else
             findViewById(R.id.segmentedBtnLayout).setVisibility(View.GONE);

          setListView(mSelectedTypeId);
   }

   /**
    * @see android.app.Activity#onResume()
    */
   @Override
   protected void onResume() 
   { 
      super.onResume();
      AzLinkControl azLinkControl = 
            (AzLinkControl)findViewById(R.id.azLinkControl);  	

      // getListAdapter is never null here, because onCreate always sets one. The AZ bar and its
      // listener are used only when the list has rows.
      if (MyPreferencesMgr.isAZLinkShown(this) && !getListAdapter().isEmpty())
      {
          azLinkControl.setOnClickListener(
          new AzLinkControl.OnClickListenerAzControlListener() 
          {
             public void onClick(char letterPressed) 
             {
                scrollToLetter(String.valueOf(letterPressed));
             }
      });

      azLinkControl.setVisibility(View.VISIBLE);
      } 
      else
         azLinkControl.setVisibility(View.GONE);
   }

   /**
    * @see android.app.Activity#onSearchRequested()
    */
   public boolean onSearchRequested() 
   {
      Bundle appData = new Bundle();

      // Search settings travel through static SearchProvider state: the current type, and which
      // display line to match (0 for title, 1 for domain), following the current sort. appData
      // stays empty.
      SearchProvider.setSearchType(mSelectedTypeId);
      SearchProvider.setSearchLine((mCurrentSort == SORT_BY_TITLE) ? SearchProvider.SEARCH_BY_LINE1 : SearchProvider.SEARCH_BY_LINE2);

      startSearch(null, false, appData, false); 

      return true;
   }

   /**
    * @see com.tormenia.passwordmanager.activity.OnePassListActivity#setStartSync
    */
   @Override
   public void setStartSync()
   {
      // A list hidden here is shown again by hidePopupBtn_click.
      super.setStartSync();

      // hide the list while syncing in landscape orientation
      if(getResources().getConfiguration().orientation ==
              Configuration.ORIENTATION_LANDSCAPE)
      getListView().setVisibility(View.GONE);
   }

   /**
    * @see com.tormenia.passwordmanager.activity.OnePassListActivity#
    *       setFinishSync(CommonConstants.SyncStatus)
    */
   @Override
   public void setFinishSync(CommonConstants.SyncStatus syncResult)
   {
      super.setFinishSync(syncResult);

      //  upate the most recent data after the sync
      if(MyPreferencesMgr.getKeychainFormatType(this) == 2)
      {
         // The list is rebuilt after a sync only for keychain format type 2; otherwise the rows
         // keep the records they had.
         setListView(mSelectedTypeId);
      }
   }

   /***
    * @see com.tormenia.passwordmanager.activity.OnePassListActivity#hidePopupBtn_click
    */
   @Override
   public void hidePopupBtn_click(View view)
   {
      super.hidePopupBtn_click(view);
      // show the list again if it was hidden during the sync
      if(getListView().getVisibility() == View.GONE)
         getListView().setVisibility(View.VISIBLE);
   }

   /**
    * Update ListView contents if search is requested
    * 
    * @param queryStr - search string
    */
   public void refreshView(String queryStr)
   {
      // An empty or null query restores the plain type listing. The search passes type 0 because
      // the search filter uses mSelectedTypeId instead.
      if(TextUtils.isEmpty(queryStr))
         setListView(mSelectedTypeId);
      else
          setListViewInternal(0, true, queryStr); 
   }

   /**
    *  Populates <ListView> widget accordingly with all data records belonging
    *  to specified keychain type or fulfilling the query if <bUseSearch> is true.
    *
    *  @param keyChainType identifier of the keychain type
    *  @param bUseSearch flag tells what method to use: with search or not
    *  @param queryStr query string used for search
    */
   protected void setListViewInternal(int keyChainType, 
		              boolean bUseSearch, String queryStr) 
   {
      char currentAlpha = 'A';
      char lastAlpha    = currentAlpha;
      int  iItemsCount  = 0;     
      String listRecordLine = "";  

      List<OnePasswordRecord> dataList = 
         new ArrayList<OnePasswordRecord>();      //display items belonging to current 'alpha' group

      // SectionedAdapter consists of groups of other adapters with headers representing item's  
      // starting alpha;                                                                        
      SectionedAdapter sectionedAdapter = new ListViewSectionedAdapter(this); 

      RecordMgrIface currentRecordMgr = RecordMgr.getRecordMgr(this);

      // Sort LOGINS list according to the sorting key (Title or Domain).
      // Only sort if needed. 
      if(mCurrentSort == SORT_BY_TITLE)
      {
         // Sorting runs only when the manager's order differs from the current sort. The grouping
         // below relies on records arriving in order of the shown line; otherwise one letter could
         // yield several sections.
         if(!currentRecordMgr.isRecordSortedByFirstLine())
               currentRecordMgr.sortByFirstLine();
      }
      else
      {
         if(currentRecordMgr.isRecordSortedByFirstLine())
            currentRecordMgr.sortBySecondLine();  
      }

      List<OnePasswordRecord> dl = currentRecordMgr.getDataList();
      if(dl != null && !dl.isEmpty())
      {
         for(OnePasswordRecord oneRec : dl)
         {
        	if((!bUseSearch && oneRec.belongsToKeyChainType(keyChainType)) || 
        		 (bUseSearch && 
        		   SearchProvider.isSelectedBySearch(oneRec,queryStr, mSelectedTypeId)) )
                {
                   if(mCurrentSort == SORT_BY_TITLE)
                   {
                      listRecordLine = oneRec.getDisplayListStrLine1();
                   }
                   else
                      listRecordLine = oneRec.getDisplayListStrLine2();

                      if(!TextUtils.isEmpty(listRecordLine))
                      {
                         // Lowercase is folded to uppercase. Characters from 'A' to 'Z' are kept;
                         // all others, '[' through '`' among them, fall
                         // into '#'. An empty line leaves currentAlpha unchanged, so that record
                         // joins the running group.
                         currentAlpha = listRecordLine.charAt(0);
                         if(currentAlpha >= 'a' && currentAlpha <= 'z')
                            currentAlpha -= ('a' - 'A'); 
                         else 
                             if(currentAlpha >= 'A' && currentAlpha <= 'Z')
                                 // keep characters in the 'A'..'Z' range as they are
                             ;
                         else
                            currentAlpha = '#';

                         // The first match seeds lastAlpha, so no empty section is emitted before
                         // it.
                         if(iItemsCount == 0)
                               lastAlpha = currentAlpha;
                         }

                    // A change of letter closes the gathered rows as a section captioned with the
                    // previous letter, and the current record opens a new list. E.g. "apple",
                    // "Avocado", "berry" close section "A" with two rows when "berry" arrives.
                    if(currentAlpha != lastAlpha)
                    {
                      sectionedAdapter.addSection(new String(new char[] { lastAlpha }), new ListViewEfficientAdapter(this, dataList));
                      lastAlpha = currentAlpha; 
                      dataList = new ArrayList<OnePasswordRecord>();
                    }

                    dataList.add(oneRec);
                    ++iItemsCount; 
                }
            }
      }

      // The last group is never closed inside the loop. Its caption comes from its first row,
      // uppercased, instead of the folded letter, so a group starting with a digit gets "1" rather
      // than "#"; an empty line gives " ".
      if(dataList.size() > 0)
      {
         String alphaStr = " ";

         if(mCurrentSort == SORT_BY_TITLE)
            listRecordLine = dataList.get(0).getDisplayListStrLine1();
         else
            listRecordLine = dataList.get(0).getDisplayListStrLine2();

         if(!TextUtils.isEmpty(listRecordLine))
            alphaStr = String.valueOf(listRecordLine.charAt(0)).toUpperCase();

         sectionedAdapter.addSection(alphaStr, new ListViewEfficientAdapter(this, dataList));
      }

      setListAdapter(sectionedAdapter);
      // Runs after setListAdapter because it tests the new adapter for emptiness.
      setAZlink();
      // iItemsCount counts matching records only, not section headers.
      mHeaderTextView.setText(
         getString(R.string.ListViewHeaderMsg).replaceFirst("%1", Integer.toString(iItemsCount)));
   }

   /**
    * Builds KeyChain list with header info and removes other rows
    *
    * @param searchProviderType Data Type to be shown in the list.
    */
   protected void setListView(int searchProviderType)
   {           
      setListViewInternal(searchProviderType,false,"");
   }

   /**
    * Builds list view header.
    * 
    * @return created view.
    */
   private TextView buildHeader() 
   {
      TextView headerView = new TextView(this);

      headerView.setTextAppearance(this, R.style.headerViewStyle);
      headerView.setBackgroundResource(R.color.listViewHeaderBkground);
      headerView.setGravity(Gravity.LEFT);
      return headerView;
   }

   /**
    * Scrolls list to the first entry which starts with given letter.
    * 
    * @param az_letter string with desired item's first letter.
    */
   private void scrollToLetter(String az_letter)
   {
       ListView listView = getListView();

      // skip header of the listview
      //
      for(int index = 1; index < listView.getCount(); index++)
      {   
        Object o = listView.getItemAtPosition(index);
         if(o instanceof SectionedAdapter.Section)
         {
            String letterStr = ((SectionedAdapter.Section)o).getCaption();
            // For "#", any section whose caption starts below 'A' matches, which covers both "#"
            // and the digit captions the final section can get. Only the first matching section is
            // selected.
            if((az_letter.equalsIgnoreCase("#") && letterStr.charAt(0) < 'A') || 
            		az_letter.equalsIgnoreCase(letterStr))
            {
                listView.setSelection(index);
                return;
            }
         }
      }

      // No section matched the letter, so the list stays where it is.
      ActivityHelper.showToast(this, 
                CommonConstants.ToastMsg.INFO,
              getString(az_letter.equalsIgnoreCase("#") ? R.string.NoItemsSimpleMsg : R.string.NoItemsMsg).
        	      replaceFirst("%1",az_letter));
   }

   /**
    * Set AZ Letter Shortcut corresponding to current Adapter
    */
    private void setAZlink()
    {
       AzLinkControl azLinkControl = 
                (AzLinkControl)findViewById(R.id.azLinkControl);

       azLinkControl.setVisibility((MyPreferencesMgr.isAZLinkShown(this) 
               && !getListAdapter().isEmpty())? View.VISIBLE : View.GONE);
    }

   /**
    * Efficient inner class for listview list adapter implementation. 
    * It builds rows full of data from keychain entries.
    *
    */
   class ListViewEfficientAdapter extends EfficientAdapter 
   {
      float mFontSizeMultiplier;
      float mLargeFontSize;
      float mMediumFontSize;

      /**
       * Constructor
       * 
       * @param context
       * @param dataList
       */
      public ListViewEfficientAdapter(Context context, List dataList) 
      {
         super(context, dataList, R.layout.list_activity);
         mFontSizeMultiplier = MyPreferencesMgr.getFontSizeMultiplier(context);
         mLargeFontSize      = context.getResources().getDimension(R.dimen.large_font_size);
         mMediumFontSize     = context.getResources().getDimension(R.dimen.medium_font_size);
      }

      /**
       * Populates listview items and implements click events for each of them.
       * 
       * @see android.widget.ListAdapter#getView(int, View, ViewGroup)
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent) 
      {
          // All rows share one layout, so recycled views are reused. For that reason every text,
          // visibility and click listener is set again on each call.
          if(convertView == null)
              convertView = mInflater.inflate(R.layout.item_list_record, null);

          final OnePasswordRecord dataRow = (OnePasswordRecord) getItem(position);              

          TextView  recordViewTextLine1 = 
           (TextView)convertView.findViewById(R.id.recordViewTextLine1); 

          TextView  recordViewTextLine2 =
           (TextView)convertView.findViewById(R.id.recordViewTextLine2);    

          ImageView icon =  (ImageView)convertView.findViewById(R.id.recordViewIcon);

          if(!(dataRow instanceof WebForm))
              recordViewTextLine1.setText(dataRow.getDisplayListStrLine1()); 
          else
          {
              // For WebForm rows the line matching the current sort goes on top, so rows agree
              // with the section captions; the other line goes below.
              recordViewTextLine1.setText(mCurrentSort == SORT_BY_TITLE ? dataRow.getDisplayListStrLine1():
                                                                          dataRow.getDisplayListStrLine2()); 
          }

          icon.setImageResource(dataRow.getSmallIconResId());

          recordViewTextLine1.setTextSize(
                   android.util.TypedValue.COMPLEX_UNIT_PX,
                   mLargeFontSize*mFontSizeMultiplier);

          if(!(dataRow instanceof WebForm))  
              recordViewTextLine2.setVisibility(View.GONE);
          else 
          {    
             recordViewTextLine2.setVisibility(View.VISIBLE);
              recordViewTextLine2.setText(mCurrentSort == SORT_BY_TITLE ? dataRow.getDisplayListStrLine2() : 
                                                                          dataRow.getDisplayListStrLine1());  

              recordViewTextLine2.setTextSize(
                   android.util.TypedValue.COMPLEX_UNIT_PX,
                   mMediumFontSize*mFontSizeMultiplier);
          }

          convertView.setOnClickListener(new View.OnClickListener() 
          {
              public void onClick(View v) 
              {                       
                 if(!dataRow.isAlreadySelected())
                    dataRow.loadRecord(ItemsListActivity.this);

                 Intent newActivity = new Intent(ItemsListActivity.this, SingleRecordActivity.class)
                     .putExtra("SELECTED_ITEM", dataRow);
                 startActivityForResult(newActivity, 0);
              }	
           });

          return convertView;
      }
   }

   // Insert the row view section header to new SectionedAdapter section
   class ListViewSectionedAdapter extends SectionedAdapter 
   {

      public ListViewSectionedAdapter(Context context) 
      {
         super(context);
      }

      @Override
      protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) 
      {           	
         if(convertView == null)   
           convertView = mInflater.inflate(R.layout.section_header, null);    

         TextView headerTextView = (TextView)convertView.findViewById(R.id.sectionHeader);    
         headerTextView.setText(caption);

         return convertView;
      }
   }

}
