/*
 * Stand-in for the unreachable Dropbox SDK: a key and its secret, as the app keys and the access
 * tokens of the local Dropbox stand-in.
 */
package com.dropbox.client2.session;

public abstract class TokenPair {

	public final String key;
	public final String secret;

	protected TokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
