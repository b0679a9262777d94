/*
 * Reads an instant messenger account from the decrypted JSON secure content into a single property
 * group, then adds the comment. The group holds account type, user name, password, server and
 * port. If the content cannot be decrypted or parsed, a message is added instead.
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

public class InstantMessenger extends OnePasswordRecord {
	private static final long serialVersionUID = -5217535297854992934L;

	@Override
	public int getIconResId() {
		return R.drawable.acct_instant_mgr;
	}

	@Override
	public int getSmallIconResId() {
		return R.drawable.acct_instant_mgr_small;
	}

	@Override
	protected int getKeyChainType() { 
		return 1; 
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
			addToPropertyGroup(propertyGroup1, joSecureContent, "account_type", Labels.ACCOUNT_TYPE);
			// The username key is labelled as a user name or email ID and given the email property
			// type, and the password key gets the password type. The remaining keys use the
			// shorter form of addToPropertyGroup without a type.
			addToPropertyGroup(propertyGroup1, joSecureContent, "username", Labels.USER_NAME_EMAIL_ID, RecordProperty.RECORD_PROPERTY_TYPE_EMAIL);
			addToPropertyGroup(propertyGroup1, joSecureContent, "password", Labels.PASSWORD, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addToPropertyGroup(propertyGroup1, joSecureContent, "server", Labels.SERVER);
			addToPropertyGroup(propertyGroup1, joSecureContent, "port", Labels.PORT);
			addPropertyGroupToList(propertyGroup1);
			
			addCommentProperty(joSecureContent);
		}
		catch (Exception ex) {
			final String exceptionMsg = ex.getMessage();
			// Only an exception whose message equals the sentinel, ignoring case, yields the
			// decryption message. All others go through Utils.getExceptionMsg.
			if (!TextUtils.isEmpty(exceptionMsg) && exceptionMsg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT")) {
				addUnableToDecryptSecureContentMsg(ctx);
			}
			else {
				addErrorMsg(ctx, Utils.getExceptionMsg(ex));
			}
		}
	}
}
