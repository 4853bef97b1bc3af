/*
 * Runs the phone library against a scripted SIP peer. Each test starts that peer as a server or a
 * client and checks both what the phone reports and that the peer's scenario passed. PhoneFixture
 * holds one shared phone and its event queue, so every test clears the events before acting.
 * tearDown removes the STUN callback and stops the peer, leaving the shared phone as the next test
 * expects it. For outgoing calls the account points at the peer. For incoming calls a free port
 * becomes the account's proxy, and that port and the phone's SIP port are given to the client
 * peer.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.dialog.DialogState;

import com.oblezo.stun.agent.STUNServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** Calls placed and received by the phone, with a sipp peer on the other end. */
public class CallTest {

    /**
     * The current test's peer; null when a test fails before starting one, which tearDown allows
     * for.
     */
    SippPeer peer;

    @After
    public void tearDown() throws Exception {
        // The phone is shared between tests, so a STUN callback set by one test must not stay for
        // the next.
        PhoneFixture.phone().setSTUNCallback(null);
        if (peer != null)
            peer.stop();
    }

    @Test
    public void placedCallIsHeldResumedGetsDtmfAndHangsUp() throws Exception {
        peer = SippPeer.server("uas-call.xml");
        Phone phone = PhoneFixture.phone();
        Account account = PhoneFixture.account(peer);
        PhoneFixture.Events events = PhoneFixture.events;
        events.clear();

        // the RTP address is mapped by the project's STUN server before the INVITE goes
        InetSocketAddress stun = new InetSocketAddress("127.0.0.1", SippPeer.freeUdpPort());
        STUNServer stunServer = new STUNServer(stun);
        // As a daemon thread, the STUN server does not keep the JVM running after the tests end.
        stunServer.setDaemon(true);
        stunServer.start();
        account.setStunServer(stun, 2000, false, true);
        // Written by the callback and read by the test thread, so a copy-on-write list is used;
        // each response adds its type and then its result.
        final List<Object> stunResults = new CopyOnWriteArrayList<Object>();
        phone.setSTUNCallback(new STUNCallback() {
            public boolean stunResponse(Session s, STUNSessionType type, int result) {
                stunResults.add(type);
                stunResults.add(result);
                return true;
            }
        });

        Session session = phone.makeCall(account, "bob", false);
        // The first recorded pair is already present when makeCall returns: OUTGOING_INVITE with
        // result 0.
        assertEquals(Arrays.asList(STUNSessionType.OUTGOING_INVITE, 0), stunResults.subList(0, 2));
        // On loopback, the mapped RTP address equals the local address and port.
        assertEquals(new InetSocketAddress("127.0.0.1", session.getLocalRtpPort(true)), session.getMappedRtpAddress(true));
        // The 180 and then the 200 must be reported in that order, after which the dialog is OPEN.
        events.awaitProgress(180);
        events.awaitProgress(200);
        assertEquals(DialogState.OPEN, session.getState());
        // The codec and the remote port 6000 come from the peer's answer.
        assertEquals("PCMU", session.getUsingAudioCodecs(true).get(0).getMime());
        assertEquals(6000, session.getUsingAudioCodecs(true).get(0).getRemotePort());

        final CountDownLatch held = new CountDownLatch(1);
        // Hold finishes asynchronously: the callback releases the latch once the re-INVITE is
        // done, and the test waits up to 10 seconds for it.
        session.hold(true, new ReinviteDoneCallback() {
            public void reinviteDone(Session s) {
                held.countDown();
            }
        });
        assertTrue("hold not done", held.await(10, TimeUnit.SECONDS));
        assertTrue(session.isHoldFlag());

        final CountDownLatch resumed = new CountDownLatch(1);
        session.hold(false, new ReinviteDoneCallback() {
            public void reinviteDone(Session s) {
                resumed.countDown();
            }
        });
        assertTrue("resume not done", resumed.await(10, TimeUnit.SECONDS));

        // Sends digit 5 by INFO and then hangs up; assertPassed fails if the peer's scenario did
        // not run to its end.
        session.sendInfoDtmf(5, 160);
        session.hangup();
        // Element 1 of a terminated event is the session it concerns.
        assertSame(session, events.await("terminated")[1]);
        peer.assertPassed();
    }

    @Test
    public void incomingCallReachesListenerAndIsAnswered() throws Exception {
        Phone phone = PhoneFixture.phone();
        int proxyPort = SippPeer.freeUdpPort();
        PhoneFixture.account(proxyPort);
        PhoneFixture.Events events = PhoneFixture.events;
        events.clear();
        peer = SippPeer.client("uac-call.xml", proxyPort, PhoneFixture.sipPort, "alice");

        // Waits for the peer's INVITE to surface as an incomingSession event; element 1 is the
        // session and element 2 is null for this call.
        Object[] incoming = events.await("incomingSession");
        Session session = (Session) incoming[1];
        assertEquals(null, incoming[2]);
        assertTrue(session.accept());
        // the caller hangs up after the ACK
        Object[] ended = events.await("terminated");
        assertSame(session, ended[1]);
        assertEquals(4, ended[2]);
        // After a terminated event, the session is classed as a received call.
        assertEquals(MiniphoneUtils.CallType.RECEIVED, MiniphoneUtils.getTerminatedCallType(session));
        peer.assertPassed();
    }

    @Test
    public void incomingCallWithoutCommonCodecIsRefused() throws Exception {
        PhoneFixture.phone();
        int proxyPort = SippPeer.freeUdpPort();
        PhoneFixture.account(proxyPort);
        PhoneFixture.events.clear();
        peer = SippPeer.client("uac-nocodec.xml", proxyPort, PhoneFixture.sipPort, "alice");
        // Once the peer's scenario has passed, the event queue must still be empty: the refused
        // call raised no incomingSession or terminated event.
        peer.assertPassed();
        assertTrue(PhoneFixture.events.queue.isEmpty());
    }
}
