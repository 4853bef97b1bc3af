/*
 * Acts as the subscriber for one SIP event subscription. The constructor builds the initial
 * SUBSCRIBE, either to a target or to the account's own address, and creates a client dialog,
 * optionally with an outbound proxy and a mapped Contact; nothing is sent until subscribe(true).
 * Later subscribe calls either refresh the subscription or, when passed false, end it with Expires
 * 0. Incoming NOTIFYs are answered 200 and handed to SubscriptionCallbacks. Final responses,
 * timeouts and transport errors become subscriptionChanged reasons, and timeouts and transport
 * errors also schedule a retry after 20 s while retries are enabled and the client is not closed.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionClient implements NIDialogCallbacks, NIDialogPreSendCallback,
        ClientAuthenticationCallbacks {
    final static Logger log = LoggerFactory.getLogger("MfSubsClient");
    
    boolean isClosed;
    
    String eventName;
    
    /**
     * The expiry requested in the initial SUBSCRIBE and in every refresh.
     */
    int expiresSec;
    
    Account account;
    
    NIDialog dialog;
    
    /**
     * Called without a null check by the NOTIFY, response, timeout and transport-error handlers.
     */
    SubscriptionCallbacks callbacks;
    
    String accept; // value of the Accept header, may be null
    
    /**
     * Defaults to true; when false, failed subscribes are only reported and never retried.
     */
    boolean tryAgain = true;
    
    /**
     * 20000 ms, which tryAgainLater logs as "20 sec".
     */
    final static long FAILOVER_DELAY_MS = 20000L;
    
    /**
     * Builds the request and the dialog but sends nothing; the first SUBSCRIBE goes out on
     * subscribe(true).
     */
    public SubscriptionClient(SubscriptionCallbacks callback, String eventName, Account account, String target, int expiresSec, String accept) throws SipException {
        this.eventName = eventName;
        this.account = account;
        this.expiresSec = expiresSec;
        this.accept = accept;
        // eventName, expiresSec and accept must already be assigned, because createSubscribe reads
        // them.
        SipRequest request = createSubscribe(target); // fills in requestUrl
        // The returned TransportInfo is used both to create the dialog and, when the account uses
        // an outbound proxy, as that proxy.
        TransportInfo ti = account.usePreconfRoutes(request);
        dialog = NIDialog.createClientDialog(request, ti, this, this, false);
        if (account.isUseOutboundProxy())
            dialog.setOutboundProxy(ti);
        
        // With a mapped SIP address, the dialog's local target becomes a Contact built from the
        // current transport address, the mapped address and the username.
        if (account.hasMappedSipAddress()) {
            String username = account.getUserName();
            Contact rlt = TransportManager.getLocalContact(ti.getCurrentAddressTransport(), account.getMappedSipAddress(), username);
            dialog.setLocalTarget(false, rlt);
        }
        
        dialog.setClientAuthenticationCallbacks(this);
        this.callbacks = callback;
        log.debug("CREATED " + toString());
    }
    
    /**
     * Subscribes to the account's own address, without an Accept header.
     */
    public SubscriptionClient(SubscriptionCallbacks callback, String eventName, Account acc, int expires) throws SipException {
        this(callback, eventName, acc, null, expires, null);
    }
    
    public void setTryAgain(boolean tryAgainValue) {
        tryAgain = tryAgainValue;
    }
    
    public void useOutboundProxy() throws SipException {
        dialog.setOutboundProxy(account.getTI());
    }
    
    public Account getAccount() {
        return account;
    }
    
    public String getEventName() {
        return eventName;
    }
    
    /**
     * @return 0 if no subscribe is sent
     */
    public int getInitialSubscribeStatus() {
        if (dialog == null)
            return 0;
        ClientTransaction ct = (ClientTransaction) dialog.getInitialTransaction();
        if (ct == null)
            return 0;
        SipResponse[] frs = ct.getFinalResponses();
        if (frs.length == 0) {
            if (ct.getState() == TransactionState.TERMINATED)
                return 408;
            return 0;
        }
        return frs[0].getStatusCode();
    }
    
    /**
     * With a null target, the Request-URI and To are the account's own sip address and display
     * name. Otherwise the target is parsed, forced to the sip scheme, and given an empty display
     * name. From is always the account's address with a fresh tag, and the CSeq starts at 100.
     * Accept is added only when it is set, and the account's extra headers for "SUBSCRIBE/<event>"
     * are inserted last.
     */
    private SipRequest createSubscribe(String target) throws SipException {
        
        SipURL reqUri;
        NameAddress to;
        if (target == null) {
            // no target given: subscribe to our own address
            reqUri = new SipURL(account.getDomain());
            reqUri.setProtocol("sip");
            reqUri.setUserName(account.getUserName());
            to = new NameAddress(account.getDisplayName(), reqUri);
        } else {
            reqUri = new SipURL(target);
            reqUri.setProtocol("sip");
            to = new NameAddress("", reqUri);
        }
        SipURL from_url = new SipURL(account.getDomain());
        from_url.setProtocol("sip");
        from_url.setUserName(account.getUserName());
        NameAddress from_name = new NameAddress(account.getDisplayName(), from_url);
        
        SipRequest retVal = new SipRequest();
        retVal.setRequestURL(reqUri);
        retVal.setMethod("SUBSCRIBE");
        From from = new From(from_name);
        from.setTag(MiniphoneUtils.generateTag());
        retVal.setFrom(from);
        retVal.setTo(new To(to));
        retVal.setCallId(MiniphoneUtils.generateCallId(account.getSignature()));
        retVal.setCSeq(new CSeq(100L, "SUBSCRIBE"));
        retVal.setUserAgent(Phone.getUserAgent());
        retVal.setEvent(new Event(eventName));
        retVal.setExpires(new Expires(expiresSec));
        if (accept != null)
            retVal.addHeader(new SipHeader("Accept", accept), false);
        account.insertAdditionalHeadersToMessage("SUBSCRIBE/" + eventName, retVal);
        return retVal;
    }
    
    public void close() {
        isClosed = true;
        if (dialog != null)
            dialog.close();
    }
    
    public boolean isClosed() {
        if (isClosed)
            return true;
        if (dialog == null)
            return true;
        return dialog.getState() == DialogState.TERMINATED;
    }
    
    /**
     * Returns silently once close() has been called. In the CREATED state, true starts the dialog
     * by sending the initial SUBSCRIBE, and false closes it without sending anything. In any other
     * state, an in-dialog SUBSCRIBE is sent.
     */
    public void subscribe(boolean startSubscribe) throws SipException {
        if (isClosed)
            return;
        if (dialog.getState() == DialogState.CREATED) {
            if (startSubscribe)
                dialog.startClientDialog();
            else
                dialog.close();
        } else {
            SipRequest message = new SipRequest();
            message.setMethod("SUBSCRIBE");
            message.setUserAgent(Phone.getUserAgent());
            message.setEvent(new Event(eventName));
            // For example, with expiresSec 3600 a refresh carries Expires: 3600, and an
            // unsubscribe carries Expires: 0.
            message.setExpires(new Expires(startSubscribe ? expiresSec : 0L));
            // add account additional headers
            account.insertAdditionalHeadersToMessage("SUBSCRIBE/" + eventName,
                    message);
            // send message
            dialog.createClientTransaction(message, true, this);
        }
        
    }
    
    @Override
    public String toString() {
        return "SubsClient " + eventName + " " + (dialog != null ? dialog.toString() : " no dialog");
    }
    
    @Override
    public void incomingRequest(NIDialog dialog, ServerTransaction transaction, SipRequest request, TransportInfo ti) {
        log.debug("incoming NOTIFY (within dialog) " + request);
        
        try {
            SipResponse response = SipUtil.createResponse(request, 200, "OK", null);
            transaction.setCallbacks(new ServerTransactionCallbacks() {
                
                @Override
                public void incomingCancel(ServerTransaction st, SipMessage req, TransportInfo ti) {
                }
                
                @Override
                public void transportError(ServerTransaction st, Throwable e) {
                }
                
            });
            transaction.sendResponse(response);
            callbacks.incomingNOTIFY(this, request);
            if (NIDialog.isTerminatedNotify(request)) {
                callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.NOTIFY_SUBSCRIPTION_TERMINATED);
            }
        } catch (Throwable e) {
            log.error("error in incoming notify callback", e);
        }
    }
    
    @Override
    public boolean preSend(NIDialog dialog, ClientTransaction transaction,
            SipRequest message, TransportInfo ti) {
        return true;
    }
    
    @Override
    public void incomingResponse(NIDialog dialog, ClientTransaction transaction,
            SipResponse response, TransportInfo ti) {
        try {
            SipRequest request = transaction.getInitialRequest();
            if (NIDialog.isTerminatedSubscribe(request)) {
                return;
            }
            int scode = response.getStatusCode();
            if (response.isStatusCode2xx()) {
                callbacks.subscriptionChanged(this, true, SubscriptionCallbacks.Reason.SUBSCRIBE_OK);
            } else if (scode == 401 || scode == 407) {
                callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBSCRIBE_AUTH_FAILED);
            } else {
                callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBSCRIBE_BAD_ANSWER);
            }
        } catch (Throwable t) {
            log.error("error during SUBSCRIBE OK processing", t);
        }
    }
    
    @Override
    public boolean responseTimeout(NIDialog dialog, ClientTransaction transaction) {
        SipRequest request = transaction.getInitialRequest();
        if (NIDialog.isTerminatedSubscribe(request)) {
            log.error("subscription - no response");
            return true;
        }
        log.error("subscription - no response");
        callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBSCRIBE_NO_ANSWER);
        tryAgainLater();
        return false;
    }
    
    @Override
    public boolean transportError(NIDialog dialog, Transaction transaction) {
        SipRequest request = transaction.getInitialRequest();
        if (NIDialog.isTerminatedSubscribe(request)) {
            log.error("subscription - transport error");
            return true;
        }
        log.error("subscription - transport error");
        callbacks.subscriptionChanged(this, false, SubscriptionCallbacks.Reason.SUBCRRIBE_TRANSPORT_ERROR);
        tryAgainLater();
        return false;
    }
    
    /**
     * Nothing is scheduled when the client is closed or retries are disabled. The job runs
     * subscribe(true) once, after FAILOVER_DELAY_MS. Because subscribe checks isClosed again, a
     * close() during the delay stops the resend.
     */
    private void tryAgainLater() {
        if (isClosed)
            return;
        if (!tryAgain)
            return;
        log.error("subscribe is failed, try again after " + FAILOVER_DELAY_MS / 1000 + " sec");
        Runnable resubscribe = new Runnable() {
            
            @Override
            public void run() {
                try {
                    subscribe(true);
                } catch (Throwable t) {
                    log.error("subscription exception", t);
                }
            }
        };
        MVRunnableTimerJob job = new MVRunnableTimerJob(resubscribe, false, true);
        SipTimer.insert(job, FAILOVER_DELAY_MS);
    }
    
    @Override
    public SecurityTriad getSecurityTriad(String realm) {
        return account.getSecurityTriad(realm);
    }
    
    @Override
    public boolean resubscribeTimeout(NIDialog c) {
        return true;
    }
    
}
