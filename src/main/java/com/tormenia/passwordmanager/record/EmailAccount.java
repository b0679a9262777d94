/*
 * Builds the detail view of an email account record from its decrypted JSON, as three property
 * groups plus a comment. The first group is filled from pop_ keys and the second from smtp_ keys.
 * The third holds provider details, with the website typed as a link and the phones typed as
 * phone. Both password keys use the password type. An empty or failed decryption and any other
 * exception are caught and shown as message entries.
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

public class EmailAccount extends OnePasswordRecord {

	private static final long serialVersionUID = -8222567890968781172L;

	@Override
	public int getIconResId() {
		return R.drawable.acct_email;
	}
    @Override
    public int getSmallIconResId() {
        return R.drawable.acct_email_small;
    }

	@Override
	protected int getKeyChainType() {
		// Returns the same value as Airport, AmazonS3 and DatabaseRecord.
		return 1;
	}

	@Override
	public void initPropertiesList(Context context)
	{   
		String secureContentString = getSecureContentDecryptedString(context);
		
		try{
		    // The sentinel returned on decrypt failure, or an empty result, is thrown with that
		    // exact message. The catch block checks for it to choose the decrypt-failure entry.
		    if(TextUtils.isEmpty(secureContentString) || secureContentString.equals("UNABLE_DECRYPT_SECURE_CONTENT")){
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            }

			JSONObject joSecureContent = new JSONObject(secureContentString);
			List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
			// The pop_ and smtp_ groups reuse the labels SERVER, PORT, USERNAME, PASSWORD,
			// USES_SSL and AUTHENTICATION_METHOD. Only the split into separate groups keeps the
			// two key sets apart.
			addToPropertyGroup(propertyGroup,joSecureContent,"pop_type",Labels.TYPE);
			addToPropertyGroup(propertyGroup,joSecureContent,"pop_username",Labels.USERNAME);
			addToPropertyGroup(propertyGroup,joSecureContent,"pop_server",Labels.SERVER);
			addToPropertyGroup(propertyGroup,joSecureContent,"pop_port",Labels.PORT);
			addToPropertyGroup(propertyGroup,joSecureContent,"pop_password",Labels.PASSWORD,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addToPropertyGroup(propertyGroup,joSecureContent,"pop_use_ssl",Labels.USES_SSL);
			addToPropertyGroup(propertyGroup,joSecureContent,"pop_authentication",Labels.AUTHENTICATION_METHOD);
			addPropertyGroupToList(propertyGroup);
			
			// A new list is made instead of clearing the old one, because the previous list has
			// already been passed to addPropertyGroupToList.
			propertyGroup = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup,joSecureContent,"smtp_server",Labels.SERVER);
			addToPropertyGroup(propertyGroup,joSecureContent,"smtp_port",Labels.PORT);
			addToPropertyGroup(propertyGroup,joSecureContent,"smtp_username",Labels.USERNAME);
			addToPropertyGroup(propertyGroup,joSecureContent,"smtp_password",Labels.PASSWORD,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addToPropertyGroup(propertyGroup,joSecureContent,"smtp_use_ssl",Labels.USES_SSL);
			addToPropertyGroup(propertyGroup,joSecureContent,"smtp_authentication",Labels.AUTHENTICATION_METHOD);
			addPropertyGroupToList(propertyGroup);
			
			// The provider group comes last, so its contact fields follow both server groups and
			// come before the comment.
			propertyGroup = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup,joSecureContent,"provider",Labels.PROVIDER);
			addToPropertyGroup(propertyGroup,joSecureContent,"provider_website",Labels.PROVIDER_WEBSITE,RecordProperty.RECORD_PROPERTY_TYPE_LINK);
			addToPropertyGroup(propertyGroup,joSecureContent,"phone_local",Labels.PHONE_LOCAL,RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
			addToPropertyGroup(propertyGroup,joSecureContent,"phone_tollfree",Labels.PHONE_TOLL_FREE,RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
			addPropertyGroupToList(propertyGroup);
			
			addCommentProperty(joSecureContent);
		}catch(Exception e){
		    // Groups handed over before a failure are not removed. Only the sentinel message,
		    // compared without regard to case, leads to the decrypt-failure entry, and everything
		    // else goes to addErrorMsg.
		    String errorMsg = e.getMessage();
            if(!TextUtils.isEmpty(errorMsg) && errorMsg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
            {
                addUnableToDecryptSecureContentMsg(context);
            }
            else {
                addErrorMsg(context, Utils.getExceptionMsg(e));
            }
		}
	}

}
