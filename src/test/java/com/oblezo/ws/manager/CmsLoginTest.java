package com.oblezo.ws.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oblezo.cmsstub.CmsStandIn;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfoUpdate;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;

import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The app's logins through CmsWrapper against the CMS stand-in, for every manager
 * version, and the SIP configuration the login hands out.
 */
@RunWith(CmsTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CmsLoginTest {

    private static CmsStandIn cms;

    @BeforeClass
    public static void start() throws Exception {
        cms = CmsStandInFixture.start();
    }

    @AfterClass
    public static void stop() {
        CmsStandInFixture.stop(cms);
    }

    private static void assertAliceSip(BCombinedLoginResultWrapper clrw) {
        assertNotNull(clrw);
        assertNull(CmsWrapper.getLastErrorFromCMS());
        assertTrue(clrw.isOr());
        BSipConfiguration sc = clrw.getAcc().getSc();
        assertEquals("127.0.0.1", sc.getSsa());
        assertEquals(CmsStandInFixture.REGISTRAR_PORT, sc.getSsp());
        assertEquals(TransportType.UDP, sc.getSst());
        assertEquals(CmsStandIn.DOMAIN, sc.getDn());
        assertEquals(CmsStandInFixture.ALICE, sc.getUn());
        assertEquals("sip-pass-a", sc.getAp());
        assertEquals(CmsStandIn.KEEP_ALIVE_SECONDS, clrw.getKasi());
        assertEquals(2, clrw.getUiu().getCp().size());
    }

    @Test
    public void everyVersionLogsInAndReadsTheSipConfiguration() {
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        for (CMSVersion version : new CMSVersion[] {CMSVersion.version4, CMSVersion.version5, CMSVersion.version5JSON}) {
            assertAliceSip(CmsStandInFixture.uidLogin(version, cms, CmsStandInFixture.ALICE));
        }
        for (CMSVersion version : new CMSVersion[] {CMSVersion.version6, CMSVersion.version7, CMSVersion.version8}) {
            assertAliceSip(CmsStandInFixture.credentialLogin(version, cms, "alice", "secret-a"));
        }
        // the REST logins set their trust on their own connections, not on every later one
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void wrongCredentialsGiveTheReasonTheLoginScreensMap() {
        assertNull(CmsStandInFixture.uidLogin(CMSVersion.version4, cms, "15559999999"));
        BCmsError error = CmsWrapper.getLastErrorFromCMS();
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, error.getFailureReason());
        assertEquals("ws.login.failure.userDoesNotExist", error.getError());
        assertEquals(404, error.getFailureReason().getCode());

        for (CMSVersion version : new CMSVersion[] {CMSVersion.version6, CMSVersion.version7}) {
            assertNull(CmsStandInFixture.credentialLogin(version, cms, "alice", "wrong"));
            error = CmsWrapper.getLastErrorFromCMS();
            assertEquals(OperationFailureReasons.AUTHORIZATION_REQUIRED, error.getFailureReason());
            assertEquals(401, error.getFailureReason().getCode());
        }
    }

    @Test
    public void aTokenReplyWithoutAFailureReasonIsRead() throws Exception {
        BTokenResultWrapper token = new BTokenResultWrapper(new JSONObject("{\"at\":\"token-1\",\"af\":0,\"or\":true}"));
        assertEquals("token-1", token.getAt());
        assertTrue(token.isOr());
        assertNull(token.getFr());
    }

    @Test
    public void theLoginsPageListIsWrittenAsAnArray() throws Exception {
        BUiInfoUpdate uiu = new BUiInfoUpdate(new JSONObject(
                "{\"cp\":[{\"type\":\"HELP\",\"version\":1,\"content\":\"SGVs/cA==\"}]}"));
        for (String written : new String[] {uiu.toJsonString(), uiu.toJsonObject().toString()}) {
            BUiInfoUpdate again = new BUiInfoUpdate(new JSONObject(written));
            assertEquals("SGVs/cA==", again.getCp().get(0).getContent());
        }
    }

    @Test
    public void theClientConfigurationReadsItsCodecAndPrefixListsBack() throws Exception {
        BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration(new JSONObject(
                "{\"cp\":[{\"cdc\":\"PCMU\",\"pt\":0},{\"cdc\":\"G729\",\"pt\":18}],\"ccp\":[\"00\",\"011\"],"
                + "\"pm\":[{\"op\":\"ADD\",\"ap\":\"972\",\"noctr\":1}],\"smst\":\"SIP\",\"bit\":\"SIP\",\"pt\":\"SIP\","
                + "\"tsddm\":\"SMS\",\"dsm\":\"SIP\",\"asm\":\"ENABLED\",\"cpl\":\"WIFI_ONLY\",\"asp\":\"DEFAULT\"}"));
        BSimplifiedBasicClientConfiguration again = new BSimplifiedBasicClientConfiguration(new JSONObject(cc.toJsonString()));
        assertEquals(2, again.getCp().size());
        assertEquals("G729", again.getCp().get(1).getCdc());
        assertEquals(18, again.getCp().get(1).getPt());
        assertEquals(new HashSet<>(Arrays.asList("00", "011")), again.getCcp());
        assertEquals("972", again.getPm().iterator().next().getAp());
    }

    @Test
    public void anAddressBookQueryWithoutEntriesIsWrittenOut() throws Exception {
        BApplicationUsersQueryRequest request = new BApplicationUsersQueryRequest(new JSONObject("{\"country\":\"IL\"}"));
        JSONObject written = new JSONObject(request.toJsonString());
        assertEquals(0, written.getJSONArray("entries").length());
        assertEquals("IL", written.getString("country"));
    }
}
