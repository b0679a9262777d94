/*
 * Builds the detail view of a driver's license record from its decrypted JSON. initPropertiesList
 * puts the holder and license fields into a single property group. It appends a combined expiry
 * value to that same group, then hands the group over and adds the comment property. The expiry is
 * built by hand from separate year and month keys because it is not a single JSON field. Decrypt
 * failures and other exceptions are caught and turned into message entries.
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

public class DriverLicense extends OnePasswordRecord {

	private static final long serialVersionUID = -7252141825102053561L;

	@Override
	public int getIconResId() {
		return R.drawable.wallet_driver_license;
	}
    @Override
    public int getSmallIconResId() {
        return R.drawable.wallet_driver_license_small;
    }

	@Override
	protected int getKeyChainType() {
		// Returns the same value as BankAccount and CreditCard.
		return 5;
	}

	@Override
	public void initPropertiesList(Context context)
	{   
	    String secureContentString = getSecureContentDecryptedString(context);
	    
	    try{
	        // An empty result or the decrypt sentinel is rethrown with the sentinel as its
	        // message, so the catch shows the decrypt-failure entry instead of a parse error.
	        if(TextUtils.isEmpty(secureContentString) || secureContentString.equals("UNABLE_DECRYPT_SECURE_CONTENT")){
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            }

	        JSONObject joSecureContent = new JSONObject(secureContentString);
	        List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
            addToPropertyGroup(propertyGroup,joSecureContent,"fullname",Labels.FULL_NAME);
            addToPropertyGroup(propertyGroup,joSecureContent,"address",Labels.ADDRESS);
            addToPropertyGroup(propertyGroup,joSecureContent,"sex",Labels.SEX);
            addToPropertyGroup(propertyGroup,joSecureContent,"height",Labels.HEIGHT);
            addToPropertyGroup(propertyGroup,joSecureContent,"number",Labels.NUMBER);
            addToPropertyGroup(propertyGroup,joSecureContent,"class",Labels.LICENSE_CLASS);
            addToPropertyGroup(propertyGroup,joSecureContent,"conditions",Labels.CONDITIONS);
            addToPropertyGroup(propertyGroup,joSecureContent,"state",Labels.STATE);
            addToPropertyGroup(propertyGroup,joSecureContent,"country",Labels.COUNTRY);
//            !!NOTE : affter formate the date, we should assign it to a property in order to display
            if (joSecureContent.has("expiry_date_yy")){
                // The expiry text is the year value, plus "-" and a two-digit month when
                // expiry_date_mm exists. A month of "3" becomes "03", giving "Y-03" for a year
                // value Y. Without a month key, the year is shown alone.
                String expiry_date_yy= joSecureContent.getString("expiry_date_yy");
                String expiry_date_mm = "";
                if (joSecureContent.has("expiry_date_mm")){
                    expiry_date_mm = joSecureContent.getString("expiry_date_mm");
                    if (expiry_date_mm.length() < 2){
                    	expiry_date_mm = "0"+expiry_date_mm;
                    }
                    expiry_date_yy = expiry_date_yy + "-" + expiry_date_mm;
                }
                // The expiry goes into the same group as the license fields, after country,
                // because the group is only handed over on the next line.
                propertyGroup.add(new RecordProperty(Labels.EXPIRY_DATE,expiry_date_yy));
            }
            // The group is handed over only after the expiry is added. Adding the expiry after
            // this call would leave it out of the group.
            addPropertyGroupToList(propertyGroup);
	        addCommentProperty(joSecureContent);
	    }catch(Exception e){
	        // An exception thrown after the group was handed over, for example in
	        // addCommentProperty, leaves the group in place and adds the message after it.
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
