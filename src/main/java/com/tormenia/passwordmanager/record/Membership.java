/*
 * Builds the detail view of a membership record. initPropertiesList decrypts the secure content,
 * parses it as JSON, and puts organisation, member, date and PIN fields into one property group,
 * then adds the comment property. Each of the two dates is assembled from separate year, month and
 * day fields. A failed decryption and any other exception become a message in the list instead of
 * propagating.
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

public class Membership extends OnePasswordRecord {
	private static final long serialVersionUID = 5382505945694866785L;

	@Override
	public int getIconResId() {
		return R.drawable.wallet_membership;
	}

	@Override
	public int getSmallIconResId() {
		return R.drawable.wallet_membership_small;
	}

	@Override
	protected int getKeyChainType() {
		return 5;
	}

	@Override
	public void initPropertiesList(Context context) {
		String secureContent = getSecureContentDecryptedString(context);
		try {
			List<RecordProperty> recordPropertyGroup;
			
			// An empty result or the marker string is rethrown as the marker so the catch block
			// shows the decryption notice.
			if (TextUtils.isEmpty(secureContent) || secureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
				throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
					
			JSONObject joSecureContent = new JSONObject(secureContent);

			recordPropertyGroup = new ArrayList<RecordProperty>();
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "org_name", Labels.COMPANY);		
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "website", Labels.WEBSITE, RecordProperty.RECORD_PROPERTY_TYPE_LINK);
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "phone", Labels.PHONE, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
	    	addToPropertyGroup(recordPropertyGroup, joSecureContent, "member_name", Labels.MEMBER_NAME);
	    	addToPropertyGroup(recordPropertyGroup, joSecureContent, "membership_no", Labels.MEMBERSHIP_NO);

	    	// Joins year, month and day with hyphens, padding a one-character part with a zero, so
	    	// month "7" and day "12" give "-07-12" after the year. With no year no date is added,
	    	// and a day is ignored when the month is missing.
	    	if (joSecureContent.has("member_since_yy")) {
		    	String sProp = joSecureContent.getString("member_since_yy");
		    	
		    	if (joSecureContent.has("member_since_mm")) {
		    		String mm = joSecureContent.getString("member_since_mm");
		    		sProp += "-" + (mm.length() < 2 ? "0" + mm : mm);
		    		
			    	if (joSecureContent.has("member_since_dd")) {
			    		String dd = joSecureContent.getString("member_since_dd");
			    		sProp += "-" + (dd.length() < 2 ? "0" + dd : dd);
			    	}
		    	}
		    	recordPropertyGroup.add(new RecordProperty(Labels.MEMBERSHIP_SINCE, sProp));	    		
	    	}

	    	// Follows the same rules as the join date and is listed after it, before the PIN.
	    	if (joSecureContent.has("expiry_date_yy")) {
		    	String sProp = joSecureContent.getString("expiry_date_yy");
		    	
		    	if (joSecureContent.has("expiry_date_mm")) { 
		    		String mm = joSecureContent.getString("expiry_date_mm");		    		
		    		sProp += "-" + (mm.length() < 2 ? "0" + mm : mm);
		    		
			    	if (joSecureContent.has("expiry_date_dd")) {
			    		String dd = joSecureContent.getString("expiry_date_dd");
			    		sProp += "-" + (dd.length() < 2 ? "0" + dd : dd);
			    	}
		    	}
		    	recordPropertyGroup.add(new RecordProperty(Labels.EXPIRY_DATE, sProp));
	    	}

			// The PIN is shown under the password label with the password property type.
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "pin", Labels.PASSWORD, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addPropertyGroupToList(recordPropertyGroup);

			addCommentProperty(joSecureContent);
		} catch (Exception e) {
			// Any exception other than the marker, such as a JSON parse error, is reported through
			// the generic error message.
			String msg = e.getMessage();
			if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
				addUnableToDecryptSecureContentMsg(context);
			else
				addErrorMsg(context, Utils.getExceptionMsg(e));
		}
	}
}
