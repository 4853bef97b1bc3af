package com.ixlator.android.cmmsclient.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.telephony.TelephonyManager;

import com.ixlator.android.cmmsclient.api.ClientLanguageResourceResultWrapper;
import com.ixlator.android.cmmsclient.api.CmmsApiAddressBookSyncResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiApplicationUserAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiBalanceInformation;
import com.ixlator.android.cmmsclient.api.CmmsApiBlackListManipulationInstruction;
import com.ixlator.android.cmmsclient.api.CmmsApiContactsRanking;
import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiPhoneValidationResponse;
import com.ixlator.android.cmmsclient.api.CmmsApiRawAddressBookEntry;
import com.ixlator.android.cmmsclient.api.CmmsApiSignupResponse;
import com.ixlator.android.cmmsclient.api.LanguageResourceFailureReason;
import com.ixlator.cmmsstub.CmmsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * CmmsApi as the Paltel/SBB logins, the address book sync and the top-up screen call it, against
 * the CMMS stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CmmsApiTest {

    private static final String NUMBER = "+970599123456";
    private static final String PEER_NUMBER = "+970599765432";

    private CmmsServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new CmmsServer(0, new InputStreamReader(
                getClass().getResourceAsStream("/cmms/server.json"), StandardCharsets.UTF_8));
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** CmmsApi.init as BaseCmmsLoginActivity calls it, on a device with the given IMEI. */
    private void init(String imei) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(android.content.Context.TELEPHONY_SERVICE);
        shadowOf(tm).setReadPhoneStatePermission(true);
        shadowOf(tm).setDeviceId(imei);
        CmmsApi.init(app, new String[] {"http://127.0.0.1:" + server.getPort() + "/cmms"}, "mobile", "en",
                5, 2, 1, "provider", "vendor", "15", true, "v1", false);
        CmmsApi.setDomainName("paltel");
    }

    private CmmsApiPhoneValidationResponse validate(String number) throws JsonManagerException {
        return CmmsApi.validateMobileNumber(number, number, "PS", "en", false, "SMS", number, "", "");
    }

    private CmmsApiSignupResponse signUp(String imei, String number) throws Exception {
        init(imei);
        validate(number);
        return CmmsApi.signup(server.lastCode(number));
    }

    @Test
    public void domainsLanguagesValidationSignupLoginAndKeepAlive() throws Exception {
        init("356938035643809");

        DomainListResponse domains = CmmsApi.getDomainList();
        assertEquals("paltel", domains.getDomainListObjects().get(0).getDomainName());
        assertEquals("Switzerland", domains.getDomainListObjects().get(1).getCountryName());
        DomainLanguagesResponse languages = CmmsApi.getDomainLanguages("paltel", "android");
        assertEquals(Arrays.asList("ar", "en"), languages.getDomainLanguages());
        assertTrue(languages.getDomainLanguageEntities().get(0).getDefaultLang());

        CmmsApiPhoneValidationResponse validation = validate(NUMBER);
        assertFalse(validation.isAlreadyInstalled());
        assertEquals("SMS", validation.getAttributes().get("com.ixlator.cmms.application.validation.type"));

        String code = server.lastCode(NUMBER);
        String wrong = (code.charAt(0) == '9' ? "0" : String.valueOf(code.charAt(0) - '0' + 1)) + code.substring(1);
        try {
            CmmsApi.signup(wrong);
            fail("wrong code accepted");
        } catch (JsonManagerException e) {
            assertEquals(6, e.getErrorCode());
            assertEquals(400, e.getHttpCode());
        }

        CmmsApiSignupResponse signup = CmmsApi.signup(code);
        assertEquals(NUMBER, signup.getPhoneNumber());
        assertEquals(signup.getUsername(), CmmsApi.getUserName());
        assertTrue(CmmsApi.isInitialized());

        CmmsApiLoginResponse login = CmmsApi.login();
        assertEquals(signup.getUsername(), login.getServices().get(0).getAttribute("com.ixlator.cmms.application.call.username"));
        assertEquals(5060, login.getResources().get(0).getPort());
        assertEquals("1", CmmsApi.getClientConfigurationVersion());

        KeepAliveResponse keepAlive = CmmsApi.checkKeepAlive();
        assertTrue(keepAlive.isVersionUpdateAvailable());
        assertEquals("3", keepAlive.getMinorVersion());
    }

    @Test
    public void startsWhenTheSavedUrlIndexIsBeyondAShorterUrlList() throws Exception {
        new CmmsPrefs(app).putInt("urlPosition", 2);
        init("356938035643809");
        assertEquals("paltel", CmmsApi.getDomainList().getDomainListObjects().get(0).getDomainName());
    }

    @Test
    public void aServerThatNeverRepliesFailsTheRequestAfterTheTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Gives up the connection after 15 s, so a request that waits for it does not hang.
            new Thread(() -> { try { Thread.sleep(15000); silent.close(); } catch (Exception e) { } }).start();
            CmmsApi.init(app, new String[] {"http://127.0.0.1:" + silent.getLocalPort() + "/cmms"}, "mobile", "en",
                    5, 2, 1, "provider", "vendor", "15", true, "v1", false);
            try {
                CmmsApi.getDomainList();
                fail("no reply, yet no failure");
            } catch (JsonManagerException e) {
                assertEquals(29, e.getErrorCode());
            }
        }
    }

    @Test
    public void addressBookRankingBlackListBalanceAndVoucher() throws Exception {
        signUp("356938035643801", PEER_NUMBER);
        signUp("356938035643809", NUMBER);

        // Quotes and slashes are filtered out of what is sent, so the request stays valid JSON.
        CmmsApiRawAddressBookEntry peer = new CmmsApiRawAddressBookEntry("11", "Peer \"P\" O'Neil", "", "",
                Collections.<String>emptyList(), Collections.singletonList("0599/765432"));
        CmmsApiRawAddressBookEntry other = new CmmsApiRawAddressBookEntry("12", "Other", "", "",
                Collections.singletonList("other@example.org"), Collections.singletonList("+41 79 000 00 00"));
        CmmsApiAddressBookSyncResponse sync = CmmsApi.checkAddressBookRecords(true,
                Arrays.asList(peer, other), null, null);
        assertEquals(1, sync.getEntries().size());
        CmmsApiApplicationUserAddressBookEntry found = sync.getEntries().get(0);
        assertEquals(11, found.getNativeEntryId());
        assertEquals(PEER_NUMBER, found.getE164PhoneNumber());

        CmmsApiContactsRanking ranking = CmmsApi.updateRanking(0);
        assertEquals(found.getUserId(), ranking.getApplicationUserRankings().get(0).getUserId());
        assertEquals(1, ranking.getApplicationUserRankings().get(0).getCurrentRanking());

        CmmsApi.performBlackListManipulation(Collections.singletonList(new CmmsApiBlackListManipulationInstruction(
                found.getUserId(), PEER_NUMBER, true, false, "APPLICATION", null, null, null)));
        List<CmmsApiBlackListManipulationInstruction> blocked = CmmsApi.getBlackListStatus();
        assertEquals(1, blocked.size());
        assertEquals(PEER_NUMBER, blocked.get(0).getPrimaryPhoneNumber());
        assertTrue(blocked.get(0).isBlockCall());
        assertFalse(blocked.get(0).isBlockChat());

        CmmsApiBalanceInformation balance = CmmsApi.getBalance();
        assertEquals(0.0, balance.getBalance(), 0);
        assertEquals("ILS", balance.getCode());
        balance = CmmsApi.redeem("VOUCHER", "4711000123");
        assertEquals(25.5, balance.getBalance(), 0);
        assertEquals(25.5, balance.getRechargeValue(), 0);
        assertEquals("NIS", balance.getDisplayName());
    }

    @Test
    public void aBlackListInstructionSendsMissingFieldsAsNullAndKeepsQuotes() throws Exception {
        JSONObject sent = new JSONObject(new BlackListManipulationInstruction(
                0, PEER_NUMBER, true, false, "PHONE", null, null, "O'Neil \"P\"").toJsonString());
        assertEquals(PEER_NUMBER, sent.getString("primaryPhoneNumber"));
        assertTrue(sent.isNull("socialId"));
        assertEquals("O'Neil \"P\"", sent.getString("socialType"));
    }

    @Test
    public void aSignupResponseReadsBackWhatItWrites() throws Exception {
        SignupResponse signup = new SignupResponse(new JSONObject(
                "{\"phoneNumber\":\"" + NUMBER + "\",\"loginResponse\":{\"userId\":7}}"));
        assertEquals(7, new SignupResponse(new JSONObject(signup.toJsonString())).getLoginResponse().getUserId());
        assertEquals(7, new SignupResponse(signup.toJsonObject()).getLoginResponse().getUserId());
    }

    @Test
    public void languageResourceIsStoredForTheXmlParser() throws Exception {
        init("356938035643809");
        File file = app.getDatabasePath("language.xml");
        file.getParentFile().mkdirs();

        ClientLanguageResourceResultWrapper result = CmmsApi.getClientLanguageResource(
                "paltel", "en", "Android", "0", file.getPath(), true);
        assertTrue(result.isOperationResult());
        assertEquals(LanguageResourceFailureReason.NONE, result.getFailureReason());
        assertEquals("en", result.getLanguageCode());
        assertEquals("7", result.getLanguageVerion());

        final Map<String, String> strings = new HashMap<>();
        // XmlParser hands the file to a SAX handler as UTF-8 (android.util.Xml, whose native expat
        // Robolectric lacks; the JDK's SAX parser reads it the same way).
        SAXParserFactory.newInstance().newSAXParser().parse(new FileInputStream(file), new DefaultHandler() {
            private String name;
            @Override
            public void startElement(String uri, String local, String qName, Attributes attributes) {
                name = attributes.getValue("name");
            }
            @Override
            public void characters(char[] ch, int start, int length) {
                if (name != null) strings.put(name, new String(ch, start, length));
            }
            @Override
            public void endElement(String uri, String local, String qName) {
                name = null;
            }
        });
        assertEquals("Welcome", strings.get("login_title"));
        assertEquals("Sign in", strings.get("login_button"));
    }

    @Test
    public void failuresMapFromReplyStatusOrBody() throws Exception {
        signUp("356938035643809", NUMBER);

        // Another device with the stored credentials: 400 with the code in the body.
        init("356938035643888");
        try {
            CmmsApi.login();
            fail("login from an unassigned device");
        } catch (JsonManagerException e) {
            assertEquals(12, e.getErrorCode());
        }

        // Credentials the server does not know: 401, mapped by status.
        CmmsApi.updateUserName("970500000000");
        init("356938035643809");
        try {
            CmmsApi.checkKeepAlive();
            fail("keep-alive with unknown credentials");
        } catch (JsonManagerException e) {
            assertEquals(401, e.getHttpCode());
            assertEquals(5, e.getErrorCode());
        }
    }

    @Test
    public void languageResourceUpToDateIsNotModifiedAndUnknownIsNull() throws Exception {
        init("356938035643809");
        String path = app.getDatabasePath("language.xml").getPath();

        // "iw" is asked for as "he"; the client already has version 3.
        ClientLanguageResourceResultWrapper result = CmmsApi.getClientLanguageResource(
                "paltel", "iw", "Android", "3", path, true);
        assertTrue(result.isOperationResult());
        assertEquals(LanguageResourceFailureReason.NOT_MODIFIED, result.getFailureReason());
        assertEquals("he", result.getLanguageCode());

        assertEquals(null, CmmsApi.getClientLanguageResource("paltel", "fr", "Android", "0", path, true));
    }
}
