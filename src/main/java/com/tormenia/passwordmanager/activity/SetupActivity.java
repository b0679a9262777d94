/*
 * First-run screen where the user picks the keychain source, either a local folder or Dropbox.
 * Each button starts its setup screen for a result. On RESULT_OK, the RESTART_REQ launch flag
 * selects dialog 2. Otherwise a status extra equal to 1 from either setup screen disables both
 * buttons, opens LoginActivity after one second and closes this screen.
 */
package com.tormenia.passwordmanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.tormenia.passwordmanager.R;

public class SetupActivity extends OnePassActivity {

	private boolean mRestartReq;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setup_activity);

		// Read once at creation; it decides whether a successful setup shows dialog 2 instead of
		// moving to login.
		mRestartReq = getIntent().getBooleanExtra("RESTART_REQ", false);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		boolean isMoveToLoginScreen = false;

		if (resultCode == RESULT_OK) {
			if (mRestartReq) {
				showDialog(2);
			} else {
				Bundle bundle = data.getExtras();
				// getInt returns 0 for a missing key, so only a value of 1 counts.
				// SetupLocalActivity returning SETUP_LOCAL_STATUS=1 gives true, and an empty
				// bundle gives false.
				isMoveToLoginScreen = (bundle.isEmpty() ? false : ((bundle
						.getInt("SYNC_STATUS") == 1) || (bundle
						.getInt("SETUP_LOCAL_STATUS") == 1)));
			}
		}

		if (isMoveToLoginScreen) {

			// Both buttons are disabled so no second setup can start during the one-second wait.
			Button localBtn = (Button) findViewById(R.id.useLocalBtn);
			localBtn.setEnabled(false);

			Button dropboxBtn = (Button) findViewById(R.id.useDropboxBtn);
			dropboxBtn.setEnabled(false);

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					startActivity(new Intent(SetupActivity.this,
							LoginActivity.class));
					finish();
				}
			}, 1000);

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void useLocalBtn_Click(View view) {
		Intent i = new Intent(this, SetupLocalActivity.class);
		// Both screens use request code 0; onActivityResult ignores the code and tells them apart
		// only by their extras.
		startActivityForResult(i, 0);
	}

	public void useDropboxBtn_Click(View view) {
		Intent i = new Intent(this, SetupDropboxActivity.class);
		startActivityForResult(i, 0);
	}
}
