/*
 * Builds the display properties of a Unix server account, key chain type 1, from its decrypted
 * JSON content. initPropertiesList fills three groups in order: login URL, username and password;
 * admin console URL, username and password; then name, website, support URL and support phone,
 * followed by the comment. Links, passwords and phone numbers are tagged with their property
 * types, and failures are shown as message properties rather than thrown.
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

//////////////////////////////////////////////////////////////////////////////
/// UnixServer
///////////////////////////////////////////////////////////////////////////////
public class UnixServer extends OnePasswordRecord {

	private static final long serialVersionUID = -8902751360580644841L;
	
	@Override
	public int getIconResId() {
		return R.drawable.acct_unix_server;
	}
	
	@Override
	public int getSmallIconResId() {
		return R.drawable.acct_unix_server_small;
	}
	
	@Override
	protected int getKeyChainType() {
		return 1;
	}
	
	@Override
    public void initPropertiesList(Context context){
        String secureContent = getSecureContentDecryptedString(context);
        
        try{
            // An empty result and the decrypt helper's sentinel string are both thrown with the
            // sentinel message so the catch block can show the cannot-decrypt text for them.
            if (TextUtils.isEmpty(secureContent) || secureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            
            JSONObject joSecureContent = new JSONObject(secureContent);
            List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
            
            // Each call names the JSON key and the label; the optional last argument sets how the
            // value is treated, here as a link.
            addToPropertyGroup(propertyGroup, joSecureContent, "url", Labels.URL, RecordProperty.RECORD_PROPERTY_TYPE_LINK);
            addToPropertyGroup(propertyGroup, joSecureContent, "username", Labels.USERNAME);
            addToPropertyGroup(propertyGroup, joSecureContent, "password", Labels.PASSWORD, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
            
            addPropertyGroupToList(propertyGroup);            
            
            // A fresh list per block keeps the admin console rows apart from the login block just
            // handed over.
            propertyGroup = new ArrayList<RecordProperty>();
            addToPropertyGroup(propertyGroup, joSecureContent, "admin_console_url", Labels.ADM_CONSOLE_URL, RecordProperty.RECORD_PROPERTY_TYPE_LINK);
            addToPropertyGroup(propertyGroup, joSecureContent, "admin_console_username", Labels.ADM_CONSOLE_USERNAME);
            addToPropertyGroup(propertyGroup, joSecureContent, "admin_console_password", Labels.ADM_CONSOLE_PWD, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
            addPropertyGroupToList(propertyGroup);
            
            propertyGroup = new ArrayList<RecordProperty>();
            addToPropertyGroup(propertyGroup, joSecureContent, "name", Labels.NAME);
            addToPropertyGroup(propertyGroup, joSecureContent, "website", Labels.WEBSITE, RecordProperty.RECORD_PROPERTY_TYPE_LINK);
            addToPropertyGroup(propertyGroup, joSecureContent, "support_contact_url", Labels.SUPPORT_URL, RecordProperty.RECORD_PROPERTY_TYPE_LINK);
            addToPropertyGroup(propertyGroup, joSecureContent, "support_contact_phone", Labels.SUPPORT_PHONE, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
            
            addPropertyGroupToList(propertyGroup);

            // Added after the three groups so the comment shows last.
            addCommentProperty(joSecureContent);
            
        }catch(Exception ex)
        {
            String msg = ex.getMessage();
            // The sentinel message, compared without regard to case, selects the cannot-decrypt
            // text; every other exception becomes a generic error message.
            if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
                addUnableToDecryptSecureContentMsg(context);
            else
                addErrorMsg(context, Utils.getExceptionMsg(ex));
        }
    }
}
