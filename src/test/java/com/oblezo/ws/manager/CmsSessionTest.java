/*
 * Exercises the CmsWrapper calls that follow a login, against the CmsStandIn server. Keep-alive
 * and the domain list must recover by themselves after the server expires every token. Signup
 * under version 5 and activation by SMS code under version 8 must both yield ALICE's unique id.
 * Logout must take ALICE offline. Each block first sets the version through the fixture, because
 * CmsWrapper is configured through static calls.
 */
package com.oblezo.ws.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oblezo.cmsstub.CmsStandIn;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BActivateResultWrapperV3;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BLogoutResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * Keep-alive and the domain list with the renewal of a stale authorization token, signup
 * and activation by code, and logout, through CmsWrapper against the CMS stand-in.
 */
@RunWith(CmsTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CmsSessionTest {

    private static final String ALICE = CmsStandInFixture.ALICE;
    private static CmsStandIn cms;

    @BeforeClass
    public static void start() throws Exception {
        cms = CmsStandInFixture.start();
    }

    @AfterClass
    public static void stop() {
        CmsStandInFixture.stop(cms);
    }

    @Test
    public void keepAliveRenewsAStaleToken() {
        for (CMSVersion version : new CMSVersion[] {CMSVersion.version4, CMSVersion.version5JSON, CMSVersion.version7}) {
            if (version != CMSVersion.version7) {
                assertNotNull(CmsStandInFixture.uidLogin(version, cms, ALICE));
            } else {
                assertNotNull(CmsStandInFixture.credentialLogin(version, cms, "alice", "secret-a"));
            }
            // The server counts keep-alives per user, and the count carries over between versions
            // and tests, so each iteration checks increments from the value it starts with.
            int count = cms.keepAliveCount(ALICE);
            assertTrue(CmsWrapper.keepAlive().isOr());
            assertEquals(count + 1, cms.keepAliveCount(ALICE));

            // From here on, every token issued so far is refused. The next keepAlive must still
            // succeed with a fresh token, and the server's count must rise by one, not two.
            cms.expireTokens();
            BKeepAliveResultWrapper renewed = CmsWrapper.keepAlive();
            assertNull(CmsWrapper.getLastErrorFromCMS());
            assertTrue(renewed.isOr());
            // The reply carries the renewed token, which the server now accepts.
            assertTrue(cms.tokenValid(renewed.getAt()));
            assertEquals(count + 2, cms.keepAliveCount(ALICE));

            // the renewed token stays in use
            assertEquals(renewed.getAt(), CmsWrapper.keepAlive().getAt());
            assertEquals(count + 3, cms.keepAliveCount(ALICE));
        }
    }

    @Test
    public void theDomainListRenewsAStaleToken() {
        // Version 6 goes to the HTTP endpoint, the same one url() picks for it.
        CmsStandInFixture.init(CMSVersion.version6, cms.httpUrl());
        assertNotNull(CmsWrapper.getToken());
        // getAvailableDomains starts out with a token the server no longer accepts, yet it must
        // return the list and leave no error.
        cms.expireTokens();
        AvailableDomainsResultWrapperV2 domains = CmsWrapper.getAvailableDomains();
        assertNull(CmsWrapper.getLastErrorFromCMS());
        assertEquals(CmsStandIn.DOMAIN, domains.getAvailableDomain().get(0).getDomainName());
    }

    @Test
    public void signupAndActivationByCode() {
        // v5: signing up by number gives the CMS unique id, with which the login then works
        CmsStandInFixture.init(CMSVersion.version5, cms.httpUrl());
        assertNotNull(CmsWrapper.getToken());
        BaseSRW srw = CmsWrapper.signup(ALICE);
        // For a signup by number, the unique id the server returns is that same number.
        assertEquals(ALICE, srw.getCmsUniqueID());
        assertTrue(CmsWrapper.combinedLogin().isOr());
        assertNull(CmsWrapper.signup("15559999999"));
        assertEquals(OperationFailureReasons.USER_DOES_NOT_EXIST, CmsWrapper.getLastErrorFromCMS().getFailureReason());

        // v8: the code sent to the user's number activates the device once
        CmsStandInFixture.init(CMSVersion.version8, cms.httpsUrl());
        assertNotNull(CmsWrapper.getToken());
        assertNotNull(CmsWrapper.firstAuthenticate("alice", "secret-a", CmsStandIn.DOMAIN));
        // validateUser makes the server text an activation code to the number; lastCode reads it
        // from the newest recorded SMS.
        assertEquals(ALICE, CmsWrapper.validateUser(ALICE).getMobileNumbers().get(0));
        String code = CmsStandInFixture.lastCode(cms);
        assertEquals(ALICE, cms.sentSms().get(cms.sentSms().size() - 1).to);
        BActivateResultWrapperV3 activated = CmsWrapper.activate(code);
        assertEquals(ALICE, activated.getUniqueUserIdentifier());
        assertNotNull(activated.getEncryptionKey());
        assertNull(CmsWrapper.activate(code));
        assertEquals(OperationFailureReasons.ACCESS_DENIED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
    }

    @Test
    public void logoutEndsTheSession() {
        for (CMSVersion version : new CMSVersion[] {CMSVersion.version7, CMSVersion.version8}) {
            assertNotNull(CmsStandInFixture.credentialLogin(version, cms, "alice", "secret-a"));
            // isOnline is the server's own view, so these two checks prove that the login and the
            // logout reached the server, not just the wrapper's state.
            assertTrue(cms.isOnline(ALICE));
            BLogoutResultWrapper logout = CmsWrapper.logout();
            assertTrue(logout.isOperationResult());
            assertFalse(cms.isOnline(ALICE));
        }
    }
}
