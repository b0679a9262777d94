/*
 * Builds the detail view of a software licence record. initPropertiesList decrypts the secure
 * content, parses it as JSON, and fills two property groups (licence details, then purchase
 * details), followed by the comment property. The product version read during that pass is kept
 * for the list's second line. Failures become a message in the list rather than propagating.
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

public class License extends OnePasswordRecord {
	private static final long serialVersionUID = -4933985921571280585L;

	/**
	 * Set only by initPropertiesList, so it stays null until that method has run. It keeps the
	 * value already read even if parsing fails further on.
	 */
	private String product_version;

	@Override
	public int getIconResId() {
		return R.drawable.software;
	}

	@Override
	public int getSmallIconResId() {
		return R.drawable.software_small;
	}

	@Override
	protected int getKeyChainType() {
		return 4;
	}

	@Override
	public String getDisplayListStrLine2() {
        // Puts the version into the placeholder, so "4.2" gives "Version 4.2". An empty or null
        // version falls back to the base class line.
        return !TextUtils.isEmpty(product_version) ? "Version %1".replace("%1", product_version) : super.getDisplayListStrLine2();
	}

	@Override
	public void initPropertiesList(Context context) {
		String secureContent = getSecureContentDecryptedString(context);
		try {
			List<RecordProperty> recordPropertyGroup;
			
			// An empty result and the marker string both count as failed decryption. Throwing the
			// marker lets the single catch block tell this case apart from JSON errors.
			if (TextUtils.isEmpty(secureContent) || secureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
				throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");

			JSONObject joSecureContent = new JSONObject(secureContent);

			recordPropertyGroup = new ArrayList<RecordProperty>();
			product_version = getJsonProperty(joSecureContent, "product_version");
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "reg_code", Labels.LICENSE_KEY);
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "reg_name", Labels.LICENSED_TO);		
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "reg_email", Labels.REGISTERED_EMAIL, RecordProperty.RECORD_PROPERTY_TYPE_EMAIL);
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "company", Labels.COMPANY);
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "download_link", Labels.DOWNLOAD_PAGE, RecordProperty.RECORD_PROPERTY_TYPE_LINK);
			// The licence group is committed here, so an exception in the purchase group still
			// leaves it in the list.
			addPropertyGroupToList(recordPropertyGroup);
			
			recordPropertyGroup = new ArrayList<RecordProperty>();
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "publisher_name", Labels.PUBLISHER);						
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "publisher_website", Labels.WEBSITE, RecordProperty.RECORD_PROPERTY_TYPE_LINK);
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "retail_price", Labels.RETAIL_PRICE);
			addToPropertyGroup(recordPropertyGroup, joSecureContent, "support_email", Labels.SUPPORT_EMAIL,	RecordProperty.RECORD_PROPERTY_TYPE_EMAIL);

			// Builds the purchase date from up to three fields. A month is added only after a
			// year, and a day only after a month. One-character parts get a leading zero, so month
			// "3" becomes "-03".
			if (joSecureContent.has("order_date_yy")) {
		    	String sProp = joSecureContent.getString("order_date_yy");
		    	
		    	if (joSecureContent.has("order_date_mm")) {
		    		String mm = joSecureContent.getString("order_date_mm");		    		
		    		sProp += "-" + (mm.length() < 2 ? "0" + mm : mm);
		    		
			    	if (joSecureContent.has("order_date_dd")) {
			    		String dd = joSecureContent.getString("order_date_dd");
			    		sProp += "-" + (dd.length() < 2 ? "0" + dd : dd);
			    	}
		    	}
		    	recordPropertyGroup.add(new RecordProperty(Labels.PURCHASE_DATE, sProp));
			}
	    	addToPropertyGroup(recordPropertyGroup, joSecureContent, "order_number", Labels.ORDER_NO);
	    	addToPropertyGroup(recordPropertyGroup, joSecureContent, "order_total", Labels.ORDER_TOTAL);
			addPropertyGroupToList(recordPropertyGroup);

			addCommentProperty(joSecureContent);
		} catch (Exception e) {
			String msg = e.getMessage();
			// Only the marker message, in any letter case, selects the decryption notice. A parse
			// error or a null message falls through to the generic error text.
			if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
				addUnableToDecryptSecureContentMsg(context);
			else
				addErrorMsg(context, Utils.getExceptionMsg(e));
		}
	}
}
