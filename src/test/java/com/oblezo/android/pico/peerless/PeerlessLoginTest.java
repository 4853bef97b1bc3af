/*
 * Drives one operator build's login end to end under Robolectric. AppFixture runs the app against
 * a registrar configuration, and BrandCmms serves the accounts the login checks against. Each test
 * starts both, launches the app and walks the login screen by finding views and clicking them. It
 * then waits for the main tabs and for registration, and the finally block stops both so a failed
 * assertion does not leave them running into the next test. Each test passes its own user number
 * to the fixture.
 */
package com.oblezo.android.pico.peerless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.android.pico.BrandCmms;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The Peerless build (values-mcc001-mnc06): from the launcher through the account the CMMS
 * stand-in holds for this provisioned device (by its IMEI), the strings and the welcome to the
 * login and the registered main tabs.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "mcc001-mnc06")
public class PeerlessLoginTest {

    @Test
    public void provisionedDeviceToTheRegisteredTabs() throws Exception {
        AppFixture app = AppFixture.start("app/brands/registrar-any.xml", "-set", "user", "12025550123");
        BrandCmms cmms = BrandCmms.start(app);
        try {
            assertTrue(app.launch() instanceof PeerlessLoginActivity);
            final PeerlessLoginActivity login = app.front(PeerlessLoginActivity.class);
            // The device id view exists only once the app has been idled some way past launch, so
            // it is polled for; reading it straight after launch could give null.
            app.idleUntil("the welcome", () -> login.findViewById(R.id.device_id_tv) != null);
            // The label must carry the same IMEI that BrandCmms knows the device by, so the screen
            // and the server agree on the device.
            assertEquals("Device ID: " + BrandCmms.IMEI, ((TextView) login.findViewById(R.id.device_id_tv)).getText().toString());
            login.findViewById(R.id.continue_btn).performClick();

            // Waits for the tabs first and then for registration; only after both is the login
            // activity checked as finishing.
            PicoStartTab tabs = app.awaitTabs();
            app.awaitRegistered(true);
            System.out.println("== Peerless\n" + app.describe());
            assertTrue(login.isFinishing());
            // The stored signed-in flag and LoginManager's app state are separate records of the
            // login, so each is checked.
            assertTrue(Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN));
            assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
            assertTrue(tabs.findViewById(R.id.sliding_tabs).isShown());
        } finally {
            // Runs even when an assertion fails; the app is stopped before the server it was
            // using.
            app.stop();
            cmms.stop();
        }
    }

    @Test
    public void anExistingAccountSignsInWithUserAndPasswordOnANewDevice() throws Exception {
        // The digits match the number given to the account below, which only adds the plus sign.
        AppFixture app = AppFixture.start("app/brands/registrar-any.xml", "-set", "user", "12025550144");
        BrandCmms cmms = BrandCmms.start(app);
        try {
            // an account the CMMS stand-in holds for no device yet; the operator's strings choose
            // the user and password form
            cmms.server.addAccount("peer-user", "peer-pass", "+12025550144", "peerless");
            // saveSto stores the changed validation method before launch, so the login screen
            // reads USER_PASS rather than the method the first test ran with.
            ResourceManager.getInstance().setStringValue("cmms_validation_method", "USER_PASS");
            ResourceManager.getInstance().saveSto();
            assertTrue(app.launch() instanceof PeerlessLoginActivity);
            final PeerlessLoginActivity login = app.front(PeerlessLoginActivity.class);
            // Waiting on the password field confirms that the user and password form is the one
            // shown.
            app.idleUntil("the user and password form", () -> login.findViewById(R.id.password_et) != null);
            ((EditText) login.findViewById(R.id.user_name_et)).setText("peer-user");
            ((EditText) login.findViewById(R.id.password_et)).setText("peer-pass");
            login.findViewById(R.id.continue_btn).performClick();
            // The tabs are not inspected here; finishing the login and the stored flag are enough.
            app.awaitTabs();
            app.awaitRegistered(true);
            assertTrue(login.isFinishing());
            assertTrue(Prefs2.getBoolean(Prefs2.PF.PEERLESS_SIGNED_IN));
        } finally {
            app.stop();
            cmms.stop();
        }
    }
}
