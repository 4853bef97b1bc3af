package com.oblezo.sip.stack;

import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.dialog.ClientDialogCallbacks;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogSubstate;
import com.oblezo.sip.stack.dialog.OpenDialogCallbacks;
import com.oblezo.sip.stack.dialog.ReinviteFail;
import com.oblezo.sip.stack.dialog.ServerDialogCallbacks;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.message.auth.ServerAuthUtil;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.TcpTransport;
import com.oblezo.sip.stack.transport.TlsTransport;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * One SIP stack instance for the loopback tests. The stack keeps its state in statics, so each
 * instance is this class loaded by its own class loader (see IsolatedStack); it is driven with
 * plain strings and reports what happened as lines in a queue.
 */
public class StackPeer {

    static final String REALM = "loopback";

    static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    static ScheduledExecutorService timer;

    static String user;
    static String password;

    /**
     * Starts the stack with one listen point on 127.0.0.1; "TCP/NIO" is TCP with the non-blocking
     * connections. For TLS the key store (PKCS12) holds the key of this side and is also the trust
     * store.
     */
    public static void start(String transport, Integer port, String keyStore, String keyStorePass) throws Exception {
        SipConfiguration.clear();
        SipConfiguration.setMinUdpParsers(1);
        // one parser thread, so the responses of a transaction reach the callbacks in the order
        // they were sent (a pool of parsers may hand over a 200 before the 180 sent ahead of it)
        SipConfiguration.setMaxUdpParsers(1);
        if (transport.endsWith("/NIO")) {
            SipConfiguration.setUseNio(true);
            transport = transport.substring(0, transport.length() - 4);
        }
        SipConfiguration.addListenPoint(Transport.valueOf(transport), InetAddress.getByName("127.0.0.1"), port);
        if (keyStore != null) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keyStore)) {
                ks.load(in, keyStorePass.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keyStorePass.toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLSv1.2");
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            // the transport reads its key store from an Android raw resource; here the context is
            // handed over directly
            Field f = TlsTransport.class.getDeclaredField("sslContext");
            f.setAccessible(true);
            f.set(null, ctx);
        }
        timer = Executors.newScheduledThreadPool(2, r -> {
            Thread t = new Thread(r, "test-sip-timer");
            t.setDaemon(true);
            return t;
        });
        SipTimer.setCustomScheduledExecutorService(timer);
        SipUserAgent.initialize();
        TransportManager.setResolver(new SipDnsResolver());
    }

    public static void shutdown() {
        TransportManager.close();
        TcpTransport.clearConnectionTable();
        TlsTransport.clearConnectionTable();
        if (timer != null) {
            timer.shutdownNow();
        }
    }

    /** Next event line, or null after timeoutMs. */
    public static String event(Long timeoutMs) throws InterruptedException {
        return events.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ server side

    /**
     * Answers OPTIONS with 200, REGISTER and INVITE with a digest challenge first when a password
     * is given, and runs INVITE dialogs: 180, then 200, then waits for ACK and BYE.
     */
    public static void serve(String userName, String pass) throws SipException {
        user = userName;
        password = pass;
        TransactionServerInterface server = new TransactionServerInterface() {
            @Override
            public void incomingTransaction(ServerTransaction transaction) {
                try {
                    answer(transaction);
                } catch (Exception e) {
                    events.add("error " + e);
                }
            }
        };
        SipUserAgent.addTransactionServer("OPTIONS", server);
        SipUserAgent.addTransactionServer("REGISTER", server);
        SipUserAgent.addTransactionServer("INVITE", server);
    }

    /**
     * Refuses INVITE with 486 from a plain server transaction, as a dialog answers a request it
     * does not handle, and reports each response that this stack sends.
     */
    public static void refuseInvites() throws SipException {
        TransportManager.setBeforeSend((message, ti, flags) -> {
            if (message.isResponse()) {
                events.add("sent " + ((SipResponse) message).getStatusCode());
            }
        });
        SipUserAgent.addRequestServer("INVITE", (request, ti) -> {
            try {
                ServerTransaction transaction = new ServerTransaction(request, ti, silent);
                TransactionManager.addTransaction(transaction);
                transaction.sendResponse(SipUtil.createResponse(request, 486, SipUtil.nextRandomString(8)));
            } catch (SipException e) {
                events.add("error " + e);
            }
            return true;
        });
    }

    static final ServerInviteTransactionCallbacks silent = new ServerInviteTransactionCallbacks() {
        public void incomingCancel(ServerTransaction t, SipMessage cancel, TransportInfo ti) {
        }

        public void transportError(ServerTransaction t, Throwable error) {
            events.add("server transport error " + error);
        }

        public void ackTimeout(ServerInviteTransaction t) {
        }
    };

    static void answer(ServerTransaction transaction) throws Exception {
        transaction.setCallbacks(silent);
        SipRequest request = transaction.getInitialRequest();
        String method = request.getMethod();
        events.add("request " + method);
        boolean challenged = password != null && !method.equals("OPTIONS");
        if (challenged && !ServerAuthUtil.checkAuthentication(request, 30000,
                (req, credential) -> credential != null && user.equals(credential.getUserName())
                        && digest(req, credential).equals(credential.getResponse()), true)) {
            SipResponse challenge = SipUtil.createResponse(request, 401, SipUtil.nextRandomString(8));
            challenge.addHeader(ServerAuthUtil.createAuthenticateHeader(request.getCallId(), 401, REALM), false);
            transaction.sendResponse(challenge);
            return;
        }
        if (method.equals("INVITE")) {
            acceptCall((ServerInviteTransaction) transaction);
            return;
        }
        SipResponse ok = SipUtil.createResponse(request, 200, SipUtil.nextRandomString(8));
        if (method.equals("REGISTER")) {
            ok.setContact(request.getContact(true));
            ok.setExpires(new Expires(3600));
        }
        transaction.sendResponse(ok);
    }

    /**
     * The digest response the credential must carry: MD5(HA1:nonce:HA2) of RFC 2069, the form
     * DigestCredential computes (its qop and nc names are blank in this code base, so they take
     * no part in the hash and ServerAuthUtil.checkCredential cannot be used here).
     */
    static String digest(SipRequest request, DigestCredential credential) {
        try {
            String ha1 = md5(user + ":" + credential.getRealm() + ":" + password);
            String ha2 = md5(request.getCSeq().getMethod() + ":" + credential.getUri());
            return md5(ha1 + ":" + credential.getNonce() + ":" + ha2);
        } catch (Exception e) {
            return "";
        }
    }

    static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static class ServerCall implements ServerDialogCallbacks, OpenDialogCallbacks {
        public void ack(Dialog dialog, SipRequest ack, TransportInfo ti) {
            events.add("ACK");
        }

        public void incomingMessage(Dialog dialog, SipMessage message, TransportInfo ti) {
        }

        public void reinviteRequest(Dialog dialog, boolean isReinvite, SipRequest request, TransportInfo ti) {
        }

        public void reinviteAck(Dialog dialog, SipRequest ack, TransportInfo ti) {
        }

        public void reinviteProvisionalResponse(Dialog dialog, boolean isReinvite, SipResponse r, TransportInfo ti) {
        }

        public void reinviteOkResponse(Dialog dialog, boolean isReinvite, SipResponse r, TransportInfo ti) {
        }

        public void reinviteFail(Dialog dialog, boolean isReinvite, ReinviteFail type, SipMessage m, TransportInfo ti) {
        }

        public void terminated(Dialog dialog, DialogSubstate reason, SipMessage message, TransportInfo ti) {
            events.add("terminated " + reason);
        }
    }

    static void acceptCall(ServerInviteTransaction transaction) throws SipException {
        ServerCall call = new ServerCall();
        Dialog dialog = Dialog.createServerDialog(transaction, call, null);
        dialog.setLocalTarget(TransportManager.getLocalContact(transaction.getInitialRequestTI(), "bob"));
        SipRequest invite = transaction.getInitialRequest();
        String tag = SipUtil.nextRandomString(8);
        dialog.sendResponse(SipUtil.createResponse(invite, 180, tag));
        SipResponse ok = SipUtil.createResponse(invite, 200, tag);
        ok.setBody("v=0\r\n", "application/sdp");
        dialog.sendResponse(ok);
    }

    // ------------------------------------------------------------------ client side

    static SipRequest newRequest(String method, String target) throws SipException {
        SipRequest request = new SipRequest();
        request.setMethod(method);
        SipURL url = new SipURL(target);
        request.setRequestURL(url);
        SipURL aor = new SipURL("sip:alice@127.0.0.1");
        From from = new From(new NameAddress(aor));
        from.setTag(SipUtil.nextRandomString(8));
        request.setFrom(from);
        request.setTo(new To(new NameAddress(method.equals("REGISTER") ? aor : url)));
        request.setCallId(SipUtil.nextRandomString(16) + "@127.0.0.1");
        request.setCSeq(new CSeq(1, method));
        return request;
    }

    static ClientAuthenticationCallbacks credentials(final String userName, final String pass) {
        return realm -> REALM.equals(realm) ? new SecurityTriad(realm, userName, pass) : null;
    }

    /**
     * Sends OPTIONS or REGISTER to target and waits for its final response; a 401 is answered
     * once with the credentials. Returns the final status code.
     */
    public static Integer request(String method, String target, String userName, String pass) throws Exception {
        SipRequest request = newRequest(method, target);
        TransportInfo ti = TransportManager.getTI(request.getRequestURL());
        if (method.equals("REGISTER")) {
            request.setContact(TransportManager.getLocalContact(ti, "alice"));
        }
        final BlockingQueue<SipResponse> finals = new LinkedBlockingQueue<SipResponse>();
        ClientTransactionCallbacks callbacks = new ClientTransactionCallbacks() {
            public boolean preSend(ClientTransaction t, SipRequest r, TransportInfo i) {
                return true;
            }

            public void response(ClientTransaction t, SipResponse response, TransportInfo i) {
                if (response.getStatusCode() >= 200) {
                    finals.add(response);
                }
            }

            public void responseTimeout(ClientTransaction t) {
                events.add("response timeout");
            }

            public void proceedingTimeout(ClientTransaction t) {
                events.add("proceeding timeout");
            }

            public void transportError(ClientTransaction t, Throwable error) {
                events.add("transport error " + error);
            }
        };
        ClientTransaction.create(request, ti, callbacks, true, null);
        SipResponse response = finals.poll(10, TimeUnit.SECONDS);
        if (response != null && response.getStatusCode() == 401 && userName != null) {
            SipRequest retry = new AuthPass().rebuildRequestWithAuthentication(request, 0, response,
                    credentials(userName, pass));
            ClientTransaction.create(retry, (TransportInfo) ti.clone(), callbacks, true, null);
            response = finals.poll(10, TimeUnit.SECONDS);
        }
        return response != null ? response.getStatusCode() : 0;
    }

    static class ClientCall implements ClientDialogCallbacks, OpenDialogCallbacks {
        public void provisionalResponse(Dialog dialog, SipResponse response, TransportInfo ti) {
            events.add("provisional " + response.getStatusCode());
        }

        public void okResponse(Dialog dialog, SipResponse response, TransportInfo ti) {
            events.add("ok " + response.getStatusCode() + " " + response.getBodyAsString().trim());
            try {
                dialog.sendACK(null, null);
            } catch (SipException e) {
                events.add("error " + e);
            }
        }

        public void incomingMessage(Dialog dialog, SipMessage message, TransportInfo ti) {
        }

        public void reinviteRequest(Dialog dialog, boolean isReinvite, SipRequest request, TransportInfo ti) {
        }

        public void reinviteAck(Dialog dialog, SipRequest ack, TransportInfo ti) {
        }

        public void reinviteProvisionalResponse(Dialog dialog, boolean isReinvite, SipResponse r, TransportInfo ti) {
        }

        public void reinviteOkResponse(Dialog dialog, boolean isReinvite, SipResponse r, TransportInfo ti) {
        }

        public void reinviteFail(Dialog dialog, boolean isReinvite, ReinviteFail type, SipMessage m, TransportInfo ti) {
        }

        public void terminated(Dialog dialog, DialogSubstate reason, SipMessage message, TransportInfo ti) {
            events.add("terminated " + reason);
        }
    }

    static Dialog call;

    /** Starts an INVITE dialog to target; the events tell how it goes. */
    public static void invite(String target, String userName, String pass) throws Exception {
        SipRequest invite = newRequest("INVITE", target);
        invite.setBody("v=0\r\n", "application/sdp");
        TransportInfo ti = TransportManager.getTI(invite.getRequestURL());
        call = Dialog.createDialog();
        call.setLocalTarget(TransportManager.getLocalContact(ti, "alice"));
        ClientCall callbacks = new ClientCall();
        call.fillClientDialog(invite, ti, callbacks, null, false);
        call.setClientAuthenticationCallbacks(credentials(userName, pass));
        call.startClientDialog();
    }

    /** Ends the dialog with BYE. */
    public static void hangUp() {
        call.close(true);
    }

    /** The state of the client dialog. */
    public static String callState() {
        return call.getState().name();
    }
}
