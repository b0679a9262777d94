/*
 * Turns a BankAccount record's decrypted JSON into two property groups plus a comment. The first
 * group holds the account fields, ending with telephonePin, which is typed as a password. The
 * second holds the branch phone and address, typed as phone and address. Each group is handed to
 * addPropertyGroupToList as soon as it is filled, so the group order follows the call order.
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

public class BankAccount extends OnePasswordRecord {

	private static final long serialVersionUID = -8526282628555385626L;

	@Override
	public int getIconResId() {
		return R.drawable.wallet_bank;
	}
    @Override
    public int getSmallIconResId() {
        return R.drawable.wallet_bank_small;
    }

	@Override
	protected int getKeyChainType() {
		// Returns the same value as CreditCard and DriverLicense; the Airport, AmazonS3,
		// DatabaseRecord and EmailAccount records return 1.
		return 5;
	}

	@Override
	public void initPropertiesList(Context context)
	{   
	    String secureContentString = getSecureContentDecryptedString(context);
	    
	    try{
	        // The empty-or-sentinel check has to come before parsing. It turns a failed decryption
	        // into the sentinel exception instead of a JSON parse error.
	        if(TextUtils.isEmpty(secureContentString) || secureContentString.equals("UNABLE_DECRYPT_SECURE_CONTENT")){
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            }

	        JSONObject joSecureContent = new JSONObject(secureContentString);
	        List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
            addToPropertyGroup(propertyGroup,joSecureContent,"bankName",Labels.BANK_NAME);
            addToPropertyGroup(propertyGroup,joSecureContent,"owner",Labels.ACCOUNT_NAME);
            addToPropertyGroup(propertyGroup,joSecureContent,"accountType",Labels.TYPE);
            addToPropertyGroup(propertyGroup,joSecureContent,"routingNo",Labels.ROUTING_NUMBER);
            addToPropertyGroup(propertyGroup,joSecureContent,"accountNo",Labels.ACCOUNT_NO);
            addToPropertyGroup(propertyGroup,joSecureContent,"swift",Labels.SWIFT_CODE);
            addToPropertyGroup(propertyGroup,joSecureContent,"iban",Labels.IBAN_NUMBER);
            addToPropertyGroup(propertyGroup,joSecureContent,"telephonePin",Labels.PIN,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
            addPropertyGroupToList(propertyGroup);
            // A separate list is used so the branch fields form their own group after the first
            // one.
            List<RecordProperty> propertyGroup1 = new ArrayList<RecordProperty>();
            addToPropertyGroup(propertyGroup1,joSecureContent,"branchPhone",Labels.PHONE,RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
            addToPropertyGroup(propertyGroup1,joSecureContent,"branchAddress",Labels.ADDRESS,RecordProperty.RECORD_PROPERTY_TYPE_ADDRESS);
            addPropertyGroupToList(propertyGroup1);
	        addCommentProperty(joSecureContent);
	    }catch(Exception e){
	        // The first group has already been handed over by the time a later step fails, and
	        // this handler does not remove it. The decrypt-failure or error entry is added on top.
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
