/*
 * Shared enums for toast severity and sync results, plus the session access type used when the
 * sync opens its Dropbox session.
 */
package com.tormenia.passwordmanager.support;

import com.dropbox.client2.session.Session;

public class CommonConstants {

	public enum ToastMsg { INFO, WARNING, ERROR }

	public enum SyncStatus { SYNC_STATUS_OK, SYNC_STATUS_SUCCESS, SYNC_STATUS_FAIL, SYNC_STATUS_INVALID_LOGIN }

	// the sync looks for the keychain from the root folder of the account
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
}
