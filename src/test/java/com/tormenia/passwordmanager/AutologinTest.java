/*
 * Covers the web-form autologin path. logIn writes a keychain to the shadowed card, unlocks it and
 * loads its items, and the tests pass records to SingleRecordActivity and AutologinActivity as the
 * SELECTED_ITEM extra. The DeviceWebView shadow replaces WebView for every test in the class; its
 * static refuse flag is cleared after each test. The script loaded into the page is checked by
 * cutting the fill JSON out of the javascript URL.
 */
package com.tormenia.passwordmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormenia.passwordmanager.activity.AutologinActivity;
import com.tormenia.passwordmanager.activity.SingleRecordActivity;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.record.WebForm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AutologinTest.DeviceWebView.class)
public class AutologinTest {

	/**
	 * The login's site and the URL the autologin screen must load first.
	 */
	private static final String SITE = "https://www.example.com/login";

	/**
	 * Robolectric's WebView has no zoom controls (null); a device's WebView gives a view while
	 * zoom is supported, which the autologin screen turns on. refuse makes loadUrl fail.
	 */
	@Implements(WebView.class)
	public static class DeviceWebView extends ShadowWebView {
		static boolean refuse;
		@RealObject WebView real;

		@Implementation
		protected View getZoomControls() {
			return real.getSettings().supportZoom() ? new View(real.getContext()) : null;
		}

		@Implementation
		protected void loadUrl(String url) {
			if (refuse) {
				// Throwing here makes the autologin screen's first load fail, which drives the
				// browser fallback.
				throw new IllegalStateException("refused");
			}
			// The shadow records the URL, so getLastLoadedUrl sees it.
			super.loadUrl(url);
		}
	}

	@After
	public void reset() {
		// refuse is static and would otherwise carry into the next test.
		DeviceWebView.refuse = false;
	}

	@Test
	public void autologinFillsFirstPageOfItsSiteOnly() throws Exception {
		SingleRecordActivity single = Screens.open(SingleRecordActivity.class, new Intent().putExtra("SELECTED_ITEM", logIn())).get();
		View button = single.findViewById(R.id.doAutologinBtn);
		// For a login with a site, the autologin button must be shown.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent intent = Screens.started(single);
		assertEquals(AutologinActivity.class.getName(), intent.getComponent().getClassName());
		AutologinActivity autologin = Screens.open(AutologinActivity.class, intent).get();
		WebView webView = (WebView) autologin.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals(SITE, shadow.getLastLoadedUrl());
		WebViewClient client = shadow.getWebViewClient();

		// A page finishing on another host must inject nothing, so the last loaded URL stays the
		// site.
		client.onPageFinished(webView, "https://ads.example.org/frame");
		assertEquals(SITE, shadow.getLastLoadedUrl());

		// The host differs only in case and the page has a query, yet it still counts as the
		// site's page and gets the fill script.
		client.onPageFinished(webView, "https://WWW.example.com/login?step=1");
		String script = shadow.getLastLoadedUrl();
		assertTrue(script.startsWith("javascript:"));
		// Both placeholders must have been replaced in the loaded script.
		assertFalse(script.contains("$OBJECT_JSON") || script.contains("$ACTION"));
		// The fields must keep the keychain's order: user name u first, password p second.
		JSONArray fields = new JSONObject(fillData(script)).getJSONObject("secureContents").getJSONArray("fields");
		assertEquals("u", fields.getJSONObject(0).getString("name"));
		assertEquals("ann", fields.getJSONObject(0).getString("value"));
		assertEquals("p", fields.getJSONObject(1).getString("name"));
		assertEquals("s3cret", fields.getJSONObject(1).getString("value"));

		// A later page of the same site must not get the script again, so only the first page is
		// filled.
		webView.loadUrl("https://www.example.com/home");
		client.onPageFinished(webView, "https://www.example.com/home");
		assertEquals("https://www.example.com/home", shadow.getLastLoadedUrl());
	}

	@Test
	public void siteThatCannotBeUsedOpensInBrowser() throws Exception {
		WebForm record = logIn();
		// The properties are built first; the next test shows this is when the autologin text
		// appears.
		record.initPropertiesList(RuntimeEnvironment.getApplication());
		// Set only now, so that only the autologin screen's load is refused.
		DeviceWebView.refuse = true;
		AutologinActivity autologin = Screens.open(AutologinActivity.class, new Intent().putExtra("SELECTED_ITEM", record)).get();
		Intent browser = Screens.started(autologin);
		// The fallback is a VIEW intent for the site itself.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(SITE), browser.getData());
	}

	@Test
	public void autologinTextSurvivesTheIntentAndIsMissingForUnreadableItem() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// This item's secure content has notes but no fields, so it must yield no autologin text.
		WebForm record = logIn(new KeychainWriter.Item("2", "webforms.WebForm", "No fields", "example.net", null).secure("{\"notes\":\"x\"}"));
		record.initPropertiesList(ctx);
		assertNull(record.getAutologinSecureContentsString());

		// Uuid "1" is the login that logIn always adds last.
		record = (WebForm) RecordMgr.getRecordMgr(ctx).findRecordByUuid("1");
		record.initPropertiesList(ctx);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Writing and reading the record back, as an intent extra does, must keep its autologin
		// text readable.
		new ObjectOutputStream(bytes).writeObject(record);
		WebForm passed = (WebForm) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		JSONObject contents = new JSONObject(passed.getAutologinSecureContentsString()).getJSONObject("secureContents");
		assertEquals("s3cret", contents.getJSONArray("fields").getJSONObject(1).getString("value"));
	}

	/** The JSON the fill script is called with. */
	private static String fillData(String script) {
		// Takes the text between the last "})(" and ", 'fillLogin');". For
		// "javascript:(function(){...})({...}, 'fillLogin');" this gives "{...}".
		return script.substring(script.lastIndexOf("})(") + 3, script.lastIndexOf(", 'fillLogin');"));
	}

	/** Logs in to a keychain with the given items and then a web login for SITE; returns the first item, loaded. */
	private static WebForm logIn(KeychainWriter.Item... more) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = RuntimeEnvironment.getApplication();
		// The login is placed last, so items[0] is the first extra item, or the login itself when
		// none are given.
		KeychainWriter.Item[] items = new KeychainWriter.Item[more.length + 1];
		System.arraycopy(more, 0, items, 0, more.length);
		items[more.length] = KeychainWriter.Item.login("1", "Example", SITE, "ann", "s3cret");
		Screens.unlock(ctx, KeychainWriter.writeAgile(Environment.getExternalStorageDirectory(), "Test", "pw", items), "pw");
		for (KeychainWriter.Item item : items) {
			// Every item is loaded, so its data is in memory before a screen uses it.
			RecordMgr.getRecordMgr(ctx).findRecordByUuid(item.uuid).loadRecord(ctx);
		}
		return (WebForm) RecordMgr.getRecordMgr(ctx).findRecordByUuid(items[0].uuid);
	}
}
