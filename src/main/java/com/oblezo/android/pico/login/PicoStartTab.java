/*
 * Hosts the main screen shown after login. onCreate builds a layout with a navigation drawer and
 * one tab-host fragment, then starts background services in a fixed sequence. Tab requests arrive
 * as intents carrying a TabItem and an optional Bundle, built by getIntentForTabItem. A running
 * instance receives them through onNewIntent, while onResume handles the launch intent.
 * handleIntent either forwards the tab request to the fragment or, when no tab is set, opens a
 * chat screen from a notification extra. When the check_sim_replaced flag is on, onResume first
 * compares the SIM serial with the stored one and logs out on a mismatch.
 */
package com.oblezo.android.pico.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.oblezo.android.engine.SIPAlarmReceiver;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.CSUtils;
import com.oblezo.android.pico.emergency.EmergencyVoipManager;
import com.oblezo.android.pico.fragments.ContactListFragment;
import com.oblezo.android.pico.fragments.NavigationDrawerFragment;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.fragments.PicoStartTabFragment.TabItem;
import com.oblezo.android.pico.gcm.FCMWrapper;
import com.oblezo.android.pico.location.LocationUpdater;
import com.oblezo.android.pico.net.WifiManagmentManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.receivers.EventsReceiver;
import com.oblezo.android.pico.resource.LanguageManager;
import com.oblezo.android.pico.ringleader.RingLeaderManager;
import com.oblezo.android.pico.settings.SettingsExit;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.Log;

/**
 * Responsible to handel two things: <br>
 * 1. Display main menu for first pull down of the application <br>
 * 2. Display tab screen according the menu selection
 */

public class PicoStartTab extends BasePicoStart implements NavigationDrawerFragment.NavigationDrawerCallbacks {
    public static final String TAB_CLASS_NAME = "tab_class_name";
    /**
     * Intent extra key written by getIntentForTabItem and read, then removed, in handleIntent.
     */
    private static final String FRAGMENT_TAB_ITEM = "FRAGMENT_TAB_ITEM";

    private static final String FRAGMENT_BUNDLE_EXTRA = "FRAGMENT_BUNDLE_EXTRA";

    /**
     * Stored and compared in place of a SIM serial when none can be read.
     */
    private static final String EMPTY_ID = "0";

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Assigned in setupMainActivity; the key, menu and isCurrentTab methods delegate to it.
     */
    private PicoStartTabFragment mPicoStartTabFragment;

    static final String TAG = "PicoStartTab";

    private Bundle savedInstanceState;

    private LanguageManager.LanguageChangeCallback languageChangeCallback = new LanguageManager.LanguageChangeCallback() {
        @Override
        public void languageChanged() {
        }
    };

    /**************************************************************************************
     * ACTIVITY METHODS
     *************************************************************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the soft keyboard starts hidden and the layout is neither
        // resized nor panned for it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // The flag is cleared first so that only a value set during super.onCreate stops the setup
        // below, including every service start-up call.
        stopCurrentAction = false;
        super.onCreate(savedInstanceState);

        if (stopCurrentAction) {
            return;
        }
        Log.d(TAG, "onCreate begin");
        this.savedInstanceState = savedInstanceState;
        LanguageManager.registerLanguageChangeCallback(languageChangeCallback);

        // PhApp.init runs only if the application has not been initialised yet; initGui then
        // registers this activity with PhApp and builds the layout.
        if (!PhApp.appInit)
            PhApp.init();
        initGui();

        BaseCmmsLoginActivity.initCMMS();
        CallBackHandler.loginStateChangedGUI();
        LanguageManager.getInstance().setCurrentLanguage();
        WifiManagmentManager.getInstance().checkForPopup();
        EmergencyVoipManager.getInstance().start();
        LocationUpdater.getInstance().onStart();
        RingLeaderManager.syncWithServer();
        SIPAlarmReceiver.start();
        CSUtils.setSizes(this);
        FCMWrapper.getInstance().updatePushToken();
        EventsReceiver.register();
        PhApp.startDozeTimer();
    }

    /**
     * Routes an incoming intent. A TabItem extra takes priority and goes to the tab fragment with
     * the optional bundle extra. Otherwise NOTIFICATION_MESSAGE selects the action: "newJointer"
     * shows the XMPP contact list, "share" forwards all extras to a conversation screen, and any
     * other value is used as a JID for a conversation.
     */
    private void handleIntent(Intent intent) {
        // Runs on every call, including when the intent is null.
        WifiManagmentManager.getInstance().checkForPopup();
        if (intent == null) {
            return;
        }

        TabItem tabItem = null;
        // A missing extra, or one that is not a TabItem, leaves tabItem null, so the intent falls
        // through to the notification branch.
        try {
            tabItem = (TabItem) intent.getSerializableExtra(FRAGMENT_TAB_ITEM);
        } catch (Exception e) {
        }
        Log.d(TAG, "tabItem = " + tabItem);
        if (tabItem != null) {
            // Extras are removed after use because onResume passes getIntent() here on every
            // resume; without removal the same tab change or chat screen would repeat each time.
            intent.removeExtra(FRAGMENT_TAB_ITEM);
            if (mPicoStartTabFragment != null) {
                mPicoStartTabFragment.handleTabChange(tabItem, intent.getBundleExtra(FRAGMENT_BUNDLE_EXTRA));
            }
            intent.removeExtra(FRAGMENT_BUNDLE_EXTRA);
        } else {
            String jid = intent.getStringExtra("NOTIFICATION_MESSAGE");
            intent.removeExtra("NOTIFICATION_MESSAGE");
            if (jid != null) {
                if (jid.equals("newJointer")) {
                    // Saves XMPP as the contact-list state before the contact-list tab is
                    // requested.
                    Prefs2.setEnum(Prefs2.PEF.CONTACT_LIST_STATE, ContactListFragment.ContactScreenType.XMPP);
                    // Goes through startTabWithBundle, so the request comes back to this activity
                    // as a new intent instead of switching the tab directly.
                    PicoStartTab.startTabWithBundle(TabItem.CONTACT_LIST, null);
                } else if (jid.equals("share")) {
                    Intent di = new Intent(PicoStartTab.this, XMPPConversationActivity.class);
                    di.putExtras(intent);
                    this.startActivity(di);
                } else {
                    Intent di = new Intent(PicoStartTab.this, XMPPConversationActivity.class);
                    di.putExtra(BaseToolbarActivity.JID, jid);
                    this.startActivity(di);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause begin");
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume() begin");
        super.onResume();

        FCMWrapper.getInstance().updatePushToken();

        // With the SIM check on, intent handling and the network status update happen only inside
        // checkSIMReplaced. They run when the SIM is first seen or unchanged. A replaced SIM leads
        // to logout, and without READ_PHONE_STATE permission neither step runs.
        if (PicoUtils.getStringBoolean(R.string.check_sim_replaced)) {
            Log.d(TAG, "Checking if SIM replaced");
            checkSIMReplaced();
        } else {
            handleIntent(this.getIntent());
            updateNetworkStatusGUI();
        }
    }

    /**
     * Method checking if SIM replaced.
     */
    private void checkSIMReplaced() {
        // Outcomes by case: no saved ID stores the current serial and continues; a different
        // serial stores it and logs out; an equal serial continues. For example, a saved "0"
        // counts as replaced once the SIM returns any real serial.
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "SIM ID: " + tm.getSimSerialNumber());
            Log.d(TAG, "SIM ID in prefs: " + Prefs2.getSimID());

            // A missing SIM serial number or saved SIM ID is treated as EMPTY_ID.
            String currentSimID = (tm.getSimSerialNumber() == null) ? EMPTY_ID : tm.getSimSerialNumber();
            String savedSimID = (Prefs2.getSimID() == null) ? EMPTY_ID : Prefs2.getSimID();

            // This tests the stored value itself, not savedSimID, so only a never-saved ID counts
            // as first run; a saved EMPTY_ID goes on to the comparison below.
            if (Prefs2.getSimID() == null) {
                Log.d(TAG, "SIM ID in prefs is empty");
                if (currentSimID == null) {
                    Prefs2.setSimID(EMPTY_ID);
                    Log.d(TAG, "SIM ID is NULL");
                } else {
                    Prefs2.setSimID(currentSimID);
                }

                handleIntent(this.getIntent());
                updateNetworkStatusGUI();
            } else if (!currentSimID.equals(savedSimID)) {
                Log.d(TAG, "SIM ID from prefs and actual SIM ID are not equal");
                // SIM was replaced
                Prefs2.setSimID(currentSimID);
                // With CMMS enabled, logout runs as a CmmsLogoutTask that is given the new SIM ID;
                // otherwise SettingsExit.logout is called directly.
                if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
                    new SettingsExit.CmmsLogoutTask(this, true, currentSimID).execute();
                } else {
                    SettingsExit.logout(true);
                }

            } else {
                Log.d(TAG, "SIM ID from prefs and actual SIM ID are equal, continue login");
                handleIntent(this.getIntent());
                updateNetworkStatusGUI();
            }
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy() begin");
        // Removes the callback registered in onCreate, so LanguageManager no longer holds this
        // activity's callback.
        LanguageManager
                .unregisterLanguageChangeCallback(languageChangeCallback);
        super.onDestroy();
    }

    private void initGui() {
        PhApp.setCurrentActivity(this);
        setupMainActivity();
    }

    public void onFragmentSelected(int position) {
        Log.d("BBB", "onFragmentSelected: " + position);
    }

    /**************************************************************************************
     * FRAGMENT (Description and callback support for main activity GUI)
     *************************************************************************************/
    private void setupMainActivity() {

        // The drawer fragment is taken from the inflated layout by id and wired to the
        // DrawerLayout and toolbar. A new PicoStartTabFragment then replaces whatever occupies the
        // container.
        setContentView(R.layout.main_tab);

        FragmentManager fragmentManager = getSupportFragmentManager();
        mNavigationDrawerFragment = (NavigationDrawerFragment) fragmentManager
                .findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout), toolBar);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mPicoStartTabFragment = new PicoStartTabFragment();
        transaction.replace(R.id.container, mPicoStartTabFragment).commit();

    }

    public boolean isCurrentTab(TabItem tabItem) {
        return mPicoStartTabFragment.isCurrentTab(tabItem);
    }

    /**************************************************************************************
     * OTHER
     *************************************************************************************/
    public static Intent getIntentForTabItem(TabItem tabItem, Bundle bundle) {
        Intent intent = new Intent(AndroidAdapter.getContext(),
                PicoStartTab.class);
        // NEW_TASK allows starting from the application context used here. SINGLE_TOP and
        // REORDER_TO_FRONT bring an existing instance forward, so it receives the extras in
        // onNewIntent instead of a new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(FRAGMENT_BUNDLE_EXTRA, bundle);
        intent.putExtra(FRAGMENT_TAB_ITEM, tabItem);
        return intent;
    }

    public static void startTabWithBundle(TabItem tabItem, Bundle bundle) {
        // When use_secure_poc_client is set, no tab is opened; only a long toast is shown.
        if (PicoUtils.getStringBoolean(R.string.use_secure_poc_client)) {
            Toast.makeText(AndroidAdapter.getContext(),
                    AndroidAdapter.getContext().getString(R.string.secure_client_app_configured),
                    Toast.LENGTH_LONG).show();
        } else {
            AndroidAdapter.getContext().startActivity(
                    PicoStartTab.getIntentForTabItem(tabItem, bundle));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The delivered intent is handled directly; getIntent() still returns the launch intent,
        // which onResume handles separately.
        handleIntent(intent);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        Log.d("BBB", "Item selected: " + position);
        // Drawer positions 0 to 4 map to dialpad, recent calls, contact list, XMPP recents and
        // settings; any other position does nothing.
        switch (position) {
            case 0:
                startTabWithBundle(TabItem.DIALPAD, null);
                break;
            case 1:
                startTabWithBundle(TabItem.RECENT_CALLS, null);
                break;
            case 2:
                startTabWithBundle(TabItem.CONTACT_LIST, null);
                break;
            case 3:
                startTabWithBundle(TabItem.XMPP_RECENTS, null);
                break;
            case 4:
                startTabWithBundle(TabItem.SETTINGS, null);
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "On save instance");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "Onkeydown");
        boolean result;
        // The tab fragment sees the key first; the activity's default handling runs only if the
        // fragment returns false.
        result = mPicoStartTabFragment.onKeyDown(keyCode, event);
        if (!result) {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu menu for: " + getClass().getSimpleName());
        // The fragment returns the Menu that the superclass then prepares, so it can adjust the
        // items for the current tab.
        menu = mPicoStartTabFragment.onMyPrepareOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "item.getItemId()2: " + item.getItemId());
        switch (item.getItemId()) {

        }

        return super.onOptionsItemSelected(item);
    }
}
