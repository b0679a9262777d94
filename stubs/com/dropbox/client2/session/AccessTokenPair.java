/*
 * Stand-in for the unreachable Dropbox SDK: an access token of the local Dropbox stand-in, as
 * granted by AndroidAuthSession.startAuthentication or rebuilt from stored keys.
 */
package com.dropbox.client2.session;

public class AccessTokenPair extends TokenPair {

	public AccessTokenPair(String key, String secret) {
		super(key, secret);
	}
}
