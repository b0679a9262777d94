/*
 * Stand-in for the unreachable Dropbox SDK: the base of the errors the local Dropbox stand-in
 * (DropboxAPI) throws.
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message is taken; the SDK also wraps a cause.
	 */
	public DropboxException(String detailMessage) {
		super(detailMessage);
	}
}
