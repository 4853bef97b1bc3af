package com.oblezo.miniphone;

import static org.junit.Assert.assertNotNull;

import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportManager;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone of the tests: the Phone singleton listening on 127.0.0.1 (UDP, a free port), with
 * PCMU/PCMA and telephone-event, and a listener that records what the phone reports.
 */
final class PhoneFixture {

    /**
     * Shared across tests; set only after the whole setup has run.
     */
    static Phone phone;
    /**
     * The phone's own SIP port, which sipp client scenarios send to.
     */
    static int sipPort;
    static final Events events = new Events();

    /**
     * Synchronized so that two callers cannot both see null and set the singleton up twice.
     */
    static synchronized Phone phone() throws Exception {
        if (phone == null) {
            Phone p = Phone.instance();
            // The port is taken before init so setNetwork binds the port that tests later read
            // from sipPort.
            sipPort = SippPeer.freeUdpPort();
            // as the app sets it up
            TransportManager.setResolver(new SipDnsResolver());
            p.init();
            p.setNetwork(InetAddress.getByName("127.0.0.1"), null, sipPort, Transport.UDP);
            p.setRtpFirstPort(SippPeer.freeUdpPort());
            p.setPhoneListener(events);
            // the peers' media addresses are 127.0.0.1 too
            p.setSkipCheckCallItself(true);
            p.addSupportedAudioCodec(new SupportedCodec("PCMU/8000", 0));
            p.addSupportedAudioCodec(new SupportedCodec("PCMA/8000", 8));
            p.addSupportedDtmfCodec(new SupportedCodec("telephone-event/8000", 101));
            // Assigned last, so if a step throws, phone stays null and the next call runs the
            // whole setup again.
            phone = p;
        }
        return phone;
    }

    /** An account of user alice at 127.0.0.1 whose requests go to the sipp peer (its proxy). */
    static Account account(SippPeer peer) throws Exception {
        return account(peer.port);
    }

    /** The same with its proxy at that port of 127.0.0.1. */
    static Account account(int proxyPort) throws Exception {
        // Makes sure the phone is set up before Phone.updateAccount is called.
        phone();
        Account account = new Account("alice", "Alice", "127.0.0.1", "sip:127.0.0.1:" + proxyPort);
        account.addSecurityTriad(new SecurityTriad("", "alice", "secret"));
        // With the outbound proxy on, requests go to proxyPort whatever the request URI is, so
        // sipp on that port gets them.
        account.setUseOutboundProxy(true);
        Phone.updateAccount(account);
        return account;
    }

    /** What the PhoneListener was told, in order. */
    static final class Events implements PhoneListener {
        /**
         * Each entry is {name, args...}; for example loginStateChanged puts newState at [2],
         * oldState at [3] and the response at [5].
         */
        final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
        volatile boolean answerIncoming;

        void clear() {
            queue.clear();
        }

        /** Waits for the next event of that name; earlier events of other names are dropped. */
        Object[] await(String name) throws InterruptedException {
            // One 10 s deadline covers all the polls of this call, so a stream of other events
            // cannot extend the wait.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                long left = end - System.currentTimeMillis();
                Object[] e = left > 0 ? queue.poll(left, TimeUnit.MILLISECONDS) : null;
                // A poll that times out, or a deadline already passed, gives null and fails the
                // test with the missing name.
                assertNotNull("no " + name, e);
                if (name.equals(e[0]))
                    return e;
            }
        }

        /** Waits for callProgress with that status code. */
        Object[] awaitProgress(int status) throws InterruptedException {
            // Each await restarts its own 10 s deadline, so callProgress events with other codes
            // can keep this waiting longer than 10 s.
            while (true) {
                Object[] e = await("callProgress");
                // e[2] holds a boxed Integer, and status is boxed here too, so equals compares the
                // values.
                if (e[2].equals(status))
                    return e;
            }
        }

        private void add(Object... e) {
            queue.add(e);
        }

        @Override
        public void incomingSession(Session session, Session sessionToReplace) {
            add("incomingSession", session, sessionToReplace);
        }

        @Override
        public void callProgress(Session session, int statusCode, SipResponse response) {
            add("callProgress", session, statusCode, response);
        }

        @Override
        public void changedRTP(Session session, int reason, boolean earlyMedia) {
            add("changedRTP", session, reason, earlyMedia);
        }

        @Override
        public void incomingPRACK(Session session, SipRequest request, SipResponse response) {
            // Only the session is recorded; the request and response are dropped.
            add("incomingPRACK", session);
        }

        @Override
        public void incomingReinvite(Session session, boolean isReinvite) {
            add("incomingReinvite", session, isReinvite);
        }

        @Override
        public void reinviteFail(Session session, boolean isReinvite, int reason, SipResponse errorResponse) {
            // isReinvite is not recorded, so reason sits at [2] and the error response at [3].
            add("reinviteFail", session, reason, errorResponse);
        }

        @Override
        public void sessionStateChanged(Session session, DialogState oldState, DialogState newState) {
            add("sessionStateChanged", session, oldState, newState);
        }

        @Override
        public int redirectConfirmation(Session session, String[] contacts) {
            return -1;
        }

        @Override
        public void terminated(Session session, int reason, SipMessage message) {
            add("terminated", session, reason, message);
        }

        @Override
        public void loginInProgress(Account account) {
            add("loginInProgress", account);
        }

        @Override
        public void loginStateChanged(Account account, int newState, int oldState, int errorCode, SipResponse response) {
            add("loginStateChanged", account, newState, oldState, errorCode, response);
        }

        @Override
        public void connectionClosed(Account account) {
            add("connectionClosed", account);
        }
    }
}
