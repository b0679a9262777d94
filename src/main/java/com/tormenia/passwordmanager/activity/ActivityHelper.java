/*
 * Static helpers that the app's activities call from their own lifecycle, menu, dialog and result
 * callbacks, so locking, exiting and menu visibility work the same on every screen. Lock state is
 * kept in MyPreferencesMgr, and the activity in front is recorded with LockMgr.setCurrentActivity.
 * doOnStop compares against that record to decide whether leaving a screen locks the app. The sync
 * popup is driven in the order doSetStartSync, doUpdateSyncProgress (any number of times),
 * doSetFinishSync, then hidePopup, and PasswordManagerApp.isSyncInProgress is true between the
 * first and the third. It also builds the dialogs for ids 1 to 3 and the Dropbox session from the
 * stored access keys.
 */
package com.tormenia.passwordmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.app.PasswordManagerApp;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.manager.LockMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.CommonConstants.SyncStatus;
import com.tormenia.passwordmanager.support.CommonConstants.ToastMsg;
import com.tormenia.passwordmanager.support.EncryptionDataObject;
import com.tormenia.passwordmanager.support.ScreenReceiver;
import com.tormenia.passwordmanager.support.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityHelper {	
	
	/**
	 * OK runs the given listener; Cancel only dismisses, because its listener is null.
	 */
	public static AlertDialog getCloseAppDialog(final Activity activity, final DialogInterface.OnClickListener l) {
		return new AlertDialog.Builder(activity)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.ExitAppPrompt)
				.setPositiveButton(R.string.OkBtn, l)
				.setNegativeButton(R.string.CancelBtn, null)
				.create();
	}
	
	/**
	 * Has only one button, so the given listener is the only button action; dialog id 2 wires it
	 * to exitApp.
	 */
	public static AlertDialog getOkCloseDialog(final Activity activity, final DialogInterface.OnClickListener l) {
		return new AlertDialog.Builder(activity)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(activity.getString(R.string.RestartAppDialogHeader))
		.setMessage(activity.getString(R.string.RestartAppDialogMsg))
		.setPositiveButton(R.string.OkBtn, l)
		.create();
	}		
	
	/**
	 * Same exit prompt, but Cancel also runs a listener supplied by the caller.
	 */
	public static AlertDialog getCloseAppDialog(final Activity activity, final DialogInterface.OnClickListener lOK, final DialogInterface.OnClickListener lCancel) {
		return new AlertDialog.Builder(activity)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(R.string.ExitAppPrompt)
			.setPositiveButton(R.string.OkBtn, lOK)
			.setNegativeButton(R.string.CancelBtn, lCancel)
			.create();
	}
	
	/**
	 * msgId becomes the title; dialog id 3 uses it to ask before emailing the sync log.
	 */
	public static AlertDialog getSendFeedbackDialog(final Activity activity, final int msgId, final DialogInterface.OnClickListener l) {
		return new AlertDialog.Builder(activity)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(msgId)
			.setPositiveButton(R.string.OkBtn, l)
			.setNegativeButton(R.string.CancelBtn, null)
			.create();
	}
		
	/**
	 * Does nothing when no view has focus, because showSoftInput needs a target view. inputMode is
	 * OR-ed with SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the one-argument overload sets ADJUST_RESIZE
	 * | ALWAYS_VISIBLE on the window.
	 */
	public static void showKeyboard(final Activity activity, final int inputMode) {	    
        final InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        final View viewUnderFocus = activity.getCurrentFocus();
        if (viewUnderFocus != null) {
        	activity.getWindow().setSoftInputMode(inputMode | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        	mgr.showSoftInput(viewUnderFocus, InputMethodManager.SHOW_IMPLICIT);	
        }	    
    }

	public static void showKeyboard(final Activity activity) {
		showKeyboard(activity, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
		
	/**
	 * Same no-focus guard; the focused view's window token tells the input manager which window's
	 * keyboard to close.
	 */
	public static void hideKeyboard(final Activity activity) {
		final InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	    final View viewUnderFocus = activity.getCurrentFocus();
	    if (viewUnderFocus != null) {
	    	mgr.hideSoftInputFromWindow(viewUnderFocus.getWindowToken(), 0);
	    }		   
    }
	
	/**
	 * Only checks that keys were stored, not that they still work; a null result from
	 * getDropboxKeys means sync was never set up.
	 */
	public static boolean isReadyForSync(final Context context) {
        final String[] strKeys = MyPreferencesMgr.getDropboxKeys(context);
        return strKeys!=null;
	}	
	
	/**
	 * Clears the clipboard, sets the lock flag if it is not already set, then picks one unlock
	 * screen. The PIN screen wins when a PIN is set and no PinActivity is running; otherwise a set
	 * password leads to LoginActivity with APP_LOCKED. If neither applies, no screen starts, but
	 * the flag stays set.
	 */
	public static void lockApplication(final Activity activity) {		
		Utils.clearClipboard(activity);	
		Intent intent = null;
		Utils.logMsg("locking by PIN:" + MyPreferencesMgr.isPinProtected(activity) + "running already:" + PinActivity.isActivityRunningAlready());
		if (!MyPreferencesMgr.isAppLocked(activity)) {
			MyPreferencesMgr.lockApplication(activity);
		}
		if (MyPreferencesMgr.isPinProtected(activity) && !PinActivity.isActivityRunningAlready()) {
			intent = new Intent(activity, PinActivity.class);
		} else if (MyPreferencesMgr.isPwdProtected(activity)) {
			intent = new Intent(activity, LoginActivity.class).putExtra("APP_LOCKED", true);
		}		
		if (intent != null) {
			activity.startActivityForResult(intent, 1);
		}		
	}
	
	/**
	 * Also empties the four result views, so text from an earlier sync never shows in a new popup.
	 */
	public static void showPopup(final Activity activity) {
		final LinearLayout layout = (LinearLayout)activity.findViewById(R.id.popupPanel);
		layout.setVisibility(View.VISIBLE);
		layout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_show));
		final TextView resultView = (TextView) layout.findViewById(R.id.result);
		resultView.setText("");
		final TextView syncFinalView = (TextView) layout.findViewById(R.id.resultFinal);
		syncFinalView.setText("");
		final TextView syncResultDetailed = (TextView) layout.findViewById(R.id.resultDetailed);
		syncResultDetailed.setText("");
		final TextView debugView = (TextView) layout.findViewById(R.id.resultDebug);
		debugView.setText("");
	}	
	
	public static void hidePopup(final Activity activity) {
		final LinearLayout layout = (LinearLayout)activity.findViewById(R.id.popupPanel);		
		layout.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.popup_hide));
		/* delaying for fading animation to be removed AFTER exit animation completes */
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				layout.setVisibility(View.GONE);
				// Runs only after the panel is gone; a keychain format type of 1 adds an info
				// toast with ReloadAppMsg.
				if (MyPreferencesMgr.getKeychainFormatType(activity) == 1) {
					ActivityHelper.showToast(activity, ToastMsg.INFO, R.string.ReloadAppMsg);					
				}
			}			
		}, 750);		
	}
		
	public static void showToast(final Activity activity, final ToastMsg msgType, final int msgId) {		
		showToast(activity, msgType, activity.getString(msgId), 0);
	}
	
	public static void showToast(final Activity activity, final ToastMsg msgType, final String msg) {
		showToast(activity, msgType, msg, 0);
	}
	
	/**
	 * duration goes straight to Toast.setDuration, so the shorter overloads pass 0, which is
	 * Toast.LENGTH_SHORT. INFO and any other type fall through to the accept icon. The toast is
	 * centred and then pushed down by a quarter of the screen height, for example 200 px on an 800
	 * px tall display.
	 */
	public static void showToast(final Activity activity, final ToastMsg msgType, final String msg, final int duration) {
		Toast toast = new Toast(activity);
		final TextView textMsg = (TextView) activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
		int imgResId;
		switch (msgType) {
		case ERROR:
			imgResId = R.drawable.tiny_error;
			break;
		case WARNING:
			imgResId = R.drawable.tiny_warning;
		    break;
		case INFO:
		default:
			imgResId = R.drawable.tiny_accept;
		}		
		textMsg.setText(msg);
		textMsg.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(imgResId), null, null, null);
		toast.setGravity(Gravity.CENTER, 0, activity.getResources().getDisplayMetrics().heightPixels/4);
		toast.setView(textMsg);
		toast.setDuration(duration);
		toast.show();
	}	
	
	/**
	 * Runs each time the menu opens, so visibility follows the current settings. Sync shows only
	 * when the keychain access method is 2, lock only when a PIN or password is set, and folders
	 * only when the current records contain folders. Each item is null-checked because a given
	 * menu may lack it.
	 */
	public static void doOnMenuOpened(final Activity activity, final int featureId, final Menu menu) {		
		if (menu != null) {
			MenuItem menuItem = menu.findItem(R.id.menu_sync);
			if (menuItem != null) {
				menuItem.setVisible(MyPreferencesMgr.getKeyChainAccessMethod(activity) == 2);
			}
			menuItem = menu.findItem(R.id.menu_lock);
			if (menuItem != null) {
				menuItem.setVisible(MyPreferencesMgr.isPinProtected(activity) || MyPreferencesMgr.isPwdProtected(activity));
			}
			menuItem = menu.findItem(R.id.menu_folders);
			if (menuItem != null) {
				menuItem.setVisible(RecordMgr.getRecordMgr(activity).isResultSetContainsFolders());
			}
		}		
	}
	
	/**
	 * Returns true only for the three items handled here, so the caller can fall back to default
	 * handling for any other item. Folders is started for a result with request code 0; More is
	 * started without one.
	 */
	public static boolean doOnOptionsItemSelected(Activity activity, MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_lock:
			lockApplication(activity);
			result = true;
			break;
		case R.id.menu_folders:
			activity.startActivityForResult(new Intent(activity, FoldersActivity.class), 0);
			result = true;
			break;
		case R.id.menu_more:			
			activity.startActivity(new Intent(activity, MoreMenuActivity.class));
			result = true;
			break;
		}
		return result;
	}	
	

	/**
	 * Extras with EXIT_APP set to true end the app, whatever the request or result code. The
	 * activity is then registered again with LockMgr, because it is back in front after the child
	 * screen closes.
	 */
	public static void doOnActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
		if (data != null) {
			final Bundle bundle = data.getExtras();
			if (bundle != null && bundle.size() > 0 && bundle.getBoolean("EXIT_APP")) {
				exitApp(activity);
			}
		}
		LockMgr.setCurrentActivity(activity);
	}
	
	/**
	 * Ids 1 (exit prompt) and 2 (restart notice) both end in exitApp; id 3 offers to email the
	 * sync results; any other id returns null.
	 */
	public static Dialog doOnCreateDialog(final Activity activity, int id) {
		Dialog dialog = null;
		final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {        				
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				exitApp(activity);
			}
		}; 
	    switch (id) {
	    case 1:
	    	dialog = getCloseAppDialog(activity, l);
	    	break;
	    case 2:
	    	dialog = getOkCloseDialog(activity, l);
	    	break;
	    case 3:
	    	dialog = getSendFeedbackDialog(activity, R.string.SendUploadResultsPrompt, new DialogInterface.OnClickListener() {        				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					doReportSyncResults_click(activity);
				}
			});
	    	break;
	    }
	    return dialog;		
	}
	
	/**
	 * isTerminating makes any activity resumed in the meantime finish itself in doOnResume. The
	 * process is killed only after 800 ms, following the exiting toast and the clipboard and cache
	 * clearing.
	 */
	public static void exitApp(final Activity activity) {
		ActivityHelper.showToast(activity, ToastMsg.INFO, R.string.ExitingAppMsg);
		Utils.clearClipboard(activity);
		Utils.clearCache(activity);
		PasswordManagerApp.isTerminating = true;
		new Handler().postDelayed(new Runnable() {			
			@Override
			public void run() {
				int pid = android.os.Process.myPid();
			    android.os.Process.killProcess(pid);	
			}
		}, 800);
		
	}
	
	/**
	 * Registers a fresh ScreenReceiver on every create. An exception from registering or from the
	 * later calls is only logged, so the activity still starts.
	 */
	public static void doOnCreate(Activity activity) {
		try {
			// registering the broadcast receiver for screen on/off
			final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);        			
			final BroadcastReceiver mReceiver = new ScreenReceiver();
			activity.registerReceiver(mReceiver, filter);
			LockMgr.setCurrentActivity(activity);
			Utils.logRAMStatusMsg(activity, "create " + Utils.getActivityName(activity));
		} catch (Exception ex) {
			Log.d("ONEPASS", "reciever registered already: " + Utils.getExceptionMsg(ex));
		}
	}
	
	/**
	 * The order of checks matters. A terminating app just finishes the screen. If no valid
	 * encryption data is loaded and the keychain location is set correctly, the lock flag is
	 * cleared and LoginActivity replaces this screen. Only after both checks is the activity
	 * recorded as current and locked, either because the flag is set or because the screen was
	 * turned off.
	 */
	public static void doOnResume(Activity activity) {
		if (PasswordManagerApp.isTerminating) {
			activity.finish();
			return;
		}
		if (!EncryptionDataObject.getEncryptionDataObject().isValid() && FileMgr.keychainLocationSetCorrectly(activity)) {
			MyPreferencesMgr.unlockApplication(activity);
			activity.startActivity(new Intent(activity, LoginActivity.class));
			activity.finish();
			return;
		}
		LockMgr.setCurrentActivity(activity);
		Utils.logRAMStatusMsg(activity, "resuming " + Utils.getActivityName(activity));
		if (MyPreferencesMgr.isAppLocked(activity) || !ScreenReceiver.wasScreenOn) {
			lockApplication(activity);
		}				
	}	
	
	/**
	 * Locks only when the stopping activity is the one LockMgr last recorded. When moving between
	 * the app's own screens, the new screen has already registered itself before the old one
	 * stops, so that move does not lock; leaving the app does.
	 */
	public static void doOnStop(Activity activity) {	
		Activity currentActivity = LockMgr.getCurrentActivity();
		if (currentActivity != null && currentActivity == activity) {
			MyPreferencesMgr.lockApplication(activity);								
		}	
	}
	
	/**
	 * The hide button and final line stay hidden, and the details are not clickable, until
	 * doSetFinishSync turns them back on.
	 */
	public static void doSetStartSync(final Activity activity) {
		PasswordManagerApp.isSyncInProgress = true;
		showPopup(activity);
		activity.findViewById(R.id.hidePopupBtn).setVisibility(View.GONE);
		activity.findViewById(R.id.resultFinal).setVisibility(View.GONE);	
		activity.findViewById(R.id.result).setVisibility(View.VISIBLE);
		final TextView syncResultDetailed = (TextView) activity.findViewById(R.id.resultDetailed);	
		syncResultDetailed.setText(null);
		syncResultDetailed.setClickable(false);
	}	
	
	public static void doReportSyncResults_click(final Activity activity) {
		final StringBuilder emailSubject = new StringBuilder(activity.getString(R.string.AppNameFull));
		emailSubject.append(": ");
		// Subject is the full app name, ": ", then SyncResult with %1 replaced by the current
		// month-day hour:minute. The body is the text of the debug view.
		emailSubject.append(activity.getString(R.string.SyncResult).replace("%1" , new SimpleDateFormat("MM-dd HH:mm").format(new Date())));
		final Intent emailIntent = Utils.getEmailIntent(activity, activity.getString(R.string.appProperty_supportEmail), emailSubject.toString(), "" + ((TextView) activity.findViewById(R.id.resultDebug)).getText());
		activity.startActivity(emailIntent);
	}

	
	/**
	 * params are read as [progress line, debug line, short detail]. Index 0 replaces the progress
	 * text, and index 1 is always appended to the debug log. The detailed view gets index 2
	 * normally, or index 1 when verbose output is on. Missing or empty entries are skipped: for
	 * example, {"Uploading", "", "3 items"} updates progress and appends "3 items" only when
	 * verbose is off.
	 */
	public static void doUpdateSyncProgress(final Activity activity, String[] params) {
		if (params.length > 0 && !TextUtils.isEmpty(params[0])) {
			((TextView)activity.findViewById(R.id.result)).setText(params[0]);			
		}
		if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
			((TextView)activity.findViewById(R.id.resultDebug)).append("\n" + params[1]);			
		}
		final TextView detailedView = (TextView)activity.findViewById(R.id.resultDetailed);
		if (!MyPreferencesMgr.showVerboseSyncOutput(activity)) {
			if (params.length > 2 && !TextUtils.isEmpty(params[2])) {
				detailedView.append("\n" + params[2]);
			}
		} else {
			if (params.length > 1 && !TextUtils.isEmpty(params[1])) {
				detailedView.append("\n" + params[1]);
			}
		}
	}

	/**
	 * Appends a timestamped finish line to both logs. It also enables a long press on the details
	 * that vibrates for 40 ms and opens dialog 3. Only SYNC_STATUS_OK reloads the records. If that
	 * reload throws, an error toast shows the keychain path, and the final line stays empty as
	 * cleared by showPopup.
	 */
	public static void doSetFinishSync(final Activity activity, final SyncStatus syncResult) {
		PasswordManagerApp.isSyncInProgress = false;
		activity.findViewById(R.id.hidePopupBtn).setVisibility(View.VISIBLE);
		final TextView syncResultFinalView = (TextView) activity.findViewById(R.id.resultFinal);
		final TextView syncProcessView = (TextView) activity.findViewById(R.id.result);	
		syncProcessView.setVisibility(View.GONE);
		final TextView syncResultDetailed = (TextView) activity.findViewById(R.id.resultDetailed);
		final String finishSyncMsg = Utils.getStringWithParams(activity.getString(R.string.FinishSyncMsg), Utils.getCurrentTimeString());
		final TextView debugView = (TextView) activity.findViewById(R.id.resultDebug);
		debugView.append("\n" + finishSyncMsg);
		syncResultDetailed.append("\n" + finishSyncMsg);		
		syncResultDetailed.setClickable(true);
		syncResultDetailed.setOnLongClickListener(new View.OnLongClickListener() {			
			
			@Override
			public boolean onLongClick(View v) {
				((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(40);
				activity.showDialog(3);
				return false;
			}
		});
		syncResultFinalView.setVisibility(View.VISIBLE);		
		if (syncResult == SyncStatus.SYNC_STATUS_OK) {
			try {								
				RecordMgr.getRecordMgr(activity).initDataListAfterSyncCompleted();
				syncResultFinalView.setText(R.string.SyncResultSuccess);
				syncResultFinalView.setTextColor(Color.GREEN);					
			} catch (Exception e) {					
				Utils.logMsg("cannot init app" + e.getMessage());					
				ActivityHelper.showToast(activity, ToastMsg.ERROR, activity.getString(R.string.CannotInitAppMsg).replace("%1", MyPreferencesMgr.getKeychainFilePath(activity)));						
			}
		} else {				
			syncResultFinalView.setText(R.string.SyncResultFailure);
			syncResultFinalView.setTextColor(Color.RED);				
		}	
	}	
	
	/**
	 * When exactly two stored strings exist, they become the session's access token pair;
	 * otherwise the session is built with the app key pair alone and carries no token.
	 */
	public static AndroidAuthSession buildSession(Context context) {
	    AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", Utils.deobfuscate("YOUR_OBFUSCATED_DROPBOX_APP_SECRET"));
	    String[] stored = MyPreferencesMgr.getDropboxKeys(context);
	    AndroidAuthSession session;

	    if (stored != null && stored.length == 2) {
	        AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
	        session = new AndroidAuthSession(appKeyPair, CommonConstants.ACCESS_TYPE, accessToken);
	    } else {
	        session = new AndroidAuthSession(appKeyPair, CommonConstants.ACCESS_TYPE);
	    }

	    return session;
	}
	
	/**
	 * Builds a new session on each call, so changes to the stored keys are picked up by the next
	 * call.
	 */
	public static DropboxAPI<AndroidAuthSession> getApi(Context context) {
		return new DropboxAPI<AndroidAuthSession>(buildSession(context)); 
	}
}
