/*
 * A screen implements these callbacks to host a sync; getActivity hands the caller the screen
 * itself as the Activity it works with.
 */
package com.tormenia.passwordmanager.activity;

import android.app.Activity;

/**
 * Callbacks through which Dropbox sync reports start, progress, result and keys.
 */
public interface DropboxSynchronizableIface {
    void setStartSync();
    void setFinishSync(int counter, boolean success);
    void updateSyncProgress(String... progress);
    void storeDropboxKeys(String accessKey, String accessSecret);
    Activity getActivity();
}
