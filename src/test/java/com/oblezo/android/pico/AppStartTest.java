/*
 * Drives the app under AppTestRunner through AppFixture: each test starts a fixture (fresh,
 * already logged in, or with a call peer scenario), steps through screens, and waits with
 * idleUntil on a condition. It then asserts on the text that print gets from app.describe(), on
 * the dialogs and toasts shown, on LoginManager's state, and on what the registrar and CMS
 * recorded. Every test stops its fixture in finally so the next one starts from nothing; the chat
 * test also brackets the fixture with the chat server's start and stop. network and
 * connectivityChange fake the system's connectivity reports, and languageFile builds the XML the
 * CMS serves as a language file.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.ChatTestSupport;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.logout.LogoutManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * The app from its launcher through the generic login against the CMS stand-in to
 * the main tabs with SIP registered at the sipp registrar; a wrong password; signing out from the
 * settings tab; the strings of a CMS language file; chat on Prosody with the account the CMS
 * stand-in hands out; Wi-Fi and its loss; the CMS's call attributes (ptime, SIP error toasts).
 * Prints what the screen shows at each step.
 */
@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void startsToTheRegisteredTabs() throws Exception {
        // start() gives a fixture that is not logged in, so launch() must land on the generic
        // login.
        AppFixture app = AppFixture.start();
        try {
            Activity login = app.launch();
            assertTrue(login instanceof GenericLoginActivity);
            // The fields are awaited before print so the printed screen already shows them.
            app.idleUntil("the login fields", () -> login.findViewById(R.id.generic_login_username_et) != null);
            print("login screen", app);
            app.login(AppFixture.USER, AppFixture.PASSWORD);
            app.awaitTabs();
            // The tabs can be in front before SIP registration completes, so the registered state
            // asserted below needs its own wait after awaitTabs.
            app.awaitRegistered(true);
            app.idle();
            // The screen text is passed as the assertion message, so a failed contains shows what
            // was actually on screen.
            String screen = print("main tabs", app);

            assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
            // Matching "tabs: [DIALPAD" checks that the dial pad is the first tab listed, not just
            // that it exists.
            assertTrue(screen, screen.contains("tabs: [DIALPAD"));
            assertTrue(screen, screen.contains("title bar state: client_state_"));
            assertTrue(screen, screen.contains("(registered)"));
            // Checks the server side as well: the CMS marks the SIP user online, not only the
            // app's engine.
            assertTrue(app.cms.isOnline(AppFixture.SIP_USER));
        } finally {
            app.stop();
        }
    }

    @Test
    public void aWrongPasswordStaysOnTheLoginWithItsError() throws Exception {
        AppFixture app = AppFixture.start();
        try {
            app.launch();
            app.login(AppFixture.USER, "wrong");
            // front() is asked for the login activity after the refused login, so it must still be
            // in front.
            final GenericLoginActivity login = app.front(GenericLoginActivity.class);
            app.idleUntil("the error", () -> AppFixture.messageShown() != null);
            print("wrong password", app);

            AlertDialog error = AppFixture.messageShown();
            // Title and message come from the app's own string resources, so the test follows
            // whatever text those resources hold.
            assertEquals(login.getString(R.string.wrong_credentials_title), shadowOf(error).getTitle().toString());
            assertEquals(login.getString(R.string.wrong_credentials_message), shadowOf(error).getMessage().toString());
            assertFalse(login.isFinishing());
            assertTrue(login.findViewById(R.id.generic_login_password_et).isShown());
            // System screens are dropped first so that only an activity the app itself started,
            // such as the tabs, would make peekNextStartedActivity non-null.
            app.dropSystemScreens();
            assertNull(shadowOf(app.app).peekNextStartedActivity());
            // Neither end may show a registration: not the engine, and not the CMS.
            assertFalse(MVPhoneCommands.isRegistered());
            assertFalse(app.cms.isOnline(AppFixture.SIP_USER));
        } finally {
            app.stop();
        }
    }

    @Test
    public void theLauncherWhileLoggedInBringsTheTabsWithTheTabAsked() throws Exception {
        AppFixture app = AppFixture.startLoggedIn();
        try {
            // as a notification of missed calls does
            Intent intent = new Intent(app.app, SplashActivity.class)
                    .putExtra(SplashActivity.FIRST_ACTIVITY_TO_DISPLAY, PicoStartTabFragment.TabItem.RECENT_CALLS);
            app.show(SplashActivity.class, intent);
            // follow() returns the activity brought forward; comparing by identity with app.tabs
            // shows the existing tabs were reused rather than a new instance started.
            assertTrue(app.follow() == app.tabs);
            print("launcher while logged in", app);
            assertTrue(app.tabs.isCurrentTab(PicoStartTabFragment.TabItem.RECENT_CALLS));
            assertTrue(MVPhoneCommands.isRegistered());
        } finally {
            app.stop();
        }
    }

    @Test
    public void signOutUnregistersAndTheLauncherOpensTheLogin() throws Exception {
        AppFixture app = AppFixture.startLoggedIn();
        try {
            PicoStartTab tabs = app.tabs;
            // the settings tab, its sign-out row, proceed
            PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
            assertTrue(app.follow() == tabs);
            ListView list = (ListView) tabs.findViewById(R.id.settings_list);
            View row = null;
            // Rows are found by their title text because the sign-out row has no fixed position.
            // getView(i, null, list) builds each row detached from the list, which is enough to
            // click it, and the loop stops at the first match.
            for (int i = 0; i < list.getAdapter().getCount() && row == null; i++) {
                View v = list.getAdapter().getView(i, null, list);
                TextView title = (TextView) v.findViewById(R.id.settings_title);
                if (title != null && tabs.getString(R.string.upc_log_out).equals(title.getText().toString())) {
                    row = v;
                }
            }
            assertNotNull("no sign-out row; " + app.describe(), row);
            row.findViewById(R.id.settings_button_layout).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(tabs.getString(R.string.exit_warning_signout_title), shadowOf(confirm).getTitle().toString());
            Button proceed = confirm.getButton(AlertDialog.BUTTON_POSITIVE);
            // The proceed label may sit on either dialog button, so the positive button is tried
            // first and the negative one otherwise; the assert after it checks whichever was
            // taken.
            if (!tabs.getString(R.string.exit_warning_proceed).equals(proceed.getText().toString())) {
                proceed = confirm.getButton(AlertDialog.BUTTON_NEGATIVE);
            }
            assertEquals(tabs.getString(R.string.exit_warning_proceed), proceed.getText().toString());
            proceed.performClick();

            app.awaitRegistered(false);
            // The registrar must also have seen the unregister, with 10000 as the limit passed to
            // passed(); its log is added to the message on failure.
            assertTrue("no unregister at the registrar" + app.registrar.log(), app.registrar.passed(10000));
            // Sign-out ends by killing the process; ShadowProcess only records the kill instead of
            // ending the JVM, so the test waits for that record.
            app.idleUntil("the process to end", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
            assertTrue(tabs.isFinishing());
            assertEquals(LoginManager.AppLoginState.CLOSED, LoginManager.getAppState());
            // The stored username is cleared, which is why the next launch opens the login.
            assertNull(Prefs.getUsername());

            // the next start: the launcher opens the login, not the tabs
            Activity next = app.launch();
            print("started again", app);
            assertTrue(next instanceof GenericLoginActivity);
        } finally {
            app.stop();
        }
    }

    @Test
    public void theCmsLanguageFileShowsAndIsKeptForTheNextLaunch() throws Exception {
        AppFixture app = AppFixture.start();
        try {
            String domain = app.app.getString(R.string.default_domain_name);
            // Version 3 with "Last calls" as the recents tab label; it is set before launch so it
            // is served on the first start.
            app.cms.setLanguageFile(domain, "en", 3, languageFile(app, domain, "Last calls"));
            app.launch();
            // A wrong password first shows the served wrong_credentials_message, "Try again.",
            // proving the file is applied before any login succeeds.
            app.login(AppFixture.USER, "wrong");
            app.idleUntil("the error", () -> AppFixture.messageShown() != null);
            assertEquals("Try again.", shadowOf(AppFixture.messageShown()).getMessage().toString());
            AppFixture.messageShown().dismiss();
            app.login(AppFixture.USER, AppFixture.PASSWORD);
            app.awaitTabs();
            assertTrue(print("served strings", app).contains("RECENT_CALLS \"Last calls\""));

            // the next launch sends the version it keeps: a file changed under that version is
            // not sent again (304)
            app.cms.setLanguageFile(domain, "en", 3, languageFile(app, domain, "Calls"));
            // Closes without a new login afterwards; awaitRegistered(false) waits for the
            // unregister so the relaunch starts clean, and awaitTabs without a login shows the
            // session was kept.
            LogoutManager.closeApplication(true, false);
            app.awaitRegistered(false);
            app.launch();
            app.awaitTabs();
            assertTrue(print("next launch", app).contains("RECENT_CALLS \"Last calls\""));

            // the phone's language changes to one the domain has no file for (404): the served
            // strings and the CMS address stay
            RuntimeEnvironment.setQualifiers("de");
            // Called directly on the Application so the app reacts to the new qualifiers; the
            // reaction is asynchronous, hence the wait below.
            app.app.onConfigurationChanged(app.app.getResources().getConfiguration());
            app.idleUntil("the served strings back", () -> "Last calls".equals(ResourceManager.getInstance().getStringValue("tab_recents")));
            // The cms string still holds the fixture's address, so later requests go to the same
            // server.
            assertEquals(app.cms.httpUrl(), ResourceManager.getInstance().getStringValue("cms"));
        } finally {
            app.stop();
        }
    }

    @Test
    public void chatsThroughProsodyWithTheAccountTheCmsHandsOut() throws Exception {
        // Started before the fixture so its port is known when the CMS is told about it below.
        ChatTestSupport.startServer();
        AppFixture app = AppFixture.start();
        try {
            AppFixture.attachDatabase();
            app.cms.setChatServer("127.0.0.1", ChatTestSupport.server.port);
            app.launch();
            app.login(AppFixture.USER, AppFixture.PASSWORD);
            app.awaitTabs();
            ChatTestSupport.chatWithBob(app);
            print("chat", app);
        } finally {
            app.stop();
            // Stopped after the fixture so the app disconnects before the server goes away.
            ChatTestSupport.stopServer();
        }
    }

    /**
     * On Wi-Fi (Robolectric's active network) with the CMS's connection policy WIFI_AND_CELLULAR
     * the login registers; with the operator's enable_wifi_loss_popup on, losing Wi-Fi for mobile
     * data shows the pop-up on the screen in front.
     */
    @Test
    public void onWifiTheLoginRegistersAndLosingWifiShowsThePopup() throws Exception {
        AppFixture app = AppFixture.start();
        try {
            // Set before launch so the login already sees Wi-Fi as the active network.
            network(app, ConnectivityManager.TYPE_WIFI);
            app.launch();
            app.login(AppFixture.USER, AppFixture.PASSWORD);
            app.awaitTabs();
            app.awaitRegistered(true);
            assertTrue(print("on Wi-Fi", app).contains("registration: REGISTERED_WIFI (registered)"));
            // The popup flag is set after the login and persisted with saveSto, so only the Wi-Fi
            // loss below can show it.
            ResourceManager.getInstance().setStringValue("enable_wifi_loss_popup", "1");
            ResourceManager.getInstance().saveSto();
            // the broadcast a device sends on registering for it (sticky), then the change
            connectivityChange(app);
            // Mobile data replaces Wi-Fi, and the second broadcast reports that change.
            network(app, ConnectivityManager.TYPE_MOBILE);
            connectivityChange(app);
            app.idleUntil("the Wi-Fi loss pop-up", () -> AppFixture.messageShown() != null);
            print("Wi-Fi lost", app);
            assertEquals(app.tabs.getString(R.string.wifi_loss_popup_title), shadowOf(AppFixture.messageShown()).getTitle().toString());
            assertEquals(app.tabs.getString(R.string.wifi_loss_popup_msg), shadowOf(AppFixture.messageShown()).getMessage().toString());
        } finally {
            app.stop();
        }
    }

    /**
     * The CMS's com.upc.pcs.sip.sdp.ptime and com.upc.pcs.show.sip.errors from the first login (the
     * audio configuration is built once), in a call to the peer of app/calls/peer.xml.
     */
    @Test
    public void theCmsCallAttributesPutThePtimeInTheOfferAndShowARefusal() throws Exception {
        // The fixture starts with the peer scenario and its extra arguments "-m", "20"; the lambda
        // runs before the login, so the attributes and the media player info are in place when the
        // audio configuration is built.
        AppFixture app = ScreensStart.loggedIn(AppFixture.start("app/calls/peer.xml", "-m", "20"), fixture -> {
            // the device plays the busy tone for 100 ms
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.CMS_ENABLE_SDP_PTIME.getKey(), "true");
            fixture.cms.setDomainAttribute(CmsCmmsAttribute.CMS_SIP_ERRORS.getKey(), "true");
        }, null);
        try {
            // the number the peer refuses (486); the stand-in's codecs take the app's ptime of 20
            CallSteps.press(app.tabs, CallTest.BUSY);
            CallSteps.pressCall(app.tabs);
            Activity calling = app.follow();
            // The peer refuses the call, so the calling screen finishing is the sign that the
            // refusal was handled.
            app.idleUntil("the calling screen to close", () -> calling.isFinishing());
            // The offer's SDP appears in the registrar's log, so the ptime is checked there.
            assertTrue(app.registrar.log(), app.registrar.log().contains("a=ptime:20"));
            // With SIP errors enabled, the 486 is reported as the app's own toast text.
            assertEquals(app.app.getString(R.string.call_error_486), ShadowToast.getTextOfLatestToast());
        } finally {
            app.stop();
        }
    }

    /** The phone's active network as the system reports it: connected, of that type. */
    private static void network(AppFixture app, int type) {
        // Arguments: detailed state CONNECTED, the given type, subtype 0, available true, and
        // state CONNECTED.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // After this, getActiveNetworkInfo returns the given info, which connectivityChange then
        // puts in its broadcast.
        shadowOf((ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * The connectivity broadcast of the active network, and the job it enqueues run on a thread
     * of its own as the job scheduler runs it (Robolectric's only keeps the job).
     */
    private static void connectivityChange(AppFixture app) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The extra carries the active network, as the system's broadcast does.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
        app.app.sendBroadcast(change);
        // Idling lets the receivers run and enqueue the job.
        app.idle();
        JobScheduler scheduler = (JobScheduler) app.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // findFirst().get() throws if no ConnectivityService job was enqueued, so a missing job
        // fails the test here.
        JobInfo enqueued = scheduler.getAllPendingJobs().stream()
                .filter(j -> j.getService().getClassName().equals(ConnectivityService.class.getName())).findFirst().get();
        // The pending job is cancelled so it stays no longer in the scheduler once its work is run
        // by hand with the same intent.
        scheduler.cancel(enqueued.getId());
        Thread job = new Thread(() -> new ConnectivityService().onHandleWork(change));
        job.start();
        // Waits while idling the main looper, so anything the job posts to the main thread runs
        // before the step ends.
        app.idleUntil("the connectivity job", () -> !job.isAlive());
    }

    /**
     * A version 3 English language file as XmlParser reads it; it replaces the whole string store,
     * so it carries the stand-in's address the fixture set there too.
     */
    private static String languageFile(AppFixture app, String domain, String recents) {
        // Values are inserted without escaping, so recents and the address must contain no XML
        // special characters.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<file_info domain_id=\"" + domain + "\" language=\"en\" os=\"android\" version=\"3\">\n"
                + "<id string_name=\"cms\">" + app.cms.httpUrl() + "</id>\n"
                + "<id string_name=\"token_service\">" + app.cms.httpUrl() + "</id>\n"
                + "<id string_name=\"tab_recents\">" + recents + "</id>\n"
                + "<id string_name=\"wrong_credentials_message\">Try again.</id>\n"
                + "</file_info>\n";
    }

    /**
     * Returns the description so callers can assert on the exact text that was printed.
     */
    static String print(String step, AppFixture app) {
        String screen = app.describe();
        System.out.println("== " + step + "\n" + screen);
        return screen;
    }
}
