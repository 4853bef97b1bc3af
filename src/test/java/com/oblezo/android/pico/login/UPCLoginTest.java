package com.oblezo.android.pico.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.cmsstub.CmsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The UPC build (values-mcc001-mnc01): from the launcher through the country selection, the
 * token, the credentials, the terms and the activation to the SIP configuration of the combined
 * login and the registered main tabs, against the CMS stand-in and the sipp registrar of
 * AppFixture; a wrong password shows its error and stays on the login.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "mcc001-mnc01")
public class UPCLoginTest {

    @Test
    public void countryCredentialsTermsToTheRegisteredTabs() throws Exception {
        // A fresh fixture per test keeps state, such as a stored domain, from carrying over into
        // the next test.
        AppFixture app = AppFixture.start();
        try {
            assertTrue(app.launch() instanceof UPCLoginActivity);
            // no country chosen yet: the country selection, its list from the CMS
            final UPCCountrySelection countries = (UPCCountrySelection) app.follow();
            // The list comes from the CMS asynchronously, so stage 2 is awaited rather than
            // asserted right after the click.
            countries.findViewById(R.id.upc_country_select_next_button).performClick();
            app.idleUntil("the country list", () -> countries.findViewById(R.id.linearLayout_stage2).getVisibility() == View.VISIBLE);
            ListView list = (ListView) countries.findViewById(R.id.upc_select_your_country_lv);
            assertEquals(1, list.getAdapter().getCount());
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            assertEquals(View.VISIBLE, countries.findViewById(R.id.linearLayout_stage3).getVisibility());
            countries.findViewById(R.id.upc_country_selected_confirm_button).performClick();
            // Waiting for the selection to finish ensures the login start it triggers has been
            // issued before follow picks up the next activity.
            app.idleUntil("the login to be started", countries::isFinishing);
            assertEquals(CmsStandIn.DOMAIN, Prefs.getDomain());

            // the token, then the credentials
            final UPCLoginActivity login = (UPCLoginActivity) app.follow();
            // The fields are null until the token step is done and the credential layout is
            // inflated, so they are polled instead of looked up once.
            app.idleUntil("the login fields", () -> login.findViewById(R.id.upc_usernameET) != null);
            ((EditText) login.findViewById(R.id.upc_usernameET)).setText(AppFixture.USER);
            ((EditText) login.findViewById(R.id.upc_passwordET)).setText(AppFixture.PASSWORD);
            login.findViewById(R.id.upc_loginBtn).performClick();
            // the terms on the first activation: accept
            app.idleUntil("the terms", () -> login.findViewById(R.id.upcdialog_btn2) != null);
            login.findViewById(R.id.upcdialog_btn2).performClick();

            // activation, the combined login with the SIP configuration, the tabs, registered
            PicoStartTab tabs = app.awaitTabs();
            // The tabs can be shown before the SIP registration has completed, so registration is
            // awaited separately.
            app.awaitRegistered(true);
            // The screen description is printed so a failing run can be read from the test output.
            System.out.println("== UPC\n" + app.describe());
            assertTrue(login.isFinishing());
            assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
            assertTrue(Prefs.isActivated(Prefs.getCustomerId()));
            assertTrue(app.cms.isOnline(AppFixture.SIP_USER));
            assertTrue(tabs.findViewById(R.id.sliding_tabs).isShown());
        } finally {
            app.stop();
        }
    }

    @Test
    public void aWrongPasswordShowsItsErrorAndStaysOnTheLogin() throws Exception {
        AppFixture app = AppFixture.start();
        try {
            // the country chosen on an earlier start
            Prefs.setDomain(CmsStandIn.DOMAIN);
            final UPCLoginActivity login = (UPCLoginActivity) app.launch();
            app.idleUntil("the login fields", () -> login.findViewById(R.id.upc_usernameET) != null);
            ((EditText) login.findViewById(R.id.upc_usernameET)).setText(AppFixture.USER);
            ((EditText) login.findViewById(R.id.upc_passwordET)).setText("wrong");
            login.findViewById(R.id.upc_loginBtn).performClick();
            // The title is resolved once, under the test's qualifier, so the polled condition
            // compares it against the localized text.
            final String title = login.getString(R.string.wrong_credentials_title);
            // The latest dialog could be an earlier one, so the condition requires it to be
            // showing and to carry the error title; String.valueOf turns a null title into "null",
            // which never matches.
            app.idleUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
            System.out.println("== UPC, wrong password\n" + app.describe());
            assertEquals(login.getString(R.string.wrong_credentials_message),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(login.isFinishing());
            assertTrue(login.findViewById(R.id.upc_passwordET).isShown());
            // A null next activity shows that the failed login started no other screen.
            assertNull(shadowOf(app.app).peekNextStartedActivity());
            assertFalse(app.cms.isOnline(AppFixture.SIP_USER));
        } finally {
            app.stop();
        }
    }
}
