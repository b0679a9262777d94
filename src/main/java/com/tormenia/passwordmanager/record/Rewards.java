/*
 * Builds the display properties of a rewards-program record from its decrypted secure content,
 * with fixed icons and key chain type 5. initPropertiesList parses the content as JSON and fills
 * two property groups through the inherited helpers: company, member, membership number and a PIN
 * shown as a password, then an extra number, a composed membership-since value, two phone numbers
 * and a website, with the comment last. Any failure is shown as a message property instead of
 * being thrown.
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
/// Rewards
///////////////////////////////////////////////////////////////////////////////
public class Rewards extends OnePasswordRecord {
	private static final long serialVersionUID = 4720723374289974024L;
	
	@Override
	public int getIconResId() {
		return R.drawable.wallet_rewards;
	}
	
	@Override
	public int getSmallIconResId() {
		return R.drawable.wallet_rewards_small;
	}
	
	@Override
	protected int getKeyChainType() {
		return 5;
	}
	
	@Override
    public void initPropertiesList(Context context){
        String secureContent = getSecureContentDecryptedString(context);
        
        try{
            // The decrypt helper can return this sentinel string in place of content, so both it
            // and an empty result are thrown as an exception carrying the sentinel, which lets the
            // catch block tell them apart from JSON errors.
            if (TextUtils.isEmpty(secureContent) || secureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            
            JSONObject joSecureContent = new JSONObject(secureContent);
            List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
            
            addToPropertyGroup(propertyGroup, joSecureContent, "company_name", Labels.COMPANY);
            addToPropertyGroup(propertyGroup, joSecureContent, "member_name", Labels.MEMBER_NAME);
            addToPropertyGroup(propertyGroup, joSecureContent, "membership_no", Labels.MEMBERSHIP_NO);
            addToPropertyGroup(propertyGroup, joSecureContent, "pin", Labels.PIN, RecordProperty.RECORD_PROPERTY_TYPE_PWD);
            
            // The finished group is handed over here and a new list is made next, so the second
            // block never shares rows with the first.
            addPropertyGroupToList(propertyGroup);
            
            propertyGroup = new ArrayList<RecordProperty>();
            addToPropertyGroup(propertyGroup, joSecureContent, "additional_no", Labels.MEMBERSHIP_NO_ADDITIONAL);
            // The value is built only from parts present in the order year, month, day: a day
            // without a month is ignored, and without a year no membership-since row is added at
            // all.
            if (joSecureContent.has("member_since_yy")){
                String d = joSecureContent.getString("member_since_yy");
                if (joSecureContent.has("member_since_mm")){
                    String mm = joSecureContent.getString("member_since_mm");
                    // One-character parts get a leading zero, so month "3" and day "7" give
                    // year-03-07; longer values are kept unchanged, and an empty part becomes "0".
                    if (mm.length() < 2)
                        mm = "0" + mm;
                    d += "-" + mm;
                    if (joSecureContent.has("member_since_dd")){
                        String dd = joSecureContent.getString("member_since_dd");
                        if (dd.length() < 2)
                            dd = "0" + dd;
                        
                        d += "-" + dd;
                    }
                }
                
                propertyGroup.add(new RecordProperty(Labels.MEMBERSHIP_SINCE, d));
            }
            addToPropertyGroup(propertyGroup, joSecureContent, "customer_service_phone", Labels.PHONE_CUST_SERVICE, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
            addToPropertyGroup(propertyGroup, joSecureContent, "reservations_phone", Labels.PHONE_RESERVATIONS, RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
            addToPropertyGroup(propertyGroup, joSecureContent, "website", Labels.WEBSITE, RecordProperty.RECORD_PROPERTY_TYPE_LINK);
                       
            addPropertyGroupToList(propertyGroup);
            // Added after both groups so the comment shows last.
            addCommentProperty(joSecureContent);
        }catch(Exception ex)
        {
            String msg = ex.getMessage();
            // Only the sentinel message, compared without regard to case, selects the
            // cannot-decrypt text; JSON errors and anything else become a generic error message.
            if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
                addUnableToDecryptSecureContentMsg(context);
            else
                addErrorMsg(context, Utils.getExceptionMsg(ex));
        }
    }
}
