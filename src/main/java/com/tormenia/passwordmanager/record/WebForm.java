/*
 * Represents a saved web login form: it shows the form's URL, username and password, optional
 * extra named fields, and keeps a copy of the whole secure content for auto-login.
 * initPropertiesList parses the decrypted JSON, takes mLocation from htmlAction when empty, stores
 * mHtmlMethod and walks the fields array; it has to run before getAutologinSecureContentsString or
 * getHtmlMethod can return stored values. The auto-login copy is encrypted with the key held in
 * EncryptionDataObject.mObf when one is set, and getAutologinSecureContentsString reverses that.
 * The list's second line shows only the host taken from mLocationDomain.
 */
package com.tormenia.passwordmanager.record;

import android.content.Context;
import android.text.TextUtils;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.EncryptionMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.support.EncryptionDataObject;
import com.tormenia.passwordmanager.support.Labels;
import com.tormenia.passwordmanager.support.Utils;

import de.rtner.misc.BinTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//////////////////////////////////////////////////////////////////////////////
/// Web Form
///////////////////////////////////////////////////////////////////////////////
public class WebForm extends OnePasswordRecord {

	private static final long serialVersionUID = -827510336405621199L;
	

	
	/**
	 * Auto-login copy of the secure content: hex of the encrypted JSON when mObf is set, otherwise
	 * the plain JSON text, and null until initPropertiesList gets that far.
	 */
	private String mAutologinJsonString;
	/**
	 * Taken from the content's htmlMethod key; getHtmlMethod falls back to post when it is empty.
	 */
	private String mHtmlMethod;
	
	@Override
	public int getIconResId() {
		return R.drawable.weblogin; 
	}
	
	@Override
	public int getSmallIconResId() {
		return R.drawable.weblogin_small;
	}
	
	@Override
	protected int getKeyChainType() {
		return 0;
	}
	
	@Override
	public String getDisplayListStrLine2(){
		if (!TextUtils.isEmpty(mLocationDomain))
			try{
				//prepend a scheme so that URI can find the host
				if (!mLocationDomain.matches("^(http|https|ftp)://.*$"))
					mLocationDomain = "http://"+mLocationDomain;
				
				URI uri = new URI(mLocationDomain);
				return uri.getHost();						
			}catch(URISyntaxException ex){
			}
		
		return super.getDisplayListStrLine2();
	}	
	
	@Override
    public void initPropertiesList(Context context){
        String secureContent = getSecureContentDecryptedString(context);
        
        try{
            if (TextUtils.isEmpty(secureContent) || secureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            
            JSONObject joSecureContent = new JSONObject(secureContent);
            String username = null;
            String password = null;
            List<RecordProperty> extendedPropertyGroup = new ArrayList<RecordProperty>();
            
            // getJSONArray throws when fields is missing, so such content ends in the generic
            // error message rather than in an empty list.
            JSONArray jaFields = joSecureContent.getJSONArray("fields");
            
            // htmlAction only fills in a location that is still empty; an existing one is kept.
            if (TextUtils.isEmpty(mLocation) && joSecureContent.has("htmlAction"))
                mLocation = joSecureContent.getString("htmlAction");
            
            if (joSecureContent.has("htmlMethod"))
                mHtmlMethod = joSecureContent.getString("htmlMethod");
            
            if (!TextUtils.isEmpty(mLocation)) {
                // a location without scheme (e.g. "www.example.com") defaults to "http"
                String locationTmp = mLocation.toLowerCase();
                if (!( (locationTmp.startsWith("http://")) || (locationTmp.startsWith("https://")) ) )
                    mLocation = "http://" + mLocation;
            }

            
            List<RecordProperty> propertyGroup = new ArrayList<RecordProperty>();
            if (!TextUtils.isEmpty(mLocation))
                propertyGroup.add(new RecordProperty(Labels.URL, mLocation, RecordProperty.RECORD_PROPERTY_TYPE_LINK));
            
            if (jaFields != null && jaFields.length()>0) {
                for (int i = 0; i < jaFields.length(); i++) {
                	JSONObject formField = (JSONObject) jaFields.get(i);
                    // A field needs both designation and value to count as login data;
                    // designations other than username and password are then dropped, while a
                    // field lacking either key may become an extended property.
                    if (formField.has("designation") && formField.has("value"))
                    {
                        String designation = formField.getString("designation");
                        // If several fields share a designation, each adds its own row and the
                        // local variable keeps the last value.
                        if (designation.equalsIgnoreCase("username")){
                            username = formField.getString("value");
                            propertyGroup.add(new RecordProperty(Labels.USERNAME, username));
                        }else if(designation.equalsIgnoreCase("password")){
                            password = formField.getString("value");
                            propertyGroup.add(new RecordProperty(Labels.PASSWORD, password, RecordProperty.RECORD_PROPERTY_TYPE_PWD));
                        }
                    }
                    else
                    {
                    	//other named form fields are shown as extended properties when enabled in preferences
                    	if(MyPreferencesMgr.showExtendedPropertiesForLogin(context) && formField.has("name")) {
                            String name = formField.getString("name");
                            String value = null;
                            // Fields without a value, or with an empty name or value, are skipped.
                            if (formField.has("value"))
                            	value = formField.getString("value");
                            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(value))
                            	extendedPropertyGroup.add(new RecordProperty(name, value));
                        }
                    }

                }
            }
            addPropertyGroupToList(propertyGroup);            
            // Extended fields form a separate block after the login block, added only when
            // non-empty so no empty block appears.
            if (!extendedPropertyGroup.isEmpty())
            	addPropertyGroupToList(extendedPropertyGroup);
            
            addCommentProperty(joSecureContent);
            
            //autologin string
            JSONObject autologinStringJson = new JSONObject();
            // The full secure content is nested under the secureContents key.
            autologinStringJson.put("secureContents", joSecureContent);
            mAutologinJsonString = autologinStringJson.toString();
            // Without a key in mObf the JSON text is kept as is, and
            // getAutologinSecureContentsString then returns null.
            if (EncryptionDataObject.mObf != null && EncryptionDataObject.mObf.length()>0)
            	mAutologinJsonString = BinTools.bin2hex( EncryptionMgr.encrypt(mAutologinJsonString.getBytes(), BinTools.hex2bin(EncryptionDataObject.mObf), 256) );
            
        }catch(Exception ex){
            String msg = ex.getMessage();
            if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
                addUnableToDecryptSecureContentMsg(context);
            else
                addErrorMsg(context, Utils.getExceptionMsg(ex));
        }
    }
	
	public String getAutologinSecureContentsString(){
		String str = null;
		try{
			 // Parses the stored hex and decrypts it with the mObf key; the result is null when
			 // mObf is empty or when hex parsing or decryption throws.
			 str = (EncryptionDataObject.mObf != null && EncryptionDataObject.mObf.length()>0) ? new String(EncryptionMgr.decrypt(BinTools.hex2bin(mAutologinJsonString), BinTools.hex2bin(EncryptionDataObject.mObf), 256)) : null;
		}catch(Exception ex){
		}
			
		return str; 
	}
	
	public String getHtmlMethod(){
		// An unset or empty method yields "post".
		return TextUtils.isEmpty(mHtmlMethod) ? "post" : mHtmlMethod;
	}
}
