package com.oblezo.android.pico.paltel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.oblezo.android.engine.xmpp.ChatTestSupport;
import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.android.pico.BrandCmms;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.cmms.CmmsKeepAliveAlarm;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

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
        boolean keepAlive = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            keepAlive |= CmmsKeepAliveAlarm.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        assertTrue("no CMMS keep-alive alarm", keepAlive);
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
}
