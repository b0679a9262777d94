/*
 * Stand-in for the unreachable Dropbox SDK/service: the base of the sessions. It keeps, for the
 * whole process, the access tokens the stand-in has granted (key -> secret), so that a session
 * built later from stored keys is accepted, and a token revoked through unlink is refused.
 */
package com.dropbox.client2.session;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * An abstract class here; in the Dropbox SDK, Session is an interface implemented by
 * AbstractSession.
 */
public abstract class Session {

	public enum AccessType { DROPBOX, APP_FOLDER }

	private static final Map<String, String> sGrantedTokens = new HashMap<String, String>();
	private static final SecureRandom sRandom = new SecureRandom();

	public abstract AccessTokenPair getAccessTokenPair();

	/**
	 * True while the session holds a token that the stand-in granted and has not revoked.
	 */
	public boolean isTokenGranted() {
		AccessTokenPair pair = getAccessTokenPair();
		if (pair == null || pair.secret == null) return false;
		synchronized (sGrantedTokens) {
			return pair.secret.equals(sGrantedTokens.get(pair.key));
		}
	}

	protected static AccessTokenPair grantToken() {
		AccessTokenPair pair = new AccessTokenPair(randomText(), randomText());
		synchronized (sGrantedTokens) {
			sGrantedTokens.put(pair.key, pair.secret);
		}
		return pair;
	}

	protected static void revokeToken(AccessTokenPair pair) {
		synchronized (sGrantedTokens) {
			if (pair.secret != null && pair.secret.equals(sGrantedTokens.get(pair.key))) {
				sGrantedTokens.remove(pair.key);
			}
		}
	}

	private static String randomText() {
		byte[] bytes = new byte[8];
		sRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
