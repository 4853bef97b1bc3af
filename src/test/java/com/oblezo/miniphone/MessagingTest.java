/*
 * Covers SIP MESSAGE in both directions, message-waiting summaries and presence, using the shared
 * phone and a scripted peer. Each callback the phone calls pushes an Object[] onto got, and next()
 * takes the arrays in arrival order with a ten second wait, failing if nothing comes. For the
 * presence callbacks, the first element names the callback. tearDown clears the message and MWI
 * callbacks and deinitialises presence on the shared phone, so one test's callbacks never receive
 * another test's events. Peers are started as servers for outgoing requests and as clients, on a
 * free proxy port, for incoming ones.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** MESSAGE both ways, a message-summary subscription and presence subscriptions. */
public class MessagingTest {

    /**
     * The current test's peer; null when a test fails before starting one, which tearDown allows
     * for.
     */
    SippPeer peer;
    /**
     * JUnit builds a new instance for every test, so each test starts with an empty queue; the
     * callbacks fill it and next() drains it.
     */
    final BlockingQueue<Object[]> got = new LinkedBlockingQueue<Object[]>();

    @After
    public void tearDown() throws Exception {
        Phone phone = PhoneFixture.phone();
        phone.setIncomingMessageCallback(null);
        phone.setMWICallback(null);
        phone.presenceDeinit(false);
        if (peer != null)
            peer.stop();
    }

    /**
     * A null from poll means nothing was reported within 10 seconds, and the test fails here
     * rather than later on a null array.
     */
    Object[] next() throws InterruptedException {
        Object[] e = got.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing reported", e);
        return e;
    }

    @Test
    public void messageIsSentAndAccepted() throws Exception {
        peer = SippPeer.server("uas-message.xml");
        Phone phone = PhoneFixture.phone();
        Account account = PhoneFixture.account(peer);

        // The user data "m1" comes back with the final status, which is how the answer is tied to
        // this send.
        phone.sendMessage(account, "bob", "hello bob".getBytes("UTF-8"), "text/plain", "m1",
                new MessageClient.MessageClientCallback() {
                    public void messageResponse(int status, Object userData, SipResponse response) {
                        got.add(new Object[] { status, userData });
                    }
                });
        Object[] answer = next();
        assertEquals(200, answer[0]);
        assertEquals("m1", answer[1]);
        peer.assertPassed();
    }

    @Test
    public void incomingMessageReachesCallback() throws Exception {
        Phone phone = PhoneFixture.phone();
        int proxyPort = SippPeer.freeUdpPort();
        Account account = PhoneFixture.account(proxyPort);
        // The callback is set before the peer starts, so the incoming MESSAGE cannot arrive before
        // it.
        phone.setIncomingMessageCallback(new IncomingMessageCallback() {
            public void incomingMessage(Account acc, SipMessage message) {
                got.add(new Object[] { acc, message.getBodyAsString() });
            }
        });
        peer = SippPeer.client("uac-message.xml", proxyPort, PhoneFixture.sipPort, "alice");
        Object[] message = next();
        // The callback receives the very Account object the fixture returned.
        assertSame(account, message[0]);
        // trim drops any whitespace around the body, such as a trailing line end.
        assertEquals("hi alice", ((String) message[1]).trim());
        peer.assertPassed();
    }

    @Test
    public void messageSummaryNotifyReachesMwiCallback() throws Exception {
        peer = SippPeer.server("uas-mwi.xml");
        Phone phone = PhoneFixture.phone();
        Account account = PhoneFixture.account(peer);
        phone.setMWICallback(new MWICallback() {
            public void mwiNotification(Account acc, MWIParser parser) {
                got.add(new Object[] { acc, parser });
            }
        });

        // The call must return 0; the summary then arrives through the callback.
        assertEquals(0, phone.subscribeMWI(account, 60));
        Object[] notified = next();
        assertSame(account, notified[0]);
        MWIParser mwi = (MWIParser) notified[1];
        assertTrue(mwi.hasMsgWaiting());
        // The counts are read from the summary body the peer sends: 2 new, 8 old and 2 old urgent.
        assertEquals(2, mwi.getNewVoiceMsgCount());
        assertEquals(8, mwi.getOldVoiceMsgCount());
        assertEquals(2, mwi.getOldVoiceUrgentMsgCount());
        assertEquals("sip:alice@127.0.0.1", mwi.getMsgAccount());

        // Unsubscribing lets the peer's scenario reach its end before assertPassed.
        phone.unsubscribeMWI(account);
        peer.assertPassed();
    }

    @Test
    public void presenceOfWatchedUserIsReported() throws Exception {
        peer = SippPeer.server("uas-presence.xml");
        Phone phone = PhoneFixture.phone();
        Account account = PhoneFixture.account(peer);
        // presenceInit must come before addPresenceClient, and tearDown's presenceDeinit undoes
        // it.
        phone.presenceInit(new RecordingPresence());

        phone.addPresenceClient(account, "bob@127.0.0.1");
        // For clientPresenceChanged the array holds the name, account, user id and status, so
        // index 2 is the watched user and index 3 its status.
        Object[] open = next();
        assertEquals("clientPresenceChanged", open[0]);
        assertEquals("bob@127.0.0.1", open[2]);
        assertEquals(PresenceStatus.PresenceValue.open, ((PresenceStatus) open[3]).status);
        assertTrue(phone.hasPresenceClient(account, "bob@127.0.0.1"));

        // unsubscribes (the peer checks Expires: 0)
        phone.removePresenceClient(account, "bob@127.0.0.1");
        assertTrue(!phone.hasPresenceClient(account, "bob@127.0.0.1"));
        peer.assertPassed();
    }

    @Test
    public void watcherGetsPhoneUsersPresence() throws Exception {
        Phone phone = PhoneFixture.phone();
        int proxyPort = SippPeer.freeUdpPort();
        Account account = PhoneFixture.account(proxyPort);
        phone.presenceInit(new RecordingPresence());
        // The peer starts after presenceInit, so its SUBSCRIBE finds the callbacks in place.
        peer = SippPeer.client("uac-presence.xml", proxyPort, PhoneFixture.sipPort, "alice");

        Object[] added = next();
        assertEquals("serverSubscriptionAdded", added[0]);
        assertSame(account, added[1]);
        // the server dialog's expiry timer, armed with the Expires: 0 of the unsubscribe, may
        // report SUBSCRIPTION_EXPIRED as well
        Object[] removed;
        // Reads removal reports until one carries UNSUBSCRIBBE_RECEIVED, and any other callback
        // fails the test; for example, a SUBSCRIPTION_EXPIRED report followed by the
        // UNSUBSCRIBBE_RECEIVED one ends the loop on the second pass.
        do {
            removed = next();
            assertEquals("serverSubscriptionRemoved", removed[0]);
        } while (removed[3] != PresenceCallbacks.SrvSubsRemovedReason.UNSUBSCRIBBE_RECEIVED);
        peer.assertPassed();
    }

    /**
     * Turns every presence callback into a queue entry named after it, so the tests read all of
     * them from one queue in arrival order.
     */
    class RecordingPresence implements PresenceCallbacks {
        public boolean serverSubscriptionAdded(Account account, String userId) {
            got.add(new Object[] { "serverSubscriptionAdded", account, userId });
            // Every watcher's subscription gets true back.
            return true;
        }

        public void serverSubscriptionUpdated(Account account, String userId) {
            got.add(new Object[] { "serverSubscriptionUpdated", account, userId });
        }

        public void serverSubscriptionRemoved(Account account, String userId, SrvSubsRemovedReason reason) {
            got.add(new Object[] { "serverSubscriptionRemoved", account, userId, reason });
        }

        public void clientPresenceChanged(Account account, String userId, PresenceStatus status) {
            got.add(new Object[] { "clientPresenceChanged", account, userId, status });
        }

        public void clientSubscriptionRemoved(Account account, String userId, SubscriptionCallbacks.Reason reason) {
            got.add(new Object[] { "clientSubscriptionRemoved", account, userId, reason });
        }
    }
}
