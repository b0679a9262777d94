/*
 * Shows a secure note record, whose decrypted content supplies only a comment, with fixed icons
 * and key chain type 3. initPropertiesList parses the content as JSON and adds just the comment
 * property; an empty or undecryptable result is routed through a sentinel exception to the
 * cannot-decrypt message, and any other failure, such as malformed JSON, to a generic error
 * message.
 */
package com.tormenia.passwordmanager.record;

import android.content.Context;
import android.text.TextUtils;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.support.Utils;

import org.json.JSONObject;

//////////////////////////////////////////////////////////////////////////////
/// SecureNoteRecord
///////////////////////////////////////////////////////////////////////////////
public class SecureNoteRecord extends OnePasswordRecord {
    private static final long serialVersionUID = 1L;
    
    @Override
    public int getIconResId() {
        return R.drawable.secure_note;
    }
    
    @Override
    public int getSmallIconResId() {
        return R.drawable.secure_note_small;
    }
    
    @Override
    protected int getKeyChainType() {
        return 3;
    }
    
    @Override
    public void initPropertiesList(Context context){
        String secureContent = getSecureContentDecryptedString(context);
        
        try{
            if (TextUtils.isEmpty(secureContent) || secureContent.equals("UNABLE_DECRYPT_SECURE_CONTENT"))
                throw new Exception("UNABLE_DECRYPT_SECURE_CONTENT");
            
            // Parsing is still needed for this single field because addCommentProperty reads from
            // the JSON object.
            JSONObject joSecureContent = new JSONObject(secureContent);
            addCommentProperty(joSecureContent);
        }catch(Exception ex){
            String msg = ex.getMessage();
            if (!TextUtils.isEmpty(msg) && msg.equalsIgnoreCase("UNABLE_DECRYPT_SECURE_CONTENT"))
                addUnableToDecryptSecureContentMsg(context);
            else
                addErrorMsg(context, Utils.getExceptionMsg(ex));
        }
    }
}
