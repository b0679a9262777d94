/*
 * Lists the item types as tappable rows, each with an icon and a label. Tapping a row opens
 * ItemsListStandAloneActivity for that type, or shows a toast when the type has no items. The
 * layout and a new ItemTypesAdapter are rebuilt on every resume and every orientation change. The
 * orientation sets the row count, and the per-type item counts from RecordMgr decide which rows
 * are enabled. Back is handed to the parent MainActivity instead of closing the screen.
 */
package com.tormenia.passwordmanager.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.KeyChainItemType;
import com.tormenia.passwordmanager.support.Utils;

public class MoreItemTypesActivity extends OnePassListActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The UI is rebuilt on every resume, so the item counts from RecordMgr, which enable or
		// disable rows, are read fresh each time.
		ensureUI(getResources().getConfiguration().orientation);
	}
	
	/**
	 * getParent() is cast to MainActivity, so this activity must be hosted inside a MainActivity.
	 * Back switches tabs there rather than finishing.
	 */
	@Override
	public void onBackPressed() {
		((MainActivity) getParent()).switchTab();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilding with the new orientation changes the row count, because the adapter picks 4
		// or 5 rows from it.
		ensureUI(newConfig.orientation);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	private void ensureUI(int orientation) {
		// The layout is set before the adapter so that setListAdapter attaches to the list inside
		// this layout.
		setContentView(R.layout.more_item_types_activity);
		setListAdapter(new ItemTypesAdapter(this, orientation, RecordMgr.getRecordMgr(this).getItemTypes()));
	}
	
	class ItemTypesAdapter extends BaseAdapter {
		
		int mOrientation;

		LayoutInflater mInflater;
		KeyChainItemType[] mRecordTypes;
		
		public ItemTypesAdapter(Context context, int orientation, KeyChainItemType[] recordTypes) {
			mOrientation = orientation;
			mInflater = LayoutInflater.from(context);
			mRecordTypes = recordTypes;
		}
		
		@Override
		public int getCount() {
			// Landscape drops the wallet row. Landscape positions 0–3 map to software, notes,
			// passwords and all; portrait positions 0–4 map to software, notes, wallet, passwords
			// and all.
			return (mOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 4 : 5;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			boolean isItemsAvailForType = true;
			
			int stringResId = 0;
			int imageResId = 0;
			
			int itemType = 0;
			
			View view = mInflater.inflate(R.layout.folder_record, null);
			
			// Example: in portrait, position 2 gives the wallet label with type id 5; in landscape
			// the same position gives passwords with type id 6. The id therefore depends on
			// position and orientation together.
			switch (position) {
				case 0:
					stringResId = R.string.KeyChainType_Software;
					imageResId = R.drawable.tab_software;
					itemType = 4;
					break;
				case 1: 
					stringResId = R.string.KeyChainType_SecureNotes;
					imageResId = R.drawable.tab_notes;
					itemType = 3;
					break;
				case 2: 
					if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						stringResId = R.string.KeyChainType_Passwords;
						imageResId = R.drawable.tab_passwords;
						itemType = 6;
					}
					else {
						stringResId = R.string.KeyChainType_Wallet;
						imageResId = R.drawable.tab_wallet_list;
						itemType = 5;
					}
					break;
				case 3: 
					if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						stringResId = R.string.KeyChainType_All;
						imageResId = R.drawable.tab_all;
						itemType = 7; // 'All' items
					}
					else {
						stringResId = R.string.KeyChainType_Passwords;
						imageResId = R.drawable.tab_passwords;
						itemType = 6;
					}
					break;
				case 4: 
					stringResId = R.string.KeyChainType_All;
					imageResId = R.drawable.tab_all;
					itemType = 7; // 'All' items
					break;
			}
			
			// hide the arrow and disable the row for item types without items
			if (mRecordTypes != null) {
				for (int i=0; i<mRecordTypes.length; i++) {
					KeyChainItemType keychainItemType = mRecordTypes[i];
					if (keychainItemType != null && keychainItemType.getItemTypeId() == itemType) {
						if (keychainItemType.getNoOfItems() == 0) {
							view.findViewById(R.id.grayArrow).setVisibility(View.INVISIBLE);
							isItemsAvailForType = false;
						}
					}
				}
			}
			
			TextView textView = (TextView) view.findViewById(R.id.folderName);
			final ImageView rowImage = (ImageView) view.findViewById(R.id.folderIcon);
			
			/* set background and its height and width */
			rowImage.setBackgroundResource(imageResId);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowImage.getLayoutParams();
			DisplayMetrics dMetrics = Utils.getDisplayMetrics(MoreItemTypesActivity.this);
			// Example: a scaledDensity of exactly 2.0 gives an 85 by 85 icon; any other density,
			// such as 1.5, gives 64 by 64. The values are written into the icon's existing layout
			// params object.
			params.width = (dMetrics.scaledDensity == 2.0F) ? 85 : 64;
			params.height = (dMetrics.scaledDensity == 2.0F) ? 85 : 64;
			
			textView.setText(getString(stringResId));
			rowImage.setBackgroundResource(imageResId);
			// Every row gets a click listener, so tapping an empty type still reaches it and shows
			// the no-items toast instead of opening the list.
			view.setOnClickListener(new RowClickListener(itemType, isItemsAvailForType));
			
			/* set row touch listener only for items which can be displayed */
			if (isItemsAvailForType) {
				// Copied into a final local so the anonymous touch listener can read it.
				final int normalResId = imageResId;
				view.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();
						int onTouchDownResId = normalResId;
						// On press, the foreground image becomes the white variant; on release or
						// cancel it returns to the normal drawable. Other actions leave it unchanged. A
						// drawable not listed in the switch keeps its normal image.
						if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_UP)
								|| (action == MotionEvent.ACTION_CANCEL)) {
							switch (normalResId) {
								case R.drawable.tab_all: 
									onTouchDownResId = R.drawable.tab_all_white;
									break;
								
								case R.drawable.tab_notes: 
									onTouchDownResId = R.drawable.tab_notes_white;
									break;
									
								case R.drawable.tab_passwords: 
									onTouchDownResId = R.drawable.tab_passwords_white;
									break;
									
								case R.drawable.tab_software: 
									onTouchDownResId = R.drawable.tab_software_white;
									break;
									
								case R.drawable.tab_wallet_list: 
									onTouchDownResId = R.drawable.tab_wallet_list_white;
									break;
							}
							rowImage.setImageResource((action == MotionEvent.ACTION_DOWN) ? onTouchDownResId : normalResId);
						}
						// Returning false leaves the event unconsumed, so the row's click listener
						// still fires after the image feedback.
						return false;
					}
				});			
			}
			return view;
		}
		
		/**
		 * Holds the type id and availability worked out for its row when getView ran. For
		 * available types it starts ItemsListStandAloneActivity with the id under
		 * SELECTED_ITEM_TYPE and request code 0.
		 */
		class RowClickListener implements View.OnClickListener {
			Activity currentActivity = MoreItemTypesActivity.this;
			
			int itemType;
			boolean isItemAvailForType;
			
			RowClickListener(int itemType, boolean isItemsAvailForType) {
				this.itemType = itemType;
				this.isItemAvailForType = isItemsAvailForType;
			}
			
			@Override
			public void onClick(View v) {
				if (isItemAvailForType)
					currentActivity.startActivityForResult(new Intent(currentActivity, ItemsListStandAloneActivity.class).putExtra(
						"SELECTED_ITEM_TYPE", itemType), 0);
				else
					ActivityHelper.showToast(currentActivity, CommonConstants.ToastMsg.INFO, currentActivity.getString(R.string.NoItemsSimpleMsg));
			}
		}
	}
}
