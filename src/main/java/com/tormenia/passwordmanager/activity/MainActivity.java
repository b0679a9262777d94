package com.tormenia.passwordmanager.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tormenia.passwordmanager.R;
import com.tormenia.passwordmanager.manager.LockMgr;
import com.tormenia.passwordmanager.manager.MyPreferencesMgr;
import com.tormenia.passwordmanager.manager.RecordMgr;
import com.tormenia.passwordmanager.record.OnePasswordRecord;

import java.util.List;

/**
 * Main activity and shows all tabs. Consists only of TabHost (Android feature).
 * Hosts the item list tabs and the "more" tab.
 */
public class MainActivity extends TabActivity implements TabHost.OnTabChangeListener {

    /** (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, which is called inside setAllTabs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /** Lock initialization for newly started activity */
        LockMgr.setUseAutolock(MyPreferencesMgr.isAutolockUsed(this));
        LockMgr.setLockIntervalMin(MyPreferencesMgr.getAutolockInterval(this));

        setAllTabs(getResources().getConfiguration().orientation);
    }

    /**  This will be called if device orientation changed. Leaves the current tab opened as is.
    * (non-Javadoc)
    * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
    */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tab positions depend on orientation. Portrait has 0 logins, 1 accounts, 2 identities, 3
        // more. Landscape adds wallet at 3 and moves more to 4.
        int current_tab = getTabHost().getCurrentTab();

        /** Set current_tab properly if it was wallet or more stack tab */
        switch (current_tab) {
        // In portrait, index 3 means the old landscape wallet tab, which no longer exists, so
        // logins is shown. In landscape, index 3 was portrait "more", which is now at 4.
        case 3:
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                current_tab = 0;
            else current_tab = 4;
            break;

        // Index 4 exists only in landscape, where it is "more"; in portrait, "more" is at 3.
        case 4:  /** Device rotated from landscape to portrait orientation */
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                current_tab = 3;
            break;

        default:
            break;
        }

        // The tabs are rebuilt from scratch because the wallet tab exists only in landscape.
        getTabHost().clearAllTabs();
        setAllTabs(newConfig.orientation);
        getTabHost().setCurrentTab(current_tab);
    }

    /** Make the previous tab active. */
    public void switchTab() {
        // On the first tab, "previous" means asking to close through dialog 1.
        int currentTabNo = getTabHost().getCurrentTab();
        if (currentTabNo > 0)
            getTabHost().setCurrentTab(currentTabNo - 1);
        else
            showDialog(1);
    }

    /** OnCreateDialog callback */
    @Override
    protected Dialog onCreateDialog(final int id) {
        return ActivityHelper.doOnCreateDialog(this, id);
    }

    /** (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     * While searching: it forwards intent to current items list (tab view).
     * While viewing: it opens the record whose uuid is the last segment of the intent data */
    @Override
    protected void onNewIntent(final Intent intent) {
        // Keeps getIntent() returning the latest intent.
        setIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            // An empty query is ignored.
            // So is a search while the "more" tab, which lists no items, is shown.
            if (!TextUtils.isEmpty(query) && getCurrentActivity() instanceof ItemsListActivity)
                ((ItemsListActivity) getCurrentActivity()).refreshView(query);

        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri data = intent.getData();
            if (data != null) {
                final String recordUuid = data.getLastPathSegment();
                if (!TextUtils.isEmpty(recordUuid)) {
                    // The uuid match is case-insensitive and the first match wins. A record is
                    // loaded only if it has not been selected before. With no match, or an empty
                    // list, nothing opens.
                    final List<OnePasswordRecord> fullRecordsList = RecordMgr.getRecordMgr(this).getDataList();

                    if (fullRecordsList != null && !fullRecordsList.isEmpty()) {
                        for (final OnePasswordRecord dataRecord: fullRecordsList) {
                            if (dataRecord.getUuid().equalsIgnoreCase(recordUuid)) {
                                if (!dataRecord.isAlreadySelected()) dataRecord.loadRecord(this);
                                startActivityForResult(new Intent(this, SingleRecordActivity.class)
                                    .putExtra("SELECTED_ITEM", dataRecord), 0);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /** Receives requests when current tab is changed.
     * Reloads the list unless the "more" tab is selected. */
    @Override
    public void onTabChanged(final String tabId) {
        // Tab ids are compared ignoring case. Every tab except "more" is an item list refreshed
        // with no query.
        if(!tabId.equalsIgnoreCase("tabMore") )
            ((ItemsListActivity) getCurrentActivity()).refreshView(null);
    }

    /** Create tabs and assign corresponding activity to them.
     * @param orientation current screen orientation; the wallet tab is added in landscape only */
    private void setAllTabs(int orientation) {
        // The layout is reinflated on each call, including after clearAllTabs on rotation.
        setContentView(R.layout.tab_activity);
        final TabHost tabHost = getTabHost();

        tabHost.addTab(tabHost.newTabSpec("tabLogin")
                .setIndicator(createTabView(R.string.KeyChainType_Logins, R.drawable.tab_login))
                .setContent(getLaunchingIntent(0)));

        tabHost.addTab(tabHost.newTabSpec("tabAcct")
                .setIndicator(createTabView(R.string.KeyChainType_Accounts, R.drawable.tab_account))
                .setContent(getLaunchingIntent(1)));

        tabHost.addTab(tabHost.newTabSpec("tabIdentity")
                .setIndicator(createTabView(R.string.KeyChainType_Identities, R.drawable.tab_identity))
                .setContent(getLaunchingIntent(2)));

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            tabHost.addTab(tabHost.newTabSpec("tabWallet")
                    .setIndicator(createTabView(R.string.KeyChainType_Wallet, R.drawable.tab_wallet))
                    .setContent(getLaunchingIntent(5)));
        }

        tabHost.addTab(tabHost.newTabSpec("tabMore")
                .setIndicator(createTabView(R.string.MoreMenu, R.drawable.tab_more))
                .setContent(new Intent(this, MoreItemTypesActivity.class)));

        tabHost.setOnTabChangedListener(this);
    }

    private Intent getLaunchingIntent(int type) {
        return new Intent(this, ItemsListActivity.class).putExtra("SELECTED_ITEM_TYPE", type);
    }

    /** Create tab view showing its title
     * @param title label of the tab
     * @param drawableID icon of the tab
     * @return view to showing */
    private View createTabView(int title, int drawableID) {
        // The view is inflated with no parent; the TabHost attaches it as the indicator.
        final View view = LayoutInflater.from(this).inflate(R.layout.tab_panel, null);
        ((TextView) view.findViewById(R.id.tabsTexta)).setText(title);
        ((ImageView) view.findViewById(R.id.tabsImga)).setImageResource(drawableID);
        return view;
    }

}
