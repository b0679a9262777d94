/*
 * Tests SingleRecordActivity, the screen that shows one record's fields in groups, for logins,
 * cards, identities, notes and FTP accounts in both the agile and the 1p4 keychain format. view()
 * opens a type's list, clicks its item row and replays the started intent through a Parcel into
 * the record screen. groups() flattens the shown groups to text such as "[Label=value, ...][...]",
 * so a whole layout compares in one assert. The last test checks that a missing or unreadable item
 * file shows a single error row instead of fields.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormenia.passwordmanager.KeychainWriter.Item;
import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.SingleRecordActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {

	@Before
	public void mountSdCard() {
		// Keychains are written into the external storage directory, so it is marked mounted
		// before each test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void loginShowsGroupsMasksPasswordAndCopiesOnLongPress() throws Exception {
		Item login = Item.login("1", "Example", "example.com", "ann", "s3cret");
		// The notes field comes out as its own group, labelled Attachment, after the login fields.
		login.secureContents.put("notesPlain", "my note");
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw", login);
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		SingleRecordActivity view = view(0);
		assertEquals("Example", ((TextView) view.findViewById(R.id.singleViewHeaderLabel1)).getText().toString());
		assertEquals("example.com", ((TextView) view.findViewById(R.id.singleViewHeaderLabel2)).getText().toString());
		assertEquals("[URL=http://example.com, Username=ann, Password=s3cret][Attachment=my note]", groups(view));
		assertEquals(View.VISIBLE, view.findViewById(R.id.doAutologinBtn).getVisibility());

		// Group 0, row 2 is the password row, after URL and Username.
		View passwordRow = row(view, 0, 2);
		TextView password = (TextView) passwordRow.findViewById(R.id.singleRecordViewTextLine2);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		// A click on the password row toggles masking: the first click removes the transformation
		// and the second restores it.
		passwordRow.performClick();
		assertTrue(!(password.getTransformationMethod() instanceof PasswordTransformationMethod));
		passwordRow.performClick();
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

		// A long press copies the row's value to the clipboard and shows a confirmation toast; the
		// clip holds the real password, not the masked text.
		passwordRow.performLongClick();
		ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("s3cret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(view.getString(R.string.CopiedToClipboardMsg), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		// Row 1 is Username, so its long press replaces the clip with the user name.
		row(view, 0, 1).performLongClick();
		assertEquals("ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void recordTypesShowTheirFieldsInBothFormats() throws Exception {
		// The same three items are checked in the agile format and then in the 1p4 format, and
		// both must give identical screens.
		for (boolean agile : new boolean[] {true, false}) {
			Item card = new Item("C1", "wallet.financial.CreditCard", "Visa card", "", null).secure("{\"cardholder\":\"Ann Smith\",\"type\":\"visa\","
					+ "\"ccnum\":\"4111111111111111\",\"cvv\":\"123\",\"expiry_yy\":\"2030\",\"expiry_mm\":\"3\",\"bank\":\"First Bank\","
					+ "\"phoneLocal\":\"555-1234\",\"pin\":\"9876\",\"notesPlain\":\"card note\"}");
			// The card is stored at security level SL3, so this also checks that it decrypts with
			// that level's key.
			card.securityLevel = "SL3";
			Item identity = new Item("I1", "identities.Identity", "Ann", "", null).secure("{\"firstname\":\"Ann\",\"lastname\":\"Smith\","
					+ "\"birthdate_yy\":\"1975\",\"birthdate_mm\":\"12\",\"birthdate_dd\":\"5\",\"country\":\"de\",\"city\":\"Berlin\","
					+ "\"cellphone_local\":\"555-0100\",\"email\":\"ann@example.com\"}");
			Item note = new Item("N1", "securenotes.SecureNote", "Note", "", null).secure("{\"notesPlain\":\"the note\"}");
			File dir = Environment.getExternalStorageDirectory();
			File keychain = agile ? KeychainWriter.writeAgile(dir, "Test", "pw", card, identity, note) : KeychainWriter.write1p4(dir, "Test", "pw", card, identity, note);
			Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
			// Worked values: type "visa" shows as VISA, expiry year 2030 with month 3 shows as
			// 2030-03, and the fields split into card, bank, PIN and notes groups.
			assertEquals("[Cardholder name=Ann Smith, Type=VISA, Number=4111111111111111, Verification number=123, Expiry date=2030-03]"
					+ "[Issuing bank=First Bank, Phone (local)=555-1234][PIN=9876][Attachment=card note]", groups(view(5)));
			// The birth date parts 1975, 12 and 5 show as 1975-12-05, and the country code de
			// shows as Germany.
			assertEquals("[First name=Ann, Last name=Smith, Birth date=1975-12-05][Country=Germany, City / town=Berlin]"
					+ "[Cell phone=555-0100][Email=ann@example.com]", groups(view(2)));
			// A secure note shows its text alone, with the label hidden.
			assertEquals("[the note]", groups(view(3)));
		}
	}

	@Test
	public void ftpAccountLabelsProviderFields() throws Exception {
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				new Item("1", "wallet.onlineservices.FTP", "Files", "", null).secure("{\"server\":\"ftp.example.com\",\"username\":\"ann\","
						+ "\"provider\":\"Hoster\",\"providerWebsite\":\"www.hoster.example\"}"));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		// The provider fields get their own group, apart from server and username.
		assertEquals("[Server=ftp.example.com, Username=ann][Provider=Hoster, Provider's website=www.hoster.example]", groups(view(1)));
	}

	@Test
	public void missingOrCorruptItemFileShowsErrorRow() throws Exception {
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw",
				new Item("C1", "wallet.financial.CreditCard", "Visa card", "", null).secure("{\"ccnum\":\"4111\"}"),
				Item.login("L1", "Example", "example.com", "ann", "s3cret"));
		File data = new File(keychain, "data/default");
		// Deleting the card's item file and writing truncated JSON over the login's file gives one
		// error case of each kind.
		new File(data, "C1.1password").delete();
		KeychainWriter.write(new File(data, "L1.1password"), "{\"uuid\":".getBytes("UTF-8"));
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		// The missing-file error fills %1 with the file name and %2 with the keychain path.
		assertEquals("[ERROR=" + RuntimeEnvironment.getApplication().getString(R.string.FileDoesnotExist).replace("%1", "C1.1password")
				.replace("%2", keychain.getPath()) + "]", groups(view(5)));
		// The unreadable-file error names the item by its title.
		assertEquals("[ERROR=" + RuntimeEnvironment.getApplication().getString(R.string.UnableToDecryptSecureContentMsg).replace("%1", "Example") + "]",
				groups(view(0)));
	}

	/** Opens the first item of a type's list, its intent passed on in a parcel as a device does. */
	static SingleRecordActivity view(int type) {
		ItemsListActivity list = Screens.list(type).get();
		// These tests find the list's first item at row index 2.
		Screens.row(list.getListView(), 2).performClick();
		Parcel parcel = Parcel.obtain();
		// Writing the started intent to a Parcel and reading it back sends the record extra
		// through serialization, as delivery between activities on a device does, instead of
		// handing over the same object.
		Screens.started(list).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		return Screens.open(SingleRecordActivity.class, Intent.CREATOR.createFromParcel(parcel)).get();
	}

	private static View row(SingleRecordActivity view, int group, int row) {
		ViewGroup groups = (ViewGroup) view.findViewById(R.id.mainPropertyGroupsPanel);
		// The groups panel alternates group views with other views, so group n sits at child 2 *
		// n; group 1, for example, is child 2.
		return ((ViewGroup) groups.getChildAt(2 * group)).getChildAt(row);
	}

	/** The rows of each shown group, as label=value (value alone where the label is hidden). */
	static String groups(SingleRecordActivity view) {
		StringBuilder sb = new StringBuilder();
		ViewGroup groups = (ViewGroup) view.findViewById(R.id.mainPropertyGroupsPanel);
		// Steps by two because of that same layout, so only the group views are visited.
		for (int g = 0; g < groups.getChildCount(); g += 2) {
			ViewGroup group = (ViewGroup) groups.getChildAt(g);
			sb.append('[');
			for (int r = 0; r < group.getChildCount(); r++) {
				TextView label = (TextView) group.getChildAt(r).findViewById(R.id.singleRecordViewTextLine1);
				// A hidden label drops its "label=" prefix, which is how a note reads as "[the
				// note]".
				sb.append(r > 0 ? ", " : "").append(label.getVisibility() == View.VISIBLE ? label.getText() + "=" : "")
						.append(((TextView) group.getChildAt(r).findViewById(R.id.singleRecordViewTextLine2)).getText());
			}
			sb.append(']');
		}
		return sb.toString();
	}
}
