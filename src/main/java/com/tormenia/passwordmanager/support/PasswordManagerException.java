/*
 * Checked exception that pairs an integer error code with its reason text. The reason is both the
 * exception message and the value getReason returns.
 */
package com.tormenia.passwordmanager.support;

public class PasswordManagerException extends Exception {
	private static final long serialVersionUID = 5852776738089748382L;
	int mErrorCode;
	String mReason;

	public PasswordManagerException(int errCode, String reason) {
		super(reason);
		this.mErrorCode = errCode;
		this.mReason = reason;

	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getReason() {
		return mReason;
	}
}
