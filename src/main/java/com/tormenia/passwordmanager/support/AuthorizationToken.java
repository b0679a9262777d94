/*
 * Holds a user's login and password alongside an access key and secret pair, and builds one
 * Dropbox client configuration when constructed. Callers fill the fields through the setters; only
 * the access pair decides authentication, never the login or password.
 */
package com.tormenia.passwordmanager.support;

import android.text.TextUtils;

import com.dropbox.client.DropboxAPI;

public class AuthorizationToken {

    String mUserLogin;
    String mUserPassword;
    String mAccessKeyName;
    String mAccessSecretName;
    DropboxAPI.Config mConfig;

    public AuthorizationToken() {
        setConfig();
    }
    
    /**
     * TextUtils.isEmpty treats null as empty, so this is true only when both key and secret are
     * set and non-empty.
     */
    public boolean isAuthenticated() {
        return !TextUtils.isEmpty(mAccessKeyName)
                && !TextUtils.isEmpty(mAccessSecretName);
    }

    public DropboxAPI.Config getConfig() {
        return mConfig;
    }

    public String getUserLogin() {
        return mUserLogin;
    }

    public String getUserPassword() {
        return mUserPassword;
    }

    public String getAccessKeyName() {
        return mAccessKeyName;
    }

    public String getAccessSecretName() {
        return mAccessSecretName;
    }

    public void setUserLogin(String userLogin) {
        this.mUserLogin = userLogin;
    }

    public void setUserPassword(String userPassword) {
        this.mUserPassword = userPassword;
    }

    public void setAccessKeyName(String mAccessKeyName) {
        this.mAccessKeyName = mAccessKeyName;
    }

    public void setAccessSecretName(String mAccessSecretName) {
        this.mAccessSecretName = mAccessSecretName;
    }
    
    /**
     * The null check builds the configuration once; the constructor is its only caller, so mConfig
     * is null there. The settings point both the API and content servers at port 443.
     */
    private void setConfig() {
        if (mConfig == null) {
            mConfig = new DropboxAPI().getConfig(null, true);
            mConfig.consumerKey = "YOUR_CONSUMER_KEY";
            mConfig.consumerSecret = "YOUR_CONSUMER_SECRET";
            mConfig.server = "api.dropbox.com";
            mConfig.contentServer = "api-content.dropbox.com";
            mConfig.port = 443;
        }
    }
}
