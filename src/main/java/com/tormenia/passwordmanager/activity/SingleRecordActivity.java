/*
 * Shows the details of one password record. Each onResume reads the record from the intent extra
 * "SELECTED_ITEM", rebuilds its property list and calls ensureUI. ensureUI fills the header, then
 * adds one panel per property group with a spacer after each. getPropertyRow builds each row and
 * adds an action by property type: dial, send mail, show or hide a password, or turn web links
 * into links. A long press on any row copies its value to the clipboard. The record's group list
 * is emptied once the rows are built and again in onStop, and the autologin button hands the same
 * record to AutologinActivity.
 */
package com.tormenia.passwordmanager.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.ClipboardManager;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.LockMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.record.OnePasswordRecord;
import com.tormenia.passwordmanager.record.OnePasswordRecord.RecordProperty;
import com.tormenia.passwordmanager.record.SecureNoteRecord;
import com.tormenia.passwordmanager.record.WebForm;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.Utils;

import java.util.List;

public class SingleRecordActivity extends OnePassActivity {
	private LayoutInflater mInflater;
	private OnePasswordRecord mSelectedRecord;
	/**
	 * One params object, full width and wrapped height, is shared by the group panels, the rows
	 * and the spacers.
	 */
	private WindowManager.LayoutParams mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

	/**
	 * Assigned only in ensureUI, so setStartSync and onStop expect onResume to have run first.
	 */
	LinearLayout mMainPropertyGroupsPanel;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.single_record_activity);
		mInflater = LayoutInflater.from(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The record is read again on every resume because its group list was emptied by the last
		// ensureUI or onStop, and initPropertiesList must refill it before ensureUI reads it.
		this.mSelectedRecord = ((OnePasswordRecord) getIntent().getExtras().get("SELECTED_ITEM"));
		this.mSelectedRecord.initPropertiesList(this);
		LockMgr.setCurrentActivity(this);		
		
		// Autologin applies only to WebForm records, so the button is removed from the layout for
		// any other record type.
		findViewById(R.id.doAutologinBtn).setVisibility(this.mSelectedRecord instanceof WebForm ? View.VISIBLE : View.GONE);
		
		ensureUI();
	}

	@Override
	public void onStop() {
		super.onStop();
		clearRecordProperties(this.mSelectedRecord);
		this.mMainPropertyGroupsPanel.removeAllViewsInLayout();
	}
	
	@Override
	public void setStartSync() { 
		super.setStartSync();
		// In landscape the whole property area is hidden while a sync runs.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			mMainPropertyGroupsPanel.setVisibility(LinearLayout.GONE);
		}
	}

	private void ensureUI() {
		List<List<RecordProperty>> propertyGroupList = this.mSelectedRecord.getPropertiesGroupList();

		fillTopPanel();

		mMainPropertyGroupsPanel = (LinearLayout) findViewById(R.id.mainPropertyGroupsPanel);
		// A second resume would otherwise add a second copy of every group panel under the first.
		if (mMainPropertyGroupsPanel.getChildCount() > 0) {
			mMainPropertyGroupsPanel.removeAllViewsInLayout();
		}
		for (List<RecordProperty> propertyGroup : propertyGroupList) {
			mMainPropertyGroupsPanel.addView(getFilledPropertyViewPanel(propertyGroup), mLayoutParams);
			// Each group, the last one included, is followed by a spacer at least 20 px high.
			mMainPropertyGroupsPanel.addView(getSpacePanel());
		}

		// The rows already hold their text in their views and in the strings their listeners
		// captured, so the record's list is no longer needed.
		clearRecordProperties(this.mSelectedRecord);
	}

	/**
	 * Builds a vertical panel with one row per property of the group,
	 * picking the row background by its position in the group.
	 */
	private LinearLayout getFilledPropertyViewPanel(List<RecordProperty> propertyGroup) {
		LinearLayout propertyGroupPanel = getPropertyGroupPanel();

		for (int i = 0; i < propertyGroup.size(); i++) {
			int bkgDrawableResId;
			// Example: a group of 3 gets first, mid and last backgrounds, a group of 2 gets first
			// and last, and a group of 1 gets the single background.
			if (propertyGroup.size() == 1) {
				bkgDrawableResId = R.drawable.single_row_bkg;
			} else if (i == 0) {
				bkgDrawableResId = R.drawable.first_row_bkg;
			} else if (i == propertyGroup.size() - 1) {
				bkgDrawableResId = R.drawable.last_row_bkg;
			} else {
				bkgDrawableResId = R.drawable.mid_row_bkg;
			}

			propertyGroupPanel.addView(getPropertyRow(bkgDrawableResId, propertyGroup.get(i)), mLayoutParams);
		}

		return propertyGroupPanel;
	}

	private LinearLayout getPropertyRow(int backgroundResource, final RecordProperty recordProperty) {
		final String recordLine1 = recordProperty.getLabel();
		final String recordLine2 = recordProperty.getValue();
		int recordPropertyType = recordProperty.getType();

		// Dimensions come back in pixels and are scaled by the user's multiplier, then set with
		// COMPLEX_UNIT_PX so they are not scaled a second time.
		float fontSizeMultiplier = MyPreferencesMgr.getFontSizeMultiplier(this);
		float smallFontSize = this.getResources().getDimension(R.dimen.small_font_size);
		float mediumFontSize = this.getResources().getDimension(R.dimen.medium_font_size);
		float largeFontSize = this.getResources().getDimension(R.dimen.large_font_size);
		
		// Inflated without a parent, and the caller sets its layout params when it adds the row.
		LinearLayout propertyRow = (LinearLayout) mInflater.inflate(R.layout.detailed_view_record,null);

		final TextView line1TextView = ((TextView) propertyRow.findViewById(R.id.singleRecordViewTextLine1));
		final TextView line2TextView = ((TextView) propertyRow.findViewById(R.id.singleRecordViewTextLine2));	
		final ImageView iconView = (ImageView) propertyRow.findViewById(R.id.recordTypeIcon);
		
		// phone
		if (recordPropertyType == RecordProperty.RECORD_PROPERTY_TYPE_PHONE) {
			iconView.setImageResource(R.drawable.sym_action_call);
			iconView.setVisibility(View.VISIBLE);

			iconView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The number is read from the shown text when the icon is clicked, so it is
					// the same value the row displays.
					startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + line2TextView.getText())));
				}
			});
		// e-mail
		} else if (recordPropertyType == RecordProperty.RECORD_PROPERTY_TYPE_EMAIL) {
			iconView.setImageResource(R.drawable.mail_tiny);
			iconView.setVisibility(View.VISIBLE);

			iconView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {					
					startActivity(
							Intent.createChooser(
									new Intent(Intent.ACTION_SEND).
									putExtra(Intent.EXTRA_EMAIL, new String[] { line2TextView.getText().toString() })
									.setType("text/plain"), "Send mail..."
							)
					);
				}
			});
		// password: hidden by default, a click toggles visibility
		} else if (recordPropertyType == RecordProperty.RECORD_PROPERTY_TYPE_PWD) {
			
			// Passwords start masked, and a click on the row switches between masked and plain
			// text.
			line2TextView.setTransformationMethod(new PasswordTransformationMethod());
			iconView.setImageResource(R.drawable.password_tiny);
			iconView.setVisibility(View.VISIBLE);
			
			propertyRow.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					TransformationMethod method = line2TextView.getTransformationMethod();
					// A SingleLine method means the text is showing, so it is masked again. Any
					// other method, which at first is the password mask, is replaced by plain
					// text, so the first click reveals the password.
					if (method instanceof SingleLineTransformationMethod){
						method = new PasswordTransformationMethod();						
					}else{
						method = new SingleLineTransformationMethod();						
					}
					line2TextView.setTransformationMethod(method);
				}
			});			
		// URL
		}else if(recordPropertyType == RecordProperty.RECORD_PROPERTY_TYPE_LINK){
			// Only web URLs in the value become links, and phone numbers or mail addresses in a
			// link row stay plain text.
			line2TextView.setAutoLinkMask(Linkify.WEB_URLS);
			Linkify.addLinks(line2TextView, Linkify.WEB_URLS);
		}

		// Secure notes show only the value, so their label line is removed from the layout.
		if (this.mSelectedRecord instanceof SecureNoteRecord) {
			line1TextView.setVisibility(View.GONE);
		} else {
			line1TextView.setText(recordLine1);
		}
		line1TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallFontSize*fontSizeMultiplier);        
			
		line2TextView.setText(recordLine2);
		line2TextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mediumFontSize*fontSizeMultiplier);   
			
		propertyRow.setBackgroundResource(backgroundResource);


		propertyRow.setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				try {
					// Values of 1000 characters or more are cut to the first 999. Example: a
					// 1500-character note copies 999 characters, while a 999-character value is
					// copied whole.
					String value = recordLine2.length() < 1000 ? recordLine2 : recordLine2.substring(0, 999);
					((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
					((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(value);
					ActivityHelper.showToast(SingleRecordActivity.this, CommonConstants.ToastMsg.INFO, R.string.CopiedToClipboardMsg);
				}catch(Exception e){
					ActivityHelper.showToast(SingleRecordActivity.this, CommonConstants.ToastMsg.ERROR, "Error copying value on clipboard: " + Utils.getExceptionMsg(e));
				}				
				// The long press is reported as not consumed.
				return false;
			}
		});
		return propertyRow;
	}

	public void autologinBtn_Click(View view) {
		Intent autologinIntent = new Intent(this, AutologinActivity.class);
		// The record goes under the same key that onResume reads, and request code 0 is used.
		autologinIntent.putExtra("SELECTED_ITEM", this.mSelectedRecord);
        startActivityForResult(autologinIntent, 0);
	}

	/**
	 * Fills the header with the record icon and its display lines.
	 */
	private void fillTopPanel() {
		// icon
		ImageView iconView = (ImageView) findViewById(R.id.singleViewIcon);
		// The record's icon is set as the view's background, not as its image.
		iconView.setBackgroundResource(this.mSelectedRecord.getIconResId());

		// top labels
		((TextView) findViewById(R.id.singleViewHeaderLabel1)).setText(this.mSelectedRecord.getDisplayListStrLine1());
		((TextView) findViewById(R.id.singleViewHeaderLabel2)).setText(this.mSelectedRecord.getDisplayListStrLine2());
	}

	private LinearLayout getPropertyGroupPanel() {
		LinearLayout propertyGroupPanel = new LinearLayout(this);
		propertyGroupPanel.setLayoutParams(mLayoutParams);
		propertyGroupPanel.setOrientation(LinearLayout.VERTICAL);
		return propertyGroupPanel;
	}

	private LinearLayout getSpacePanel() {
		LinearLayout propertyGroupPanel = new LinearLayout(this);
		propertyGroupPanel.setLayoutParams(mLayoutParams);
		propertyGroupPanel.setMinimumHeight(20);
		return propertyGroupPanel;
	}

	private void clearRecordProperties(
			OnePasswordRecord record) {
		// A null record, as in onStop before any resume has set one, is skipped. The list that
		// getPropertiesGroupList returns is emptied in place.
		if (record != null) {
			List<List<OnePasswordRecord.RecordProperty>> recordProperties =record.getPropertiesGroupList();
			recordProperties.clear();
		}
	}
}
