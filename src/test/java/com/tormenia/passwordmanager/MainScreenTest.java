/*
 * Tests MainActivity's tabs, the per-type item lists, the title/domain sort control, the
 * stand-alone list and the A-Z bar, using an eight-item agile keychain unlocked in @Before. The
 * shadows named in @Config take the place of Robolectric's tab shadows; TabActivities starts and
 * caches each tab's activity and reports it as the current one. list() flattens the current list
 * into one string of header, section captions and first lines, and tabs() reads the tab labels.
 * rotate() changes orientation without recreating MainActivity, so the tests can check which tab
 * is current after each turn.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.ItemsListStandAloneActivity;
import com.tormenia.passwordmanager.activity.MainActivity;
import com.tormenia.passwordmanager.adapter.SectionedAdapter;
import com.tormenia.passwordmanager.record.OnePasswordRecord;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/** Jobs 3 and 4: the main screen's tabs, the item lists, sorting and the A-Z bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MainScreenTest.RealActivityGroup.class, MainScreenTest.RealTabActivity.class, MainScreenTest.RealTabHost.class,
		MainScreenTest.RealTabSpec.class, MainScreenTest.TabActivities.class })
public class MainScreenTest {

	/*
	 * Robolectric's own shadows of ActivityGroup, TabActivity, TabHost and TabSpec replace the tab host
	 * with a detached stand-in that holds the indicators but no TabWidget, starts no tab activity and has no
	 * clearAllTabs (so the screen shows 0 tabs and rotation fails). These shadows let the framework's
	 * own code run; only starting a tab's activity, which needs a real ActivityThread, is done here
	 * through Robolectric, as LocalActivityManager does it: one activity per tab id, kept while the
	 * tab's intent stays the same (such a tab activity has no parent activity).
	 */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	// Extends RealActivityGroup to follow TabActivity extends ActivityGroup, so both resolve to
	// the same shadow behaviour.
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	// Extends ShadowViewGroup so the tab host keeps the usual view group shadow.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * One controller per tab id; mCurrent is the activity of the tab last started.
		 */
		private final Map<String, ActivityController<? extends Activity>> mStarted = new HashMap<String, ActivityController<? extends Activity>>();
		private Activity mCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			ActivityController<? extends Activity> started = mStarted.get(id);
			// filterEquals compares action, data, type, class and categories but not extras, so a
			// tab intent that differs only in its extras reuses the old activity.
			if (started == null || !started.getIntent().filterEquals(intent)) {
				// Runs the activity up to resumed and caches it under the id. The returned window
				// is what the tab host shows as the tab's content.
				started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create().start().postCreate(null).resume();
				mStarted.put(id, started);
			}
			mCurrent = started.get();
			return mCurrent.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent;
		}
	}

	@Before
	public void unlockedKeychain() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Titles and domains sort in different orders, so sorting by title and by domain give
		// different lists. The four logins fill the first tab, and items 5 to 8 each belong to one
		// other type.
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Vault", "pw",
				KeychainWriter.Item.login("1", "Zebra Mail", "amail.com", "ann", "a"),
				KeychainWriter.Item.login("2", "Bank", "zbank.com", "bob", "b"),
				KeychainWriter.Item.login("3", "bakery", "cake.org", "cid", "c"),
				KeychainWriter.Item.login("4", "42 Club", "club42.net", "dan", "d"),
				new KeychainWriter.Item("5", "wallet.onlineservices.Email.v2", "Mailbox", "", null),
				new KeychainWriter.Item("6", "identities.Identity", "Me", "", null),
				new KeychainWriter.Item("7", "wallet.financial.CreditCard", "Visa", "", null),
				new KeychainWriter.Item("8", "securenotes.SecureNote", "note", "", null));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
	}

	@Test
	public void tabsListTheirTypesInLetterSectionsAndRotationKeepsTheTab() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		assertEquals("[Logins, Accounts, Identities, More]", tabs(main));
		// Titles sort ignoring case into sections: "42 Club" under #, then "bakery" and "Bank"
		// under B, then "Zebra Mail" under Z. The header counts the 4 logins.
		assertEquals("4 items|#|42 Club|B|bakery|Bank|Z|Zebra Mail", list(main));

		main.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		assertEquals("1 items|M|Mailbox", list(main));
		main.getTabHost().setCurrentTab(2);
		assertEquals("1 items|M|Me", list(main));

		main.getTabHost().setCurrentTab(3);
		rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
		// Landscape adds a Wallet tab, so More moves from index 3 to 4 while its tag tabMore stays
		// current.
		assertEquals("[Logins, Accounts, Identities, Wallet, More]", tabs(main));
		assertEquals("tabMore", main.getTabHost().getCurrentTabTag());
		main.getTabHost().setCurrentTab(3);
		assertEquals("1 items|V|Visa", list(main));
		rotate(controller, Configuration.ORIENTATION_PORTRAIT);
		// Wallet, current in landscape, has no portrait tab, so portrait falls back to the first
		// tab, tabLogin.
		assertEquals("tabLogin", main.getTabHost().getCurrentTabTag());
		main.getTabHost().setCurrentTab(1);
		rotate(controller, Configuration.ORIENTATION_LANDSCAPE);
		assertEquals("tabAcct", main.getTabHost().getCurrentTabTag());
		main.getTabHost().setCurrentTab(4);
		rotate(controller, Configuration.ORIENTATION_PORTRAIT);
		assertEquals("tabMore", main.getTabHost().getCurrentTabTag());
	}

	@Test
	public void loginsSortByDomainAndBack() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup sort = (ViewGroup) main.getCurrentActivity().findViewById(R.id.segmentedBtnControl);
		assertEquals(View.VISIBLE, main.getCurrentActivity().findViewById(R.id.segmentedBtnLayout).getVisibility());

		assertEquals(View.GONE, main.getCurrentActivity().findViewById(R.id.azLinkControl).getVisibility());

		sort.getChildAt(1).performClick();
		// By domain, each row's first line is the domain: amail.com under A, cake.org and
		// club42.net under C, zbank.com under Z.
		assertEquals("4 items|A|amail.com|C|cake.org|club42.net|Z|zbank.com", list(main));
		sort.getChildAt(0).performClick();
		assertEquals("4 items|#|42 Club|B|bakery|Bank|Z|Zebra Mail", list(main));

		main.getTabHost().setCurrentTab(1);
		// The sort control belongs to the logins tab alone.
		assertEquals(View.GONE, main.getCurrentActivity().findViewById(R.id.segmentedBtnLayout).getVisibility());
	}

	@Test
	public void standAloneListShowsItsTypeNameAndItems() throws Exception {
		ItemsListStandAloneActivity notes = Screens.open(ItemsListStandAloneActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ItemsListStandAloneActivity.class).putExtra("SELECTED_ITEM_TYPE", 3)).get();
		TextView label = (TextView) notes.findViewById(R.id.itemTypeLbl);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals(notes.getString(R.string.KeyChainType_SecureNotes), label.getText().toString());
		assertEquals("1 items|N|note", list(notes));
	}

	@Test
	public void azBarJumpsToTheLetterOrSaysThereIsNone() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("showAZLink", true).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ItemsListActivity logins = (ItemsListActivity) main.getCurrentActivity();
		View bar = logins.findViewById(R.id.azLinkControl);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// the list selects the first item under the section header
		Screens.button(bar, "Z").performClick();
		assertEquals("Zebra Mail", ((OnePasswordRecord) logins.getListView().getSelectedItem()).getTitle());
		Screens.button(bar, "#").performClick();
		assertEquals("42 Club", ((OnePasswordRecord) logins.getListView().getSelectedItem()).getTitle());

		// Q has no items: the toast fills %1 with the letter, and the selection stays on the last
		// item jumped to.
		Screens.button(bar, "Q").performClick();
		assertEquals(logins.getString(R.string.NoItemsMsg).replace("%1", "Q"), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		assertEquals("42 Club", ((OnePasswordRecord) logins.getListView().getSelectedItem()).getTitle());
	}

	private static String tabs(MainActivity main) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < main.getTabHost().getTabWidget().getTabCount(); i++) {
			sb.append(i == 0 ? "" : ", ").append(((TextView) main.getTabHost().getTabWidget().getChildTabViewAt(i).findViewById(R.id.tabsTexta)).getText());
		}
		return "[" + sb + "]";
	}

	/** The shown list of the current tab: its header, then section captions and first lines. */
	private static String list(MainActivity main) {
		return list((ItemsListActivity) main.getCurrentActivity());
	}

	private static String list(ItemsListActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			sb.append(i == 0 ? "" : "|");
			if (item instanceof SectionedAdapter.Section) {
				sb.append(((SectionedAdapter.Section) item).getCaption());
			} else if (item instanceof OnePasswordRecord) {
				View row = list.getAdapter().getView(i, null, list);
				sb.append(((TextView) row.findViewById(R.id.recordViewTextLine1)).getText());
			} else {
				sb.append(((TextView) list.getAdapter().getView(i, null, list)).getText());
			}
		}
		return sb.toString();
	}

	/**
	 * Turns the device. The changed bits are given as orientation only: with its target SDK (below 13)
	 * the app also handles the screen size change itself, which Robolectric (reading the manifest's
	 * configChanges alone) would otherwise answer by recreating the screen.
	 */
	private static void rotate(ActivityController<MainActivity> controller, int orientation) {
		// A copy, so the current resources' configuration is not changed in place.
		Configuration config = new Configuration(controller.get().getResources().getConfiguration());
		config.orientation = orientation;
		controller.configurationChange(config, controller.get().getResources().getDisplayMetrics(), ActivityInfo.CONFIG_ORIENTATION);
	}
}
