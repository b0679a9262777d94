/*
 * Folder browser over external storage for picking an existing keychain folder. The list starts
 * from FileMgr.getFolders(null). Tapping a folder with subfolders descends into it, and tapping a
 * keychain folder selects it and enables the setup button. The up icon climbs, working out the
 * current folder from the first visible row's tagged File. The setup button checks the selection
 * with FileMgr.keychainFileValid, stores access method 1 and the path, initializes RecordMgr, and
 * returns SETUP_LOCAL_STATUS=1 to the caller.
 */
package com.tormenia.passwordmanager.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.adapter.EfficientAdapter;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.support.CommonConstants;
import com.tormenia.passwordmanager.support.Utils;

import java.io.File;
import java.util.List;

public class SetupLocalActivity extends OnePassListActivity {

	EditText mFilePathField = null;
	Button mSetupLocalFileBtn = null;
	/**
	 * Absolute path of the selected keychain folder; null until a keychain row is tapped, and
	 * reset to null when descending or tapping an empty folder.
	 */
	String mLocalPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setup_local_activity);

		ShowFoldersEfficientAdapter adapter = new ShowFoldersEfficientAdapter(
				this, FileMgr.getFolders(null));
		setListAdapter(adapter);

		mFilePathField = (EditText) findViewById(R.id.filePath);
		// The field shows the root label, not the real storage path; getFolderPathForDisplay keeps
		// that convention while browsing.
		mFilePathField.setText(FileMgr.mSdCardRootDirectory + "/");

		mSetupLocalFileBtn = (Button) findViewById(R.id.setupLocalFileBtn);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	private String getFolderPathForDisplay(String filepath) {
		// Example: with storage at /mnt/sdcard, /mnt/sdcard/Docs is displayed as the root label
		// followed by /Docs.
		return filepath.replaceFirst(Environment.getExternalStorageDirectory()
				.getPath(), FileMgr.mSdCardRootDirectory);
	}

	private boolean isFolderAtRootLevel(File folder) {
		// Compares absolute paths case-insensitively against the storage root.
		return folder.getAbsolutePath().equalsIgnoreCase(
				Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	private void setFolderUpButton(boolean isEnabled) {
		ImageView folderUpIcon = (ImageView) findViewById(R.id.folderUpIcon);
		folderUpIcon.setEnabled(isEnabled);
		folderUpIcon
				.setImageResource((isEnabled ? R.drawable.folder_up
						: R.drawable.folder_up_disabled));
	}

	public void setupLocalFileBtn_click(View view) {
		String msg = null;
		boolean isError = false;

		// With nothing selected, only a prompt is shown, as an info toast, since isError stays
		// false.
		if (TextUtils.isEmpty(mLocalPath)) {
			msg = getString(R.string.SelectKeychainPathMsg);
		} else {
			msg = getString(R.string.KeychainPathSetMsg).replace("%1",
					mLocalPath);

			// The folder must pass keychainFileValid before anything is written to preferences.
			if (!TextUtils.isEmpty(mLocalPath)
					&& FileMgr.keychainFileValid(mLocalPath)) {
				MyPreferencesMgr
						.setKeyChainAccessMethod(this, 1);
				MyPreferencesMgr.setKeychainFilePath(this, mLocalPath);

				// If initDataList throws, the catch below clears the stored path again and reports
				// the error.
				try {
					RecordMgr.getNewRecordMgr(this).initDataList();

					// The success toast appears at once; the result and finish follow 500 ms
					// later, and SetupActivity reads SETUP_LOCAL_STATUS=1.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							setResult(RESULT_OK, getIntent().putExtra(
									"SETUP_LOCAL_STATUS", 1));
							finish();
						}
					}, 500);

				} catch (Exception ex) {
					Utils.logMsg("ERROR init app:" + mLocalPath + " msg:"
							+ Utils.getExceptionMsg(ex));
					MyPreferencesMgr.setKeychainFilePath(this, null);

					isError = true;

					// The %1 placeholder in the resource text is replaced by the chosen path.
					msg = getString(R.string.CannotInitAppMsg).replace("%1",
							mLocalPath);
				}

			} else {
				isError = true;

				if (!TextUtils.isEmpty(mLocalPath)) {
					msg = getString(R.string.InvalidPathSpecifiedMsg);
				} else {
					msg = getString(R.string.NoPathSpecifiedMsg);
				}
			}

		}

		// One toast per click, with its type chosen by isError.
		ActivityHelper.showToast(this,
				(isError ? CommonConstants.ToastMsg.ERROR
						: CommonConstants.ToastMsg.INFO), msg);
	}

	public void folderUpIcon_click(View caller) {
		// Climbing always disables the setup button, since the selected row leaves the screen.
		mSetupLocalFileBtn.setEnabled(false);

		// With no rows nothing happens. Otherwise the first row's folder gives the current folder
		// as its parent and the target as that folder's parent.
		if (getListView().getChildCount() > 0) {
			View view = getListView().getChildAt(0);
			File folder = (File) view.getTag();
			File parentFolder = folder.getParentFile();

			// Example: viewing /sdcard/A, the first row is /sdcard/A/x, so parentFolder is
			// /sdcard/A and /sdcard is listed. The first entry there has the root as its parent,
			// so the up icon is disabled. If parentFolder is already the root, only the icon is
			// disabled.
			if (isFolderAtRootLevel(parentFolder)) {
				setFolderUpButton(false);
			} else {
				String parentFolderPath = parentFolder.getParent();

				if (!TextUtils.isEmpty(parentFolderPath)) {
					List<File> subfolders = FileMgr
							.getFolders(parentFolderPath);

					setListAdapter(new ShowFoldersEfficientAdapter(this,
							subfolders));

					mFilePathField
							.setText(getFolderPathForDisplay(parentFolderPath));

					if (subfolders.size() > 0
							&& isFolderAtRootLevel(subfolders.get(0)
									.getParentFile())) {
						setFolderUpButton(false);
					}
				}
			}
		}
	}

	/**
	 * Each row is tagged with its File; the recycling check, the up navigation and the highlight
	 * loop all read those tags.
	 */
	class ShowFoldersEfficientAdapter extends EfficientAdapter {

		ShowFoldersEfficientAdapter(Context context, List<File> items) {
			super(context, items, R.layout.folder_record);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final boolean hideArrow;

			// A recycled keychain row carries its colours, so a fresh row is inflated instead.
			if (convertView == null || FileMgr.folderIsKeychain((File) convertView.getTag())) {
				convertView = mInflater.inflate(R.layout.folder_record, null);
			}

			final File folder = (File) getItem(position);

			TextView textLine1View = (TextView) convertView
					.findViewById(R.id.folderName);
			textLine1View.setText(folder.getName());

			if (FileMgr.folderIsKeychain(folder)) {
				textLine1View.setTextColor(Color.RED);
				convertView
						.setBackgroundResource(R.color.android_orange);
			}

			// no arrow for keychain folders and empty folders
			hideArrow = FileMgr.folderIsKeychain(folder)
					|| (folder.isDirectory() && FileMgr.getFolders(
							folder.getPath()).size() == 0);

			View arrowView = convertView.findViewById(R.id.grayArrow);
			arrowView.setVisibility(hideArrow ? View.GONE : View.VISIBLE);

			ImageView folderIcon = (ImageView) convertView
					.findViewById(R.id.folderIcon);
			folderIcon
					.setImageResource((hideArrow ? R.drawable.folder_empty
							: R.drawable.folder_full));

			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// Subfolders are recomputed on each tap, not taken from the binding time.
					List<File> subfolders = FileMgr.getFolders(folder.getPath());

					if (subfolders.size() > 0 && !FileMgr.folderIsKeychain(folder)
							) {
						// Descending replaces the adapter, enables the up icon, updates the field
						// and clears any selection.
						ShowFoldersEfficientAdapter adapter = new ShowFoldersEfficientAdapter(
								SetupLocalActivity.this, subfolders);
						setListAdapter(adapter);
						setFolderUpButton(true);
						
						mFilePathField.setText(getFolderPathForDisplay(folder.getPath()));
						
						mLocalPath = null;
						mSetupLocalFileBtn.setEnabled(false);
					} else {
						if (FileMgr.folderIsKeychain(folder)) {

							// Visible keychain rows are reset to orange before the tapped row is
							// recoloured, so only one visible selection stays highlighted.
							for (int i = 0; i < getListView().getChildCount(); i++) {
								View view = getListView().getChildAt(i);

								if (FileMgr
										.folderIsKeychain((File) view.getTag())) {
									view
											.setBackgroundResource(R.color.android_orange);
								}
							}

							v.setBackgroundColor(0xff0000ff);
							mLocalPath = folder.getAbsolutePath();
							ActivityHelper.showToast(SetupLocalActivity.this,
									CommonConstants.ToastMsg.INFO, R.string.FoundDataFileMsg);
							mSetupLocalFileBtn.setEnabled(true);
						} else {
							ActivityHelper.showToast(SetupLocalActivity.this,
									CommonConstants.ToastMsg.WARNING,
									R.string.EmptyFolderMsg);
							mLocalPath = null;
							mSetupLocalFileBtn.setEnabled(false);
						}

					}
				}
			});

			// The tag is set after binding, so later recycling and the up navigation see this
			// row's folder.
			convertView.setTag(folder);
			return convertView;
		}

	}

}
