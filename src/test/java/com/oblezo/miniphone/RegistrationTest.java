/*
 * Runs a whole registration against a sipp registrar: login, the first 200, one refresh after a
 * shortened interval, and logout. Events are read from the shared PhoneFixture queue, which is
 * cleared first so events from earlier tests are not read.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;

import com.oblezo.sip.stack.message.SipResponse;

import org.junit.After;
import org.junit.Test;

/** The phone registers an account with a registrar that challenges it. */
public class RegistrationTest {

    SippPeer registrar;

    @After
    public void tearDown() throws Exception {
        // The override is static, so it is reset here even when the test fails partway.
        RegistrationClient.setOverrideExpires(0);
        if (registrar != null)
            registrar.stop();
    }

    @Test
    public void registersAnswersChallengeRefreshesAndUnregisters() throws Exception {
        registrar = SippPeer.server("registrar.xml");
        Phone phone = PhoneFixture.phone();
        Account account = PhoneFixture.account(registrar);
        // refresh after 1 s instead of 3/4 of the granted 60 s
        RegistrationClient.setOverrideExpires(1);
        PhoneFixture.events.clear();

        assertEquals(0, phone.login(account, true));
        Object[] first = PhoneFixture.events.await("loginStateChanged");
        // [2] is the new state and [5] the response, so the login ended in state 1 with a 200.
        assertEquals(1, first[2]);
        assertEquals(200, ((SipResponse) first[5]).getStatusCode());
        assertEquals(1, account.getState());
        // the refresh is scheduled: later ones at the granted expiry
        RegistrationClient.setOverrideExpires(0);

        // the refresh is answered 200 again
        Object[] refreshed = PhoneFixture.events.await("loginStateChanged");
        assertEquals(1, refreshed[2]);
        // Both the new and the old state are 1, so the account stayed registered across the
        // refresh.
        assertEquals(1, refreshed[3]);

        final Object done = new Object();
        // The lock is taken before logout so the callback, which needs the same lock, cannot
        // notify before wait has released it.
        synchronized (done) {
            phone.logout(account, 5000, new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notifyAll();
                    }
                }
            });
            // A timeout here does not fail the test; assertPassed then decides through sipp's exit
            // code.
            done.wait(10000);
        }
        registrar.assertPassed();
    }
}
