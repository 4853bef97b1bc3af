/*
 * Drives the client side of an INVITE transaction as responses arrive. Each response stops INVITE
 * retransmission. Provisional responses move the transaction to PROCEEDING and arm a timeout,
 * which uses its own interval after an 18x. A 2xx terminates the transaction at once, and any
 * other final response moves it to COMPLETED and is acknowledged here. Final responses are saved
 * per To tag in responsesTable, so a repeated 2xx is not reported again and a repeated non-2xx
 * gets its stored ACK resent.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

/**
 * Client INVITE transaction.
 *
 */
public class ClientInviteTransaction extends ClientTransaction {
    /** Time to live after completion, in ms. */
    static int INVITE_LIVE_AFTER_COMPLETED_INTERVAL = 32000;
    /**
     * Default Timer C in ms; 120000 is two minutes. Each instance copies it into the field below
     * when created, so a later change affects only new transactions.
     */
    static int RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL = 120000;
    int responseTimeoutAfterRingingResponseInterval = RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL;
    /**
     * Set by the first 18x so that later 18x responses in PROCEEDING do not restart the ringing
     * timeout.
     */
    boolean wasRingingResponse = false;
    
    /** Saved final response together with the ACK sent for it. */
    public static class SavedInviteResponse extends SavedResponse {
        /**
         * The ACK built for a 3xx-6xx final response, and the transport it went out on, kept so
         * that a repeated response with the same To tag is answered with the same ACK.
         */
        public SipRequest ack;
        public TransportInfo ackTI;

        public SavedInviteResponse(String toTag, SipResponse rsp) {
            super(toTag, rsp);
        }
    }

    public static int getDefaultInviteLiveAfterCompletedInterval() {
        return INVITE_LIVE_AFTER_COMPLETED_INTERVAL;
    }

    public static void setDefaultInviteLiveAfterCompletedInterval(int interval) {
        INVITE_LIVE_AFTER_COMPLETED_INTERVAL = interval;
    }

    public static int getDefaultResponseTimeoutAfterRinging() {
        return RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL;
    }

    public static void setDefaultResponseTimeoutAfterRinging(int interval) {
        RESPONSE_TIMEOUT_AFTER_RINGING_RESPONSE_INTERVAL = interval;
    }

    public ClientInviteTransaction(SipRequest req, TransportInfo reqTI,
    ClientTransactionCallbacks callbacks) throws SipException {
        super(req, reqTI, callbacks);
        // Replaces the interval inherited from ClientTransaction with the INVITE default as read
        // now, 32000 ms unless changed.
        liveAfterCompletedInterval = INVITE_LIVE_AFTER_COMPLETED_INTERVAL;
    }

    /**
     * Set client transaction timeout after receiving of 18x response.
     * Timer C
     *
     * @param responseTimeoutAfterRingingResponse in ms
     */
    public void setResponseTimeoutAfterRinging(int responseTimeoutAfterRingingResponse) {
        this.responseTimeoutAfterRingingResponseInterval = responseTimeoutAfterRingingResponse;
    }

    public int getResponseTimeoutAfterRinging() {
        return responseTimeoutAfterRingingResponseInterval;
    }

    public void copyTimeoutsFrom(Transaction tx) {
        super.copyTimeoutsFrom(tx);
        // The cast requires tx to be a ClientInviteTransaction; any other type throws
        // ClassCastException.
        responseTimeoutAfterRingingResponseInterval =
        ((ClientInviteTransaction) tx).responseTimeoutAfterRingingResponseInterval;
    }

    
    /**
     * Synchronized so that responses for one transaction are handled one at a time; requests are
     * logged and dropped.
     */
    public synchronized void incomingMessage(SipMessage sipMsg, TransportInfo ti) throws SipException {
        if(sipMsg instanceof SipRequest) {
            log.error("ClientInviteTransaction: incoming request is ignored !\nRequest:" +
            sipMsg.toString());
            return;
        }
        
        SipResponse rsp = (SipResponse) sipMsg;

        // Any response, even a 100, stops retransmission of the INVITE.
        wasResponse = true;
        stopTransmissionJob();

        int scode = rsp.getStatusCode();
        String toTag = rsp.getTo().getTag();
        // Status codes split three ways: 100-199, 200-299, and everything else. The last group
        // includes codes below 100 and takes the non-2xx path.
        if(scode >= 100 && scode < 200) {
            // provisional response
            if(state.ordinal() <= TransactionState.TRYING.ordinal()) {
                // Only a provisional response arriving at TRYING or earlier, by enum order,
                // changes state. An 18x arms the ringing timeout (120000 ms by default); any other
                // 1xx arms the inherited provisional timeout.
                setState(TransactionState.PROCEEDING, ClientSubstate.RECEIVE_1xx);

                if(rsp.isStatusCode18x()) {
                  startTimeoutJob(responseTimeoutAfterRingingResponseInterval);
                  wasRingingResponse = true;
                } else {
                  startTimeoutJob(responseTimeoutAfterProvisionalResponseInterval);
                }

                // A CANCEL that was waiting for a provisional response is issued now.
                if(cancelState == CancelState.CANCEL_WILL_BE_SEND) {
                    createCancelTransaction();
                }
            } else {
              // PROCEEDING state
              if(rsp.isStatusCode18x() && !wasRingingResponse) {
                // reset timer when switching to a ringing response from
                // trying or session progress response
                startTimeoutJob(responseTimeoutAfterRingingResponseInterval);
                wasRingingResponse = true;
              }
            }
            if(log.isDebugEnabled()) {
                log.debug(toString(false) + " got provisional response: " + rsp.toShortString(true));
            }

            // Only responses received before COMPLETED reach the callbacks; a stray 1xx after a
            // final response is not reported.
            if(state.ordinal() < TransactionState.COMPLETED.ordinal()) {
                callbacks.response(this, rsp, ti);
            }
        } else if(scode >= 200 && scode <= 299) {
            // 2xx final response
            SavedInviteResponse savedRsp = getSavedInviteResponse(toTag);
            // Only the first 2xx for a given To tag is stored and reported; a 2xx with a different
            // To tag is stored and reported as well.
            if(savedRsp == null) {
                responsesTable.add(new SavedInviteResponse(toTag, rsp));
            }

            // terminate this transaction
            setState(TransactionState.TERMINATED, ClientSubstate.RECEIVE_OK);
            // Every 2xx, duplicate or not, leaves the transaction TERMINATED and unregistered; no
            // ACK is sent here for a 2xx.
            TransactionManager.removeTransaction(this);

            if(savedRsp == null) {
                if(log.isDebugEnabled()) {
                    log.debug(toString(false) + " got response 2xx (transaction terminated): " + rsp.toString());
                }

                callbacks.response(this, rsp, ti);
            } else {
                log.debug(toString(false) + " DUPLICATE 2xx response - ignored");
            }
        } else {
            // final non-2xx response
            TransactionState oldState = state;
            // The prior state, captured just above before setState, later decides whether this is
            // the first final response and should be reported. 401 and 407 share the RECEIVE_407
            // substate; other codes get RECEIVE_NON_OK.
            ClientSubstate substate = ClientSubstate.RECEIVE_NON_OK;
            switch(scode) {
                case 401 :
                case 407 :
                    substate = ClientSubstate.RECEIVE_407;
                    break;
            }

            setState(TransactionState.COMPLETED, substate);

            // Send ACK
            stopTimeoutJob();
            // A saved entry for this To tag means this final response was already acknowledged
            // once.
            SavedInviteResponse savedRsp = getSavedInviteResponse(toTag);

            if(savedRsp == null) {
                // send ACK
                savedRsp = new SavedInviteResponse(toTag, rsp);
                try {
                    savedRsp.ack = SipUtil.buildACK(initialRequest, rsp);
                    // On stream transports, or when useAlwaisContentLength is set, the ACK carries
                    // an explicit Content-Length.
                    if(initialRequestTI.isStream() || useAlwaisContentLength) {
                        savedRsp.ack.forceContentLength();
                    }
                    savedRsp.ackTI = initialRequestTI;
                } catch(SipException e) {
                    // If no ACK can be built, the transaction ends without calling back.
                    setState(TransactionState.TERMINATED, ClientSubstate.BUILD_ACK_ERROR);
                    TransactionManager.removeTransaction(this);
                    log.error(toString(false) + " can't build ack to 300-699 final response:" + e);
                    return;
                }

                // Stored so that later copies of this response reuse this ACK instead of building
                // another.
                responsesTable.add(savedRsp);

                TransportManager.sendMessage(savedRsp.ack, savedRsp.ackTI, TransportManager.CREATE);
                // For a status listed in transportErrorResponses, when searchRoundTransportInfo
                // returns true, the transaction is unregistered and reset and the INVITE is sent
                // again. It then returns without reporting this response; if restarting throws,
                // handling falls through to the normal completion below.
                if (arrayContains(transportErrorResponses, scode)
                    && searchRoundTransportInfo()) {

                    if (log.isDebugEnabled()) {
                        log.debug(toString(false) + "response: " + scode + " treated as transport error."
                    + "\nRebuild transaction with next remote address:" + initialRequestTI);
                    }
                    TransactionManager.removeTransaction(this);

                    resetState();
                    try {
                        startInitialRequestTransmission();
                        return;
                    } catch(Throwable e) {
                        log.error("Can't switch to next remote address", e);
                    }
                }


                // special handling for TCP - terminate transaction immediately
                if(initialRequestTI.isStream()) {
                    // Over a stream transport, the transaction ends as soon as the ACK is sent.
                    setState(TransactionState.TERMINATED, null);
                    TransactionManager.removeTransaction(this);
                } else {
                    // Otherwise it stays COMPLETED for liveAfterCompletedInterval (32000 ms by
                    // default), so repeated final responses are still acknowledged. The null check
                    // keeps a second removal job from starting.
                    if(removeTransactionJob == null) {
                        // terminate after Timer D
                        startRemoveTransactionJob(liveAfterCompletedInterval);
                    }
                }

                if(log.isDebugEnabled()) {
                    log.debug(toString(false) + " got 3xx-6xx response: " + rsp.toString());
                }

                // report only the first 3++ response
                if(oldState.ordinal() < TransactionState.COMPLETED.ordinal()) {
                    // Reported only when the transaction was not already COMPLETED. For example, a
                    // final response with a new To tag after an earlier one is acknowledged but
                    // not reported, and a repeat for a known To tag only gets its stored ACK
                    // resent.
                    callbacks.response(this, rsp, ti);
                }
            } else {
                // After first time 3++ response to client transaction - we must
                // send ack more response received, but report to usere only
                // one (the first) 3++ response.

                // to the same To tag
                TransportManager.sendMessage(savedRsp.ack, savedRsp.ackTI, TransportManager.CREATE);
            }
        }
    }

    /**
     * The cast holds for entries stored here, since both places in this class that add to
     * responsesTable add a SavedInviteResponse.
     */
    private SavedInviteResponse getSavedInviteResponse(String toTag) {
        return (SavedInviteResponse)getSavedResponse(toTag);
    }

    /**
     * Rejects any method but INVITE with IllegalArgumentException, then relies on
     * ClientTransaction.create returning a ClientInviteTransaction for an INVITE.
     */
    public static ClientInviteTransaction create(
    SipRequest req, TransportInfo reqTransportInfo,
    ClientTransactionCallbacks callbacks, boolean reusable, Object transactionData) throws SipException {
        String method = req.getMethod();
        if(!method.equals("INVITE")) {
            throw new IllegalArgumentException("Can't create client transaction for method " + method);
        }

        return (ClientInviteTransaction) ClientTransaction.create(req, reqTransportInfo, callbacks, reusable, transactionData);
    }

    public boolean isInviteTransaction() {
        return true;
    }
}
