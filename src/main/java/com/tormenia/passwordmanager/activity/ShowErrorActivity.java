/*
 * Shows an error message passed in the ERROR_MSG extra, with buttons to close it or mail it to
 * support. A message in the form code|text selects a header string by code and shows the text as
 * the body. Without a pipe, the whole message becomes the body and the header keeps its layout
 * text.
 */
package com.tormenia.passwordmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.support.Utils;

public class ShowErrorActivity extends Activity {
	private TextView mErrorHeaderView;

	private TextView mErrorMsgView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_error_activity);
		setVisible(true);

		mErrorHeaderView = (TextView) findViewById(R.id.errorMsgTextHeader);
		mErrorMsgView = (TextView) findViewById(R.id.errorMsgTextView);
		mErrorMsgView.setTextAppearance(this, R.style.errorMsgText);

		// ERROR_MSG must be present and a String.
		String msg = (((String) getIntent().getExtras().get("ERROR_MSG")));

		// message format: "<error code>|<message text>"
		String[] msgArr = msg.split("\\|");

		// Example: "2|No card" gives the SdCardMissingMsgHeader header and the body "No card".
		// With "1|a|b" only "a" is shown, and codes outside 1–4 leave the header as it was.
		if (msgArr.length > 1) {
			int errorCode = new Integer(msgArr[0]);

			switch (errorCode) {
			case 1:
				mErrorHeaderView.setText(R.string.DataFileMissingMsg);
				break;

			case 2:
				mErrorHeaderView.setText(R.string.SdCardMissingMsgHeader);
				break;
				
			case 3:
				// Code 3 blanks the header.
				mErrorHeaderView.setText("");
				break;
				
			case 4:
				mErrorHeaderView.setText(R.string.ContextFileMissing);
				break;
			}

			mErrorMsgView.setText(msgArr[1]);
		} else {
			mErrorMsgView.setText(msg);
		}

	}

	public void btnOk_click(View view) {
		finish();
	}

	public void btnSendMail_click(View view) {
		// The header and body exactly as displayed go into the mail, addressed to the support
		// address from resources.
		Intent i = Utils
				.getEmailIntent(this, getString(R.string.appProperty_supportEmail),
						mErrorHeaderView.getText().toString() ,mErrorMsgView.getText().toString());
		

		startActivity(i);
	}

}
