/*
 * Builds the single property group of this account type from its decrypted JSON secure content,
 * followed by the comment. The group holds the username, the password, a security question and its
 * answer. Decryption failures and parsing errors are caught and turned into messages.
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

public class Itunes extends OnePasswordRecord {
	private static final long serialVersionUID = -6102644469281608594L;

	@Override
	public int getIconResId() {
		return R.drawable.acct_itunes;
	}

	@Override
	public int getSmallIconResId() {
		return R.drawable.acct_itunes_small;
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
			// The JSON key is "username", but it is displayed under Labels.APPLE_ID, so the stored
			// key name and its label differ.
			addToPropertyGroup(propertyGroup1, joSecureContent, "username", Labels.APPLE_ID);
			addToPropertyGroup(propertyGroup1, joSecureContent, "password", Labels.PASSWORD, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addToPropertyGroup(propertyGroup1, joSecureContent, "question", Labels.SECURITY_QUESTION);
			// The security answer gets the password property type, like the password, while the
			// question stays plain text.
			addToPropertyGroup(propertyGroup1, joSecureContent, "answer", Labels.SECURITY_ANSWER, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addPropertyGroupToList(propertyGroup1);
			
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
