/*
 * Opens a saved web form's location in an embedded WebView. When the first page from the same host
 * finishes loading, it runs a bundled JavaScript asset with the form's stored contents to fill in
 * the login. The script text is read once into a static field and reused by later instances; its
 * $OBJECT_JSON and $ACTION markers are replaced before the result goes to loadUrl. If setup
 * throws, the location is opened by an external viewer instead.
 */
package com.tormenia.passwordmanager.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.FileMgr;
import com.tormenia.passwordmanager.record.WebForm;
import com.tormenia.passwordmanager.support.CommonConstants.ToastMsg;
import com.tormenia.passwordmanager.support.PasswordManagerException;
import com.tormenia.passwordmanager.support.Utils;

import java.io.IOException;

public class AutologinActivity extends OnePassActivity {
    
    private static final String WEBDEBUG = "WEBDEBUG";
    
    /**
     * Shared by all instances and filled lazily by setJsFile; stays null until the first
     * successful read.
     */
    private static String jsFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; the progress feature supplies
        // the spinner that onPageStarted and onPageFinished toggle.
        requestWindowFeature(Window.FEATURE_RIGHT_ICON);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.autologin_activity);
        
        final WebView webView = getWebView();
        // getExtras() is used without a null check and outside the try block, so starting this
        // screen without a SELECTED_ITEM WebForm fails here.
        final WebForm webForm = (WebForm) getIntent().getExtras().get("SELECTED_ITEM");
        try {
            // Reading the script before loading anything means a missing asset goes straight to
            // the catch, which opens the location externally.
            setJsFile();
            
            // swallow page console output
            webView.setWebChromeClient(new WebChromeClient() {
                 @Override
                 public boolean onConsoleMessage(ConsoleMessage cm) {
                    return true;
                 }
           });
            
            webView.setWebViewClient(new WebViewClient() {
                
                // Belongs to this one client, so the fill script runs at most once per screen even
                // when later pages come from the same host.
                private boolean pageLoaded = false;
                
                @Override
                public void onLoadResource(WebView view, String url) {
                }
                
                @Override
                public void onPageStarted(final WebView view, String url, final Bitmap favicon) {
                    AutologinActivity.this.setProgressBarIndeterminateVisibility(true);
                }
                
                @Override
                public void onReceivedHttpAuthRequest(WebView view,
                        HttpAuthHandler handler, String host, String realm) {
                }
                
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    ActivityHelper.showToast(AutologinActivity.this, ToastMsg.ERROR, "Error during page loading: " + description);
                }
                
                @Override
                public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                }
                
                @Override
                public void onFormResubmission(WebView view,
                        Message dontResend, Message resend) {
                    // The form is not posted again, as by default, and the page goes on loading.
                    dontResend.sendToTarget();
                }
                
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                }
                
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    // inject the fill script only once, into the first loaded page of the saved site
                    if (!pageLoaded && hasSameHost(url, webForm.getLocation())) {
                        final String contentsJsonStr = webForm.getAutologinSecureContentsString();
                        // No stored contents means nothing to fill, but pageLoaded is still set,
                        // so later pages are not checked again.
                        if (!TextUtils.isEmpty(contentsJsonStr)) {
                            // $ACTION becomes the quoted string literal 'fillLogin', while the
                            // JSON contents are inserted without quotes.
                            view.loadUrl(jsFile.replace("$OBJECT_JSON", contentsJsonStr).replace("$ACTION", "'fillLogin'"));
                        }
                        pageLoaded = true;
                    }
                    // Runs for every finished page, matching or not, to stop the spinner started
                    // in onPageStarted.
                    AutologinActivity.this.setProgressBarIndeterminateVisibility(false);
                }
            });
            webView.loadUrl(webForm.getLocation());   
        } catch (final Exception ex) {
            ActivityHelper.showToast(this, ToastMsg.ERROR, "Cannot use autologin: " + Utils.getExceptionMsg(ex) + " redirecting... ");
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webForm.getLocation())));
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
    
    /**
     * Turns on JavaScript, which the fill script needs, and allows pop-ups, multiple windows and
     * zoom. The WebView's zoom controls are added to the window's content frame, pinned to the
     * bottom. The WebView gets LinearLayout params with weight 1 so it fills the remaining space.
     */
    private WebView getWebView() {
        final WebView webView = (WebView) findViewById(R.id.webview);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);               
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setSupportZoom(true);
        webSettings.setPluginsEnabled(true);
        
        webSettings.setUserAgent(0);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLightTouchEnabled(true);
        FrameLayout contentView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        final View zoom = webView.getZoomControls();
        contentView.addView(zoom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        zoom.setVisibility(View.VISIBLE);
        webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, 1f));
        return webView;
    }
    
    /**
     * Compares hosts only, ignoring case, so pages that differ in scheme, path or host letter case
     * match, while a different subdomain does not. A null input or a URL without a host gives
     * false.
     */
    private static boolean hasSameHost(final String url, final String location) {
        if (url == null || location == null) {
            return false;
        }
        final String pageHost = Uri.parse(url).getHost();
        final String savedHost = Uri.parse(location).getHost();
        return pageHost != null && savedHost != null && pageHost.equalsIgnoreCase(savedHost);
    }
    
    /**
     * A failed read leaves jsFile unset and throws, which sends onCreate to its catch block; the
     * next instance tries the read again.
     */
    private void setJsFile() throws IOException, PasswordManagerException {
        // the script does not change at runtime, so it is read from the assets only once
        if (TextUtils.isEmpty(jsFile)) {
            jsFile = FileMgr.inputStreamToString(getAssets().open("js/brain-min-obf.js"));
        }
    }
}
