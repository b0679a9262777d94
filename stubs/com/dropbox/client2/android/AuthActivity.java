/*
 * Stand-in for the unreachable Dropbox SDK: the sign-in screen is never shown here. It only holds
 * the last sign-in result, the token that AndroidAuthSession.startAuthentication granted at once
 * as if the user had approved, until setLastResultToNull clears it.
 */
package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;

/**
 * Unlike the SDK's AuthActivity, this is no Activity.
 */
public class AuthActivity {

	static volatile AccessTokenPair sLastResult;

	public static void setLastResultToNull() {
		sLastResult = null;
	}
}
