package com.oblezo.android.pico.pelephone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.android.pico.BrandCmms;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.PaltelLoginGuiListener;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pelephone build (values-mcc001-mnc05): from the launcher through the welcome, the number,
 * the code the CMMS stand-in issues, the sign-up, the terms pop-up of the domain and the login to
 * the registered main tabs.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "mcc001-mnc05")
public class PelephoneLoginTest {

    static final String NUMBER = "0502345678";
    static final String E164 = "+972502345678";

    /** Launcher, welcome, NUMBER sent and the code prompt taken: the login on its code field. */
    private static PelephoneLoginActivity toTheCodeField(AppFixture app) {
        assertTrue(app.launch() instanceof PelephoneLoginActivity);
        final PelephoneLoginActivity login = app.front(PelephoneLoginActivity.class);
        app.idleUntil("the welcome", () -> login.findViewById(R.id.continue_btn) != null);
        login.findViewById(R.id.continue_btn).performClick();
        app.idleUntil("the number field", () -> login.findViewById(R.id.validate_btn) != null);
        ((EditText) login.findViewById(R.id.paltel_number_et)).setText(NUMBER);
        login.findViewById(R.id.validate_btn).performClick();
        awaitDialog(app, login.getString(R.string.paltel_sms_message_title));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idleUntil("the code field", () -> login.findViewById(R.id.signup_et) != null);
        return login;
    }

    /** Runs the app until it shows a dialog of that title. */
    private static void awaitDialog(AppFixture app, final String title) {
        app.idleUntil("the dialog \"" + title + "\"", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void numberCodeTermsToTheRegisteredTabs() throws Exception {
        final AppFixture app = AppFixture.start("app/brands/registrar-any.xml", "-set", "user", "972502345678");
        BrandCmms cmms = BrandCmms.start(app);
        try {
            // the code the stand-in sent to the number
            final PelephoneLoginActivity login = toTheCodeField(app);
            assertNotNull(cmms.server.lastCode(E164));
            ((EditText) login.findViewById(R.id.signup_et)).setText(cmms.server.lastCode(E164));
            login.findViewById(R.id.signup_btn).performClick();

            // the terms of the domain, signed
            app.idleUntil("the terms", () -> login.findViewById(R.id.pelephone_tc_btn) != null);
            assertEquals("Terms of use of the service", ((TextView) login.findViewById(R.id.pelephone_tc_text)).getText().toString());
            login.findViewById(R.id.pelephone_tc_btn).performClick();

            PicoStartTab tabs = app.awaitTabs();
            app.awaitRegistered(true);
            System.out.println("== Pelephone\n" + app.describe());
            assertTrue(login.isFinishing());
            assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
            assertTrue(tabs.findViewById(R.id.sliding_tabs).isShown());
        } finally {
            app.stop();
            cmms.stop();
        }
    }

    @Test
    public void aSignupOfTheSmsCodeRefusedAsUserNotLocatedShowsItsError() throws Exception {
        final AppFixture app = AppFixture.start("app/brands/registrar-any.xml", "-set", "user", "972502345678");
        BrandCmms cmms = BrandCmms.start(app);
        try {
            PelephoneLoginActivity login = toTheCodeField(app);
            // the sign-up's answer: the CMMS did not locate the user
            login.onSignupResult(null, PaltelLoginGuiListener.ResultState.FAILURE, 13);
            awaitDialog(app, login.getString(R.string.signup_error));
            assertEquals(login.getString(R.string.paltel_error_target_user_was_not_located),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            app.stop();
            cmms.stop();
        }
    }

    @Test
    public void aFailedClientStatusFetchLeavesTheStoredInFlag() throws Exception {
        final AppFixture app = AppFixture.start("app/brands/registrar-any.xml", "-set", "user", "972502345678");
        BrandCmms cmms = BrandCmms.start(app);
        final List<Boolean> announced = new ArrayList<Boolean>();
        CallBackHandler.PelephoneInCallback callback = announced::add;
        try {
            PelephoneLoginActivity login = toTheCodeField(app);
            // IN was on; the stand-in answers the status fetch with an error (a user it does not know)
            Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, true);
            CallBackHandler.registerPelephoneInCallback(callback);
            PelephoneLoginHandler.getInstance().runGetClientStatus("0500000000");
            awaitDialog(app, login.getString(R.string.get_client_status_error));
            assertTrue(Prefs2.getBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED));
            assertEquals(new ArrayList<Boolean>(), announced);
        } finally {
            CallBackHandler.unregisterPelephoneInCallback(callback);
            app.stop();
            cmms.stop();
        }
    }
}
