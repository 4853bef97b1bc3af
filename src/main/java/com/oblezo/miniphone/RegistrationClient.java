/*
 * Registers and unregisters an account with its SIP registrar using REGISTER requests sent over
 * client transactions, and reacts to the results those transactions report back. login and logout
 * go through sendRegister, which builds the request with createRegister and setContact, learning a
 * STUN-mapped address if needed, then starts a transaction with this object as its callbacks.
 * response then does one of four things: it schedules a refresh on 2xx, answers one 401/407
 * challenge with digest credentials, resends after 423, or reports failure and schedules a
 * failover relogin. Outcomes reach the account state and phone listener through callListener,
 * which also wakes threads blocked in waitLoginDone. Static fields are settings shared by every
 * instance; each instance keeps one Call-ID, From tag and a rising CSeq across all its requests.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.ConnectionClosedCallback;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.transport.UdpListenPoint;
import com.oblezo.sip.stack.transport.UdpTransport;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;
import com.oblezo.stun.agent.STUNClient;
import com.oblezo.stun.agent.STUNClientCallback;
import com.oblezo.stun.message.STUNMessage;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the callback target for its own REGISTER transactions, and for the connection-closed
 * notice that is set up after a final response over TCP or TLS.
 */
public class RegistrationClient implements ClientTransactionCallbacks,
        ConnectionClosedCallback {

    /**
     * When set, an unregister (Expires 0) carries a wildcard Contact instead of the listen-point
     * contact, both in sendRegister and in the authorized resend.
     */
    private static boolean unregisterWildcardContact;

    public static void setUnregisterWildcardContact(boolean value) {
        unregisterWildcardContact = value;
    }

    /**
     * When true, a TCP listen point with at least one UDP listen point available gets a Contact
     * built for UDP instead of TCP.
     */
    private static boolean contactPreferWithoutTransport = true;

    public static void setContactPreferWithoutTransport(boolean value) {
        contactPreferWithoutTransport = value;
    }

    /**
     * When set, outgoing REGISTERs copy the account's preconfigured route set and Path, and a
     * 401/407 challenge refreshes both from the response before the authorized resend.
     */
    private static boolean testImsMode;

    /**
     * When set, failoverRelogin schedules no retry after a failure and only stops the keep-alive
     * timer.
     */
    private static boolean noFailoverRelogin;

    public static void setNoFailoverRelogin(boolean value) {
        noFailoverRelogin = value;
    }

    /**
     * Milliseconds applied to both response-timeout settings of each non-fast transaction; 0
     * leaves the transaction's own defaults in place.
     */
    private static int customResponseTimeout;

    public static void setCustomResponseTimeout(int ms) {
        customResponseTimeout = ms;
    }

    public static int getCustomResponseTimeout() {
        return customResponseTimeout;
    }

    /**
     * Status codes for which failoverRelogin gives up instead of scheduling a relogin; empty by
     * default, so every failure is retried.
     */
    private static int[] noFailoverReloginCodes = {};

    public static void setNoFailoverReloginCodes(int[] codes) {
        // The array reference is stored as given, so later changes the caller makes to its
        // elements take effect here.
        noFailoverReloginCodes = codes;
    }

    public static int[] getNoFailoverReloginCodes() {
        return noFailoverReloginCodes;
    }

    /**
     * Linear scan of the configured codes; a null array exempts nothing. Example: with codes {403,
     * 404}, status 404 returns true. Timeouts, transport errors and stale challenges pass status
     * 0, so they are exempt only if 0 itself is listed.
     */
    private static boolean noFailoverReloginCheck(int statusCode) {

        if (noFailoverReloginCodes == null) {
            return false;
        }

        for (int i : noFailoverReloginCodes) {
            if (i == statusCode) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keep-alive interval in milliseconds; callListener starts the CRLF timer only when this is
     * positive.
     */
    private static int udpKeepAlive;

    public static void setUdpKeepAlive(int ms) {
        udpKeepAlive = ms;
    }

    public static int getUdpKeepAlive() {
        return udpKeepAlive;
    }

    /**
     * Gates whether connectionClosed schedules a relogin; the listener is told about the closed
     * connection either way.
     */
    private static boolean useConnectionFailedRelogin;

    public static void setUseConnectionFailedRelogin(boolean value) {
        useConnectionFailedRelogin = value;
    }

    private static int connectionClosedDelayMs = 1000;

    public static void setConnectionFailedDelay(int ms) {
        connectionClosedDelayMs = ms;
    }

    /**
     * Seconds; failoverRelogin multiplies by 1000L, so the product is computed as a long.
     */
    private static int failoverDelaySec = 20;

    public static void setFailoverDelay(int sec) {
        failoverDelaySec = sec;
    }

    private static String sipInstance;

    /**
     * Wraps the value as a quoted URN, so "abc" is stored as "\"<urn:uuid:abc>\"". While this is
     * unset, setContact adds neither +sip.instance nor reg-id.
     */
    public static void setSipInstance(String s) {
        sipInstance = "\"<urn:uuid:" + s + ">\"";
    }

    private static String getSipInstance() {
        return sipInstance;
    }

    /**
     * Used only when a sip instance is also set; on its own it adds nothing to the Contact.
     */
    private static String reg_id;

    public static void setRegId(String s) {
        reg_id = s;
    }

    private static String getRegId() {
        return reg_id;
    }

    /**
     * When nonzero, replaces the computed refresh interval in seconds outright, bypassing both the
     * 75% scaling and the 10-second minimum.
     */
    private static int overrideExpires;

    public static void setOverrideExpires(int sec) {
        overrideExpires = sec;
    }

    private static final Logger log = LoggerFactory.getLogger("MfRegClient");
    /**
     * Longest allowed gap in milliseconds between sending a REGISTER and receiving its first
     * 401/407; a later challenge is treated as a failure instead of being answered.
     */
    private static final long BIG_DELAY_MS = 350000;

    final private Account account;
    /**
     * Call-ID and From tag stay fixed for the client's lifetime, so every REGISTER, retry and
     * refresh shares them; only CSeq changes between requests.
     */
    final private String callId;
    final private String fromTag;
    /**
     * Post-incremented by createRegister, so the first REGISTER carries CSeq 100 and its
     * authorized resend carries 101.
     */
    private long cSequence;
    private SipURL proxyURL;
    private NameAddress userAtProxyNA;
    /**
     * Latest transaction, replaced on each send and nulled by close; isReceivedOK reads it without
     * the lock.
     */
    private ClientTransaction ct;
    private Phone phone;
    /**
     * Whether the transaction last started by sendRegister was a login; the authorized resend does
     * not change it.
     */
    private boolean login;
    private boolean closed;
    private RegistrationTimerTask registrationTimerTask;
    private UdpKeepAliveTimerTask udpKeepAliveTimerTask;
    /**
     * Set by each sendRegister and cleared by the authorized resend, so only the first challenge
     * of an attempt is answered and a second 401/407 is handled as rejected credentials.
     */
    private boolean sendFirstTime;
    /**
     * Last computed Authorization or Proxy-Authorization header; sendRegister attaches it to later
     * requests, and failoverRelogin clears it so a relogin starts without credentials.
     */
    private SipHeader lastAuthorization;
    /**
     * STUN-mapped address; setContact queries STUN only while this is null, so one mapping is
     * reused for the client's lifetime.
     */
    private InetSocketAddress mappedSipAddress;
    /**
     * True from sendRegister until callListener runs; waitLoginDone blocks on it.
     */
    private boolean inProgress;
    /**
     * Start time for the stale-challenge check in response; the authorized resend does not reset
     * it.
     */
    private long sendRegisterTime;

    /**
     * A newer client may replace this one in the account; a client that is no longer the account's
     * current one stops sending.
     */
    private boolean isValidClient(RegistrationClient other) {
        return other == account.getRegistrationClient();
    }

    /**
     * Builds the registrar URL from the account domain with the sip scheme, then the
     * address-of-record by cloning it and adding the user name; that one NameAddress serves as
     * both From and To.
     */
    RegistrationClient(Account account) throws SipException {
        this.account = account;
        callId = MiniphoneUtils.generateCallId(account.getSignature());
        fromTag = MiniphoneUtils.generateTag();
        cSequence = 100;
        proxyURL = new SipURL(account.getDomain());
        proxyURL.setProtocol("sip");
        SipURL userURL = (SipURL) proxyURL.clone();
        userURL.setUserName(account.getUserName());
        userAtProxyNA = new NameAddress(account.getDisplayName(), userURL);
        phone = Phone.instance();
        log.debug("CREATED " + toString());
    }

    @Override
    public String toString() {
        return "RegistrationClient callId=" + callId + " account="
                + account.getUserName();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Timers are cancelled and closed is set before the transaction is cleaned up, so any failure
     * callback raised below reaches failoverRelogin after closed is true and schedules no retry.
     */
    public void close() {
        if (isClosed()) {
            log.debug("No need to close, registration client is already closed");
            return;
        }

        log.debug("CLOSED " + toString());

        try {
            cancelRegistrationTimerTask();
            cancelUdpKeepAliveTimerTask();
            closed = true;

            if (ct != null) {
                TransactionState ctState = ct.getState();
                ct.clean();
                TransactionManager.removeTransaction(ct);

                // A synthetic transport error goes only to a transaction still waiting for a final
                // response, so its callbacks report the failure; completed transactions are
                // dropped silently.
                if (ctState == TransactionState.TRYING
                        || ctState == TransactionState.PROCEEDING) {
                    ClientTransactionCallbacks cb = ct.getCallbacks();
                    cb.transportError(ct,
                            new RuntimeException("terminated by SIP stack"));
                }

                ct = null;
            }
        } catch (Throwable e) {
            log.error("error during close()", e);
        }
    }

    /**
     * Relies on the declaration order of TransactionState: any state at or past COMPLETED counts
     * as finished.
     */
    public synchronized boolean isRegistrationInProgress() {
        if (ct == null)
            return false;
        if (ct.getState().ordinal() >= TransactionState.COMPLETED.ordinal())
            return false;
        if (!login)
            return false; // don't interrupt unregistration
        return true;
    }

    /**
     * Cancels any pending refresh or failover timer first, so it does not fire a duplicate
     * REGISTER after this one; send failures are only logged.
     */
    public synchronized void login() {
        cancelRegistrationTimerTask();
        try {
            log.debug("before send REGISTER");
            sendRegister(true, false);
            log.debug("after send REGISTER");
        } catch (SipException e) {
            log.error("login: Can't send REGISTER", e);
        }
    }

    /**
     * Sends Expires 0, then marks the client closed and reports state 0 to the listener, whether
     * or not the unregister was sent or answered. closed is set only after sendRegister because
     * sendRegister returns without sending once closed; for the same reason, logout on an already
     * closed client sends nothing. fast applies fixed transaction timers.
     */
    public synchronized void logout(boolean fast) {
        log.debug("Starting logout of RegistrationClient "
                + account.toString());
        cancelRegistrationTimerTask();
        cancelUdpKeepAliveTimerTask();
        try {
            sendRegister(false, fast);
        } catch (SipException e) {
            log.error("Can't send REGISTER with Expires: 0", e);
        }
        log.debug("logout & close " + toString());
        closed = true;
        {
            // Reported with code 1 and no response, and the previous account state passed along.
            int oldState = account.getState();
            account.setState(0);
            phone.phoneListener.loginStateChanged(account, 0,
                    oldState, 1, null);
        }
        log.debug("Done logout of RegistrationClient " + account.toString());
    }

    /**
     * True only when the latest transaction has reached COMPLETED or later and its first final
     * response is 2xx.
     */
    public boolean isReceivedOK() {
        // Local copy, so the null check and the later reads use the same transaction even if ct is
        // replaced or nulled meanwhile.
        ClientTransaction lct = ct;
        if (lct == null)
            return false;
        TransactionState ctState = lct.getState();
        if (ctState.ordinal() < TransactionState.COMPLETED.ordinal()) {
            return false;
        }
        SipResponse[] fr = lct.getFinalResponses();
        if (fr.length == 0)
            return false;
        return fr[0].isStatusCode2xx();
    }

    /**
     * The field is nulled after cancelling, so later code can test it; for example, callListener
     * starts a keep-alive only when that field is null.
     */
    void cancelRegistrationTimerTask() {
        if (registrationTimerTask != null) {
            registrationTimerTask.cancel();
            registrationTimerTask = null;
        }
    }

    void cancelUdpKeepAliveTimerTask() {
        if (udpKeepAliveTimerTask != null) {
            udpKeepAliveTimerTask.cancel();
            udpKeepAliveTimerTask = null;
        }
    }

    /**
     * Asks the STUN server how the given socket appears from outside, with the given timeout in
     * milliseconds.
     */
    private static InetSocketAddress getMappedSipAddress(DatagramSocket socket,
            InetSocketAddress stunServerAddress, int timeoutMs) {

        final long startTime = System.currentTimeMillis();
        // One-element array, so the anonymous callback can store a result that this method reads
        // after sendBindRequest returns.
        final InetSocketAddress[] result = new InetSocketAddress[1];

        STUNClientCallback stunClientCallback = new STUNClientCallback() {
            @Override
            public void response(STUNMessage msg, Object userData) {
                long elapsedMS = System.currentTimeMillis() - startTime;
                InetSocketAddress mappedSipAddress = msg.getMappedAddress();
                if (mappedSipAddress == null) {
                    log.error("STUN server - doesn't return SIP mapped address, elapsed "
                            + elapsedMS + " ms");
                    result[0] = null;
                } else {
                    log.debug("STUN server - SIP mapped address="
                            + mappedSipAddress + ", elapsed " + elapsedMS
                            + " ms");
                    result[0] = mappedSipAddress;
                }
            }

            @Override
            public void responseTimeout(Object userData) {
                long elapsedMS = System.currentTimeMillis() - startTime;
                log.error("STUN server - SIP mapping response timeout, elapsed "
                        + elapsedMS + " ms");
                result[0] = null;
            }
        };
        log.debug("STUN client - send request how seen SIP host and port...");
        try {
            STUNClient stunClient = new STUNClient(socket,
                    stunServerAddress.getAddress(),
                    stunServerAddress.getPort(), stunClientCallback, timeoutMs,
                    null);

            stunClient.sendBindRequest(true);
        } catch (Throwable e) {
            log.error("STUN client error (in SIP mapping)", e);
            result[0] = null;
        }
        // Returns whatever the callback stored by the time sendBindRequest returned; null after a
        // missing mapped address, a timeout or an exception.
        return result[0];
    }

    /**
     * Sets the request's Contact from the listen point the transport info is currently using. A
     * STUN lookup happens only for IPv4 UDP, only when the account has a STUN server and enables
     * it for SIP, and only while no mapping is known yet.
     */
    private void setContact(SipMessage m, TransportInfo ti)
            throws SipException {

        ListenPoint currLp = ti.getCurrentAddressListenPoint();

        boolean ipv6 = currLp.isIPv6();

        if (!currLp.isIPv6() && currLp.getTransport() == Transport.UDP) {

            if (account.getStunServerAddress() != null && account
                    .useStunForSip() && mappedSipAddress == null) {
                UdpListenPoint udpLp = (UdpListenPoint) currLp;
                DatagramSocket ds = (DatagramSocket) udpLp.getSocket();
                // The SIP receiver on this socket is paused while the STUN exchange uses the same
                // socket, and resumed afterwards; the mapping is also copied into the account.
                udpLp.pauseReceiver();
                mappedSipAddress =
                        getMappedSipAddress(ds, account.getStunServerAddress(),
                                account.getStunResponseTimeoutMs());
                account.setMappedSipAddress(mappedSipAddress);
                udpLp.continueReceiver();
            }
        }

        // The mapped address is used only for IPv4; an IPv6 listen point always advertises its own
        // socket address.
        InetSocketAddress sa =
                mappedSipAddress != null && !ipv6 ? mappedSipAddress :
                        currLp.getSocketAddress();
        Transport transp = currLp.getTransport();
        // Example: current listen point TCP, preference true, one UDP listen point present, so the
        // Contact is built for UDP while the request still travels over TCP.
        if (contactPreferWithoutTransport && transp == Transport.TCP
                && UdpTransport.getListenPoints().length > 0) {
            transp = Transport.UDP;
        }
        Contact contact =
                TransportManager.getLocalContact(transp, sa, account.getUserName());
        // With an instance id set, the display name is cleared and +sip.instance added, plus
        // reg-id when present; account-specific parameters are appended afterwards in every case.
        if (getSipInstance() != null) {
            contact.getNameAddress().setDisplayName("");
            contact.setParameter("+sip.instance", getSipInstance());
            if (getRegId() != null) {
                contact.setParameter("reg-id", getRegId());
            }
        }
        contact.addParameters(account.getContactParameters());
        // preSend also calls this on an already built request, which is why the message is
        // unlocked before the Contact is replaced.
        m.unlock(); // add contact in the last time before send
        m.setContact(contact);
    }

    /**
     * Sends a new REGISTER, a login or an unregister. It returns early once closed or superseded
     * by a newer client, but only after setting the timestamp and flags. Runs under the instance
     * lock, as do login and logout.
     */
    protected synchronized void sendRegister(boolean login, boolean fast)
            throws SipException {
        sendRegisterTime = System.currentTimeMillis();
        inProgress = true;
        sendFirstTime = true;
        if (isClosed()) {
            log.debug("sendRegister - is closed()");
            return;
        }
        if (!isValidClient(this)) {
            log.debug("client is invalid, exist newer client");
            return;
        }
        // Only a login notifies the listener that it is in progress; an unregister does not.
        if (login) {
            log.debug("login in progress...");
            phone.phoneListener.loginInProgress(account);
        }
        log.debug("before create register");
        SipRequest request = createRegister(login);
        if (testImsMode) {
            if (account.hasPreconfRouteSet()) {
                request.setRoutes(account.getPreconfRouteSet());
            }
            if (account.hasPath()) {
                request.setPaths(account.getPath());
            }
        }
        // If resolving the transport info or building the Contact fails, the failure goes to
        // transportError with a null transaction; isLogin treats that as a login, so even a failed
        // unregister schedules a failover relogin.
        TransportInfo ti;
        try {
            ti = account.getTI();
            if (unregisterWildcardContact && !login) {
                Contact contact = new Contact();
                contact.setWildCard();
                request.setContact(contact);
            } else {
                setContact(request, ti);
            }
        } catch (Throwable e) {
            log.error("cannot resolve dns", e);
            transportError(null, e);
            return;
        }
        log.debug("after createRegister");
        // Refreshes reuse the credentials computed for the last challenge, sent up front with the
        // new request.
        if (lastAuthorization != null) {
            request.addHeader(lastAuthorization, true);
        }
        account.insertAdditionalHeadersToMessage("REGISTER", request);
        // The client may have been closed while the request was being built. In that case login is
        // attempted again on this client's account, and this request is not sent.
        if (isClosed()) {
            log.error(
                    "the client was closed during preparation...");
            try {
                phone.login(account, login);
            } catch (Throwable e) {
                log.error(
                        "failed when trying use newer registration client", e);
                transportError(null, e);
            }
            return;
        }
        // The login flag is recorded only once a transaction actually exists for it.
        ct = ClientTransaction.create(request, ti, this, false, null);
        this.login = login;
        // A fast send replaces the transaction timers with fixed values; otherwise a nonzero
        // customResponseTimeout sets both response timeouts.
        if (fast)
            ct.setTimers(5000, 500, 1000, 1000, 1000);
        else
        if (customResponseTimeout != 0) {
            ct.setResponseTimeoutInterval(customResponseTimeout);
            ct.setResponseTimeoutAfterTrying(customResponseTimeout);
        }
        log.debug("before start initial request");
        // Transmission starts here, so response callbacks for this transaction can arrive only
        // after this call.
        ct.startInitialRequestTransmission();
        log.debug("SEND "
                + (login ? "REGISTER" : "UnREGISTER")
                + getCallIdAndCSeq(request));
    }

    /**
     * Builds a log suffix; any error yields an empty string, so logging never fails the send.
     */
    private String getCallIdAndCSeq(SipRequest request) {
        String result = "";
        try {
            result +=
                    " Call-Id: " + request.getCallId() + " CSeq: " + request
                            .getCSeq().getSequenceNumber();
        } catch (Throwable e) {
            log.error("cannot get CallId: and CSeq:", e);
        }
        return result;
    }

    /**
     * Each call consumes one CSeq number. Expires is the account's registration period for a login
     * and 0 for an unregister; From carries the fixed tag, and To carries no tag.
     */
    private SipRequest createRegister(boolean login) throws SipException {
        SipRequest request = new SipRequest();
        request.setRequestURL(proxyURL);
        request.setMethod("REGISTER");
        From from = new From(userAtProxyNA);
        from.setTag(fromTag);
        request.setFrom(from);
        request.setTo(new To(userAtProxyNA));
        request.setCallId(callId);
        request.setCSeq(new CSeq(cSequence++, "REGISTER"));
        request.setExpires(new Expires(login
                ? account.getRegisterExpires()
                : 0));
        request.setUserAgent(Phone.getUserAgent());
        return request;
    }

    /**
     * Infers login versus unregister from the Expires of the transaction's first request. A null
     * transaction counts as a login; if Expires cannot be read the result is false, so that
     * failure schedules no relogin.
     */
    private boolean isLogin(ClientTransaction ct) {
        if (ct == null)
            return true; // no transaction: treat as login
        boolean isLogin = false;
        try {
            SipRequest initialRequest = ct.getInitialRequest();
            long expire = initialRequest.getExpires().getExpires();
            isLogin = expire != 0;
        } catch (SipException e1) {
            log.error("response timeout, can't check register expire ", e1);
        }
        return isLogin;
    }

    /**
     * A transaction stuck in proceeding is handled exactly like a missing response.
     */
    @Override
    public void proceedingTimeout(ClientTransaction ct) {
        responseTimeout(ct);
    }

    /**
     * Reports code 2 without a response; only a failed login schedules a failover relogin.
     */
    @Override
    public void responseTimeout(ClientTransaction ct) {
        log.warn("proxy response timeout");
        cancelRegistrationTimerTask();
        cancelUdpKeepAliveTimerTask();
        boolean isLogin = isLogin(ct);
        callListener(isLogin, false, 2, null);
        if (isLogin) {
            failoverRelogin(0);
        }
    }

    /**
     * Reports code 6. For a login, a SocketException first runs the phone's network-reset hook
     * when one is set, then a failover relogin is scheduled.
     */
    @Override
    public void transportError(ClientTransaction ct, Throwable e) {
        log.warn("proxy transport error " + e);
        cancelRegistrationTimerTask();
        cancelUdpKeepAliveTimerTask();
        boolean isLogin = isLogin(ct);
        callListener(isLogin, false, 6, null);
        if (isLogin) {
            if (e instanceof SocketException
                    && phone.resetNetworkConnection != null) {
                phone.resetNetworkConnection.run();
            }
            failoverRelogin(0);
        }
    }

    /**
     * Always clears inProgress and wakes waitLoginDone waiters before the early return, so
     * unregister outcomes wake them too. Only login outcomes go on to change the account state and
     * notify the listener.
     */
    private void callListener(boolean isLogin, boolean isSuccess, int errorCode,
            SipResponse response) {
        log.debug("callListener: isLogin=" + isLogin + " ok=" + isSuccess
                + " reason=" + errorCode);

        inProgress = false;
        synchronized (this) {
            notifyAll();
        }

        if (!isLogin)
            return;

        int oldState = account.getState();
        // The keep-alive starts only on a 0-to-success transition, when an interval is set, no
        // keep-alive is running and the current transport is UDP; it repeats at getUdpKeepAlive
        // milliseconds.
        if (oldState == 0 && isSuccess && udpKeepAlive > 0
                && udpKeepAliveTimerTask == null) {
            try {
                if (account.getTI().getCurrentAddressListenPoint()
                        .getTransport() == Transport.UDP) {
                    udpKeepAliveTimerTask = new UdpKeepAliveTimerTask(this);
                    SipTimer.insert(
                            new MVRunnableTimerJob(udpKeepAliveTimerTask, false,
                                    true), getUdpKeepAlive());
                }
            } catch (Throwable e) {
                log.error("Cannot start UdpKeepAliveTimerTask", e);
            }
        }

        // The account state is set even when this client is no longer the account's current one,
        // but only the current client notifies the listener.
        account.setState(isSuccess ? 1 : 0);
        if (account.getRegistrationClient() == this) {
            // A scheduled dialog reset runs before the listener hears of the success, and the
            // schedule is cleared only after that notification.
            if (isSuccess &&
                    phone.isScheduledResetDialogAfterNetworkChange()) {
                phone.resetDialogsAfterNetworkChange(account);
            }
            phone.phoneListener
                    .loginStateChanged(account, isSuccess ? 1 : 0, oldState,
                            errorCode, response);
            if (isSuccess &&
                    phone.isScheduledResetDialogAfterNetworkChange()) {
                phone.clearScheduledResetDialogsAfterNetworkChange();
            }
        } else
            log.warn(
                    "callListener: detected previous registration client (different from set in account)");
    }

    /**
     * Called before the request is sent. The Contact is rebuilt only when the transaction has
     * switched IP family, and never for a wildcard Contact. It always returns true, so sending
     * goes on even if the rebuild fails.
     */
    @Override
    public boolean preSend(ClientTransaction ctx, SipRequest request,
            TransportInfo oldTI) {
        if (!ctx.isChangedIpType())
            return true;
        log.debug("Address changed to " + (oldTI.isCurrentAddressIPv6()
                ? "IPv6"
                : "IPv4") + " rebuild Contact");
        try {
            boolean isWildcard = request.getContact(true).isWildCard();
            if (isWildcard) {
                log.debug("No need Contact rebuild, because used wildcard");
                return true;
            }
            log.debug(
                    "Contact is updated, according updated listen point");
            setContact(request, oldTI);
        } catch (SipException e) {
            log.error("error during changing REGISTER Contact");
        }
        return true;
    }

    @Override
    public void response(ClientTransaction ct, SipResponse response,
            TransportInfo ti) {
        // Provisional responses are ignored; all work below is for final responses.
        if (response.getStatusCode() < 200)
            return;
        // Every final response over TCP or TLS registers this client for the connection-closed
        // notice on that connection.
        if (ti.isTCP() || ti.isTLS()) {
            try {
                TransportManager.setConnectionClosedCallback(this, ti);
            } catch (SipException e) {
                log.error("cannot set connection closed callback", e);
            }
        }
        SipRequest initialRequest = ct.getInitialRequest();
        Expires requestExpires = null;
        try {
            requestExpires = initialRequest.getExpires();
        } catch (SipException e) {
            log.error("can't get Expires from our REGISTER ", e);
        }
        // The login flag comes from the request's own Expires; a missing Expires counts as an
        // unregister.
        boolean isLogin =
                requestExpires != null && requestExpires.getExpires() != 0;
        // On 2xx, only a login schedules a refresh; GR, service routes and Path are updated from
        // any 2xx.
        if (response.isStatusCode2xx()) {
            if (requestExpires != null && requestExpires.getExpires() != 0) {
                scheduleWhenSendNextRegister(initialRequest, response);
            }
            updateGr(response);
            updatePreconfRoutes(response);
            updatePath(response);
            callListener(isLogin, true, 1,
                    response);
        } else if ((response.getStatusCode() == 401
                || response.getStatusCode() == 407) && sendFirstTime) {

            // Example: if the challenge arrives 400000 ms after sendRegister, that exceeds 350000,
            // so it is reported with code 5 and a failover relogin is scheduled instead of an
            // answer.
            long deltaTimeMs = System.currentTimeMillis() - sendRegisterTime;
            if (deltaTimeMs > BIG_DELAY_MS) {
                log.warn("delta time between 1st register and autorization is "
                        + deltaTimeMs + " ms (>" + BIG_DELAY_MS + " ms )");
                callListener(isLogin, false,
                        5, null);
                failoverRelogin(0);
                return;
            }

            if (testImsMode) {
                updatePreconfRoutes(response);
                updatePath(response);
            }
            try {
                // A missing challenge header, an unknown realm or a missing Expires raises
                // SipException, which is reported with code 3 and schedules no failover relogin.
                sendRegisterWithAuthorization(requestExpires, response);
            } catch (SipException e) {
                log.warn("unknown realm ", e);
                callListener(isLogin, false,
                        3, null);
            }
        } else if (response.getStatusCode() == 423) {
            // 180 seconds is used when Min-Expires cannot be read. The account period is updated
            // and the REGISTER resent as a login, even if the rejected request was an unregister.
            int expiresByProxy = 180;
            try {
                expiresByProxy = (int) response.getMinExpires().getMinExpires();
            } catch (Throwable e) {
                log.warn(
                        "cannot get Min-Expires header from 423 response", e);
            }
            account.setRegisterExpires(expiresByProxy);
            try {
                sendRegister(true, false);
            } catch (Throwable e) {
                log.error("cannot send register after response 423");
            }
        } else if (response.getStatusCode() == 401
                || response.getStatusCode() == 407) {
            // Reached when a challenge comes back after credentials were already sent, so the
            // failure is reported with code 3 and the response attached.
            callListener(isLogin, false,
                    3, response);
            if (isLogin)
                failoverRelogin(response.getStatusCode());
        } else if (response.getStatusCode() == 404) {
            callListener(isLogin, false, 2, response);
            if (isLogin)
                failoverRelogin(response.getStatusCode());
        } else {
            // A 3xx with a redirect callback set is handed to that callback entirely, with no
            // listener call and no relogin.
            if (response.isStatusCode3xx() &&
                    phone.registerRedirectCallback != null) {
                phone.registerRedirectCallback.response3xx(account, response);
                return;
            }
            callListener(isLogin, false, 7,
                    response);
            if (isLogin)
                failoverRelogin(response.getStatusCode());
        }
    }

    /**
     * Copies the gr parameter of the first Contact in the response into the account; a response
     * without a Contact leaves the account unchanged.
     */
    private void updateGr(SipResponse response) {
        try {
            Contact contact = response.getContact(true);

            if (contact == null) {
                return;
            }

            String mfGR = contact.getParameter("gr");
            account.setGR(mfGR);
        } catch (Throwable e) {
            log.error(
                    "cannot update ;gr= ", e);
        }
    }

    /**
     * Service-Route headers become the account's preconfigured route set, and their absence clears
     * it; a closed client leaves the account untouched.
     */
    private void updatePreconfRoutes(SipResponse response) {
        if (isClosed())
            return;
        try {
            if (response.hasServiceRoute()) {
                Route[] routeSet = SipUtil.createRoutes(response.getServiceRoutes());
                account.setPreconfRouteSet(routeSet);
            } else {
                account.setPreconfRouteSet(null);
            }
        } catch (Throwable e) {
            log.error(
                    "cannot update account preconf.routes ", e);
        }
    }

    /**
     * Path from the response replaces the account's Path, and its absence clears it; unlike
     * updatePreconfRoutes, this also runs after close.
     */
    private void updatePath(SipResponse response) {
        try {
            if (response.hasPath()) {
                account.setPath(response.getPaths());
            } else {
                account.setPath(null);
            }
        } catch (Throwable e) {
            log.error("cannot update account Path");
        }
    }

    /**
     * Schedules a REGISTER retry after failoverDelaySec, unless the client is closed, relogin is
     * disabled, or the status code is exempt; each of those cases only stops the keep-alive.
     * Before scheduling, it drops cached credentials and points the transport info back at its
     * first usable address. Example: a 20-second delay inserts the timer at 20000 ms.
     */
    private void failoverRelogin(int statusCode) {
        if (isClosed()) {
            cancelUdpKeepAliveTimerTask();
            return;
        }

        if (noFailoverRelogin) {
            log.warn("proxy is failed, failover relogin is disabled");
            cancelUdpKeepAliveTimerTask();
            return;
        }

        if (noFailoverReloginCheck(statusCode)) {
            log.warn("proxy is failed, but we no make relogin for status code=" + statusCode);
            cancelUdpKeepAliveTimerTask();
            return;
        }

        log.error("proxy is failed, relogin after " + failoverDelaySec + " sec");

        try {
            lastAuthorization = null;
            TransportInfo ti = account.getTI();
            if (ti != null)
                ti.searchFirstUsableAddress();
        } catch (Throwable e) {
            log.error("rebuildTI error", e);
        }
        registrationTimerTask = new RegistrationTimerTask(this);
        SipTimer.insert(new MVRunnableTimerJob(registrationTimerTask, false,
                true), failoverDelaySec * 1000L);
    }

    /**
     * The listener always hears of the closed connection; a relogin timer is added only when that
     * option is enabled.
     */
    @Override
    public void connectionClosed(TransportInfo ti) {
        log.warn("TCP/TLS connection closed/failed");
        phone.phoneListener.connectionClosed(account);
        if (useConnectionFailedRelogin) {
            log.warn("TCP/TLS connection closed, relogin after "
                    + connectionClosedDelayMs + " ms");
            registrationTimerTask = new RegistrationTimerTask(this);
            SipTimer.insert(new MVRunnableTimerJob(registrationTimerTask,
                    false, true), connectionClosedDelayMs);
        }
    }

    /**
     * Schedules the next REGISTER after 75% of the expiry granted by the
     * registrar (at least 10 seconds, or the override value if set).
     */
    void scheduleWhenSendNextRegister(SipRequest request, SipResponse response) {

        // Precedence: the expires parameter of the response Contact matching ours, then the first
        // Contact, then the Expires header, then the account's own period.
        long expires = -1;
        try {
            Contact reqContact = request.getContact(true);
            Contact respContact = getCorrespondingContact(reqContact,
                    response.getContacts());
            if (respContact == null) {
                log.warn(
                        "Can't get Contact from response corresponding REGISTER contact, use top");
                respContact = response.getContact(true);
            }
            if (respContact != null && respContact.hasExpires())
                expires = respContact.getExpires();
            else if (response.hasExpires())
                expires = response.getExpires().getExpires();
        } catch (SipException e) {
            log.error("Can't get Expires from REGISTER OK:" + response, e);
        }

        if (expires == -1) {
            log.warn(
                    "Proxy did not set expires in REGISTER response: " + response);
            expires = account.getRegisterExpires();
            log.debug("Get expires from phone account, expires (sec)="
                    + expires);
        }

        // Example: 3600 gives 2700 seconds; 12 gives 9, raised to 10; a nonzero overrideExpires
        // such as 30 then replaces either result.
        expires = (long) (expires * 0.75d);
        if (expires < 10) {
            log.warn(
                    "resendRegister is less than 10 second, set 10 second");
            expires = 10;
        }

        if (overrideExpires != 0) {
            expires = overrideExpires;
        }

        // Any earlier refresh or failover timer is cancelled first, so only this one stays
        // pending.
        cancelRegistrationTimerTask();
        registrationTimerTask = new RegistrationTimerTask(this);
        log.debug("Next REGISTER will be sent after " + expires + " seconds");
        SipTimer.insert(new MVRunnableTimerJob(registrationTimerTask, false,
                true), expires * 1000);
    }

    /**
     * Matches on host and user name only, where two null user names count as equal; ports and
     * parameters are ignored. The first match wins, and null means none matched.
     */
    private Contact getCorrespondingContact(Contact reqContact,
            Contact[] respContacts) {
        NameAddress na1 = reqContact.getNameAddress();
        SipURL uri1 = na1.getAddress();
        String user1 = uri1.getUserName();
        String host1 = uri1.getHost();

        for (int i = 0; i < respContacts.length; i++) {
            Contact c2 = respContacts[i];

            NameAddress na2 = c2.getNameAddress();
            SipURL uri2 = na2.getAddress();

            String user2 = uri2.getUserName();
            String host2 = uri2.getHost();

            if (host1.equals(host2)) {
                if (user1 != null) {
                    if (user1.equals(user2)) {
                        return c2;
                    }
                } else {
                    if (user2 == null) {
                        return c2;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Answers a 401 from WWW-Authenticate or a 407 from Proxy-Authenticate by building a fresh
     * REGISTER with the next CSeq, the same Call-ID and a rebuilt Contact. It then adds a digest
     * credential for the challenge's realm. The credential is computed before the additional
     * headers are inserted.
     */
    private synchronized void sendRegisterWithAuthorization(Expires expires,
            SipResponse authResponse) throws SipException {
        DigestChallenge challenge;
        if (authResponse.getStatusCode() == 401) {
            WWWAuthenticate wwwAuthenticate = authResponse.getWWWAuthenticate(true);
            if (wwwAuthenticate == null)
                throw new SipException("No WWWAuthenticate in response 401");
            challenge = (DigestChallenge) wwwAuthenticate.getChallenge();
        } else {
            ProxyAuthenticate proxyAuthenticate = authResponse.getProxyAuthenticate(true);
            if (proxyAuthenticate == null)
                throw new SipException("No ProxyAuthenticate in response 407");
            challenge = (DigestChallenge) proxyAuthenticate.getChallenge();
        }
        String realm = challenge.getRealm();
        SecurityTriad triad = account.getSecurityTriad(realm);
        if (triad == null)
            throw new SipException("Unknown realm:" + realm);

        if (expires == null)
            throw new SipException("Previous REGISTER without Expires ?");

        long expiresValue = expires.getExpires();

        SipRequest request = createRegister(expiresValue != 0);
        if (testImsMode) {
            if (account.hasPreconfRouteSet()) {
                request.setRoutes(account.getPreconfRouteSet());
            }
            if (account.hasPath()) {
                request.setPaths(account.getPath());
            }
        }
        TransportInfo ti;
        try {
            ti = account.getTI();
            if (unregisterWildcardContact && expiresValue == 0) {
                Contact contact = new Contact();
                contact.setWildCard();
                request.setContact(contact);
            } else {
                setContact(request, ti);
            }
        } catch (Throwable e) {
            log.error("cannot resolve dns", e);
            transportError(null, e);
            return;
        }

        DigestCredential credential = new DigestCredential(request,
                challenge,
                triad.getUserId(),
                triad.getPassword());
        // The header type follows the challenge: Authorization for 401, Proxy-Authorization
        // otherwise. The header is kept for later refreshes.
        if (authResponse.getStatusCode() == 401) {
            lastAuthorization = new Authorization(credential);
        } else {
            lastAuthorization = new ProxyAuthorization(credential);
        }

        request.addHeader(lastAuthorization, true);
        account.insertAdditionalHeadersToMessage("REGISTER", request);
        // Cleared so a further challenge on this attempt falls into the rejected-credentials
        // branch of response.
        sendFirstTime = false;
        // After close, only an unregister resend still goes out.
        if (isClosed() && expiresValue != 0) {
            log.debug("only UnREGISTER can be send in closed state");
            return;
        }
        // The login field keeps the value set by the sendRegister call that started this attempt.
        ct = ClientTransaction.create(request, ti, this, true, null);
        if (customResponseTimeout != 0) {
            ct.setResponseTimeoutInterval(customResponseTimeout);
            ct.setResponseTimeoutAfterTrying(customResponseTimeout);
        }
        log.debug("send register with authorization");
    }

    /**
     * Sends a bare double CRLF over UDP to the account's current transport info; every error is
     * logged instead of thrown.
     */
    public void sendUdpCrLf() {
        try {
            TransportInfo ti = account.getTI();
            UdpTransport.sendRawMessage("\r\n\r\n".getBytes(), ti, 0);
        } catch (Throwable e) {
            log.error("error during send CRLF", e);
        }
    }

    /**
     * Returns at once when no REGISTER is pending. Otherwise it waits up to ms for callListener's
     * notifyAll; an ms of 0 waits without a time limit, as Object.wait defines. An interrupt ends
     * the wait silently.
     */
    public void waitLoginDone(int ms) {
        synchronized (this) {
            if (!inProgress) return;
            try {
                wait(ms);
            } catch (InterruptedException e) {
            }
        }
    }
}
