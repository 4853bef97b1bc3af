package com.oblezo.android.pico.genericlogin.bezeq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.cmsstub.CmsStandIn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * The Bezeq build (values-mcc001-mnc03): from the launcher through the token and the strings to
 * the existing-user choice, the user's unique id, the combined login, the terms and the push
 * token (kept by the CMS for the user) to the registered main tabs, against the CMS stand-in and
 * the sipp registrar.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "mcc001-mnc03")
public class BezeqLoginTest {

    @Test
    public void existingUserByIdToTheRegisteredTabs() throws Exception {
        AppFixture app = AppFixture.start();
        // the JSON client of this build speaks HTTPS only: the stand-in on a free HTTPS port too,
        // its certificate trusted as a device trusts the real server's
        String keyStore = new File(getClass().getResource("/cms/cms-stand-in.p12").toURI()).getPath();
        CmsStandIn cms = new CmsStandIn(CmsStandIn.readUsers(new File(getClass().getResource("/cms/users.txt").toURI()).getPath()),
                "127.0.0.1", app.registrar.port);
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The three properties are saved into platformTrust and replaced, index by index, with the
        // keystore path, its type and its password from standInTrust; the same indices restore
        // them.
        String[] trustProperties = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"};
        String[] platformTrust = new String[trustProperties.length];
        String[] standInTrust = {keyStore, "PKCS12", "standin"};
        for (int i = 0; i < trustProperties.length; i++) {
            platformTrust[i] = System.getProperty(trustProperties[i]);
            System.setProperty(trustProperties[i], standInTrust[i]);
        }
        try (InputStream in = new FileInputStream(keyStore)) {
            // Both ports are 0, so free ones are taken, and the same PKCS12 file serves as the
            // server's key and, loaded again below, as the only trust anchor.
            cms.start(0, 0, in, "standin".toCharArray());
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            try (InputStream store = new FileInputStream(keyStore)) {
                trusted.load(store, "standin".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            // Installed before launch because new HttpsURLConnection instances take the default
            // factory; the platform's factory is put back in finally.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            ResourceManager.getInstance().setStringValue("cms", cms.httpsUrl());
            ResourceManager.getInstance().setStringValue("token_service", cms.httpsUrl());
            ResourceManager.getInstance().saveSto();
            assertTrue(app.launch() instanceof BezeqLoginActivity);
            final BezeqLoginActivity login = app.front(BezeqLoginActivity.class);
            // The choice appears only after the app's startup steps finish, so the test waits
            // instead of clicking at once.
            app.idleUntil("the new or existing user choice", () -> login.findViewById(R.id.bezeq_login_existing_user_Button) != null);
            login.findViewById(R.id.bezeq_login_existing_user_Button).performClick();
            ((EditText) login.findViewById(R.id.bezeq_uuid_ET)).setText(AppFixture.SIP_USER);
            login.findViewById(R.id.bezeq_loginBtn).performClick();
            // the terms on the first login: accept
            app.idleUntil("the terms", () -> login.findViewById(R.id.upcdialog_btn2) != null);
            login.findViewById(R.id.upcdialog_btn2).performClick();

            PicoStartTab tabs = app.awaitTabs();
            app.awaitRegistered(true);
            System.out.println("== Bezeq\n" + app.describe());
            // Once the tabs are up, the login screen must be finishing and the user must be
            // recorded as customer with the terms approved.
            assertTrue(login.isFinishing());
            assertEquals(LoginManager.AppLoginState.ACTIVE, LoginManager.getAppState());
            assertEquals(AppFixture.SIP_USER, Prefs.getCustomerId());
            assertTrue(Prefs.isTAndCApproved(AppFixture.SIP_USER));
            assertTrue(cms.isOnline(AppFixture.SIP_USER));
            // the push token reached the CMS over V5 (updatePushToken) and is kept for the user
            assertEquals(FirebaseInstanceId.getInstance().getToken(), cms.pushToken(AppFixture.SIP_USER));
            assertTrue(tabs.findViewById(R.id.sliding_tabs).isShown());
        } finally {
            app.stop();
            cms.stop();
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            for (int i = 0; i < trustProperties.length; i++) {
                // A property that was unset before is cleared, because System.setProperty rejects
                // a null value.
                if (platformTrust[i] == null) {
                    System.clearProperty(trustProperties[i]);
                } else {
                    System.setProperty(trustProperties[i], platformTrust[i]);
                }
            }
        }
    }
}
