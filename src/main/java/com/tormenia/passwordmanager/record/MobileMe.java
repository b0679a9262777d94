/*
 * Builds the detail view of a MobileMe account record. initPropertiesList decrypts the secure
 * content, parses it as JSON, and fills one group with email, member name, password, storage,
 * renewal date and activation key, then adds the comment property. Failures are shown as messages
 * in the list instead of propagating.
 */
package com.tormenia.passwordmanager.record;

import android.content.Context;
import android.text.TextUtils;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.support.Labels;
import com.tormenia.passwordmanager.support.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MobileMe extends OnePasswordRecord {
	private static final long serialVersionUID = -4428296950653152370L;

    private String email, member_name, password,
        	idisk_storage, renewal_date, activation_key;

	@Override
	public int getIconResId() {
		return R.drawable.acct_mobile_me;
	}

	@Override
	public int getSmallIconResId() {
		return R.drawable.acct_mobile_me_small;
	}

	@Override
	protected int getKeyChainType() {
		return 1;
	}

	@Override
	public void initPropertiesList(Context context) {
		String secureContent = getSecureContentDecryptedString(context);	
		try {
			List<RecordProperty> recordPropertyGroup;

			// Both an empty string and the marker returned for an undecryptable record end up in
			// the decryption notice via the catch block.
			if (TextUtils.isEmpty(secureContent) || secureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
				throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");

			JSONObject joSecureContent = new JSONObject(secureContent);

			recordPropertyGroup = new ArrayList<RecordProperty>();
	    	addToPropertyGroup(recordPropertyGroup, joSecureContent, "email", Labels.EMAIL, RecordProperty.RECORD_PROPERTY_TYPE_EMAIL);
	    	addToPropertyGroup(recordPropertyGroup, joSecureContent, "member_name", Labels.MEMBER_NAME);
	    	addToPropertyGroup(recordPropertyGroup, joSecureContent, "password", Labels.PASSWORD, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
	    	addToPropertyGroup(recordPropertyGroup, joSecureContent, "idisk_storage", Labels.AVAIL_DISK_STORAGE);

	    	// The renewal date is the year, then optionally "-mm" and "-dd", each zero-padded when
	    	// only one character long, so month "5" becomes "05". Without a year nothing is added.
	    	if (joSecureContent.has("renewal_date_yy")) {
		    	String sProp = joSecureContent.getString("renewal_date_yy");
		    	
		    	if (joSecureContent.has("renewal_date_mm")) {
		    		String mm = joSecureContent.getString("renewal_date_mm");
		    		sProp += "-" + (mm.length() < 2 ? "0" + mm : mm);
		    		
			    	if (joSecureContent.has("renewal_date_dd")) {
			    		String dd = joSecureContent.getString("renewal_date_dd");
			    		sProp += "-" + (dd.length() < 2 ? "0" + dd : dd);
			    	}
		    	}
		    	recordPropertyGroup.add(new RecordProperty(Labels.RENEWAL_DATE, sProp));
	    	}

	    	addToPropertyGroup(recordPropertyGroup, joSecureContent, "activation_key", Labels.ACTIVATION_KEY);
			// The group is added to the list only after all its fields are collected, so an
			// exception above drops the whole group.
			addPropertyGroupToList(recordPropertyGroup);

			addCommentProperty(joSecureContent);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
				addUnableToDecryptSecureContentMsg(context);
			else
				addErrorMsg(context, Utils.getExceptionMsg(e));
		}
	}
}
