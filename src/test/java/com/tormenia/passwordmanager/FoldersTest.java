/*
 * Checks FoldersActivity, the folder browser reached from the items list menu. It covers the
 * folder tree, per-folder item counts, the up icon and back key climbing the tree, opening a
 * record from a folder, and leaving out trashed folders and items. Each test writes a keychain
 * with KeychainWriter, unlocks it through Screens, opens the screen and reads its rows as text.
 * shown() idles the main looper first, so the text reflects the last click.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.tormenia.passwordmanager.KeychainWriter.Item;
import com.tormenia.passwordmanager.activity.FoldersActivity;
import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.SingleRecordActivity;
import com.tormenia.passwordmanager.record.OnePasswordRecord;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest {

	@Before
	public void mountSdCard() {
		// Keychains are written into the external storage directory, so it is marked mounted
		// before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void menuOpensFoldersToBrowse() throws Exception {
		// The tree: Work (F1) holds the folder Projects (F2) and the login Mail, Projects holds
		// Jira, Empty (F3) has no items, and the bank card has no folder.
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				new Item("F1", "system.folder.Regular", "Work", "", null),
				new Item("F2", "system.folder.Regular", "Projects", "", "F1"),
				new Item("F3", "system.folder.Regular", "Empty", "", null),
				new Item("A", "webforms.WebForm", "Mail", "mail.example.com", "F1"),
				new Item("B", "webforms.WebForm", "Jira", "jira.example.com", "F2"),
				new Item("C", "wallet.financial.CreditCard", "Bank card", "", null));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		ItemsListActivity logins = Screens.list(0).get();
		Menu menu = Screens.menu(logins);
		// The menu item is visible because this keychain has live folders;
		// trashedItemsAreLeftOutOfFolders shows it hidden when the only folder is trashed.
		assertTrue(menu.findItem(R.id.menu_folders).isVisible());
		logins.onOptionsItemSelected(menu.findItem(R.id.menu_folders));
		FoldersActivity folders = Screens.open(FoldersActivity.class, Screens.started(logins)).get();
		// The first screen lists a root-content row, then the top-level folders by name, with
		// Empty before Work.
		assertEquals("Root folder\ncontent\nEmpty\nWork\n", shown(folders));
		// At the top of the tree there is nothing to climb to, so the up icon is disabled.
		assertFalse(folders.findViewById(R.id.folderUpIcon).isEnabled());

		Screens.row(folders.getListView(), 0).performClick();
		assertEquals(folders.getString(R.string.NoItemsInFolderMsg), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

		Screens.row(folders.getListView(), 1).performClick();
		// Inside a folder the header gives its title and a count that includes subfolders, so Work
		// counts Projects and Mail as 2 items, and the folder is listed before the item.
		assertEquals("Work\n2 items\nProjects\nMail\nmail.example.com\n", shown(folders));
		Screens.row(folders.getListView(), 0).performClick();
		assertEquals("Projects\n1 items\nJira\njira.example.com\n", shown(folders));
		folders.findViewById(R.id.folderUpIcon).performClick();
		assertEquals("Work\n2 items\nProjects\nMail\nmail.example.com\n", shown(folders));
		folders.findViewById(R.id.folderUpIcon).performClick();
		// Climbing back to the top shows a different header from the first screen: "All folders"
		// with the two top-level folders counted, and no root-content row.
		assertEquals("All folders\n2 items\nEmpty\nWork\n", shown(folders));

		// Row 1 at the top is Work; row 1 inside Work is Mail, since Projects takes row 0.
		Screens.row(folders.getListView(), 1).performClick();
		Screens.row(folders.getListView(), 1).performClick();
		Intent intent = Screens.started(folders);
		assertEquals(SingleRecordActivity.class.getName(), intent.getComponent().getClassName());
		// The record travels as a Serializable extra and arrives marked as already selected.
		OnePasswordRecord mail = (OnePasswordRecord) intent.getSerializableExtra("SELECTED_ITEM");
		assertEquals("A", mail.getUuid());
		assertTrue(mail.isAlreadySelected());
	}

	@Test
	public void backClimbsUpThenCloses() throws Exception {
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				new Item("F1", "system.folder.Regular", "Work", "", null),
				new Item("F2", "system.folder.Regular", "Projects", "", "F1"),
				new Item("B", "webforms.WebForm", "Jira", "jira.example.com", "F2"));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		FoldersActivity folders = Screens.open(FoldersActivity.class, new Intent()).get();
		Screens.row(folders.getListView(), 0).performClick();
		Screens.row(folders.getListView(), 0).performClick();
		// Back first climbs one level, like the up icon, and finishes the activity only from the
		// top.
		folders.onBackPressed();
		assertEquals("Work\n1 items\nProjects\n", shown(folders));
		folders.onBackPressed();
		assertEquals("All folders\n1 items\nWork\n", shown(folders));
		assertFalse(folders.isFinishing());
		folders.onBackPressed();
		assertTrue(folders.isFinishing());
	}

	@Test
	public void trashedItemsAreLeftOutOfFolders() throws Exception {
		Item trashedFolder = new Item("F9", "system.folder.Regular", "Old", "", null);
		// A folder with deleted set is written as trashed and must be left out of the tree.
		trashedFolder.deleted = true;
		File keychain = KeychainWriter.write1p4(Environment.getExternalStorageDirectory(), "Trash", "pw", trashedFolder,
				Item.login("1", "Example", "example.com", "ann", "s3cret"));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		ItemsListActivity logins = Screens.list(0).get();
		// With its only folder trashed the keychain has no folders to show, so the menu hides the
		// folders item.
		assertFalse(Screens.menu(logins).findItem(R.id.menu_folders).isVisible());

		Item trashedItem = new Item("A", "webforms.WebForm", "Gone", "gone.example.com", "F1");
		trashedItem.deleted = true;
		// This keychain keeps Work live, but its only item A is trashed, so Work appears yet holds
		// nothing.
		keychain = KeychainWriter.write1p4(Environment.getExternalStorageDirectory(), "Test", "pw", trashedFolder, trashedItem,
				new Item("F1", "system.folder.Regular", "Work", "", null));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		FoldersActivity folders = Screens.open(FoldersActivity.class, new Intent()).get();
		assertEquals("Root folder\ncontent\nWork\n", shown(folders));
		// The grey arrow is hidden because Work has no items left to open.
		assertEquals(View.INVISIBLE, Screens.row(folders.getListView(), 0).findViewById(R.id.grayArrow).getVisibility());
		Screens.row(folders.getListView(), 0).performClick();
		assertEquals(folders.getString(R.string.NoItemsInFolderMsg), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
	}

	private static String shown(FoldersActivity folders) {
		// Clicks post their list updates to the main looper, so it is idled before the rows are
		// read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return Screens.texts(folders);
	}
}
