/*
 * Tests MoreItemTypesActivity, the list of item types behind the More tab, which opens a type's
 * items in ItemsListStandAloneActivity. Each test writes a keychain to mounted external storage,
 * unlocks it, reads the type rows as text and clicks them. A type with no items shows a toast and
 * starts nothing; a type with items starts the stand-alone list. The landscape test shows that the
 * set of rows depends on orientation.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.tormenia.passwordmanager.KeychainWriter.Item;
import com.tormenia.passwordmanager.activity.ItemsListStandAloneActivity;
import com.tormenia.passwordmanager.activity.MoreItemTypesActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The More tab. Robolectric cannot start a TabActivity's child screens (LocalActivityManager), so the
 * tests open the tab's screen with the intent MainActivity gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemTypesTest {

	@Before
	public void mountSdCard() {
		// Keychains are written into the external storage directory, so it is marked mounted
		// before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void moreTabListsTypesAndOpensOne() throws Exception {
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				Item.login("1", "Example", "example.com", "ann", "s3cret"),
				new Item("2", "securenotes.SecureNote", "Note", "", null),
				new Item("3", "wallet.financial.CreditCard", "Visa card", "", null),
				new Item("4", "wallet.government.Passport", "Passport", "", null));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		MoreItemTypesActivity more = Screens.open(MoreItemTypesActivity.class, new Intent()).get();
		// In portrait the rows are, in order, Software, Secure Notes, Wallet, Passwords and All
		// Items.
		assertEquals("Software\nSecure Notes\nWallet\nPasswords\nAll Items\n", Screens.texts(more));
		ListView types = more.getListView();
		// The grey arrow marks rows that have items: Wallet (row 2) holds the card and the
		// passport, while Passwords (row 3) holds none.
		assertEquals(View.VISIBLE, Screens.row(types, 2).findViewById(R.id.grayArrow).getVisibility());
		assertEquals(View.INVISIBLE, Screens.row(types, 3).findViewById(R.id.grayArrow).getVisibility());

		// An empty type only shows a toast; Screens.started returning null shows that no activity
		// was started.
		Screens.row(types, 3).performClick();
		assertEquals(more.getString(R.string.NoItemsSimpleMsg), Screens.toast());
		assertNull(Screens.started(more));

		Screens.row(types, 2).performClick();
		ItemsListStandAloneActivity wallet = Screens.open(ItemsListStandAloneActivity.class, Screens.started(more)).get();
		// The stand-alone list heads its items with the first letter of each title, so Passport
		// sits under P and Visa card under V.
		assertEquals("Wallet\n2 items\nP\nPassport\nV\nVisa card\n", Screens.texts(wallet));
		wallet.onBackPressed();
		// Back closes the stand-alone list.
		assertEquals(true, wallet.isFinishing());
	}

	@Test
	public void foldersAndDeletedItemsAreNotCounted() throws Exception {
		// The only wallet item is trashed, so Wallet must report no items.
		Item trashedCard = new Item("3", "wallet.financial.CreditCard", "Old card", "", null);
		trashedCard.deleted = true;
		File keychain = KeychainWriter.write1p4(Environment.getExternalStorageDirectory(), "Test", "pw",
				new Item("F1", "system.folder.Regular", "Work", "", null), trashedCard,
				new Item("2", "securenotes.SecureNote", "Note", "", "F1"));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		MoreItemTypesActivity more = Screens.open(MoreItemTypesActivity.class, new Intent()).get();
		Screens.row(more.getListView(), 2).performClick();
		assertEquals(more.getString(R.string.NoItemsSimpleMsg), Screens.toast());
		// Row 4 is All Items; it counts the note but neither the folder F1 nor the trashed card.
		Screens.row(more.getListView(), 4).performClick();
		ItemsListStandAloneActivity all = Screens.open(ItemsListStandAloneActivity.class, Screens.started(more)).get();
		assertEquals("All Items\n1 items\nN\nNote\n", Screens.texts(all));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeLeavesWalletToItsTab() throws Exception {
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				new Item("5", "passwords.Password", "Router", "", null));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		MoreItemTypesActivity more = Screens.open(MoreItemTypesActivity.class, new Intent()).get();
		// In landscape the Wallet row is dropped, so Passwords moves up to row 2.
		assertEquals("Software\nSecure Notes\nPasswords\nAll Items\n", Screens.texts(more));
		Screens.row(more.getListView(), 2).performClick();
		// The intent started for Passwords carries type 6 under SELECTED_ITEM_TYPE; the default of
		// -1 would show that the extra is missing.
		assertEquals(6, Screens.started(more).getIntExtra("SELECTED_ITEM_TYPE", -1));
	}
}
