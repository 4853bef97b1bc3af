package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixlator.cmmsstub.CmmsServer;
import com.oblezo.android.engine.SIPAlarmReceiver;
import com.oblezo.android.engine.xmpp.ChatTestSupport;
import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.android.pico.BrandCmms;
import com.oblezo.android.pico.FacebookActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SmsComposeActivity;
import com.oblezo.android.pico.c2dm.MissedCallsIntentService;
import com.oblezo.android.pico.cmms.CmmsKeepAliveAlarm;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.CallEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.listadapter.SocialContactListAdapter;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Paltel build (values-mcc001-mnc04): from the launcher through the terms, the phone number
 * validation with the code the CMMS stand-in issues, the sign-up and the login to the main tabs
 * with the CMMS keep-alive alarm set; a wrong code stays on the sign-up with the error handler's
 * message, and a number the CMMS refuses stays on the number screen with its message; chat on
 * Prosody with the account the CMMS stand-in hands out.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "mcc001-mnc04")
public class CMMSLoginTest {

    public static final String NUMBER = "+970599123456";
    /** The SIP account the CMMS stand-in signs NUMBER up with. */
    public static final String SIP_USER = "970599123456";

    private AppFixture app;
    private BrandCmms cmms;

    @Before
    public void start() throws Exception {
        app = AppFixture.start("app/brands/registrar-any.xml", "-set", "user", SIP_USER);
        cmms = BrandCmms.start(app);
    }

    @After
    public void stop() {
        app.stop();
        cmms.stop();
    }

    /**
     * Launcher, terms, the validation form filled with NUMBER and sent, the code prompt taken;
     * returns the login on its sign-up form.
     */
    public static CMMSLoginActivity validate(final AppFixture app, BrandCmms cmms) {
        final CMMSLoginActivity login = sendNumber(app, NUMBER);
        awaitDialog(app, login.getString(R.string.paltel_sms_message_title));
        assertNotNull(cmms.server.lastCode(NUMBER));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idleUntil("the sign-up", () -> login.findViewById(R.id.signup_et) != null);
        return login;
    }

    /** Launcher, terms, the validation form filled with that number and sent. */
    private static CMMSLoginActivity sendNumber(final AppFixture app, String number) {
        assertTrue(app.launch() instanceof CMMSLoginActivity);
        final CMMSLoginActivity login = app.front(CMMSLoginActivity.class);
        app.idleUntil("the terms", () -> login.findViewById(R.id.upcdialog_btn2) != null);
        login.findViewById(R.id.upcdialog_btn2).performClick();
        if (login.findViewById(R.id.validate_btn) == null) {
            // address book access asked separately: allow
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            app.idle();
        }
        ((EditText) login.findViewById(R.id.paltel_number_et)).setText(number);
        ((EditText) login.findViewById(R.id.mobile_number_et)).setText(number);
        ((EditText) login.findViewById(R.id.paltel_email_et)).setText("user@paltel.test");
        ((EditText) login.findViewById(R.id.mobile_pass_key_et)).setText("4711");
        login.findViewById(R.id.validate_btn).performClick();
        return login;
    }

    /** Runs the app until it shows a dialog of that title. */
    private static void awaitDialog(AppFixture app, final String title) {
        app.idleUntil("the dialog \"" + title + "\"", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void validationSignupLoginToTheTabsWithKeepAlive() throws Exception {
        final CMMSLoginActivity login = validate(app, cmms);
        ((EditText) login.findViewById(R.id.signup_et)).setText(cmms.server.lastCode(NUMBER));
        login.findViewById(R.id.signup_btn).performClick();

        PicoStartTab tabs = app.awaitTabs();
        app.awaitRegistered(true);
        System.out.println("== Paltel\n" + app.describe());
        assertTrue(login.isFinishing());
        assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
        assertTrue(tabs.findViewById(R.id.sliding_tabs).isShown());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.app.getSystemService(Context.ALARM_SERVICE));
        boolean keepAlive = false, sipAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            keepAlive |= CmmsKeepAliveAlarm.class.getName().equals(receiver);
            sipAlarm |= SIPAlarmReceiver.class.getName().equals(receiver);
        }
        assertTrue("no CMMS keep-alive alarm", keepAlive);
        assertTrue("no SIP re-registration alarm", sipAlarm);
    }

    @Test
    public void chatsThroughProsodyWithTheAccountTheCmmsHandsOut() throws Exception {
        ChatTestSupport.startServer();
        try {
            // the CMMS stand-in of a config that gives NUMBER a chat account and the test's Prosody
            cmms.stop();
            cmms = BrandCmms.start(app, "/app/brands/cmms-chat.json", ChatTestSupport.server.port);
            AppFixture.attachDatabase();
            final CMMSLoginActivity login = validate(app, cmms);
            ((EditText) login.findViewById(R.id.signup_et)).setText(cmms.server.lastCode(NUMBER));
            login.findViewById(R.id.signup_btn).performClick();
            app.awaitTabs();
            ChatTestSupport.chatWithBob(app);
            System.out.println("== Paltel, chat\n" + app.describe());
        } finally {
            ChatTestSupport.stopServer();
        }
    }

    @Test
    public void aCmmsStartBeforeThePhonePermissionIsGrantedStillLetsTheLoginValidate() throws Exception {
        // a start of the CMMS client before the launcher asks for the phone permission
        shadowOf(app.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        BaseCmmsLoginActivity.initCMMS();
        validate(app, cmms);
    }

    @Test
    public void aWrongCodeShowsItsErrorAndStaysOnTheSignup() throws Exception {
        final CMMSLoginActivity login = validate(app, cmms);
        String code = cmms.server.lastCode(NUMBER);
        ((EditText) login.findViewById(R.id.signup_et)).setText(code.equals("000000") ? "111111" : "000000");
        login.findViewById(R.id.signup_btn).performClick();
        awaitDialog(app, login.getString(R.string.signup_error));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== Paltel, wrong code\n" + app.describe());
        assertEquals(login.getString(R.string.paltel_error_validatuion_code_incorrect), shadowOf(error).getMessage().toString());
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.signup_et));
        assertFalse(LoginManager.getAppState() == LoginManager.AppLoginState.ACTIVE);
    }

    @Test
    public void aNumberTheCmmsRefusesShowsItsErrorAndStaysOnTheNumberScreen() throws Exception {
        // the CMMS stand-in refuses a number of fewer than 6 digits (400, code 8)
        final CMMSLoginActivity login = sendNumber(app, "+97059");
        awaitDialog(app, login.getString(R.string.validate_error));
        System.out.println("== Paltel, refused number\n" + app.describe());
        assertEquals(login.getString(R.string.paltel_error_failed_validating_mobile_number),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(login.findViewById(R.id.validate_btn));
        assertTrue(login.findViewById(R.id.signup_et) == null);
    }

    @Test
    public void facebookSignInListsTheFriendsWhoUseTheAppUntilDisconnected() throws Exception {
        AppFixture.attachDatabase();
        // the operator's Facebook settings; the user's Facebook account and a friend's, who uses
        // the app (the stand-in's Peerless account) and has connected
        ResourceManager.getInstance().setStringValue("facebook_app_id", "4711");
        ResourceManager.getInstance().setStringValue("enable_facebook_settings", "1");
        ResourceManager.getInstance().saveSto();
        cmms.server.addSocialAccount("FACEBOOK", "token-paltel", "100001", "Paula", "Tal", "100002");
        cmms.server.addSocialAccount("FACEBOOK", "token-friend", "100002", "Sam", "Reed");
        cmms.server.connectSocial("+12025550123", "FACEBOOK", "token-friend");
        System.setProperty("facebook.token", "token-paltel");

        // the first login opens the Facebook screen: signed in, then on to the tabs
        final CMMSLoginActivity login = validate(app, cmms);
        ((EditText) login.findViewById(R.id.signup_et)).setText(cmms.server.lastCode(NUMBER));
        login.findViewById(R.id.signup_btn).performClick();
        app.idleUntil("the end of the login", login::isFinishing);
        final FacebookActivity signIn = (FacebookActivity) app.follow();
        shown(signIn, R.string.facebook_login).performClick();
        app.idleUntil("the connection", () -> shown(signIn, R.string.facebook_logout) != null);
        signIn.finish(); // Back
        final PicoStartTab tabs = app.awaitTabs();

        // the contacts tab's Facebook filter lists the friend by name and number
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.CONTACT_LIST, null);
        app.follow();
        final ListView contacts = app.chooseContactFilter(R.string.facebook_title, SocialContactListAdapter.class);
        app.idleUntil("the Facebook list", () -> !facebookFriends(contacts).isEmpty());
        assertEquals(Arrays.asList("Sam  Reed 12025550123"), facebookFriends(contacts));

        // disconnected from the settings' Social networks: the row says not connected, no friends
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
        app.follow();
        final ListView settings = (ListView) tabs.findViewById(R.id.settings_list);
        socialNetworks(settings).findViewById(R.id.settings_button_layout).performClick();
        final FacebookActivity signOut = (FacebookActivity) app.follow();
        shown(signOut, R.string.facebook_logout).performClick();
        app.idleUntil("the row saying not connected", () -> tabs.getString(R.string.facebook_login)
                .equals(((TextView) socialNetworks(settings).findViewById(R.id.settings_subtitle)).getText().toString()));
        assertTrue(SocialContactsTable.getInstance().getContacts().isEmpty());
    }

    /** The view of the screen that shows that text, or null. */
    private static View shown(Activity screen, int text) {
        ArrayList<View> found = new ArrayList<View>();
        screen.getWindow().getDecorView().findViewsWithText(found, screen.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The settings' Social networks row. */
    private static View socialNetworks(ListView settings) {
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            View row = settings.getAdapter().getView(i, null, settings);
            if (settings.getContext().getString(R.string.social_networks)
                    .equals(((TextView) row.findViewById(R.id.settings_title)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no Social networks row");
    }

    /** Name and number of each friend the Facebook filter of the contacts tab lists. */
    private static List<String> facebookFriends(ListView contacts) {
        List<String> friends = new ArrayList<String>();
        ListAdapter a = contacts.getAdapter();
        a = a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
        if (a instanceof SocialContactListAdapter) {
            for (Object o : ((SocialContactListAdapter) a).getContectList()) {
                if (o != null) {
                    friends.add(((SocialContactDB) o).getName() + " " + ((SocialContactDB) o).primaryPhoneNumber);
                }
            }
        }
        return friends;
    }

    /** Validation, the sign-up with the code the stand-in sent and the login to the registered tabs. */
    private PicoStartTab signUp() {
        AppFixture.attachDatabase();
        CMMSLoginActivity login = validate(app, cmms);
        ((EditText) login.findViewById(R.id.signup_et)).setText(cmms.server.lastCode(NUMBER));
        login.findViewById(R.id.signup_btn).performClick();
        PicoStartTab tabs = app.awaitTabs();
        app.awaitRegistered(true);
        return tabs;
    }

    @Test
    public void theLoginHandsTheServiceThePushToken() throws Exception {
        signUp();
        String token = FirebaseInstanceId.getInstance().getToken();
        app.idleUntil("the push token stored", () -> token.equals(Prefs2.getString(Prefs2.PF.FCM_PUSH_TOKEN)));
        assertEquals(token, cmms.server.pushToken(SIP_USER, BrandCmms.IMEI));
    }

    @Test
    public void callsMissedWhileTheAppWasOffShowInRecentsAsMissed() throws Exception {
        long first = System.currentTimeMillis() - 3600000, second = first + 600000;
        cmms.server.addMissedCall(SIP_USER, "+970599111111", first);
        cmms.server.addMissedCall(SIP_USER, "+970599222222", second);
        PicoStartTab tabs = signUp();
        // MissedCallReceiver hands the calls on as a job, which Robolectric's job scheduler only
        // keeps: it is run here as the system runs it, with the broadcast's calls
        JobScheduler jobs = (JobScheduler) app.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        app.idleUntil("the missed calls' job", () -> jobs.getPendingJob(1006) != null);
        for (Intent sent : shadowOf(app.app).getBroadcastIntents()) {
            if ("com.ixlator.android.cmpns.action.MISSED_CALL".equals(sent.getAction())) {
                assertEquals(app.app.getPackageName(), sent.getPackage());
                Robolectric.buildService(MissedCallsIntentService.class).create().get().onHandleWork(sent);
                break;
            }
        }
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.RECENT_CALLS, null);
        assertTrue(app.follow() == tabs);
        final ListView recents = (ListView) tabs.findViewById(R.id.recentcalls_listview);
        app.idleUntil("both calls in recents", () -> recents.getAdapter() != null && recents.getAdapter().getCount() == 2);
        CallEntry latest = (CallEntry) recents.getAdapter().getItem(0), earlier = (CallEntry) recents.getAdapter().getItem(1);
        assertEquals("+970599222222 " + second + " MISSED", latest.phoneNumber + " " + latest.startTime + " " + latest.callType);
        assertEquals("+970599111111 " + first + " MISSED", earlier.phoneNumber + " " + earlier.startTime + " " + earlier.callType);
    }

    @Test
    public void anSmsFromTheSmsTabGoesOutThroughTheServiceAndIsMarkedSent() throws Exception {
        cmms.server.setDomainAttribute("paltel", "SMS.send.mode", "true");
        PicoStartTab tabs = signUp();
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SMS, null);
        assertTrue(app.follow() == tabs);
        tabs.findViewById(R.id.sms_compose_btn).performClick();
        SmsComposeActivity compose = (SmsComposeActivity) app.follow();
        ((EditText) compose.findViewById(R.id.new_number_et)).setText("+970599333333");
        compose.findViewById(R.id.new_number_et).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        compose.findViewById(R.id.conversation_send_btn).performClick();
        assertFalse("an empty text is sent", compose.isFinishing());
        ((EditText) compose.findViewById(R.id.conversation_message_et)).setText("hello from paltel");
        compose.findViewById(R.id.conversation_send_btn).performClick();
        app.idleUntil("the SMS marked sent", () -> !SmsTable.getInstance().getSmsByPhoneNumber("+970599333333").isEmpty()
                && SmsTable.getInstance().getSmsByPhoneNumber("+970599333333").get(0).status == SmsTable.SmsStatus.success);
        assertEquals(1, cmms.server.sentSms().size());
        CmmsServer.Sms sms = cmms.server.sentSms().get(0);
        assertEquals(NUMBER + " > +970599333333: hello from paltel", sms.from + " > " + sms.to + ": " + sms.text);
    }

    @Test
    public void theHotForwardingToggleChangesTheStateTheServiceHolds() throws Exception {
        final String hot = CmsCmmsAttribute.HOT_FORWARDING.getKey();
        ResourceManager.getInstance().setStringValue("hot_mobile_enable", "1");
        ResourceManager.getInstance().saveSto();
        cmms.server.setDomainAttribute("paltel", hot, "false");
        PicoStartTab tabs = signUp();
        app.idleUntil("the hot forwarding toggle", () -> tabs.findViewById(R.id.hot_forwarding).isShown());
        tabs.findViewById(R.id.hot_forwarding).performClick();
        app.idleUntil("hot forwarding on", () -> "true".equals(cmms.server.userAttribute(SIP_USER, hot))
                && "true".equals(LoginManager.getClrw().getAttribute(hot)));
        assertFalse(tabs.getString(R.string.hot_forwarding_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Launcher and terms to the user and password form, which an operator's strings choose. */
    private CMMSLoginActivity userPassForm() {
        ResourceManager.getInstance().setStringValue("cmms_validation_method", "USER_PASS");
        ResourceManager.getInstance().saveSto();
        assertTrue(app.launch() instanceof CMMSLoginActivity);
        final CMMSLoginActivity login = app.front(CMMSLoginActivity.class);
        app.idleUntil("the terms", () -> login.findViewById(R.id.upcdialog_btn2) != null);
        login.findViewById(R.id.upcdialog_btn2).performClick();
        if (login.findViewById(R.id.login_user_pass_user_et) == null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            app.idle();
        }
        return login;
    }

    private static void signIn(CMMSLoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_user_pass_user_et)).setText(user);
        ((EditText) login.findViewById(R.id.login_user_pass_pass_et)).setText(password);
        login.findViewById(R.id.validate_btn).performClick();
    }

    @Test
    public void anExistingAccountSignsInWithUserAndPasswordOnANewDevice() throws Exception {
        cmms.server.addAccount("user@paltel.test", "pass-4711", NUMBER, "paltel");
        CMMSLoginActivity login = userPassForm();
        signIn(login, "user@paltel.test", "pass-4711");
        PicoStartTab tabs = app.awaitTabs();
        app.awaitRegistered(true);
        assertTrue(login.isFinishing());
        assertTrue(tabs.findViewById(R.id.sliding_tabs).isShown());
    }

    @Test
    public void anUnknownLoginOrAWrongPasswordShowsItsErrorAndStaysOnTheForm() throws Exception {
        cmms.server.addAccount("user@paltel.test", "pass-4711", NUMBER, "paltel");
        CMMSLoginActivity login = userPassForm();
        signIn(login, "nobody@paltel.test", "pass-4711");
        awaitDialog(app, login.getString(R.string.validate_error));
        assertEquals(login.getString(R.string.paltel_error_target_user_was_not_located),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        signIn(login, "user@paltel.test", "pass-0000");
        awaitDialog(app, login.getString(R.string.validate_error));
        assertEquals(login.getString(R.string.paltel_error_request_should_be_authenticated),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(login.findViewById(R.id.login_user_pass_user_et));
        assertFalse(LoginManager.getAppState() == LoginManager.AppLoginState.ACTIVE);
    }
}
