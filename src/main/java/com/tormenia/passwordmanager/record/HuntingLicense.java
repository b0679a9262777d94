/*
 * Turns the JSON secure content of a hunting license into one property group, then adds the
 * comment. The group holds the holder name, a validity start date built from separate year, month
 * and day keys, permitted game, quota, state and country. The catch block reports decryption
 * failures and other exceptions.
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

public class HuntingLicense extends OnePasswordRecord {
	private static final long serialVersionUID = 3532859551764158022L;

	@Override
	public int getIconResId() {
		return R.drawable.wallet_hunting_license;
	}

	@Override
	public int getSmallIconResId() {
		return R.drawable.wallet_hunting_license_small;
	}

	@Override
	protected int getKeyChainType() {
		return 5;
	}

	@Override
	public void initPropertiesList(Context ctx) {
		final String secureContentDecrypted = getSecureContentDecryptedString(ctx);
		
		try {
			if (TextUtils.isEmpty(secureContentDecrypted) || 
				secureContentDecrypted.equals("UNABLE_DECRYPT_SECURE_CONTENT")) throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
			
			final JSONObject joSecureContent = new JSONObject(secureContentDecrypted);
			
			// group 1
			final List<RecordProperty> propertyGroup1 = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup1, joSecureContent, "name", Labels.FULL_NAME);
			// The date is shown only when the year key exists. The month is appended only together
			// with a year, and the day only together with a month, so a day without a month is
			// dropped.
			if (joSecureContent.has("valid_from_yy")) {
				String value = joSecureContent.getString("valid_from_yy");
				if (joSecureContent.has("valid_from_mm")) {
					String temp = joSecureContent.getString("valid_from_mm");
					// Padding checks only the length, so a month of "3" becomes "03". With a day
					// of "9", the value ends as the year followed by "-03-09"; with the year
					// alone, it stays just the year.
					if (temp.length() < 2) temp = "0"+temp; // prepend 0 if only 1 digit
					value += "-"+temp;					
					if (joSecureContent.has("valid_from_dd")) { 
						temp = joSecureContent.getString("valid_from_dd");
						if (temp.length() < 2) temp = "0"+temp; // prepend 0 if only 1 digit
						value += "-"+temp;
					}
				}
				propertyGroup1.add(new RecordProperty(Labels.VALID_FROM, value));
			}
			addToPropertyGroup(propertyGroup1, joSecureContent, "game", Labels.APPROVED_WILDLIFE);
			addToPropertyGroup(propertyGroup1, joSecureContent, "quota", Labels.MAXIMUM_QUOTA);
			addToPropertyGroup(propertyGroup1, joSecureContent, "state", Labels.STATE);
			addToPropertyGroup(propertyGroup1, joSecureContent, "country", Labels.COUNTRY);
			addPropertyGroupToList(propertyGroup1);
			
			addCommentProperty(joSecureContent);
		}
		catch (Exception ex) {
			// A null message skips the sentinel comparison and falls through to the generic error
			// message.
			final String exceptionMsg = ex.getMessage();
			if (!TextUtils.isEmpty(exceptionMsg) && exceptionMsg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT")) {
				addUnableToDecryptSecureContentMsg(ctx);
			}
			else {
				addErrorMsg(ctx, Utils.getExceptionMsg(ex));
			}
		}
	}
}
