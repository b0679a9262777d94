/*
 * Builds the display properties of an FTP account from the JSON in its decrypted secure content.
 * Server, path, username and password form the first group, and provider details and phone numbers
 * form the second, followed by the comment. Each value that is read is also kept in a field of
 * this record. The catch block reports a failed decryption and any other failure as two different
 * messages.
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

public class FtpAccount extends OnePasswordRecord {
	private static final long serialVersionUID = 259344650175898148L;
	
	private String serverName;
	private String path;
	private String userName;
	private String password;
    private String providerName;
	private String providerWebsite;
    private String phoneNoLocal;
    private String phoneNoTollFree;
    
    
	@Override
	public int getIconResId() {
		return R.drawable.acct_ftp;
	}

	@Override
	public int getSmallIconResId() {
		return R.drawable.acct_ftp_small;
	}

	@Override
	protected int getKeyChainType() { 
		return 1; 
	}
	
	@Override
	public void initPropertiesList(Context ctx) {
		String secureContentDecrypted = getSecureContentDecryptedString(ctx);
		
		try {
			// An empty result or the sentinel string becomes an exception carrying that same text.
			// The catch block can then tell a decryption failure apart from a JSON error by its
			// message alone.
			if (TextUtils.isEmpty(secureContentDecrypted) || 
				secureContentDecrypted.equals("UNABLE_DECRYPT_SECURE_CONTENT")) throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
			
			JSONObject joSecureContent = new JSONObject(secureContentDecrypted);
			
			// group 1
			final List<RecordProperty> propertyGroup1 = new ArrayList<RecordProperty>();
			// Each key is read only when present, so a missing key leaves its field unchanged and
			// adds no property. Properties appear in the order the keys are tested.
			if (joSecureContent.has("server")) {
				serverName = joSecureContent.getString("server");
				propertyGroup1.add(new RecordProperty(Labels.SERVER, serverName));
			}
			if (joSecureContent.has("path")) {
				path = joSecureContent.getString("path");
				propertyGroup1.add(new RecordProperty(Labels.PATH, path));
			}
			if (joSecureContent.has("username")) {
				userName = joSecureContent.getString("username");
				propertyGroup1.add(new RecordProperty(Labels.USERNAME, userName));
			}
			if (joSecureContent.has("password")) {
				password = joSecureContent.getString("password");
				propertyGroup1.add(new RecordProperty(Labels.PASSWORD, password, RecordProperty.RECORD_PROPERTY_TYPE_PWD));
			}
			addPropertyGroupToList(propertyGroup1);

			// group 2
			final List<RecordProperty> propertyGroup2 = new ArrayList<RecordProperty>();
			if (joSecureContent.has("provider")) {
				providerName = joSecureContent.getString("provider");
				propertyGroup2.add(new RecordProperty(Labels.PROVIDER, providerName));
			}
			if (joSecureContent.has("providerWebsite")) {
				providerWebsite = joSecureContent.getString("providerWebsite");
				propertyGroup2.add(new RecordProperty(Labels.PROVIDER_WEBSITE, providerWebsite, RecordProperty.RECORD_PROPERTY_TYPE_LINK));
			}
			if (joSecureContent.has("phone_local")) {
				phoneNoLocal = joSecureContent.getString("phone_local");
				propertyGroup2.add(new RecordProperty(Labels.PHONE_LOCAL, phoneNoLocal, RecordProperty.RECORD_PROPERTY_TYPE_PHONE));
			}
			if (joSecureContent.has("phone_tollfree")) {
				phoneNoTollFree = joSecureContent.getString("phone_tollfree");
				propertyGroup2.add(new RecordProperty(Labels.PHONE_TOLL_FREE, phoneNoTollFree, RecordProperty.RECORD_PROPERTY_TYPE_PHONE));
			}
			// Nothing in the catch block withdraws group 1, which was handed to
			// addPropertyGroupToList before group 2 was read.
			addPropertyGroupToList(propertyGroup2);
			
			addCommentProperty(joSecureContent);
		}
		catch (Exception ex) {
			String exceptionMsg = ex.getMessage();
			// The comparison ignores case and skips a null message. Any other exception, such as
			// malformed JSON, goes to addErrorMsg with text from Utils.getExceptionMsg.
			if (!TextUtils.isEmpty(exceptionMsg) && exceptionMsg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT")) {
				addUnableToDecryptSecureContentMsg(ctx);
			}
			else {
				addErrorMsg(ctx, Utils.getExceptionMsg(ex));
			}
		}
	}
}
