/*
 * Tests blind transfer with sipp: the phone sending REFER in an answered call, and the phone
 * receiving REFER in a call it accepted. A TransferCallbacks implementation puts each report into
 * got as {kind, session, ...}, and next takes them in order with a 10 s limit. tearDown clears the
 * callbacks and transfer state on the shared phone after each test.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Blind transfer (REFER) both ways reaches the TransferCallbacks. */
public class TransferTest {

    SippPeer peer;
    /**
     * Filled by the phone's threads and read by the test thread, hence a blocking queue.
     */
    final BlockingQueue<Object[]> got = new LinkedBlockingQueue<Object[]>();

    @After
    public void tearDown() throws Exception {
        PhoneFixture.phone().setTransferCallbacks(null);
        PhoneFixture.phone().clearTransfer();
        if (peer != null)
            peer.stop();
    }

    Object[] next() throws InterruptedException {
        Object[] e = got.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing reported", e);
        return e;
    }

    final TransferCallbacks recording = new TransferCallbacks() {
        public void transferProgressCallback(Session session, int status, boolean fromNotify, SipMessage message) {
            // [2] is the status and [3] whether it came from a NOTIFY rather than a response to
            // the REFER.
            got.add(new Object[] { "progress", session, status, fromNotify });
        }

        public void transferSuccessCallback(Session session, SipRequest notify) {
            got.add(new Object[] { "success", session });
        }

        public void transferFailedCallback(Session session, int status, boolean fromNotify, SipMessage message) {
            got.add(new Object[] { "failed", session, status, fromNotify });
        }

        public void transferIncomingREFERCallback(Session session, String referTo, String displayName,
                Map<String, List<SipHeader>> extraHeaders, SipRequest refer) {
            got.add(new Object[] { "refer", session, referTo, extraHeaders });
        }
    };

    @Test
    public void blindTransferReportsProgressAndSuccess() throws Exception {
        peer = SippPeer.server("uas-transfer.xml");
        Phone phone = PhoneFixture.phone();
        Account account = PhoneFixture.account(peer);
        phone.setTransferCallbacks(recording);
        PhoneFixture.events.clear();

        Session session = phone.makeCall(account, "bob", false);
        PhoneFixture.events.awaitProgress(200);
        // The call was answered with 200 before the REFER is sent.
        phone.blindTransfer(session, "carol");

        // The REFER's own 202 comes first (not from a NOTIFY), then a NOTIFY carrying 100, then
        // success.
        Object[] accepted = next();
        assertEquals("progress", accepted[0]);
        assertEquals(202, accepted[2]);
        assertEquals(false, accepted[3]);
        Object[] trying = next();
        assertEquals("progress", trying[0]);
        assertEquals(100, trying[2]);
        assertEquals(true, trying[3]);
        Object[] success = next();
        assertEquals("success", success[0]);
        assertSame(session, success[1]);

        session.hangup();
        PhoneFixture.events.await("terminated");
        peer.assertPassed();
    }

    @Test
    public void incomingReferAsksForTheNewCall() throws Exception {
        Phone phone = PhoneFixture.phone();
        int proxyPort = SippPeer.freeUdpPort();
        PhoneFixture.account(proxyPort);
        phone.setTransferCallbacks(recording);
        PhoneFixture.events.clear();
        // sipp sends from proxyPort, the account's proxy, so the phone's requests inside the call
        // go back to it; "alice" is the user it calls.
        peer = SippPeer.client("uac-refer.xml", proxyPort, PhoneFixture.sipPort, "alice");

        Session session = (Session) PhoneFixture.events.await("incomingSession")[1];
        assertTrue(session.accept());
        Object[] refer = next();
        assertEquals("refer", refer[0]);
        assertSame(session, refer[1]);
        // The Refer-To target as the callback gets it.
        assertEquals("sip:carol@127.0.0.1", refer[2]);
        // extraHeaders keys by header name, so a Referred-By sent by the peer appears here.
        assertTrue(((Map<?, ?>) refer[3]).containsKey("Referred-By"));
        // the application placed the new call and it was answered
        session.sendReferNotify(200, null);
        PhoneFixture.events.await("terminated");
        peer.assertPassed();
    }
}
