/*
 * Builds the detail view of a database connection record from its decrypted JSON.
 * initPropertiesList makes three property groups: the database type alone, then host, port,
 * database name, user and password, then SID, alias and connection options. It then adds the
 * comment property. Only password is passed with the password type. An empty or failed decryption
 * and any parse error become message entries instead of exceptions.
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

public class DatabaseRecord extends OnePasswordRecord {

	private static final long serialVersionUID = 6358350870298916393L;

	@Override
	public int getIconResId() {
		return R.drawable.acct_database;
	}

    @Override
    public int getSmallIconResId() {
        return R.drawable.acct_database_small;
    }

	@Override
	protected int getKeyChainType() {
		// Returns the same value as Airport, AmazonS3 and EmailAccount.
		return 1;
	}

	@Override
	public void initPropertiesList(Context context)
	{   
		String secureContentString = getSecureContentDecryptedString(context);

		try{
		    // The decrypt call returns the sentinel string on failure. Throwing it as a message
		    // lets the catch tell a decryption failure apart from a JSON error.
		    if(TextUtils.isEmpty(secureContentString) || secureContentString.equals("UNABLE_DECRYPT_SECURE_CONTENT")){
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            }
			JSONObject joSecureContent = new JSONObject(secureContentString);
			List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup,joSecureContent,"database_type",Labels.DATABASE_TYPE);
			// A fresh list is made for each later group rather than reusing this one, so adds
			// meant for the next group never reach the list already handed over.
			addPropertyGroupToList(propertyGroup);
			//from here new section:
			propertyGroup = new ArrayList<RecordProperty>();
			addToPropertyGroup(propertyGroup,joSecureContent,"hostname",Labels.SERVER);
			addToPropertyGroup(propertyGroup,joSecureContent,"port",Labels.PORT);
			addToPropertyGroup(propertyGroup,joSecureContent,"database",Labels.DATABASE);
			addToPropertyGroup(propertyGroup,joSecureContent,"userName",Labels.USERNAME);
			addToPropertyGroup(propertyGroup,joSecureContent,"password",Labels.PASSWORD,RecordProperty.RECORD_PROPERTY_TYPE_PWD);
			addPropertyGroupToList(propertyGroup);
			//from here new section:
			propertyGroup = new ArrayList<RecordProperty>();
			// This group is added even when none of its keys are present, after the connection
			// group and before the comment.
			addToPropertyGroup(propertyGroup,joSecureContent,"sid",Labels.SID);
			addToPropertyGroup(propertyGroup,joSecureContent,"alias",Labels.ALIAS);
			addToPropertyGroup(propertyGroup,joSecureContent,"options",Labels.CONNECTION_OPTION);
			addPropertyGroupToList(propertyGroup);
			addCommentProperty(joSecureContent);
		}catch(Exception e){
		    String errorMsg = e.getMessage();
            // The comparison ignores case. Anything other than the sentinel message goes to
            // addErrorMsg, and groups already added stay in place.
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
