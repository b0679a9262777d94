/*
 * Shows a passport item. initPropertiesList decrypts the payload, parses it as JSON and builds one
 * group of identity rows, including three dates assembled from separate year, month and day
 * fields, followed by a notes group. Any failure, including failed decryption, replaces all groups
 * with a single ERROR row.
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

public class Passport extends OnePasswordRecord
{
	private static final long serialVersionUID = -7365925433053126266L;

	public int getIconResId()
	{
		return R.drawable.wallet_passport;
	}
	
	@Override
	public int getSmallIconResId()
	{
		return R.drawable.wallet_passport_small;
	}
	
	/**
	 * This is the code that belongsToKeyChainType compares against for this record type.
	 */
	@Override
	protected int getKeyChainType()
	{
		return 5;
	}
	
	@Override
	public void initPropertiesList(Context context)
	{
		String decryptedSecureContent = getSecureContentDecryptedString(context);
		
		try
		{
			// Turns empty or sentinel output into an exception whose message is the sentinel, so
			// the catch block below chooses the decryption message.
			if(TextUtils.isEmpty(decryptedSecureContent) || decryptedSecureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
			{
				throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
			}
			
			JSONObject secureContentObj = new JSONObject(decryptedSecureContent);
			
			List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();			
			
			addToPropertyGroup(propertyGroup, secureContentObj, "type", Labels.TYPE);				
			addToPropertyGroup(propertyGroup, secureContentObj, "issuing_country", Labels.ISSUING_COUNTRY);				
			addToPropertyGroup(propertyGroup, secureContentObj, "number", Labels.NUMBER);		
			addToPropertyGroup(propertyGroup, secureContentObj, "fullname", Labels.FULL_NAME);		
			
			addToPropertyGroup(propertyGroup, secureContentObj, "sex", Labels.SEX);		
			addToPropertyGroup(propertyGroup, secureContentObj, "nationality", Labels.NATIONALITY);		
			addToPropertyGroup(propertyGroup, secureContentObj, "issuing_authority", Labels.ISSUING_AUTHORITY);		
			
			//Birthdate...
			if(secureContentObj.has("birthdate_yy"))
			{
				String birthdateYear = secureContentObj.getString("birthdate_yy");				
				
				if(secureContentObj.has("birthdate_mm"))
				{
					String birthdateMon = secureContentObj.getString("birthdate_mm");
					
					if(birthdateMon.length() < 2)
					{
						birthdateMon = "0" + birthdateMon;
					}
					
					birthdateYear += "-" + birthdateMon;
					
					if(secureContentObj.has("birthdate_dd"))
					{
						String birthdateDay = secureContentObj.getString("birthdate_dd");
						if(birthdateDay.length() < 2)
						{
							birthdateDay = "0" + birthdateDay;
						}
						
						birthdateYear += "-" + birthdateDay;
						
					}
				}
				
				propertyGroup.add(new RecordProperty(Labels.BIRTH_DATE, birthdateYear));				
				
			}	
			
			addToPropertyGroup(propertyGroup, secureContentObj, "birthplace", Labels.BIRTH_PLACE);							
			
			//Issue Date...
			if(secureContentObj.has("issue_date_yy"))
			{
				String issueDateYear = secureContentObj.getString("issue_date_yy");				
				
				if(secureContentObj.has("issue_date_mm"))
				{
					String issueDateMon = secureContentObj.getString("issue_date_mm");
					
					if(issueDateMon.length() < 2)
					{
						issueDateMon = "0" + issueDateMon;
					}
					
					issueDateYear += "-" + issueDateMon;
					
					if(secureContentObj.has("issue_date_dd"))
					{
						String issueDateDay = secureContentObj.getString("issue_date_dd");
						if(issueDateDay.length() < 2)
						{
							issueDateDay = "0" + issueDateDay;
						}
						
						issueDateYear += "-" + issueDateDay;
						
					}
				}
				
				propertyGroup.add(new RecordProperty(Labels.ISSUED_DATE, issueDateYear));				
				
			}	
			
			//Expiry Date...
			if(secureContentObj.has("expiry_date_yy"))
			{
				String expiryDateYear = secureContentObj.getString("expiry_date_yy");				
				
				if(secureContentObj.has("expiry_date_mm"))
				{
					String expiryDateMon = secureContentObj.getString("expiry_date_mm");
					
					if(expiryDateMon.length() < 2)
					{
						expiryDateMon = "0" + expiryDateMon;
					}
					
					expiryDateYear += "-" + expiryDateMon;
					
					if(secureContentObj.has("expiry_date_dd"))
					{
						String expiryDateDay = secureContentObj.getString("expiry_date_dd");
						if(expiryDateDay.length() < 2)
						{
							expiryDateDay = "0" + expiryDateDay;
						}
						
						expiryDateYear += "-" + expiryDateDay;
						
					}
				}
				
				propertyGroup.add(new RecordProperty(Labels.EXPIRY_DATE, expiryDateYear));				
				
			}
			
			
			//Add the property group.
			addPropertyGroupToList(propertyGroup);
			
			//Comments.
			addCommentProperty(secureContentObj);
		}
		catch(Exception e)
		{
			// An exception here, even one raised after the first group was added, clears every
			// group through the error helpers, so a partly built list is never shown. A message
			// matching the sentinel, ignoring case, selects the decryption row; any other message
			// is shown as the error text.
			String eMsnStr = e.getMessage();
			if(!TextUtils.isEmpty(eMsnStr) && eMsnStr.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
			{
				addUnableToDecryptSecureContentMsg(context);
			}
			else
			{
				addErrorMsg(context, Utils.getExceptionMsg(e));
			}
		}
	}
}
