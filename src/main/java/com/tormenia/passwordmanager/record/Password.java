/*
 * Shows a password item. The list entry's second line is the stored location when there is one.
 * initPropertiesList decrypts the payload into a single password-typed row plus a notes group, and
 * handles errors the same way as Passport.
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

public class Password extends OnePasswordRecord
{
	private static final long serialVersionUID = -7365925433053126266L;

	public int getIconResId()
	{
		return R.drawable.password;
	}
	
	@Override
	public int getSmallIconResId()
	{
		return R.drawable.password_small;
	}
	
	@Override
	public String getDisplayListStrLine2()
	{
		// mLocation comes from init or loadRecord; when it is empty, the line falls back to the
		// type's display text.
		if (!TextUtils.isEmpty(mLocation))
		{
			return mLocation;
		}
		else
		{
			return super.getDisplayListStrLine2();
		}
	}
	
	@Override
	protected int getKeyChainType()
	{
		return 6;
	}
	
	@Override
	public void initPropertiesList(Context context)
	{
		String decryptedSecureContent = getSecureContentDecryptedString(context);
		
		try
		{
			if(TextUtils.isEmpty(decryptedSecureContent) || decryptedSecureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
			{
				throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
			}
			JSONObject secureContentObj = new JSONObject(decryptedSecureContent);		
			 
			List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();			
			
			// Uses the password row type rather than the standard one.
			addToPropertyGroup(propertyGroup, secureContentObj, "password", Labels.PASSWORD, RecordProperty.RECORD_PROPERTY_TYPE_PWD);				

			//Add the property group.
			addPropertyGroupToList(propertyGroup);
			
			//Comments.
			addCommentProperty(secureContentObj);
			
			
		}
		catch (Exception e)
		{
			// A sentinel message, matched ignoring case, selects the decryption row; any other
			// exception shows its text, and both paths clear the groups already built.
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
