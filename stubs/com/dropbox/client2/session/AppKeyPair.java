/*
 * Stand-in for the unreachable Dropbox SDK: the app's key and secret. The local Dropbox stand-in
 * does not check them.
 */
package com.dropbox.client2.session;

public class AppKeyPair extends TokenPair {

	public AppKeyPair(String key, String secret) {
		super(key, secret);
	}
}
