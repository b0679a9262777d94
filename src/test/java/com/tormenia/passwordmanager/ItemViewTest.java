package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;

import com.tormenia.passwordmanager.KeychainWriter.Item;
import com.tormenia.passwordmanager.activity.ItemsListActivity;
import com.tormenia.passwordmanager.activity.SingleRecordActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {

	@Test
	public void webFormView() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Item login = Item.login("1", "Example", "example.com", "ann", "s3cret");
		login.secureContents.put("notesPlain", "my note");
		File keychain = KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw", login);
		Screens.unlock(RuntimeEnvironment.getApplication(), keychain, "pw");
		ItemsListActivity logins = Screens.open(ItemsListActivity.class, new Intent().putExtra("SELECTED_ITEM_TYPE", 0)).get();
		Screens.row(logins.getListView(), 2).performClick();
		SingleRecordActivity view = Screens.open(SingleRecordActivity.class, Screens.started(logins)).get();
		System.out.println(Screens.texts(view));
		LinearLayout groups = (LinearLayout) view.findViewById(R.id.mainPropertyGroupsPanel);
		System.out.println(groups.getChildCount());
	}
}
