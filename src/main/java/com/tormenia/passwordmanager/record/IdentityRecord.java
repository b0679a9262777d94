/*
 * Lays out an identity record from its decrypted JSON secure content in four property groups, then
 * adds the comment. The groups are personal and job details with a composed birth date, a postal
 * address with a localized country name, phone numbers, and online account details. Groups are
 * handed to addPropertyGroupToList one at a time, so an exception partway through leaves the
 * earlier groups handed over while the catch block adds a decryption or error message.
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

public class IdentityRecord extends OnePasswordRecord {
	private static final long serialVersionUID = 8998140899672642849L;
	
	@Override
	public int getIconResId() {
		return R.drawable.identity;
	}

	@Override
	public int getSmallIconResId() {
		return R.drawable.identity_small;
	}

	@Override
	protected int getKeyChainType() { 
		return 2; 
	}
	
	@Override
	public void initPropertiesList(Context ctx) {
		final String secureContentDecrypted = getSecureContentDecryptedString(ctx);
		
		try {
			// An empty result is treated like the sentinel, so both reach the decryption message
			// rather than a JSON parse error.
			if (TextUtils.isEmpty(secureContentDecrypted) || secureContentDecrypted.equals("UNABLE_DECRYPT_SECURE_CONTENT")) {
				throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
			}
			
			final JSONObject joSecureContent = new JSONObject(secureContentDecrypted);
			
			// group 1
			final List<RecordProperty> propertyGroup1 = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup1, joSecureContent, "firstname", Labels.FIRST_NAME);	
			addToPropertyGroup(propertyGroup1, joSecureContent, "initial", Labels.INITIAL);
			addToPropertyGroup(propertyGroup1, joSecureContent, "lastname", Labels.LAST_NAME);
			addToPropertyGroup(propertyGroup1, joSecureContent, "sex", Labels.SEX);
			// The birth date is built as a year-month-day string. A month of "7" and a day of "12"
			// give the year followed by "-07-12". The day is read only when a month exists, and
			// the month only when a year exists.
			if (joSecureContent.has("birthdate_yy")) {
				String value = joSecureContent.getString("birthdate_yy");
				if (joSecureContent.has("birthdate_mm")) {
					String temp = joSecureContent.getString("birthdate_mm");
					if (temp.length() < 2) temp = "0"+temp; // prepend 0 if only 1 digit
					value += "-"+temp;					
					if (joSecureContent.has("birthdate_dd")) { 
						temp = joSecureContent.getString("birthdate_dd");
						if (temp.length() < 2) temp = "0"+temp; // prepend 0 if only 1 digit
						value += "-"+temp;
					}
				}
				propertyGroup1.add(new RecordProperty(Labels.BIRTH_DATE, value));
			}
			addToPropertyGroup(propertyGroup1, joSecureContent, "occupation", Labels.OCCUPATION);
			addToPropertyGroup(propertyGroup1, joSecureContent, "company", Labels.COMPANY);
			addToPropertyGroup(propertyGroup1, joSecureContent, "department", Labels.DEPARTMENT);
			addToPropertyGroup(propertyGroup1, joSecureContent, "jobtitle", Labels.JOB_TITLE);
			addPropertyGroupToList(propertyGroup1);
			
			// group 2
			final List<RecordProperty> propertyGroup2 = new ArrayList<RecordProperty>();
			// The stored code is looked up as a string resource named "Country_" plus the code. If
			// the lookup throws, the raw code is shown instead.
			if (joSecureContent.has("country")) {
				String value = joSecureContent.getString("country");
				try {
					value = Utils.getResourceString("Country_"+value, ctx);
				}
				catch(Exception ex) { }
				propertyGroup2.add(new RecordProperty(Labels.COUNTRY, value));
			}
			addToPropertyGroup(propertyGroup2, joSecureContent, "state", Labels.STATE);
			addToPropertyGroup(propertyGroup2, joSecureContent, "address1", Labels.ADDRESS1);			
			addToPropertyGroup(propertyGroup2, joSecureContent, "address2", Labels.ADDRESS2);
			addToPropertyGroup(propertyGroup2, joSecureContent, "city", Labels.CITY_TOWN_SUBURB);
			addToPropertyGroup(propertyGroup2, joSecureContent, "zip", Labels.POSTAL_ZIP);
			addPropertyGroupToList(propertyGroup2);			
			
			// group 3
			final List<RecordProperty> propertyGroup3 = new ArrayList<RecordProperty>();			
			addToPropertyGroup(propertyGroup3, joSecureContent, "defphone_local", Labels.PHONE_DEFAULT, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);			
			addToPropertyGroup(propertyGroup3, joSecureContent, "busphone_local", Labels.PHONE_BUSINESS, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);			
			addToPropertyGroup(propertyGroup3, joSecureContent, "homephone_local", Labels.PHONE_HOME, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);			
			addToPropertyGroup(propertyGroup3, joSecureContent, "cellphone_local", Labels.PHONE_CELL, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);			
			addPropertyGroupToList(propertyGroup3);
			
			// group 4
			final List<RecordProperty> propertyGroup4 = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup4, joSecureContent, "username", Labels.USERNAME);
			addToPropertyGroup(propertyGroup4, joSecureContent, "reminderq", Labels.REMINDER_QUESTION);
			// The reminder answer gets the password property type, like a password, while the
			// email address gets the email type.
			addToPropertyGroup(propertyGroup4, joSecureContent, "remindera", Labels.REMINDER_ANSWER, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addToPropertyGroup(propertyGroup4, joSecureContent, "email", Labels.EMAIL, RecordProperty.RECORD_PROPERTY_TYPE_EMAIL);
			addToPropertyGroup(propertyGroup4, joSecureContent, "icq", Labels.ICQ);
			addToPropertyGroup(propertyGroup4, joSecureContent, "skype", Labels.SKYPE);
			addToPropertyGroup(propertyGroup4, joSecureContent, "aim", Labels.AOL);
			addToPropertyGroup(propertyGroup4, joSecureContent, "yahoo", Labels.YAHOO);
			addToPropertyGroup(propertyGroup4, joSecureContent, "msn", Labels.MSN);
			addToPropertyGroup(propertyGroup4, joSecureContent, "forumsig", Labels.FORUM_SIGNATURE);
			addPropertyGroupToList(propertyGroup4);
			
			addCommentProperty(joSecureContent);
		}
		catch (Exception ex) {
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
