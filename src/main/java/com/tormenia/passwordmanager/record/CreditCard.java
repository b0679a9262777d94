package com.tormenia.passwordmanager.record;

import android.content.Context;
import android.text.TextUtils;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.support.Labels;
import com.tormenia.passwordmanager.support.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CreditCard extends OnePasswordRecord {

	private static final long serialVersionUID = -5957273594408792634L;
	/**
	 * This is the display name from the string resource "CreditCard_" plus type, or the raw type
	 * if that lookup throws. It stays null until initPropertiesList finds a type key.
	 */
	private String cardTypeName;
	/**
	 * Raw type value from the JSON. getIconResId uses it to pick a brand icon.
	 */
	private String type;

	@Override
	public int getIconResId() {
		int resId = R.drawable.wallet_ccard_generic;
		if(!TextUtils.isEmpty(type)){
			// Matching ignores case, so "VISA" gets the visa icon. Any value other than mc, visa
			// or discover, and a null or empty type, keeps the generic card drawable.
			if(type.equalsIgnoreCase("mc")){
				resId = R.drawable.wallet_ccard_mastercard;
			}else if(type.equalsIgnoreCase("visa")){
				resId = R.drawable.wallet_ccard_visa;
			}else if(type.equalsIgnoreCase("discover")){
				resId = R.drawable.wallet_ccard_discover;
			}
		}
		return resId;
	}
    @Override
    public int getSmallIconResId() {
        return R.drawable.wallet_ccard_small;
    }

	@Override
	protected int getKeyChainType() {
		return 5;
	}
	
	@Override
	public String getDisplayListStrLine2(){
		// When no card type name is set, the superclass's second list line is used.
		if(TextUtils.isEmpty(cardTypeName)){
			return super.getDisplayListStrLine2();
		}else{
			return cardTypeName;
		}
	}

    @Override
    public void initPropertiesList(Context context)
    {   
        // The property list is only filled when it is empty. A second call on a record that is
        // already built adds nothing and leaves type and cardTypeName as they are.
        if (mPropertiesGroupList.size()<=0){
                    String secureContentString = getSecureContentDecryptedString(context);

                    try{
                        if(TextUtils.isEmpty(secureContentString) || secureContentString.equals("UNABLE_DECRYPT_SECURE_CONTENT")){
                            throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
                        }

                        JSONObject joSecureContent = new JSONObject(secureContentString);
                        List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
                        // The cardholder and type are added directly rather than through
                        // addToPropertyGroup. Each has() check lets a missing key simply skip its
                        // property.
                        if(joSecureContent.has("cardholder")){
                            propertyGroup.add(new RecordProperty(Labels.CARDHOLDER_NAME,joSecureContent.getString("cardholder")));
                        }
                        if(joSecureContent.has("type")){
                            type = joSecureContent.getString("type");
                            try{
                            	// For type "visa" this looks up "CreditCard_visa". If the lookup
                            	// throws, the raw type is logged and used as both the shown type
                            	// and the list line.
                            	cardTypeName= Utils.getResourceString("CreditCard_"+type,context);
                            }catch (Exception ex) {
								Utils.logMsg("ERROR: undefinedCCType:"+type);
								cardTypeName=type;
							}
                            propertyGroup.add(new RecordProperty(Labels.TYPE,cardTypeName));
                        }
                        
                        addToPropertyGroup(propertyGroup,joSecureContent,"ccnum",Labels.NUMBER);
                        addToPropertyGroup(propertyGroup,joSecureContent,"cvv",Labels.VERIFICATION_NUMBER,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
                        
                        if (joSecureContent.has("expiry_yy")){
                            String expiry_yy = joSecureContent.getString("expiry_yy");
                            String expiry_mm = "";
                            if (joSecureContent.has("expiry_mm")){
                                expiry_mm = joSecureContent.getString("expiry_mm");
                                // A single-digit month is padded, so a month of "7" becomes "07"
                                // and a year value Y gives "Y-07". An empty month becomes "0", and
                                // a missing month leaves the year alone.
                                if (expiry_mm.length() < 2){
                                    expiry_mm = "0"+expiry_mm;
                                }
                                expiry_yy = expiry_yy + "-" + expiry_mm;
                            }
                            propertyGroup.add(new RecordProperty(Labels.EXPIRY_DATE,expiry_yy));
                        }
                        
                        // This builds the same year-month text as the expiry above, from the
                        // validFrom_ keys.
                        if (joSecureContent.has("validFrom_yy")){
                            String validFrom_yy = joSecureContent.getString("validFrom_yy");
                            String validFrom_mm = "";
                            if (joSecureContent.has("validFrom_mm")){
                                validFrom_mm = joSecureContent.getString("validFrom_mm");
                                if (validFrom_mm.length() < 2){
                                    validFrom_mm = "0"+validFrom_mm;
                                }
                                validFrom_yy = validFrom_yy + "-" + validFrom_mm;
                            }
                            propertyGroup.add(new RecordProperty(Labels.VALID_FROM,validFrom_yy));
                        }
                        
                        // The first group holds cardholder, type, number, CVV and dates. The
                        // second holds the issuer contacts, and the third holds the PIN and
                        // limits.
                        addPropertyGroupToList(propertyGroup);
                        List<RecordProperty> propertyGroup1 = new ArrayList<RecordProperty>();
                        addToPropertyGroup(propertyGroup1,joSecureContent,"bank",Labels.ISSUING_BANK);
                        addToPropertyGroup(propertyGroup1,joSecureContent,"phoneLocal",Labels.PHONE_LOCAL,RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
                        addToPropertyGroup(propertyGroup1,joSecureContent,"phoneTollFree",Labels.PHONE_TOLL_FREE,RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
                        addToPropertyGroup(propertyGroup1,joSecureContent,"phoneIntl",Labels.PHONE_INTERNATIONAL,RecordProperty.RECORD_PROPERTY_TYPE_PHONE);
                        addToPropertyGroup(propertyGroup1,joSecureContent,"website",Labels.WEBSITE,RecordProperty.RECORD_PROPERTY_TYPE_LINK);
                        addPropertyGroupToList(propertyGroup1);
                        List<RecordProperty> propertyGroup2 = new ArrayList<RecordProperty>();
                        addToPropertyGroup(propertyGroup2,joSecureContent,"pin",Labels.PIN,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
                        addToPropertyGroup(propertyGroup2,joSecureContent,"creditLimit",Labels.CREDIT_LIMIT);
                        addToPropertyGroup(propertyGroup2,joSecureContent,"cashLimit",Labels.CASH_WITHDRAWAL_LIMIT);
                        addToPropertyGroup(propertyGroup2,joSecureContent,"interest",Labels.INTEREST_RATE);
                        addToPropertyGroup(propertyGroup2,joSecureContent,"issuenumber",Labels.ISSUE_NUMBER);
                        addPropertyGroupToList(propertyGroup2);

                        addCommentProperty(joSecureContent);
                    }catch(Exception e){
                        // Groups that were already handed over before an exception stay in the
                        // list. This also makes the list non-empty, so later calls skip the
                        // rebuild.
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
}
