/*
 * Logs in as ALICE under three manager versions in turn. Each time it sends an SMS to BOB and
 * uploads an address book holding BOB and a number without an account. It then checks the
 * CmsStandIn server's side: the SMS it recorded and the book it stored. Version 7 needs a
 * credential login and the older versions log in by unique id. Each login re-initializes
 * CmsWrapper for its version.
 */
package com.oblezo.ws.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oblezo.cmsstub.CmsStandIn;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/**
 * The SMS request and the address-book upload, in the managers that offer them, through
 * CmsWrapper against the CMS stand-in.
 */
@RunWith(CmsTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CmsAddressBookSmsTest {

    private static final String ALICE = CmsStandInFixture.ALICE;
    private static final String BOB = CmsStandInFixture.BOB;
    private static final String STRANGER = "15559999999";
    private static CmsStandIn cms;

    @BeforeClass
    public static void start() throws Exception {
        cms = CmsStandInFixture.start();
    }

    @AfterClass
    public static void stop() {
        CmsStandInFixture.stop(cms);
    }

    /**
     * Both the uid and the phone number of the entry are the given number.
     */
    private static BNativeAddressBookEntry entry(String number) {
        BNativeAddressBookEntry entry = CmsWrapper.getNativeAddressBookEntryObject();
        entry.setUid(number);
        entry.setPhoneNumber(number);
        return entry;
    }

    @Test
    public void smsAndAddressBookGoThroughTheCms() {
        for (CMSVersion version : new CMSVersion[] {CMSVersion.version4, CMSVersion.version5, CMSVersion.version7}) {
            if (version == CMSVersion.version7) {
                assertNotNull(CmsStandInFixture.credentialLogin(version, cms, "alice", "secret-a"));
            } else {
                assertNotNull(CmsStandInFixture.uidLogin(version, cms, ALICE));
            }
            // The server's SMS list keeps growing across iterations and tests, so its size before
            // sending is the index of the message this call adds.
            int sent = cms.sentSms().size();
            assertTrue(CmsWrapper.sendSms(BOB, "hello from " + version).isOr());
            CmsStandIn.Sms sms = cms.sentSms().get(sent);
            assertEquals(ALICE, sms.from);
            assertEquals(BOB, sms.to);
            assertEquals("hello from " + version, sms.text);

            List<BNativeAddressBookEntry> book = new ArrayList<BNativeAddressBookEntry>();
            book.add(entry(BOB));
            book.add(entry(STRANGER));
            BApplicationUsersQueryResultWrapper users = CmsWrapper.queryApplicationUsers("US", book, false);
            assertTrue(users.isOperationResult());
            // Only BOB comes back as an application user; STRANGER was uploaded too but has no
            // account.
            assertEquals(1, users.getApplicationUsers().size());
            assertEquals(BOB, users.getApplicationUsers().get(0).getPhoneNumber());
            assertTrue(users.getApplicationUsers().get(0).isHasApp());
            // After every version the stored book holds exactly these two numbers, so each upload
            // for ALICE must replace the stored book rather than append to it.
            assertEquals(Arrays.asList(BOB, STRANGER), cms.addressBook(ALICE));
        }
    }
}
