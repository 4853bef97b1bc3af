/*
 * Runs the client side of a SIP transaction. create() checks the request and its transport, picks
 * the INVITE subclass or this class, and can start transmission at once.
 * startInitialRequestTransmission sends a clone of the start request with Via and Max-Forwards
 * filled in, registers it with TransactionManager under an id taken from that clone, and arms the
 * timeout and retransmission jobs. incomingMessage, transportError and timeoutCallback then move
 * the state from TRYING through PROCEEDING to COMPLETED or TERMINATED and report through the
 * callbacks object. After a transport error, a timeout with no response, or a final status listed
 * in transportErrorResponses, the transaction unregisters, resets and restarts on the next remote
 * address.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.MaxForwards;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Contain static preferences (defaultFirstRetransmissionTime. etc)
 * Add these methods:
 * start initial request transmission
 */
public class ClientTransaction extends Transaction {

    /**
     * Static defaults are read only by the instance field initializers below. The setters
     * therefore affect transactions constructed afterwards and leave existing ones unchanged.
     */
    static int FIRST_RETRANSMISSION_INTERVAL = 500;
    static int MAX_RETRANSMISSION_INTERVAL   = 4000;
    static int RESPONSE_TIMEOUT_INTERVAL     = 32000;

    /**
     * Timeout re-armed by incomingMessage when the first provisional response arrives, replacing
     * responseTimeoutInterval.
     */
    static int RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL = 50000;
    /**
     * Passed to startRemoveTransactionJob after the first final response when the transport is not
     * reliable.
     */
    static int LIVE_AFTER_COMPLETED_INTERVAL                 = 10000;
    /**
     * Extra wait in PROCEEDING after the first proceeding timeout, used only if a CANCEL was sent.
     * A value of zero or less makes that timeout terminate the transaction at once.
     */
    static int LIVE_AFTER_PROCEEDING_TIMEOUT                 = 15000;

    /**
     * Final status codes that are handled like a transport failure and trigger a retry on the next
     * address. When this is null, arrayContains returns false and no code qualifies.
     */
    static int[] transportErrorResponses;

    /**
     * One instance serves every CANCEL transaction that createCancelTransaction creates. It only
     * logs, and its preSend always returns true.
     */
    static CancelClientTransactionCallbacks cancelClientCallbacks
            = new CancelClientTransactionCallbacks();

    public static int getDefaultFirstRetransmissionInterval() {
        return FIRST_RETRANSMISSION_INTERVAL;
    }
    public static void setDefaultFirstRetransmissionInterval(int firstRetransmissionInterval) {
        FIRST_RETRANSMISSION_INTERVAL = firstRetransmissionInterval;
    }

    public static int getDefaultMaxRetransmissionInterval() {
        return MAX_RETRANSMISSION_INTERVAL;
    }
    public static void setDefaultMaxRetransmissionInterval(int maxRetransmissionInterval) {
        MAX_RETRANSMISSION_INTERVAL = maxRetransmissionInterval;
    }

    public static int getDefaultResponseTimeoutInterval() {
        return RESPONSE_TIMEOUT_INTERVAL;
    }
    public static void setDefaultResponseTimeoutInterval(int responseTimeoutInterval) {
        RESPONSE_TIMEOUT_INTERVAL = responseTimeoutInterval;
    }

    public static int getDefaultResponseTimeoutAfterTrying() {
        return RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL;
    }
    public static void setDefaultResponseTimeoutAfterTrying(
        int responseTimeoutAfterProvisionalResponseInterval) {
        RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL = responseTimeoutAfterProvisionalResponseInterval;
    }

    public static int getDefaultLiveAfterCompletedInterval() {
        return LIVE_AFTER_COMPLETED_INTERVAL;
    }
    public static void setDefaultLiveAfterCompletedInterval(int liveAfterCompletedInterval) {
        LIVE_AFTER_COMPLETED_INTERVAL = liveAfterCompletedInterval;
    }

    public static void setDefaultLiveAfterProceedingTimeout(int liveAfterProceedingTimeout) {
        LIVE_AFTER_PROCEEDING_TIMEOUT = liveAfterProceedingTimeout;
    }
    public static int getDefaultLiveAfterProceedingTimeout() {
        return LIVE_AFTER_PROCEEDING_TIMEOUT;
    }

    /**
     * The array is stored as given rather than copied, so later changes to its elements are seen
     * by arrayContains.
     */
    public static void setTransportErrorResponses(int[] transportErrorResponses) {
        ClientTransaction.transportErrorResponses = transportErrorResponses;
    }
    public static int[] getTransportErrorResponses() {
        return transportErrorResponses;
    }

    /**
     * Kept as the template for every (re)start. Each call to startInitialRequestTransmission works
     * on a fresh shallow clone held in initialRequest.
     */
    SipRequest startRequest;
    /**
     * Per-instance copies of the static defaults, taken at construction. setTimers and the setters
     * below change only this transaction.
     */
    int firstRetransmissionInterval       = FIRST_RETRANSMISSION_INTERVAL;
    int maxRetransmissionInterval         = MAX_RETRANSMISSION_INTERVAL;
    int responseTimeoutInterval           = RESPONSE_TIMEOUT_INTERVAL;
    int responseTimeoutAfterProvisionalResponseInterval = RESPONSE_TIMEOUT_AFTER_PROV_RESPONSE_INTERVAL;
    int liveAfterCompletedInterval        = LIVE_AFTER_COMPLETED_INTERVAL;
    int liveAfterProceedingTimeout        = LIVE_AFTER_PROCEEDING_TIMEOUT;

    /**
     * Moves from not ordered, to deferred until the first 1xx (WILL_BE_SEND), to sent once
     * createCancelTransaction runs.
     */
    CancelState cancelState = CancelState.CANCEL_HAS_NOT_ORDERED;

    /**
     * Address index and transport recorded by create(). They are passed to
     * searchRoundNextRemoteAddress as the starting point of the round over remote addresses.
     * startTransport becomes TCP when an oversized UDP request is switched.
     */
    int startAddressIndex;
    Transport startTransport;
    /**
     * Set by the first proceeding timeout, so the next timeout firing in PROCEEDING terminates the
     * transaction instead of reporting again.
     */
    boolean wasProceedingTimeout;

    /** Was any response message (maybe status 1xx) */
    boolean wasResponse;
    /**
     * True when the last successful address switch moved between an IPv6 address and a non-IPv6
     * one.
     */
    boolean changedIpType;

    // saved final responses, one per To tag
    List responsesTable = new ArrayList();

    /**
     * Must be non-null before startInitialRequestTransmission, which otherwise throws
     * IllegalStateException.
     */
    ClientTransactionCallbacks callbacks;

    public SipRequest getStartRequest() {
        return startRequest;
    }

    public boolean isChangedIpType() {
        return changedIpType;
    }

    /**
     * Returns to CREATED/INIT so that startInitialRequestTransmission's state check passes on a
     * restart. It clears the response and cancel bookkeeping but keeps the timer fields,
     * startAddressIndex and startTransport, so the address round continues from the same starting
     * point.
     */
    protected void resetState() {
        setState(TransactionState.CREATED, ClientSubstate.INIT);
        wasResponse = false;
        cancelState = CancelState.CANCEL_HAS_NOT_ORDERED;
        wasProceedingTimeout = false;
        responsesTable = new ArrayList();
    }

    public int getFirstRetransmissionInterval() {
        return firstRetransmissionInterval;
    }
    public void setFirstRetransmissionInterval(int firstRetransmissionInterval) {
        this.firstRetransmissionInterval = firstRetransmissionInterval;
    }

    public int getMaxRetransmissionInterval() {
        return maxRetransmissionInterval;
    }
    public void setMaxRetransmissionInterval(int maxRetransmissionInterval) {
        this.maxRetransmissionInterval = maxRetransmissionInterval;
    }

    public int getResponseTimeoutInterval() {
        return responseTimeoutInterval;
    }
    public void setResponseTimeoutInterval(int responseTimeoutInterval) {
        this.responseTimeoutInterval = responseTimeoutInterval;
    }

    public int getResponseTimeoutAfterTrying() {
        return responseTimeoutAfterProvisionalResponseInterval;
    }
    public void setResponseTimeoutAfterTrying(int responseTimeoutAfterProvisionalResponseInterval) {
        this.responseTimeoutAfterProvisionalResponseInterval = responseTimeoutAfterProvisionalResponseInterval;
    }

    public int getLiveAfterCompletedInterval() {
        return liveAfterCompletedInterval;
    }
    public void setLiveAfterCompletedInterval(int liveAfterCompletedInterval) {
        this.liveAfterCompletedInterval = liveAfterCompletedInterval;
    }

    public void setLiveAfterProceedingTimeout(int liveAfterProceedingTimeout) {
        this.liveAfterProceedingTimeout = liveAfterProceedingTimeout;
    }
    public int getLiveAfterProceedingTimeout() {
        return liveAfterProceedingTimeout;
    }

    /**
     * The cast requires a ClientTransaction parent, otherwise it throws ClassCastException. Only
     * the three post-send intervals are copied; the retransmission and initial response timeouts
     * stay as they were.
     */
    public void copyTimeoutsFrom(Transaction parent) {
        ClientTransaction p = (ClientTransaction)parent;
        liveAfterCompletedInterval = p.liveAfterCompletedInterval;
        liveAfterProceedingTimeout = p.liveAfterProceedingTimeout;
        responseTimeoutAfterProvisionalResponseInterval = p.responseTimeoutAfterProvisionalResponseInterval;
    }

    public boolean wasResponse() {
        return wasResponse;
    }

    /**
     * Sets five of the six per-instance intervals. liveAfterProceedingTimeout is left unchanged.
     */
    public void setTimers(    int firstRetransmissionInterval, int maxRetransmissionInterval
                            , int responseTimeoutInterval
                            , int responseTimeoutAfterProvisionalResponseInterval
                            , int liveAfterCompletedInterval               )
    {
        this.firstRetransmissionInterval = firstRetransmissionInterval;
        this.maxRetransmissionInterval = maxRetransmissionInterval;
        this.responseTimeoutInterval = responseTimeoutInterval;
        this.responseTimeoutAfterProvisionalResponseInterval = responseTimeoutAfterProvisionalResponseInterval;
        this.liveAfterCompletedInterval = liveAfterCompletedInterval;
    }

    public void setCallbacks(ClientTransactionCallbacks callbacks) {
        this.callbacks = callbacks;
    }
    public ClientTransactionCallbacks getCallbacks() {
        return callbacks;
    }

    public String toString() {
        return toString(true);
    }

    String toString(boolean detail) {
        return "client transaction "+super.toString(detail);
    }

    /**
     * On a stream transport, or when useAlwaisContentLength is set, a Content-Length header is
     * forced on initialRequest.
     */
    public ClientTransaction(SipRequest startRequest, TransportInfo requestTI
                                , ClientTransactionCallbacks callbacks) throws SipException
    {
        super(startRequest, null, requestTI);
        this.startRequest = startRequest;

        if (    initialRequestTI.isStream() ||
                useAlwaisContentLength
           )
        {
            initialRequest.forceContentLength();
        }

        this.callbacks = callbacks;
        // CREATED is the only state from which startInitialRequestTransmission proceeds.
        setState(TransactionState.CREATED, ClientSubstate.INIT);
    }

    /**
     * Sends the request and arms the timers. It requires state CREATED and non-null callbacks. If
     * preSend vetoes, it returns with nothing sent, no id and no registration, and the state stays
     * CREATED.
     */
    public synchronized void startInitialRequestTransmission() throws SipException {
        if( state != TransactionState.CREATED ) throw new SipException("state must be CREATED, not "+state.name());
        if( callbacks == null ) throw new IllegalStateException("Can't start initial request transmission without callbacks");

        // Header changes made below go to this clone, so startRequest stays unchanged and a
        // restart after an address switch clones it again.
        initialRequest = (SipRequest)startRequest.shallowClone();
        initialRequest.unlock();

        // Runs only when the UDP size check is enabled and the transport is UDP. For example, a
        // 1500-byte request exceeds 1300, so a TCP address is searched. If one is found, the
        // request goes over TCP and startTransport records that. If not, the request is still sent
        // over UDP.
        if( TransportManager.getCheckUdpMessageMaxSize() && initialRequestTI.isUDP() ) {
            int calculatedSize = TransportManager.calculateMessageSize(initialRequest);
            if( calculatedSize > 1300 ) {
                // try switch to TCP
                int oldAddressIndex = initialRequestTI.getCurrentAddressIndex();
                if( initialRequestTI.searchFirstUsableAddress(null, Transport.TCP) ) {
                    log.debug("message is too big ("+calculatedSize+") for UDP, use TCP transport");
                    startTransport = Transport.TCP;
                }
                else {
                    // A failed search may have moved the current index, so the address in use
                    // before the search is restored.
                    initialRequestTI.setCurrentAddressIndex(oldAddressIndex);
                    log.warn("message is too big ("+calculatedSize+") for UDP, but cannot use TCP transport");
                }
            }
        }
        if( !callbacks.preSend(this, initialRequest, initialRequestTI) ) {
            log.warn("preSend() returns false");
            return;
        }
        // Via and Max-Forwards are added only when absent. The request is unlocked before each
        // setHeader so it can be edited.
        if(!initialRequest.hasVia()) {
            initialRequest.unlock();
            Via via = TransportManager.getLocalVia(initialRequestTI);
            initialRequest.setHeader(via);
        }
        if(!initialRequest.hasMaxForwards()) {
            initialRequest.unlock();
            MaxForwards maxForwards = new MaxForwards(getDefaultMaxForwards());
            initialRequest.setHeader(maxForwards);
        }

        // It is absolutely necessary - because initialRequest is created from startRequest
        // and the client transaction id is used as KEY !!!
        initialRequest.regenerateIfNeed();

        // The id comes from the top Via branch of this clone, which is why the Via must be ensured
        // above. If an equal id is already registered, a SipException is thrown.
        setTransactionId(ClientTransactionId.create(initialRequest));
        if( TransactionManager.addTransaction(this) != null ) {
            throw new SipException("client transaction with the id, already exists:"+this);
        }

        // The transaction is registered and in TRYING before the send, so it is already in the
        // table when a response to this request comes back.
        setState(TransactionState.TRYING, ClientSubstate.SEND_REQUEST);
        initialRequestTI.setData(this);

        // The response timeout is armed before sending. If timeoutCallback fires while the state
        // is still CREATED or TRYING, it retries another address or reports responseTimeout.
        startTimeoutJob(responseTimeoutInterval);
        TransportManager.sendMessage(initialRequest, initialRequestTI, TransportManager.CREATE);

        // Retransmission is scheduled only on unreliable transports. INVITE passes a fixed 32000
        // and 7, while other methods pass maxRetransmissionInterval and 11.
        if( initialRequestTI.isNotReliable() ) {
            if( initialRequest.getMethod().equals("INVITE") ) {
                startTransmissionJob(initialRequest, initialRequestTI, firstRetransmissionInterval, 32000, 7);
            }
            else {
                startTransmissionJob(initialRequest, initialRequestTI, firstRetransmissionInterval, maxRetransmissionInterval, 11);
            }
        }
    }

    /**
     * Handles responses matched to this transaction; requests are logged and dropped. A 1xx
     * response may advance the state to PROCEEDING. A final response completes the transaction,
     * may restart it on another address, is stored per To tag, and is reported once.
     */
    public synchronized void incomingMessage(SipMessage sipMessage, TransportInfo messageTransportInfo)
        throws SipException
    {
        if( sipMessage instanceof SipRequest ) {
            log.error("ClientTransaction: incoming request is ignored !\nThe Request:"+sipMessage.toString());
            return;
        }

        SipResponse response = (SipResponse)sipMessage;
        int statusCode = response.getStatusCode();

        // Set by any response, including a 1xx. Once set, transportError and timeoutCallback stop
        // trying other addresses.
        wasResponse = true;

        if( statusCode >= 100 && statusCode < 200 ) {
            // Only the first 1xx, arriving in CREATED or TRYING, changes state and re-arms the
            // timeout with the provisional interval. A CANCEL deferred by sendCancel is sent at
            // this point.
            if( state.ordinal() <= TransactionState.TRYING.ordinal() ) {
                setState(TransactionState.PROCEEDING, ClientSubstate.RECEIVE_1xx);
                setTransmissionIntervalToMax();
                startTimeoutJob(responseTimeoutAfterProvisionalResponseInterval);
                if( cancelState == CancelState.CANCEL_WILL_BE_SEND ) createCancelTransaction();
            }

            if( log.isDebugEnabled() ) {
                log.debug(toString(false)+" got provisional response: "+response.toShortString(true));
            }
            // A 1xx that arrives after a final response is logged but not reported.
            if( state.ordinal() < TransactionState.COMPLETED.ordinal() )
                callbacks.response(this, response, messageTransportInfo);
            return;
        }

        // retransmitted final responses do not change the state and do not call the callback
        boolean isStateChanged = false;
        // Only the first final response changes state. The substate is chosen as follows: 200-299
        // gives RECEIVE_OK, 401 or 407 gives RECEIVE_407, and anything else gives RECEIVE_NON_OK.
        // For example, 486 gives RECEIVE_NON_OK.
        if( state.ordinal() < TransactionState.COMPLETED.ordinal() ) {
            isStateChanged = true;
            setState(TransactionState.COMPLETED,
                statusCode < 300 ?
                    ClientSubstate.RECEIVE_OK :
                    (statusCode == 401 || statusCode == 407 ?
                        ClientSubstate.RECEIVE_407 :
                        ClientSubstate.RECEIVE_NON_OK ));
        }

        // Both jobs are stopped for every final response, including retransmitted ones.
        stopTimeoutJob();
        stopTransmissionJob();

        // For example, if transportErrorResponses holds 503 and a 503 arrives while another
        // address remains, the transaction unregisters, resets and restarts, returning without a
        // callback. If the restart throws, handling falls through to the normal final-response
        // path below.
        if( arrayContains(transportErrorResponses, statusCode) ) {
            if( searchRoundTransportInfo() ) {
                if( log.isDebugEnabled() ) {
                    log.debug(toString(false)+"response: "+statusCode+" treated as transport error.\n"+
                        "Rebuild transaction with next remote address:"+initialRequestTI);
                }
                TransactionManager.removeTransaction(this);
                resetState();
                try {
                    startInitialRequestTransmission();
                    return;
                }
                catch(Throwable e) {
                    log.error("Can't switch to next remote address",e);
                }
            }
        }

        // At most one response is saved per To tag, and a null tag matches only a null tag. The
        // callback runs only when the tag is new and this response changed the state, so a later
        // response with a new tag is saved silently.
        String toTag = response.getTo().getTag();
        if( getSavedResponse(toTag) == null ) {
            responsesTable.add( new SavedResponse(toTag, response) );

            if( log.isDebugEnabled() ) {
                log.debug(toString()+"(callback) final response:\n"+response.toString());
            }
            if( isStateChanged ) callbacks.response(this, response, messageTransportInfo);
        }
        else {
            if( log.isDebugEnabled() ) {
                log.debug(toString()+"(callback already called) final response:\n"+response.toString());
            }
        }

        // On unreliable transports the transaction stays registered for
        // liveAfterCompletedInterval, so retransmitted final responses still reach it and are
        // absorbed above. On reliable transports it ends immediately.
        if( isStateChanged ) {
            if( initialRequestTI.isNotReliable() ) {
                startRemoveTransactionJob(liveAfterCompletedInterval);
            }
            else {
                setState(TransactionState.TERMINATED, null);
                TransactionManager.removeTransaction(this);
            }
        }
    }

    /**
     * Null-safe linear search. A null array contains nothing.
     */
    static boolean arrayContains(int[] array, int value) {
        if(array == null) return false;

        for(int i = 0; i < array.length; i++)
            if(array[i] == value)
                return true;
        return false;
    }

    /**
     * The transaction is terminated and unregistered first. A retry on the next address happens
     * only if no response was ever received. If the restart throws, the error is only logged and
     * callbacks.transportError is not called.
     */
    public void transportError(Throwable t) {
        setState(TransactionState.TERMINATED, ClientSubstate.TRANSPORT_ERROR);
        TransactionManager.removeTransaction(this);
        if( !wasResponse && searchRoundTransportInfo() ) {
            if( log.isDebugEnabled() ) {
                log.debug(toString(false)+"\n"+
                    "Rebuild transaction with next remote address:"+initialRequestTI);
            }
            resetState();
            try {
                startInitialRequestTransmission();
            }
            catch(Throwable ttt) {
                log.error("Can't switch to next remote address",ttt);
            }
        }
        else {
            log.error(toString(false)+" transport error");
            callbacks.transportError(this, t);
        }
    }

    /**
     * In CREATED or TRYING, it retries the next address or reports responseTimeout. In PROCEEDING,
     * the first firing reports proceedingTimeout, and a second firing terminates. In COMPLETED or
     * later, it does nothing. For example, with a CANCEL sent and the default of 15000, the
     * transaction waits 15000 more before terminating.
     */
    void timeoutCallback() {
        if( state.ordinal() <= TransactionState.TRYING.ordinal() ) {
            setState(TransactionState.TERMINATED, ClientSubstate.RESPONSE_TIMEOUT);
            TransactionManager.removeTransaction(this);

            if( !wasResponse && searchRoundTransportInfo() ) {
                if( log.isDebugEnabled() ) {
                    log.debug(toString(false)+"\n"+
                        "Rebuild transaction with next remote address: "+initialRequestTI);
                }
                resetState();
                try {
                    startInitialRequestTransmission();
                }
                catch(Throwable t) {
                    log.error("Can't switch to next remote address",t);
                }
            }
            else {
                if( log.isWarnEnabled() ) {
                    log.warn(toString(false)+" response timeout");
                }
                callbacks.responseTimeout(this);
            }
        }
        else if( state == TransactionState.PROCEEDING ) {
            if( wasProceedingTimeout == false ) {
                if( log.isWarnEnabled() ) {
                    log.warn(toString(false)+" - Proceeding timeout callback");
                }
                callbacks.proceedingTimeout(this);
                wasProceedingTimeout = true;
                if( cancelState == CancelState.CANCEL_HAS_SENT && liveAfterProceedingTimeout > 0 ) {
                    if( log.isDebugEnabled()  ) {
                        log.debug(toString(false)+
                            "wait in proceeding state additional "+liveAfterProceedingTimeout+"ms");
                    }
                    startTimeoutJob(liveAfterProceedingTimeout);
                }
                else {
                    if( log.isDebugEnabled()  ) {
                        log.debug(toString(false)+"CANCEL was not send - terminated immediately ");
                    }
                    setState(TransactionState.TERMINATED, ClientSubstate.PROCEEDING_TIMEOUT);
                    TransactionManager.removeTransaction(this);
                }
            }
            else {
                if( log.isDebugEnabled()  )
                    log.debug(toString(false)+"terminated after prolonged proceeding");
                setState(TransactionState.TERMINATED, ClientSubstate.PROCEEDING_TIMEOUT);
                TransactionManager.removeTransaction(this);
            }
        }
    }

    /**
     * ACK is rejected, and a non-null message from checkCurrentAddress becomes a SipException. The
     * start address index and transport are recorded before any transmission. With sendNow false,
     * the transaction stays in CREATED until startInitialRequestTransmission is called.
     */
    public static ClientTransaction create(SipRequest startRequest
            , TransportInfo requestTI, ClientTransactionCallbacks callbacks, boolean sendNow, Object userData)
        throws SipException
    {
        ClientTransaction tran;

        String method = startRequest.getMethod();
        if(method.equals("ACK"))
            throw new IllegalArgumentException("Can't create client transaction for method ACK");

        String errorMsg = requestTI.checkCurrentAddress();
        if( errorMsg != null ) throw new SipException(errorMsg);

        if(method.equals("INVITE"))
            tran = new ClientInviteTransaction(startRequest, requestTI, callbacks);
        else
            tran = new ClientTransaction(startRequest, requestTI, callbacks);

        tran.setUserData(userData);
        tran.startAddressIndex = requestTI.getCurrentAddressIndex();
        tran.startTransport = requestTI.getCurrentAddressTransport();
        if( sendNow ) tran.startInitialRequestTransmission();
        return tran;
    }

    /**
     * Returns the first entry whose tag equals toTag, with null matching null, or null if there is
     * none.
     */
    SavedResponse getSavedResponse(String toTag) {
        for(int i = 0, size = responsesTable.size(); i < size; i++) {
            SavedResponse saved = (SavedResponse)responsesTable.get(i);
            if( toTag != null ? toTag.equals(saved.toTag) : saved.toTag == null ) return saved;
        }
        return null;
    }

    public static class SavedResponse {
        public String toTag;
        public SipResponse finalResponse;

        public SavedResponse(String toTag, SipResponse finalResponse) {
            this.toTag = toTag;
            this.finalResponse = finalResponse;
        }
    }

    /**
     * prevTag may be null, which matches a final response that had no To tag.
     */
    public SipResponse getFinalResponse(String prevTag) {
        SavedResponse saved = getSavedResponse(prevTag);
        if( saved != null ) return saved.finalResponse;
        else return null;
    }

    /**
     * Returns the final responses in the order they were saved, one per distinct To tag.
     */
    public SipResponse[] getFinalResponses() {
        SipResponse[] responses = new SipResponse[responsesTable.size()];
        for(int i = 0; i < responses.length; i++)
            responses[i] = ((SavedResponse)responsesTable.get(i)).finalResponse;
        return responses;
    }

    /**
     * Acts only on the first call. Before PROCEEDING, the CANCEL is deferred until the first 1xx
     * in incomingMessage. At COMPLETED or later, nothing is sent. In PROCEEDING, the CANCEL
     * transaction is created now.
     */
    public synchronized void sendCancel() throws SipException {
        if( cancelState != CancelState.CANCEL_HAS_NOT_ORDERED ) return;

        if( state.ordinal() < TransactionState.PROCEEDING.ordinal() ) {
            cancelState = CancelState.CANCEL_WILL_BE_SEND;
            return;
        }
        if( state.ordinal() >= TransactionState.COMPLETED.ordinal() ) return;

        createCancelTransaction();
    }

    /**
     * The CANCEL is built from initialRequest, the request actually sent with its Via. The
     * transport info is cloned so that address switching in the CANCEL transaction does not move
     * this one's. The CANCEL is created with sendNow true.
     */
    protected void createCancelTransaction() throws SipException {
        cancelState = CancelState.CANCEL_HAS_SENT;
        SipRequest cReq = SipUtil.buildCancel(initialRequest, initialRequestTI.isStream());
        TransportInfo cTI = (TransportInfo)initialRequestTI.clone();
        ClientTransaction.create( cReq, cTI, cancelClientCallbacks, true, null);
    }

    /**
     * Moves initialRequestTI to the next remote address in the round that starts at
     * startAddressIndex/startTransport. It records whether the IP family changed, and clears
     * changedIpType when no address is left.
     */
    public synchronized boolean searchRoundTransportInfo() {
        boolean wasIPv6 = initialRequestTI.isCurrentAddressIPv6();
        if( !initialRequestTI.searchRoundNextRemoteAddress(startAddressIndex, startTransport) ) {
            changedIpType = false;
            return false;
        }
        changedIpType = initialRequestTI.isCurrentAddressIPv6() != wasIPv6;
        return true;
    }

    /**
     * Callbacks for CANCEL transactions: they only log, and preSend never vetoes.
     */
    static class CancelClientTransactionCallbacks implements ClientTransactionCallbacks {

        public void responseTimeout(ClientTransaction tran) {
            if( log.isInfoEnabled()  )
                log.info("CancelClientTransactionCallbacks: response timeout"+tran);
        }

        public void proceedingTimeout(ClientTransaction tran) {
            if( log.isInfoEnabled()  )
                log.info("CancelClientTransactionCallbacks: proceeding timeout"+tran);
        }

        public void transportError(ClientTransaction tran, Throwable t) {
            log.error("CancelClientTransactionCallbacks: transport error: "+t+" "+tran);
        }

        public void response(ClientTransaction tran, SipResponse response, TransportInfo ti) {
            if( log.isDebugEnabled()  )
                log.debug("CancelClientTransactionCallbacks: "+tran+" "+response);
        }

        public boolean preSend(ClientTransaction tran, SipRequest request, TransportInfo ti) {
            return true;
        }
    }

    enum CancelState {
        CANCEL_HAS_NOT_ORDERED,
        CANCEL_WILL_BE_SEND,
        CANCEL_HAS_SENT
    }

    public boolean isClientTransaction() {
        return true;
    }
    public boolean isServerTransaction() {
        return false;
    }
}
