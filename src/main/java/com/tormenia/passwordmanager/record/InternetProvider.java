/*
 * Presents an internet provider account from the decrypted JSON secure content, with the comment
 * after two groups. Login details (user ID, password, PIN, dial-up number) form the first group,
 * and support contacts (local and toll-free phone, website) form the second. A decryption failure
 * or any other exception produces its own message, and properties after the point of failure are
 * not built.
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

public class InternetProvider extends OnePasswordRecord {
	private static final long serialVersionUID = 5137478796252344865L;

	@Override
	public int getIconResId() {
		return R.drawable.acct_inet_provider;
	}

	@Override
	public int getSmallIconResId() {
		return R.drawable.acct_inet_provider_small;
	}

	@Override
	protected int getKeyChainType() { 
		return 1; 
	}
	
	@Override
	public void initPropertiesList(Context ctx) {
		String secureContentDecrypted = getSecureContentDecryptedString(ctx);
		
		try {
			// The sentinel text thrown here must match the string tested in the catch block,
			// because the branch is chosen by the message alone.
			if (TextUtils.isEmpty(secureContentDecrypted) || 
				secureContentDecrypted.equals("UNABLE_DECRYPT_SECURE_CONTENT")) throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
			
			JSONObject joSecureContent = new JSONObject(secureContentDecrypted);
			
			// group 1
			final List<RecordProperty> propertyGroup1 = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup1, joSecureContent, "userid", Labels.USER_ID);
			addToPropertyGroup(propertyGroup1, joSecureContent, "password", Labels.PASSWORD, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			// The PIN gets the password property type, the same as the password above it.
			addToPropertyGroup(propertyGroup1, joSecureContent, "pin", Labels.PIN, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addToPropertyGroup(propertyGroup1, joSecureContent, "dialup_number", Labels.DIALUP_ACCESS_NO);
			addPropertyGroupToList(propertyGroup1);
			
			// group 2
			final List<RecordProperty> propertyGroup2 = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup2, joSecureContent, "phone_local", Labels.PHONE_LOCAL, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
			addToPropertyGroup(propertyGroup2, joSecureContent, "phone_tollfree", Labels.PHONE_TOLL_FREE, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
			// The website gets the link property type, and both phone numbers get the phone type.
			addToPropertyGroup(propertyGroup2, joSecureContent, "website", Labels.WEBSITE, RecordProperty.RECORD_PROPERTY_TYPE_LINK);
			addPropertyGroupToList(propertyGroup2);
			
			addCommentProperty(joSecureContent);
		}
		catch (Exception ex) {
			String exceptionMsg = ex.getMessage();
			if (!TextUtils.isEmpty(exceptionMsg) && exceptionMsg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT")) {
				addUnableToDecryptSecureContentMsg(ctx);
			}
			else {
				addErrorMsg(ctx, Utils.getExceptionMsg(ex));
			}
		}
	}
}
