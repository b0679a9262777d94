/*
 * Builds the detail view of an Airport record from its decrypted secure content.
 * initPropertiesList decrypts the record's JSON and turns eight named keys into one property
 * group, then adds the comment property. Three of those keys are passed with the password property
 * type. An empty or failed decryption, and any other exception, are caught and turned into a
 * message entry, so nothing is thrown to the caller.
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

public class Airport extends OnePasswordRecord {

	private static final long serialVersionUID = -5063142103347747921L;
	
	@Override
	protected int getKeyChainType() {
		// Returns the same value as AmazonS3, DatabaseRecord and EmailAccount; BankAccount,
		// CreditCard and DriverLicense return 5.
		return 1;
	}
	
	@Override
	public int getIconResId() {
		return R.drawable.acct_airport;
	}
    @Override
    public int getSmallIconResId() {
        return R.drawable.acct_airport_small;
    }


	@Override
	public void initPropertiesList(Context context)
	{   
	    String secureContentString = getSecureContentDecryptedString(context);
	    
	    try{
	        // The decrypt call reports failure by returning the sentinel text. An empty result or
	        // that sentinel is turned into an exception carrying the same text, and the catch
	        // block matches on it to choose the decrypt-failure message.
	        if(TextUtils.isEmpty(secureContentString) || secureContentString.equals("UNABLE_DECRYPT_SECURE_CONTENT")){
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            }

	        JSONObject joSecureContent = new JSONObject(secureContentString);
	        List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
	        addToPropertyGroup(propertyGroup,joSecureContent,"name",Labels.BASE_STATION_NAME);
	        addToPropertyGroup(propertyGroup,joSecureContent,"password",Labels.BASE_STATION_PWD,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
	        addToPropertyGroup(propertyGroup,joSecureContent,"server",Labels.SERVER_IP_ADDRESS);
	        addToPropertyGroup(propertyGroup,joSecureContent,"airport_id",Labels.AIR_PORT_ID);
	        addToPropertyGroup(propertyGroup,joSecureContent,"network_name",Labels.NETWORK_NAME);
	        addToPropertyGroup(propertyGroup,joSecureContent,"wireless_security",Labels.WIRELESS_SECURITY);
	        addToPropertyGroup(propertyGroup,joSecureContent,"wireless_password",Labels.WIRELESS_NETWORK_PWD,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
	        addToPropertyGroup(propertyGroup,joSecureContent,"disk_password",Labels.ATTACHED_STORAGE_PWD,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
	        addPropertyGroupToList(propertyGroup);
	        
	        addCommentProperty(joSecureContent);
	    }catch(Exception e){
	        String errorMsg = e.getMessage();
	        // The message match ignores case. Any other exception goes to the generic error path,
	        // for example the JSONException that new JSONObject throws on malformed text.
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
