/*
 * Builds the detail view of an AmazonS3 record from its decrypted JSON. initPropertiesList puts
 * five keys into a single property group and then adds the comment property. email is typed as an
 * email property, and password and access_key are typed as password properties. Decryption
 * failures and other exceptions become message entries instead of propagating.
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

public class AmazonS3 extends OnePasswordRecord {

	private static final long serialVersionUID = -5606847335515076108L;

	@Override
	public int getIconResId() {
		return R.drawable.acct_amazon;
	}
    @Override
    public int getSmallIconResId() {
    	return R.drawable.acct_amazon_small;
    }

	@Override
    protected int getKeyChainType() {
        return 1;
    }

	@Override
	public void initPropertiesList(Context context)
	{		
	    String secureContentString = getSecureContentDecryptedString(context);
	    
		try{
			// An empty string or the decrypt sentinel becomes an exception whose message is that
			// sentinel. The catch below then adds the decrypt-failure entry rather than a generic
			// error.
			if(TextUtils.isEmpty(secureContentString) || secureContentString.equals("UNABLE_DECRYPT_SECURE_CONTENT")){
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            }
			JSONObject joSecureContent = new JSONObject(secureContentString);
			List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup,joSecureContent,"path",Labels.PATH);
			addToPropertyGroup(propertyGroup,joSecureContent,"email",Labels.EMAIL, RecordProperty.RECORD_PROPERTY_TYPE_EMAIL);
			addToPropertyGroup(propertyGroup,joSecureContent,"password",Labels.PASSWORD,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addToPropertyGroup(propertyGroup,joSecureContent,"access_key_id",Labels.ACCESS_KEY_ID);
			// access_key_id is shown as plain text, but access_key gets the password type.
			addToPropertyGroup(propertyGroup,joSecureContent,"access_key",Labels.ACCESS_KEY,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addPropertyGroupToList(propertyGroup);
			
			addCommentProperty(joSecureContent);
			
		}catch(Exception e){
			String errorMsg = e.getMessage();
			// Any exception without the sentinel message, such as malformed JSON, falls through to
			// addErrorMsg with the text from Utils.getExceptionMsg.
			if(!TextUtils.isEmpty(errorMsg) && errorMsg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT")){
                addUnableToDecryptSecureContentMsg(context);
            }
            else {
                addErrorMsg(context, Utils.getExceptionMsg(e));
            }
		}
	}

}
