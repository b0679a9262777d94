/*
 * Drives the setup screen and the folder browser over a real folder tree on the shadow SD card.
 * mSdCard is set in @Before, and each test builds its folders before opening a screen. Shown rows
 * are read back through rows(), which idles the main looper and lays out the ListView so that its
 * child views exist; names() and row() are built on it. Results between screens are passed back by
 * hand with receiveResult.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.LoginActivity;
import com.tormenia.passwordmanager.activity.SetupActivity;
import com.tormenia.passwordmanager.activity.SetupLocalActivity;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 1: choosing a keychain folder on the SD card from the setup screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalSetupTest {

	private File mSdCard;

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mSdCard = Environment.getExternalStorageDirectory();
	}

	@Test
	public void localButtonBrowsesSetsKeychainAndOpensLogin() throws Exception {
		// The dot folder and its subfolder must not be listed: the root shows only [Docs, Empty].
		new File(mSdCard, ".hidden/sub").mkdirs();
		new File(mSdCard, "Empty").mkdirs();
		// The keychain is placed inside Docs, so the root lists Docs as a folder and not the
		// keychain.
		File keychain = KeychainWriter.writeAgile(new File(mSdCard, "Docs"), "Vault", "pw",
				KeychainWriter.Item.login("1", "Example", "example.com", "ann", "s3cret"));

		SetupActivity setup = Screens.open(SetupActivity.class, new Intent()).get();
		setup.findViewById(R.id.useLocalBtn).performClick();
		Intent browse = Screens.started(setup);
		assertEquals(SetupLocalActivity.class.getName(), browse.getComponent().getClassName());
		SetupLocalActivity local = Screens.open(SetupLocalActivity.class, browse).get();
		assertEquals("[Docs, Empty]", names(local).toString());

		row(local, "Docs").performClick();
		// Inside Docs the keychain folder is the only row; its own data folders are not shown.
		assertEquals("[Vault.agilekeychain]", names(local).toString());
		View up = local.findViewById(R.id.folderUpIcon);
		assertTrue(up.isEnabled());
		assertTrue(((TextView) local.findViewById(R.id.filePath)).getText().toString().endsWith("/Docs"));

		up.performClick();
		assertEquals("[Docs, Empty]", names(local).toString());
		// At the SD card root the up icon is disabled.
		assertFalse(up.isEnabled());

		row(local, "Docs").performClick();
		// Tapping a keychain folder selects it and shows the found toast instead of opening it.
		row(local, "Vault.agilekeychain").performClick();
		assertEquals(local.getString(R.string.FoundDataFileMsg), Screens.toast());
		local.findViewById(R.id.setupLocalFileBtn).performClick();
		// Confirming stores access method 1 and the absolute path, and loads the contents into
		// RecordMgr: one item.
		assertEquals(1, MyPreferencesMgr.getKeyChainAccessMethod(local));
		assertEquals(keychain.getAbsolutePath(), MyPreferencesMgr.getKeychainFilePath(local));
		assertEquals(1, RecordMgr.getRecordMgr(local).getDataList().size());

		// The browser finishes with RESULT_OK only once 500 ms of delayed main-looper work has
		// run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(local.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(local).getResultCode());
		// Robolectric does not pass the result on by itself, so setup gets the browser's result
		// intent directly.
		shadowOf(setup).receiveResult(browse, Activity.RESULT_OK, shadowOf(local).getResultIntent());

		// After a further second, setup has started LoginActivity and is finishing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(LoginActivity.class.getName(), Screens.started(setup).getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void emptyOrRemovedFolderNothingChosenAndInvalidKeychainShowTheirMessages() throws Exception {
		new File(mSdCard, "Empty").mkdirs();
		new File(mSdCard, "Gone").mkdirs();
		// A folder named like a keychain but holding only an empty data folder is listed yet
		// rejected on confirm.
		new File(mSdCard, "Broken.agilekeychain/data").mkdirs();
		SetupLocalActivity local = Screens.open(SetupLocalActivity.class, new Intent()).get();

		row(local, "Empty").performClick();
		assertEquals(local.getString(R.string.EmptyFolderMsg), Screens.toast());
		// a listed folder removed before it is tapped lists nothing
		View gone = row(local, "Gone");
		new File(mSdCard, "Gone").delete();
		gone.performClick();
		assertEquals(local.getString(R.string.EmptyFolderMsg), Screens.toast());

		// Confirming before any keychain has been chosen asks the user to choose one.
		local.findViewById(R.id.setupLocalFileBtn).performClick();
		assertEquals(local.getString(R.string.SelectKeychainPathMsg), Screens.toast());

		row(local, "Broken.agilekeychain").performClick();
		local.findViewById(R.id.setupLocalFileBtn).performClick();
		assertEquals(local.getString(R.string.InvalidPathSpecifiedMsg), Screens.toast());
		// A rejected choice leaves both preferences at their defaults, 0 and "", and keeps the
		// browser open.
		assertEquals(0, MyPreferencesMgr.getKeyChainAccessMethod(local));
		assertEquals("", MyPreferencesMgr.getKeychainFilePath(local));
		assertFalse(local.isFinishing());
	}

	private static List<String> names(SetupLocalActivity local) {
		List<String> names = new ArrayList<String>();
		for (View row : rows(local)) {
			names.add(((TextView) row.findViewById(R.id.folderName)).getText().toString());
		}
		return names;
	}

	/**
	 * Fails the test with the missing name instead of returning null.
	 */
	private static View row(SetupLocalActivity local, String name) {
		for (View row : rows(local)) {
			if (name.equals(((TextView) row.findViewById(R.id.folderName)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static List<View> rows(SetupLocalActivity local) {
		// Idling first lets posted list updates land before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = local.getListView();
		// A ListView makes child views only during layout, so it is measured and laid out at a
		// fixed 480 by 800. Only the rows that fit on that area become children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(list.getChildAt(i));
		}
		return rows;
	}
}
