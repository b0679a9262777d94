/*
 * Links the app to a Dropbox account and runs a sync. The link button starts authentication, or
 * unlinks and clears the stored keys. On returning from authentication, onResume finishes the
 * session and stores the token pair. The sync button runs a DropboxSyncTask. setStartSync and
 * setFinishSync lock and unlock the buttons around a sync, and record in mSyncSucceeded whether it
 * succeeded. hidePopupBtn_click later uses that flag to decide whether to return SYNC_STATUS=1 to
 * the caller. setControlsStatus keeps the labels, buttons and sync panel in step with the
 * session's linked state.
 */
package com.tormenia.passwordmanager.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.session.TokenPair;
import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.dropbox.DropboxSyncTask;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.Utils;

public class SetupDropboxActivity extends OnePassActivity {

	/**
	 * Obtained from getApi at creation and fetched again after a sync reports an invalid login.
	 */
	DropboxAPI<AndroidAuthSession> mApi;

	InputMethodManager mInputMethodMgr;

	private Button mSyncBtn;
	private Button mLinkToDropboxBtn;
	private TextView mLinkedStatusLbl;
	/**
	 * False until setFinishSync sees SYNC_STATUS_OK; read when the result popup is hidden.
	 */
	private boolean mSyncSucceeded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setup_dropbox_activity);

		mInputMethodMgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		mApi = getApi();

		mSyncBtn = (Button) findViewById(R.id.doSyncBtn);
		mLinkToDropboxBtn = (Button) findViewById(R.id.doLinkBtn);
		mLinkedStatusLbl = (TextView) findViewById(R.id.linkedStatusLbl);

		// The first render reflects whether the session is already linked when the screen opens.
		setControlsStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AndroidAuthSession session = mApi.getSession();

		// Checked on every resume, which is how the return from the authentication flow started in
		// lincBtn_Click is picked up.
		if (session.authenticationSuccessful()) {
			try {
				session.finishAuthentication();
				TokenPair tokens = session.getAccessTokenPair();
				MyPreferencesMgr.storeDropboxKeys(this, tokens.key,
						tokens.secret);
				Utils.logMsg("Stored Dropbox key:" + tokens.key);

				setControlsStatus();
				// Clears the stored auth result so a later resume does not try to finish
				// authentication again.
				AuthActivity.setLastResultToNull();

			} catch (IllegalStateException e) {
				// On failure nothing is stored and the controls keep their previous state.
				Toast
						.makeText(this,
								"Couldn't authenticate with Dropbox:"
										+ e.getLocalizedMessage(),
								Toast.LENGTH_SHORT).show();
				Log.i("DROPBOX TEST NEW", "Error authenticating", e);
			}
		}
	}

	public void onBackPressed() {
		// Back is refused while the app-wide sync flag is set, so the screen cannot close
		// mid-sync.
		if (PasswordManagerApp.isSyncInProgress) {
			ActivityHelper.showToast(this, CommonConstants.ToastMsg.WARNING,
					R.string.WaitTillSyncCompletedMsg);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void syncBtn_Click(View view) {
		performSync();
	}

	public void lincBtn_Click(View view) {
		if (mApi.getSession().isLinked()) {
			// Logout of Dropbox
			logOut();
		} else {
			// Start the remote authentication
			mApi.getSession().startAuthentication(this);
		}
	}

	private void logOut() {
		// Remove credentials from the session
		mApi.getSession().unlink();

		// Clear the stored keys from the preferences
		MyPreferencesMgr.clearKeys(this);
		// Change UI state to display logged out version
		setControlsStatus();
	}


	public void setFinishSync(CommonConstants.SyncStatus syncResult) {
		super.setFinishSync(syncResult);
		// With SYNC_STATUS_OK the flag becomes true and the button shows the completed label. With
		// SYNC_STATUS_INVALID_LOGIN the session is unlinked, so setControlsStatus hides the sync
		// panel and disables sync while relinking stays possible.
		mSyncSucceeded = (syncResult == CommonConstants.SyncStatus.SYNC_STATUS_OK);

		if (syncResult == CommonConstants.SyncStatus.SYNC_STATUS_INVALID_LOGIN) {
			// The fresh API object is unlinked, and setControlsStatus then reads the linked state
			// from that same object.
			mApi = getApi();
			mApi.getSession().unlink();
			setControlsStatus();
			mLinkToDropboxBtn.setEnabled(true);
		} else {
			mLinkToDropboxBtn.setEnabled(true);
			mSyncBtn.setText(R.string.SyncCompletedBtnLbl);
			mSyncBtn.setEnabled(true);
		}
	}

	@Override
	public void setStartSync() {
		super.setStartSync();

		// Link and sync stay disabled while a sync runs, so the account cannot be unlinked or a
		// second sync started.
		mLinkToDropboxBtn.setEnabled(false);
		mSyncBtn.setEnabled(false);
		mSyncBtn.setText(R.string.SyncInProgressBtnLbl);
	}

	@Override
	public void hidePopupBtn_click(View view) {
		super.hidePopupBtn_click(view);

		mLinkToDropboxBtn.setEnabled(true);
		mSyncBtn.setEnabled(true);
		mSyncBtn.setText(R.string.SyncBtnLbl);

		// After a failed sync the screen stays open, so the user can sync or link again.
		if (!mSyncSucceeded)
			return;

		Handler handler = new Handler();
		// After a successful sync, RESULT_OK with SYNC_STATUS=1 is returned 500 ms later;
		// SetupActivity reads this to move on to login.
		handler.postDelayed(new Runnable() {
			public void run() {
				setResult(
						RESULT_OK,
						getIntent().putExtra("SYNC_STATUS", 1));
				finish();
			}
		}, 500);
	}

	private void setControlsStatus() {
		View syncPanel = findViewById(R.id.SyncPanel);

		// The sync button and panel are available only while the session is linked.
		if (mApi.getSession().isLinked()) {
			mLinkToDropboxBtn.setText(R.string.UnlinkBtnLbl);
			mLinkedStatusLbl.setText(R.string.LinkedLbl);
			mLinkedStatusLbl.setTextColor(Color.GREEN);
			mSyncBtn.setEnabled(true);
			syncPanel.setVisibility(View.VISIBLE);
		} else {
			mLinkToDropboxBtn.setText(R.string.LinkBtnLbl);
			mLinkedStatusLbl.setText(R.string.NotLinkedLbl);
			mLinkedStatusLbl.setTextColor(Color.RED);
			mSyncBtn.setEnabled(false);
			syncPanel.setVisibility(View.GONE);
		}
	}

	private void performSync() {

		// A new task is created per click, since an AsyncTask instance can be executed only once.
		DropboxSyncTask dbTask = new DropboxSyncTask(this);
		dbTask.execute();
	}

}
