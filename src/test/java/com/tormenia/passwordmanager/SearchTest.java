/*
 * Robolectric tests of item search, driven the way the system search box would drive it. Each test
 * writes a small keychain under external storage, unlocks it through Screens and opens a list
 * screen. The query then arrives as an ACTION_SEARCH intent. Suggestions are read straight from
 * the content provider, using the authority and selection taken from xml/searchable. A chosen
 * suggestion comes back as a view intent whose data ends in the item's id. The assertions check
 * the list's visible texts and the intent the screen started.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.view.ViewGroup;

import com.tormenia.passwordmanager.KeychainWriter.Item;
import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.ItemsListStandAloneActivity;
import com.tormenia.passwordmanager.activity.MainActivity;
import com.tormenia.passwordmanager.activity.MoreItemTypesActivity;
import com.tormenia.passwordmanager.activity.SingleRecordActivity;
import com.tormenia.passwordmanager.record.OnePasswordRecord;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private static final String ANDROID = "http://schemas.android.com/apk/res/android";

	@Before
	public void mountSdCard() {
		// Every keychain here is written under the external storage directory, so storage is
		// reported as mounted before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void menuSearchMatchesTitleOrDomainAndSuggestionOpensItem() throws Exception {
		// Two logins and a credit card; the card's title also holds "Example", which shows whether
		// search stays within the logins.
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				Item.login("1", "Example", "mail.org", "ann", "s3cret"),
				Item.login("2", "Alpha", "shop.example.com", "ann", "s3cret"),
				new Item("3", "wallet.financial.CreditCard", "Example card", "", null));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		ActivityController<MainActivity> main = Screens.open(MainActivity.class, new Intent());
		ItemsListActivity logins = Screens.list(0).get();
		// Robolectric cannot start a tab's screen: the list opened alone is made the current tab.
		((ShadowActivityGroup) Shadow.extract(main.get())).setCurrentActivity(logins);

		// Searching by title ignores case: "EXA" finds "Example". It does not find Alpha, which
		// matches only in its domain, nor the card, which is not a login. The row shows the title
		// above the domain, under header "E".
		search(logins, main, "EXA");
		assertEquals("By title\nBy domain\n1 items\nE\nExample\nmail.org\n", Screens.texts(logins));
		Cursor suggestions = suggest(logins, "exa");
		assertEquals(1, suggestions.getCount());
		suggestions.moveToFirst();
		assertEquals("Example", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		suggestions.close();

		((ViewGroup) logins.findViewById(R.id.segmentedBtnControl)).getChildAt(1).performClick();
		// The second segment switches to searching by domain. "exa" now finds only
		// shop.example.com, listed under "S" with the domain above the title, and mail.org drops
		// out.
		search(logins, main, "exa");
		assertEquals("By title\nBy domain\n1 items\nS\nshop.example.com\nAlpha\n", Screens.texts(logins));
		suggestions = suggest(logins, "exa");
		suggestions.moveToFirst();
		assertEquals("Alpha", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));

		// Choosing the Alpha suggestion sends main the intent the search box would send; main
		// opens the record with uuid 2, marked as already selected.
		main.newIntent(suggestionChosen(logins, suggestions));
		Intent opened = Screens.started(main.get());
		assertEquals(SingleRecordActivity.class.getName(), opened.getComponent().getClassName());
		OnePasswordRecord alpha = (OnePasswordRecord) opened.getSerializableExtra("SELECTED_ITEM");
		assertEquals("2", alpha.getUuid());
		assertTrue(alpha.isAlreadySelected());
		suggestions.close();
	}

	@Test
	public void typeListSearchesItsTypeAndOpensSuggestion() throws Exception {
		// Only the two credit cards should match. The secure note and the login also hold "Card"
		// in their titles, but they are of other types.
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				new Item("AB12", "wallet.financial.CreditCard", "Visa card", "", null),
				new Item("CD34", "wallet.financial.CreditCard", "Gold Card", "", null),
				new Item("EF56", "wallet.membership.Membership", "Gym", "", null),
				new Item("GH78", "securenotes.SecureNote", "Card notes", "", null),
				Item.login("IJ90", "Card shop", "shop.example.com", "ann", "s3cret"));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		// Opened on its own, without MainActivity, so the search intent goes to this screen
		// itself.
		ActivityController<ItemsListStandAloneActivity> wallet = Screens.open(ItemsListStandAloneActivity.class,
				new Intent().putExtra("SELECTED_ITEM_TYPE", 5));
		Menu menu = new RoboMenu(wallet.get());
		wallet.get().onCreateOptionsMenu(menu);
		wallet.get().onOptionsItemSelected(menu.findItem(R.id.menu_search));

		// Neither the spaces around " card " nor its case stop the match. Both cards are listed by
		// title, Gold under "G" before Visa under "V".
		wallet.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " card "));
		Screens.row(wallet.get().getListView(), 0);
		assertEquals("Wallet\n2 items\nG\nGold Card\nV\nVisa card\n", Screens.texts(wallet.get()));
		Cursor suggestions = suggest(wallet.get(), "CARD");
		assertEquals(2, suggestions.getCount());
		suggestions.close();
		// An empty query suggests nothing, rather than every item.
		suggestions = suggest(wallet.get(), "");
		assertEquals(0, suggestions.getCount());
		suggestions.close();

		// Records are opened by a view intent whose data is searchSuggestIntentData plus "/" and
		// an id. An unknown id starts nothing, and the lower-case "ab12" still opens AB12.
		String records = searchable(wallet.get(), "searchSuggestIntentData") + "/";
		wallet.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(records + "nosuchitem")));
		assertNull(Screens.started(wallet.get()));
		wallet.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(records + "ab12")));
		assertEquals("AB12", ((OnePasswordRecord) Screens.started(wallet.get()).getSerializableExtra("SELECTED_ITEM")).getUuid());
	}

	@Test
	public void searchWhileTheMoreTabIsShownIsIgnored() throws Exception {
		Screens.logIn();
		ActivityController<MainActivity> main = Screens.open(MainActivity.class, new Intent());
		((ShadowActivityGroup) Shadow.extract(main.get())).setCurrentActivity(Screens.open(MoreItemTypesActivity.class, new Intent()).get());
		// With the More tab's screen current, the query is dropped and no screen is started.
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "exa"));
		assertNull(Screens.started(main.get()));
	}

	/** Presses search in the menu, then hands the typed query to the screen the manifest names. */
	private static void search(ItemsListActivity list, ActivityController<MainActivity> main, String query) {
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(R.id.menu_search));
		// The query goes to main, not to the list, because main receives ACTION_SEARCH and applies
		// it to its current tab.
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		Screens.row(list.getListView(), 0);
	}

	/** The suggestions the search box asks for, with the authority and selection of xml/searchable. */
	private static Cursor suggest(Activity activity, String query) throws Exception {
		return activity.getContentResolver().query(Uri.parse("content://" + searchable(activity, "searchSuggestAuthority") + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50"), null, searchable(activity, "searchSuggestSelection"), new String[] {query}, null);
	}

	/** The intent the search box sends when the suggestion at the cursor is chosen. */
	private static Intent suggestionChosen(Activity activity, Cursor suggestion) throws Exception {
		// The id from SUGGEST_COLUMN_INTENT_DATA_ID is URI-encoded and appended after a "/" to
		// searchSuggestIntentData.
		return new Intent(searchable(activity, "searchSuggestIntentAction")).setData(Uri.parse(searchable(activity, "searchSuggestIntentData") + "/"
				+ Uri.encode(suggestion.getString(suggestion.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)))));
	}

	/**
	 * Reads one android: attribute of the root element of xml/searchable, reopening the resource
	 * on each call; an attribute the element lacks gives null.
	 */
	private static String searchable(Activity activity, String attribute) throws Exception {
		XmlResourceParser xml = activity.getResources().getXml(R.xml.searchable);
		while (xml.getEventType() != XmlResourceParser.START_TAG) {
			xml.next();
		}
		return xml.getAttributeValue(ANDROID, attribute);
	}

}
