/*
 * Record for a US social security number. initPropertiesList decrypts the secure content through
 * the superclass and reads name and number from its JSON into one property group. It then adds the
 * comment. Any failure adds a message instead of leaving the method.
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
/// SsnUS
///////////////////////////////////////////////////////////////////////////////
public class SsnUS extends OnePasswordRecord {
	private static final long serialVersionUID = 2038998696249808285L;
	private String name;
	private String number;
	
	@Override
	public int getIconResId() {
		return R.drawable.wallet_ssn;
	}
	
	@Override
	public int getSmallIconResId() {
		return R.drawable.wallet_ssn_small;
	}
	
	@Override
	protected int getKeyChainType() {
		// Returns the same keychain type as Rewards.
		return 5;
	}
	
	/**
	 * Shows one group with name and number, followed by the comment.
	 */
	@Override
    public void initPropertiesList(Context context){
        // The result can be empty or the sentinel text instead of JSON; both are checked below.
        String secureContent = getSecureContentDecryptedString(context);
        
        try{
            // An empty or sentinel decrypt result is rethrown with the sentinel text so the catch
            // block shows the decrypt message.
            if (TextUtils.isEmpty(secureContent) || secureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            
            JSONObject joSecureContent = new JSONObject(secureContent);            
            List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();            
            addToPropertyGroup(propertyGroup, joSecureContent, "name", Labels.NAME);
            // The number gets the password property type, unlike the name.
            addToPropertyGroup(propertyGroup, joSecureContent, "number", Labels.NUMBER, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
            // The group is added before the comment, so the comment appears after name and number.
            addPropertyGroupToList(propertyGroup);
            
            addCommentProperty(joSecureContent);
        }catch(Exception ex)
        {
            String msg = ex.getMessage();
            // Any other exception, including a JSON parse failure, shows its text through the
            // generic error.
            if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
                addUnableToDecryptSecureContentMsg(context);
            else
                addErrorMsg(context, Utils.getExceptionMsg(ex));
        }
    }
}
