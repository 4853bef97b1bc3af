/*
 * Serves one presence subscription as the notifier. It is built from the server transaction of an
 * incoming SUBSCRIBE, opens a server dialog on it, and registers itself for that dialog's events
 * and its credential lookups. SUBSCRIBE requests inside the dialog get a 200 OK and then a NOTIFY
 * whose PIDF body carries either the account's current presence or a given one. A NOTIFY that
 * fails (a non-2xx final answer, no answer, or a transport error), or a subscription that expires
 * without a refresh, drops this entry from the account's map. That removal is reported through the
 * phone's presence callbacks when those are set.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side of a single presence subscription dialog.
 */
public class PresenceServer implements NIDialogCallbacks, NIDialogPreSendCallback, ClientAuthenticationCallbacks,
        ServerTransactionCallbacks {
    final static Logger log = LoggerFactory.getLogger("MfPresServer");
    /**
     * Set only by close(). notify returns early when it is set, while isClosed() also counts a
     * missing or TERMINATED dialog as closed.
     */
    boolean isClosed;
    Account account;
    NIDialog dialog;
    /**
     * Identity written into the PIDF body, and the key passed to removePresenceServerFromMap and
     * to every removal callback.
     */
    String userId;
    
    /**
     * The constructor sends nothing on the wire; the 200 to the SUBSCRIBE goes out through
     * sendSubscribeResponse.
     */
    public PresenceServer(Account account, String userId, ServerTransaction transaction) throws SipException {
        this.account = account;
        dialog = NIDialog.createServerDialog(transaction, this, null);
        dialog.setClientAuthenticationCallbacks(this);
        this.userId = userId;
        log.debug("CREATED " + toString());
    }
    
    /**
     * Sends later dialog requests through the account's transport info as the outbound proxy.
     */
    public void useOutboundProxy() throws SipException {
        dialog.setOutboundProxy(account.getTI());
    }
    
    /**
     * A fresh To tag is generated only when the request's To has none, as on the initial
     * SUBSCRIBE; for a refresh inside the dialog, null keeps the existing tag. Record-Route and
     * Expires are copied, so the granted expiry equals the requested one. This object becomes the
     * transaction's callbacks before the response is sent.
     */
    public void sendSubscribeResponse(ServerTransaction transaction) throws SipException {
        SipRequest request = transaction.getInitialRequest();
        SipResponse response = SipUtil.createResponse(request, 200, "OK", request.getTo().hasTag() ? null : MiniphoneUtils.generateTag());
        response.setRecordRoutes(request.getRecordRoutes());
        response.setExpires(request.getExpires());
        transaction.setCallbacks(this);
        dialog.sendResponse(transaction, response);
    }
    
    public Account getAccount() {
        return account;
    }
    
    /**
     * The flag is set before the dialog is closed, so any later notify call returns without
     * building a request.
     */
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
     * Passing null makes the NOTIFY carry the account's current presence.
     */
    public void notify(boolean userDeactivated) throws SipException {
        notify(null, userDeactivated);
    }
    
    /**
     * The Subscription-State is chosen in priority order. If userDeactivated is true, it is
     * terminated with reason deactivated, whatever time remains. Otherwise, if the dialog reports
     * 0 or fewer seconds left, it is terminated with reason timeout. Otherwise it is active, with
     * expires set to the remaining time; for example, 300 s left gives active;expires=300.
     */
    public void notify(PresenceStatus newPresence, boolean userDeactivated) throws SipException {
        if (isClosed)
            return;
        SipRequest message = new SipRequest();
        message.setMethod("NOTIFY");
        message.setUserAgent(Phone.getUserAgent());
        message.setEvent(new Event("presence"));
        SubscriptionState subsState = new SubscriptionState();
        int expiresSec = dialog.getTimeUntilExpires();
        if (userDeactivated) {
            subsState.setValue("terminated");
            subsState.setReason("deactivated");
        } else if (expiresSec <= 0) {
            subsState.setValue("terminated");
            subsState.setReason("timeout");
        } else {
            subsState.setValue("active");
            subsState.setExpires(expiresSec);
        }
        message.setSubscriptionState(subsState);
        // add account additional headers
        account.insertAdditionalHeadersToMessage("NOTIFY/presence", message);
        // set body
        PresenceStatus presence = newPresence == null ? account.getPresenceStatus() : newPresence;
        // The status renders as the enum name, "open" or "closed"; getBytes() encodes the body
        // with the platform default charset.
        String body = PIDF.generate(userId, presence.toString());
        message.setBody(body.getBytes(), "application/pidf+xml");
        // send message
        dialog.createClientTransaction(message, true, this);
    }
    
    @Override
    public String toString() {
        return "PresenceServer " + (dialog != null ? dialog.toString() : " no dialog");
    }
    
    @Override
    public void incomingRequest(NIDialog dialog, ServerTransaction transaction, SipRequest request, TransportInfo ti) {
        log.debug("incoming SUBSCRIBE (within dialog) " + request);
        try {
            sendSubscribeResponse(transaction);
            PresenceCallbacks callbacks = Phone.instance().getPresenceCallbacks();
            if (callbacks == null)
                return;
            // The terminating-SUBSCRIBE flag is passed as userDeactivated, so the final NOTIFY for
            // an unsubscribe reports terminated with reason deactivated.
            notify(NIDialog.isTerminatedSubscribe(request));
            if (NIDialog.isTerminatedSubscribe(request)) {
                callbacks.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.UNSUBSCRIBBE_RECEIVED);
            } else {
                callbacks.serverSubscriptionUpdated(account, userId);
            }
            
        } catch (Throwable t) {
            log.error("error in incoming notify callback", t);
        }
    }
    
    @Override
    public boolean preSend(NIDialog dialog, ClientTransaction transaction, SipRequest message, TransportInfo ti) {
        return true;
    }
    
    @Override
    public void incomingResponse(NIDialog dialog, ClientTransaction transaction, SipResponse response, TransportInfo ti) {
        int scode = response.getStatusCode();
        if (scode < 200)
            return;
        if (scode >= 200 && scode < 300) {
            log.debug("OK response to NOTIFY ");
            return;
        }
        // else delete this
        PresenceCallbacks callbacks = Phone.instance().getPresenceCallbacks();
        dialog.close();
        account.removePresenceServerFromMap(userId);
        if (callbacks == null)
            return;
        callbacks.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_BAD_ANSWER);
    }
    
    @Override
    public boolean responseTimeout(NIDialog dialog, ClientTransaction transaction) {
        log.error("notify - no response");
        PresenceCallbacks callbacks = Phone.instance().getPresenceCallbacks();
        dialog.close();
        account.removePresenceServerFromMap(userId);
        if (callbacks != null)
            callbacks.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_RESPONSE_TIMEOUT);
        return true;
    }
    
    @Override
    public void incomingCancel(ServerTransaction t, SipMessage r, TransportInfo ti) {
    }
    
    @Override
    public boolean transportError(NIDialog dialog, Transaction transaction) {
        log.debug("notify - transport error");
        PresenceCallbacks callbacks = Phone.instance().getPresenceCallbacks();
        dialog.close();
        account.removePresenceServerFromMap(userId);
        if (callbacks != null)
            callbacks.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_TRANSPORT_ERROR);
        return true;
    }
    
    @Override
    public SecurityTriad getSecurityTriad(String realm) {
        return account.getSecurityTriad(realm);
    }
    
    @Override
    public boolean resubscribeTimeout(NIDialog c) {
        try {
            log.debug("no resubscribe received within expires time");
            account.removePresenceServerFromMap(userId);
            notify(new PresenceStatus(PresenceStatus.PresenceValue.closed), false);
        } catch (SipException e) {
            log.debug("cannot send notify when server dialog expired", e);
        }
        PresenceCallbacks callbacks = Phone.instance().getPresenceCallbacks();
        if (callbacks != null)
            callbacks.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.SUBSCRIPTION_EXPIRED);
        return true;
    }
    
    @Override
    public void transportError(ServerTransaction st, Throwable e) {
        
    }
    
}
