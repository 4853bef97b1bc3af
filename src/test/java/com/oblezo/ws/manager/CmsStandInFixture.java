/*
 * Saves the JVM's trust settings and points them at the key store the server itself uses, then
 * launches a CmsStandIn server. stop() shuts the server down and restores what start() saved, so
 * each start() needs a matching stop(). In between, init() and url() choose the endpoint for a
 * manager version. credentialLogin() and uidLogin() run the two login paths through CmsWrapper,
 * and lastCode() pulls an activation code out of the newest SMS.
 */
package com.oblezo.ws.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oblezo.cmsstub.CmsStandIn;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;

/**
 * Starts the CMS stand-in on 127.0.0.1 (free ports, HTTP for Hessian, HTTPS for REST) with the
 * users of cms/users.txt, and makes this JVM trust its certificate, as a device trusts the real
 * server's.
 */
final class CmsStandInFixture {

    static final int REGISTRAR_PORT = 5062;
    static final String ALICE = "15550001001";
    static final String BOB = "15550001002";

    private CmsStandInFixture() {
    }

    private static final String[] TRUST_PROPERTIES = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword"};
    /**
     * These fields are static, so only one start() may be open at a time: a second call before
     * stop() would overwrite the values to restore.
     */
    private static String[] savedProperties;
    private static javax.net.ssl.SSLSocketFactory savedFactory;

    static CmsStandIn start() throws Exception {
        savedProperties = new String[TRUST_PROPERTIES.length];
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            savedProperties[i] = System.getProperty(TRUST_PROPERTIES[i]);
        }
        savedFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        String users = new File(CmsStandInFixture.class.getResource("/cms/users.txt").toURI()).getPath();
        String keyStore = new File(CmsStandInFixture.class.getResource("/cms/cms-stand-in.p12").toURI()).getPath();
        // The system properties serve code that takes its trust store from them rather than from
        // HttpsURLConnection's default factory.
        System.setProperty("javax.net.ssl.trustStore", keyStore);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        // The server's own PKCS12 key store doubles as the client trust store, so the certificate
        // the server presents is the one trusted.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStore);
        trusted.load(in, "standin".toCharArray());
        in.close();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        CmsStandIn cms = new CmsStandIn(CmsStandIn.readUsers(users), "127.0.0.1", REGISTRAR_PORT);
        // The zeros let the server take free ports, which is why callers ask cms for httpUrl() and
        // httpsUrl() instead of using fixed addresses.
        cms.start(0, 0, new FileInputStream(keyStore), "standin".toCharArray());
        return cms;
    }

    /**
     * Stops the stand-in and gives the JVM its trust settings back.
     */
    static void stop(CmsStandIn cms) {
        cms.stop();
        for (int i = 0; i < TRUST_PROPERTIES.length; i++) {
            // A property that was unset before start() is cleared, because System.setProperty
            // rejects a null value.
            if (savedProperties[i] == null) {
                System.clearProperty(TRUST_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_PROPERTIES[i], savedProperties[i]);
            }
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(savedFactory);
    }

    static void init(CMSVersion version, String url) {
        // The version is set before init, and one URL serves as both of init's addresses.
        CmsWrapper.setCMSVersion(version);
        CmsWrapper.init(url, url, RuntimeEnvironment.getApplication(), "1.2.3", null, false);
    }

    static String url(CMSVersion version, CmsStandIn cms) {
        // Versions 4, 5 and 6 use the HTTP endpoint; every other version, including version5JSON,
        // 7 and 8, goes to HTTPS.
        switch (version) {
            case version4:
            case version5:
            case version6:
                return cms.httpUrl();
            default:
                return cms.httpsUrl();
        }
    }

    /**
     * The credential logins: authenticate, activate the device, log in with its unique id.
     */
    static BCombinedLoginResultWrapper credentialLogin(CMSVersion version, CmsStandIn cms, String user, String password) {
        init(version, url(version, cms));
        assertNotNull(CmsWrapper.getToken());
        // A refused authentication ends here with null, and CmsWrapper's last error is left for
        // the caller to read.
        if (CmsWrapper.firstAuthenticate(user, password, CmsStandIn.DOMAIN) == null) {
            return null;
        }
        String uid;
        if (version == CMSVersion.version8) {
            // Version 8 activates with the code the server sends by SMS. validateUser is always
            // asked about ALICE, whichever user logged in.
            assertTrue(CmsWrapper.validateUser(ALICE).isOperationResult());
            uid = CmsWrapper.activate(lastCode(cms)).getUniqueUserIdentifier();
        } else {
            BActivateResultWrapperV2 arw = CmsWrapper.activateV2(user, password, CmsStandIn.DOMAIN, "-1");
            uid = arw.getUniqueUserIdentifier();
        }
        CmsWrapper.setUniqueUserIdentifier(uid);
        return CmsWrapper.combinedLogin();
    }

    static BCombinedLoginResultWrapper uidLogin(CMSVersion version, CmsStandIn cms, String uid) {
        init(version, url(version, cms));
        CmsWrapper.setUniqueUserIdentifier(uid);
        assertNotNull(CmsWrapper.getToken());
        return CmsWrapper.combinedLogin();
    }

    /**
     * The activation code in the last SMS the stand-in sent.
     */
    static String lastCode(CmsStandIn cms) {
        String text = cms.sentSms().get(cms.sentSms().size() - 1).text;
        // Returns the text after the last space, so a text ending in " 4711" gives "4711". With no
        // space, lastIndexOf returns -1, the substring starts at 0, and the whole text comes back.
        return text.substring(text.lastIndexOf(' ') + 1);
    }
}
