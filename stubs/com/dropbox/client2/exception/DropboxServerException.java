/*
 * Stand-in for the unreachable Dropbox SDK: the error the local Dropbox stand-in answers with,
 * its HTTP-like code in error (404 for a missing path, 401 for an access token it did not grant
 * or has revoked).
 */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {

	private static final long serialVersionUID = 1L;

	public final int error;

	/**
	 * The SDK builds this from the HTTP response; here the code and message are given directly.
	 */
	public DropboxServerException(int error, String detailMessage) {
		super(error + " " + detailMessage);
		this.error = error;
	}
}
