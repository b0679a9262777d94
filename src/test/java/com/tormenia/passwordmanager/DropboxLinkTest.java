/*
 * Drives the Dropbox setup screen through Robolectric to check how linking and unlinking show on
 * screen and in stored preferences. The first test reaches the screen from the setup screen's
 * Dropbox button, links, reopens the screen and then unlinks with the same button. The second
 * links, withdraws access on the account side and syncs, using the helpers of DropboxSyncTest.
 * assertLinked ties together the three views that must agree on the link state, and
 * DropboxSyncTest reuses it.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.SetupActivity;
import com.tormenia.passwordmanager.activity.SetupDropboxActivity;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DropboxLinkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linkStoresKeysAndShowsSyncPanelUnlinkClearsThem() {
		// Set before the first activity is built so every screen opened here sees a mounted card;
		// ErrorScreenTest shows that a removed card sends the login screen to an error screen
		// instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		setup.findViewById(R.id.useDropboxBtn).performClick();
		Intent intent = Screens.started(setup);
		assertEquals(SetupDropboxActivity.class.getName(), intent.getComponent().getClassName());
		// The intent the setup screen fired is reused, so the Dropbox screen starts exactly as it
		// would from that button.
		ActivityController<SetupDropboxActivity> controller = Screens.open(SetupDropboxActivity.class, intent);
		SetupDropboxActivity dropbox = controller.get();
		assertLinked(dropbox, false);

		dropbox.findViewById(R.id.doLinkBtn).performClick();
		// the stand-in's sign-in opens no screen: leaving and coming back finishes it
		controller.pause().resume();
		assertLinked(dropbox, true);
		// Linking must also persist the keys and change the stored keychain access method; the
		// second screen opened below reads those same keys to show itself as linked.
		assertNotNull(MyPreferencesMgr.getDropboxKeys(dropbox));
		assertEquals(2, MyPreferencesMgr.getKeyChainAccessMethod(dropbox));

		// the stored keys link the screen when it is opened again
		assertLinked(Screens.open(SetupDropboxActivity.class, intent).get(), true);

		// Once linked, the link button acts as unlink, so this second click on the same button
		// unlinks and must clear the stored keys.
		dropbox.findViewById(R.id.doLinkBtn).performClick();
		assertLinked(dropbox, false);
		assertNull(MyPreferencesMgr.getDropboxKeys(dropbox));
	}

	@Test
	public void failedSyncLeavesTheScreenOpenWithLinkEnabled() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DropboxSyncTest.resetStatics();
		DropboxSyncTest.remote(tmp);
		// The account is linked first and its access is withdrawn only afterwards, so the sync
		// below fails on a rejected token rather than on a missing link.
		SetupDropboxActivity dropbox = DropboxSyncTest.link(Screens.open(SetupDropboxActivity.class, new Intent()));
		DropboxSyncTest.revokeStoredToken(dropbox);
		DropboxSyncTest.sync(dropbox);
		// After the failed sync the link button stays enabled, so the user can link again from
		// this screen.
		assertTrue(dropbox.findViewById(R.id.doLinkBtn).isEnabled());

		dropbox.findViewById(R.id.hidePopupBtn).performClick();
		// DropboxSyncTest shows a successful sync closing the screen after this same two seconds,
		// so staying open here is a real difference and not a short wait.
		Screens.later(2000);
		assertFalse(dropbox.isFinishing());
	}

	/**
	 * Checks the status label, the button label and the sync panel together, since a screen that
	 * updated only some of them would show a mixed state: linked means the Linked and Unlink
	 * labels with a visible panel, unlinked the Not linked and Link labels with the panel gone.
	 */
	static void assertLinked(SetupDropboxActivity dropbox, boolean linked) {
		assertEquals(dropbox.getString(linked ? R.string.LinkedLbl : R.string.NotLinkedLbl),
				((TextView) dropbox.findViewById(R.id.linkedStatusLbl)).getText().toString());
		assertEquals(dropbox.getString(linked ? R.string.UnlinkBtnLbl : R.string.LinkBtnLbl),
				((TextView) dropbox.findViewById(R.id.doLinkBtn)).getText().toString());
		assertEquals(linked ? View.VISIBLE : View.GONE, dropbox.findViewById(R.id.SyncPanel).getVisibility());
	}
}
