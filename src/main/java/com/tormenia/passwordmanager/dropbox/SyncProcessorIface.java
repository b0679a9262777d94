package com.tormenia.passwordmanager.dropbox;

import com.tormenia.passwordmanager.support.CommonConstants;

/**
 * Interface that defines a data sync processor
 *
 */
public interface SyncProcessorIface {	
	/**
	 *  Begin sync process
	 */
	public CommonConstants.SyncStatus performSync(String dropboxRemotePath) throws Exception;
}
