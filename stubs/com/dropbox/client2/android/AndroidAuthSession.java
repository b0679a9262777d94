/*
 * Stand-in for the unreachable Dropbox SDK and its sign-in: a session of the local Dropbox
 * stand-in. startAuthentication grants a fresh random token at once, as if the user had
 * approved, without starting any activity; finishAuthentication takes it into the session.
 * unlink revokes the session's token. The app and secret keys are not checked.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession extends Session {

	private AccessTokenPair mAccessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
		this(appKeyPair, type, null);
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		// The access type is ignored too; in the Dropbox SDK it chooses between the whole account
		// and the app folder.
		mAccessTokenPair = accessTokenPair;
	}

	public boolean isLinked() {
		return mAccessTokenPair != null;
	}

	public void unlink() {
		if (mAccessTokenPair != null) {
			revokeToken(mAccessTokenPair);
			mAccessTokenPair = null;
		}
	}

	public void startAuthentication(Context context) {
		AuthActivity.sLastResult = grantToken();
	}

	public boolean authenticationSuccessful() {
		return AuthActivity.sLastResult != null;
	}

	public void finishAuthentication() throws IllegalStateException {
		AccessTokenPair result = AuthActivity.sLastResult;
		if (result == null) {
			throw new IllegalStateException("No authentication to finish");
		}
		mAccessTokenPair = result;
	}

	@Override
	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}
}
