package com.tormenia.passwordmanager.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.control.LoginFld;
import com.tormenia.passwordmanager.manager.EncryptionMgr;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.manager.SoundMgr;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.EncryptionDataObject;
import com.tormenia.passwordmanager.support.MyGestureListener;
import com.tormenia.passwordmanager.support.MyOnTouchListener;
import com.tormenia.passwordmanager.support.Utils;

/** Login activity */
public class LoginActivity extends Activity implements LoginFld.OnExitRequestListener, MyGestureListener.GestureStrokeListener {

    /**
     * The bottom panel is hidden in landscape and shown in portrait, on tablets only; the header
     * panel can carry either the normal or the error background.
     */
    View mBottomPanel, mHeaderPanel; /** bottom and header panels */
    LoginFld mPasswordField; /** password field */

    InputMethodManager mInputMethodMgr = null; /** Input method manager */
    /**
     * Static, but reassigned from the appProperty_loginAttempts integer resource on every
     * onCreate.
     */
    private static int mMaxNoOfLoginAttempts;  /** Max number of login */
    /**
     * Counts attempts for this activity instance only. It is incremented in
     * LoginTask.onPreExecute, so onPostExecute already includes the current attempt.
     */
    private int mNoOfLogins = 0;  /** No of attempts to login */
    private SoundMgr mSoundsManager; /** Sound manager */

    /** Activity lifecycle methods */

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Null checks are needed because an onCreate that redirects to another activity never
        // inflates the layout, so these fields stay null.
        if (mPasswordField != null)
            mPasswordField.requestFocus();

        if (PasswordManagerApp.isDeviceTab) {
            if (mBottomPanel != null)
                mBottomPanel.setVisibility(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);

            // Setting unlock_panel_top here also replaces an error background left by a failed
            // attempt, so the error colour does not survive a rotation.
            if (mHeaderPanel != null) {
                mHeaderPanel.setBackgroundDrawable(null);
                mHeaderPanel.setBackgroundResource(R.drawable.unlock_panel_top);
            }
        }

        // The no-argument Handler is bound to the UI thread's looper. The keyboard is shown 50 ms
        // after the configuration change, not within the callback itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityHelper.showKeyboard(LoginActivity.this);
            }
        }, 50);
    }

    /** on creation of activity */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent errorActivity = null;

        // Must come before setContentView, which only runs on the branch that shows the login
        // layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Created before any early finish, so onDestroy can always release it.
        mSoundsManager = new SoundMgr(this);

        mMaxNoOfLoginAttempts = getResources().getInteger(R.integer.appProperty_loginAttempts);

        /** Init preferences at the very first application start.
         *  Otherwise automatically uses default values when reading each from SharedPrefs. */
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        /** Check SD card */
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            errorActivity = new Intent(this, ShowErrorActivity.class).putExtra("ERROR_MSG", getString(R.string.SdCardMissingMsgBody));

        /** Check if keychain location is set */
        else if (!FileMgr.keychainLocationSetCorrectly(this)) {
            MyPreferencesMgr.unlockApplication(this);
            errorActivity = new Intent(this, SetupActivity.class);
        }

        // The SD card check wins over the keychain check. Either error path starts another
        // activity and finishes this one without inflating a layout.
        if (errorActivity != null) {
            startActivity(errorActivity);
            finish();
        }

        else {
            setContentView(R.layout.login_activity);
            mInputMethodMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            mBottomPanel = findViewById(R.id.bottomPanel);
            mHeaderPanel = findViewById(R.id.headerPanel);

            // In landscape the bottom panel keeps whatever visibility the layout gives it.
            if (PasswordManagerApp.isDeviceTab) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    mBottomPanel.setVisibility(View.VISIBLE);
            } // keeping bottom panel visible

            mPasswordField = (LoginFld) findViewById(R.id.passwordField);

            /** Logging. */
            Utils.logRAMStatusMsg(this, "=====Logging======");

            /** Load records */
            if (!EncryptionDataObject.getEncryptionDataObject().isValid()) {
                // If the records are not loaded yet, the password listeners are attached only
                // after LoadingTask succeeds. Until then an editor action does not validate.
                MyPreferencesMgr.unlockApplication(this);
                new LoadingTask().execute();
            }
            else
                getReadyForPwdValidation();

            /** If app is locked -> show msg to unlock. */
            if (MyPreferencesMgr.isAppLocked(LoginActivity.this))
                setHeaderText(getString(R.string.EnterPasswordUnlock), null, false);

            Utils.logRAMStatusMsg(this, "Logging AFTER initDataList");
        }
    }

    /** Destroy activity */
    @Override
    protected void onDestroy() {
        /** Release sound object. */
        mSoundsManager.destroy();
        super.onDestroy();
    }

    /** Do not create options menu */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return false;
    }

    /** Invoked when activity is partly/fully hidden/destroyed.
     * Will clean text in password field for security reason */
    @Override
    public void onStop() {
        // The password is wiped on every stop. The log records only whether the field is empty,
        // never its text.
        mPasswordField.setText(null);
        Utils.logMsg("onStop cleared pwd:" + TextUtils.isEmpty(mPasswordField.getText()));
        super.onStop();
    }

    /** Create exit app dialog */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Id 1 is the exit dialog requested by onBackPressed; any other id yields no dialog.
        // Through showDialog, this runs only the first time an id is shown.
        Dialog dialog;
        switch (id) {
        case 1:
            dialog = ActivityHelper.getCloseAppDialog(this,
                    // exit app btn
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                            // When the app is locked, "exit" closes only this window and flags
                            // EXIT_APP. Otherwise the whole app exits.
                            if (MyPreferencesMgr.isAppLocked(LoginActivity.this))
                                exitLoginWindow();
                            else ActivityHelper.exitApp(LoginActivity.this);
                        }
                    },
                    // cancel close app btn
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                            // Cancel restores the soft keyboard in portrait only.
                            if (mInputMethodMgr != null && isOrientationPortrait())
                                mInputMethodMgr.showSoftInput((EditText) findViewById(R.id.passwordField), 0);
                        }
                    });
            break;
        default:
            dialog = null;
        }

        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it always goes through the exit dialog.
        showDialog(1);
    }

    /** On Click Listeners */

    /** Handle click on eye icon */
    public void eyeIcon_click(final View v) { showPasswordCleartext(); }

    /** Transform password field to show password in cleartext */
    private void showPasswordCleartext() {
        // Only acts while the field is masked. It reveals the text for 900 ms and then masks it
        // again, so taps during the reveal do nothing.
        if (mPasswordField.getTransformationMethod().getClass().getName().equalsIgnoreCase(PasswordTransformationMethod.getInstance().getClass().getName())) {
            mPasswordField.setTransformationMethod(new SingleLineTransformationMethod());
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
                }
            }, 900);
        }
    }

    /** Start from here to mPasswordField EditText onEditorAction callback. OnEditorActionListener will trigger it. */
    private void validatePassword() {
        // Disabled to block a second submission while validating. The field is re-enabled only on
        // failure; on success the activity finishes.
        mPasswordField.setEnabled(false);
        new LoginTask().execute(mPasswordField.getText().toString());
    }

    /** Check if device is in portrait mode */
    private boolean isOrientationPortrait() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    /** Set text for header panel above password field
    * @param text text to display
    * @param text2 optional second line, hidden if empty
    * @param isError if true shows the error background of the header panel. */
    private void setHeaderText(String text, String text2, final boolean isError) {
        TextView headerTextLine1 = (TextView) findViewById(R.id.headerLine1);
        TextView headerTextLine2 = (TextView) findViewById(R.id.headerLine2);
        View headerPanel = findViewById(R.id.headerPanel);

        if (!TextUtils.isEmpty(text))
            headerTextLine1.setText(text);

        if (!TextUtils.isEmpty(text2)) {
            headerTextLine2.setVisibility(View.VISIBLE);
            headerTextLine2.setText(text2);
        } else headerTextLine2.setVisibility(View.GONE);

        // The background is always reset, so any non-error call clears the error look.
        headerPanel.setBackgroundResource(isError ? R.drawable.unlock_panel_error : R.drawable.unlock_panel_top);
    }

    /** Close login activity */
    private void exitLoginWindow() {
        // RESULT_CANCELED plus EXIT_APP=true tells the starting activity to exit as well.
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra("EXIT_APP", true));
        finish();
    }

    /** Start Main activity (keychain) and exit form LoginActivity */
    private void proceedWithActivity() {
        // A normal login opens MainActivity. If the app was locked, it is only unlocked, and
        // finishing uncovers the activity beneath.
        if (!MyPreferencesMgr.isAppLocked(LoginActivity.this))
            startActivityForResult(new Intent(this, MainActivity.class), 0);
        else MyPreferencesMgr.unlockApplication(LoginActivity.this);

        finish();
    }

    /** Update header text
     * @param resID text from string resources which resID points to */
    private void updateHeader(final int resID) { setHeaderText(getString(resID), null, false); }

    /** Start custom validation for the password */
    private void getReadyForPwdValidation() {
        mPasswordField.setOnExitRequestListener(this);
        mPasswordField.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    // Any editor action triggers validation, not only Done.
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        validatePassword();
                        // Returning true consumes Done in portrait, which skips the default
                        // handling that would close the soft keyboard.
                        return (mInputMethodMgr != null && actionId == EditorInfo.IME_ACTION_DONE && isOrientationPortrait());
                    }
                });
        mPasswordField.setOnTouchListener(new MyOnTouchListener(this));
    }

    /** Callback from mPasswordField -> if exit request from password field detected */
    @Override
    public void onExitRequested() { onBackPressed(); }

    /** Callback from mPasswordField -> if defined stroke movement detected */
    @Override
    public void onStrokeRightLeft() {}

    /**
     * A left-to-right stroke reveals the password just like the eye icon; a right-to-left stroke
     * does nothing.
     */
    @Override
    public void onStrokeLeftRight() { showPasswordCleartext(); }

    /**
     * Asynchronous task for password field validation
     * @param params in[0] - input password
     * @param onProgressUpdateparams in[0] - string resource id
     * @return boolean
     */
    class LoginTask extends AsyncTask<String, Integer, Boolean> {

        Activity mActivity = LoginActivity.this;

        /** (non-Javadoc)
        * @see android.os.AsyncTask#onPreExecute()
        */
        @Override
        protected void onPreExecute() {
            Utils.logRAMStatusMsg(mActivity, "Before pwd validation");
            setHeaderText(getString(R.string.ValidatingLoginMsg), null, false);
            // Incremented before the background work, so the first failure reports 1.
            mNoOfLogins++;
        }

        /** update header text
        * (non-Javadoc)
        * @see android.os.AsyncTask#onProgressUpdate(Progress[])
        */
        @Override
        protected void onProgressUpdate(final Integer... onProgressUpdateparams) {
            super.onProgressUpdate(onProgressUpdateparams);
            // The progress value is a string resource id.
            updateHeader(onProgressUpdateparams[0]);
        }

        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Boolean doInBackground(final String... params) {
            // Runs on a background thread. The record list is filled only for keychain format type
            // 1 and only when the app is not locked.
            final int keychainFormatType = MyPreferencesMgr.getKeychainFormatType(mActivity);
            final boolean isValidatedOK = EncryptionMgr.validatePassword(params[0], keychainFormatType);

            Utils.logRAMStatusMsg(mActivity, "After pwd validation");

            if (isValidatedOK && keychainFormatType == 1 && !MyPreferencesMgr.isAppLocked(mActivity))
                /** Fill the recordset for respective user's keychain */
                try {
                    publishProgress(R.string.LoadingRecordsetMsg);
                    RecordMgr.getRecordMgr(mActivity).fillRecordList();
                    Utils.logRAMStatusMsg(mActivity, "After filling recordset");
                } catch (Exception ex) {
                    Utils.logMsg("ERROR: cannot fill record list: " + Utils.getExceptionMsg(ex));
                    // The main screen must not open without its records: the task ends cancelled,
                    // and the toast and the closing run on the UI thread.
                    cancel(false);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ActivityHelper.showToast(mActivity, CommonConstants.ToastMsg.ERROR, "Internal error: " + Utils.getExceptionMsg(ex) + "cannot load keychain");
                            if (!MyPreferencesMgr.isAppLocked(mActivity)) finish();
                            else ActivityHelper.exitApp(mActivity);
                        }
                    });
                }

            return isValidatedOK;
        }

        /** (non-Javadoc)
        * @see android.os.AsyncTask#onPostExecute(Result)
        */
        @Override
        protected void onPostExecute(final Boolean isPasswordValidated) {
            if (!isPasswordValidated) {
                /** If validation failed */
                mSoundsManager.playSound(R.raw.click6a);
                mPasswordField.setEnabled(true);
                mPasswordField.startAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.shake));
                mPasswordField.setText(null); // wipe password field
                ActivityHelper.showKeyboard(LoginActivity.this);

                // %1 becomes the attempt count. With a limit of 3, the second failure shows the
                // last-attempt line because 2+1==3, and the third failure hits 3>=3 and exits.
                String messageLine2 = getString(R.string.ValidatedPassFailedLine2).replace("%1", (mNoOfLogins) + "");

                /** Check if there is one more attempt to log in */
                if (mNoOfLogins + 1 == mMaxNoOfLoginAttempts) messageLine2 = getString(R.string.ValidatedPassFailedLastAttemptLine2).replace("%1", (mNoOfLogins) + "");

                /** Else if there are no logins left -> exit  app */
                else if (mNoOfLogins >= mMaxNoOfLoginAttempts) {
                    messageLine2 = getString(R.string.ExitingAppMsg);
                    exitLoginWindow();
                }

                setHeaderText(getString(R.string.ValidatedPassFailed), messageLine2, true);
            }

            else { /** Go to main screen */
                setHeaderText(getString(R.string.ValidatedPassOK), null, false);
                proceedWithActivity();
            }
        }
    }

    /**
     * Loads the record set before any password can be entered. The field stays disabled until
     * loading succeeds; on failure a toast names the keychain path and the activity finishes.
     */
    class LoadingTask extends AsyncTask<Void, Void, Boolean> {
        Activity mActivity = LoginActivity.this;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Runs on a background thread. Any exception is logged and reported as false.
                RecordMgr.getRecordMgr(LoginActivity.this).initDataList();
                return true;
            } catch (final Exception ex) {
                Utils.logMsg("cannot load recordSet:" + Utils.getExceptionStackAsString(ex));
                return false;
            }
        }

        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPreExecute()
         */
        @Override
        protected void onPreExecute() {
            setHeaderText(getString(R.string.LoadingRecordsetMsg), null, false);
            mPasswordField.setEnabled(false);
        }

        /**
         * (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            if (result) {
                setHeaderText(getString(R.string.EnterPasswordLogin), null, false);
                mPasswordField.setEnabled(true);
                getReadyForPwdValidation();
            }
            else {
                ActivityHelper.showToast(mActivity, CommonConstants.ToastMsg.ERROR, getString(R.string.CannotInitAppMsg).replace("%1", MyPreferencesMgr.getKeychainFilePath(mActivity)));
                mActivity.finish();
            }

        }
    }
}
