package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.message.Allow;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.MinSE;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.RetryAfter;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SessionExpires;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.message.Warning;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerInviteTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transaction.TransactionState;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.TransmissionJob;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.PrackUtil;
import com.oblezo.sip.stack.util.ReferUtil;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dialog is itself the callback of its initial INVITE, its own re-INVITEs and its BYEs. That
 * is why response() must dispatch on the CSeq method, while UPDATE, PRACK, REFER and NOTIFY use
 * separate callback objects.
 */
public class Dialog extends AbstractDialog
        implements ServerInviteTransactionCallbacks, ClientTransactionCallbacks {

    /**
     * ACK-wait timer. startTimeoutJob arms it with 32000 ms after a 2xx is sent, and the ACK
     * handlers remove it. At most one exists, because startTimeoutJob stops the previous one
     * first.
     */
    DialogTimeoutJob timeoutJob;
    /**
     * Delayed removal from DialogManager, scheduled 10000 ms ahead by the close paths.
     * startRemoveDialogJob replaces any pending instance, so a second close path only moves the
     * deadline.
     */
    RemoveDialogJob removeDialogJob;
    /**
     * The INVITE transaction that created the dialog: a client transaction when isOpenAsClient is
     * set, a server transaction otherwise. It is replaced when the INVITE is resent after 401, 407
     * or 422. It is set to null after the 2xx or ACK step when cleanTransactions is on, and from
     * then on buildACK, getInitialAllows and close see no transaction.
     */
    Transaction initialTransaction;
    /**
     * Current re-INVITE transaction. It is a client transaction for one we sent and a server
     * transaction for one we received. Its kind decides whether sendReinviteACK or
     * sendReinviteResponse is accepted, and incomingCancel only matches against this reference.
     */
    Transaction reinviteTransaction;
    /**
     * Latest UPDATE transaction in either direction. Both sendUpdateRequest and
     * incomingWithinDialogUPDATE refuse a new UPDATE while this one is in a state before
     * COMPLETED.
     */
    Transaction updateTransaction;
    /**
     * Created on the first outgoing UPDATE and reused afterwards, including for the retry with
     * credentials built in its own response handler.
     */
    ClientTransactionCallbacks updateClientTransactionCallbacks;
    /**
     * Only one can run: startTransmissionJob throws while this is set, so stopTransmissionJob must
     * come first, as incomingInitialINVITE does.
     */
    TransmissionJob transmissionJob; // for 2xx
    ServerDialogCallbacks serverCallbacks;
    ClientDialogCallbacks clientCallbacks;
    /**
     * Receives terminated, re-INVITE and generic incomingMessage events for client and server
     * dialogs alike. The handlers call it without a null check, so startClientDialog and
     * fillServerDialog both insist that it is set.
     */
    OpenDialogCallbacks openCallbacks;
    /**
     * Set by fillClientDialog and cleared by fillServerDialog. It decides which side's tags and
     * transaction type apply, and whether incoming CANCEL and ACK are handled.
     */
    boolean isOpenAsClient;
    /**
     * Set when a re-INVITE that arrived outside OPEN has been handed to a DelayedInviteJob. After
     * that, such requests are processed at once: they are accepted in OPEN and answered 491 or 481
     * otherwise.
     */
    boolean delayedInvite;
    /**
     * Lines appended by addDebugLog and printed at the end of every toString. It stays null until
     * the first entry.
     */
    StringBuffer debugLog;
    /**
     * CSeq that an incoming ACK must carry. It is set from the initial INVITE on the server side
     * and from each re-INVITE accepted in OPEN. An ACK for a rejected re-INVITE therefore does not
     * match and is consumed with a warning.
     */
    long lastReceivedInviteCSeq;
    private static final Logger log = LoggerFactory.getLogger("Dialog");
    //
    private static boolean incomingRequestForking;
    /**
     * incomingRequestForking, declared just above, is passed to the DialogId built for an incoming
     * INVITE. outgoingRequestForking makes client dialogs enter the DialogManager table only once
     * a response carries a remote tag.
     */
    private static boolean outgoingRequestForking;

    /**
     * Shared by all dialogs and read at each use. When set, transaction references are set to null
     * after their final step, and any later getter or internal read of those fields sees null.
     */
    private static boolean cleanTransactions;

    //SessionTimer
    int curSE; //current session expires
    /**
     * Negotiated Min-SE in seconds; 0 means none yet. The client-side updates in
     * sessionTimer_clientReceiveOK and rebuildRequestWithSessionExpires keep the larger of the old
     * and new values. sessionTimer_serverSendOK overwrites it from the request.
     */
    int minSE = 0; //min session expires
    private static final int ABS_MIN_SESSION_TIMER = 90; // fixed min SE for session timer
    /**
     * True when this side sends the session refreshes. startSessionTimerJob then fires at half the
     * interval with the other half as leftover; otherwise it fires once at the full interval.
     */
    boolean lastRefresher;
    /**
     * CSeq of the last refresh sent by sessionTimerStartRefresher. While lastRefresher is set, a
     * final response with this CSeq is handled internally (automatic ACK, or a retry on 491) and
     * is not passed to openCallbacks.
     */
    long lastSessionTimerReinviteCSeq;
    /**
     * Pending session-timer job; stopSessionTimerJob removes it from SipTimer and sets it to null.
     */
    SessionTimerJob sessionTimerJob;
    //
    private static boolean defaultSupportedSessionTimer = true;
    /**
     * Each per-dialog setting below starts as a copy of its static default, taken when the object
     * is constructed. The instance setters change only this dialog.
     */
    boolean supportedSessionTimer = defaultSupportedSessionTimer;
    private static int defaultPreferredSE;
    /**
     * Session-Expires in seconds that this UA proposes. With 0, the first 2xx to an INVITE without
     * Session-Expires carries only Supported: timer, and a 2xx response without Session-Expires
     * stops the local timer.
     */
    int preferredSE = defaultPreferredSE;
    private static int defaultSupportedMinSE = 90; // default min session timer value
    /**
     * Lower bound in seconds for Min-SE values received in a 2xx or 422. Smaller values are raised
     * to it with a warning, e.g. a 422 with Min-SE 60 and a bound of 90 is treated as 90.
     */
    int supportedMinSE = defaultSupportedMinSE;
    private static boolean defaultClientUseMinSE;
    /**
     * When set, outgoing INVITE and UPDATE carry Min-SE equal to supportedMinSE as long as no
     * Min-SE has been negotiated yet.
     */
    boolean clientUseMinSE = defaultClientUseMinSE;
    private static boolean defaultServerPreferRefresherUAS;
    /**
     * When the first request has no refresher parameter, the server uses this as lastRefresher,
     * where true means this UAS refreshes.
     */
    boolean serverPreferRefresherUAS = defaultServerPreferRefresherUAS;
    private static boolean defaultClientUseRefresherUAC;
    /**
     * When set, the initial INVITE passes Boolean.FALSE as the SessionExpires refresher value;
     * otherwise it passes null.
     */
    boolean clientUseRefresherUAC = defaultClientUseRefresherUAC;
    //
    private static boolean defaultAllowUPDATE;
    /**
     * Whether this UA takes part in UPDATE. Default Allow lists then include UPDATE; when false,
     * an incoming UPDATE gets 488. Only with otherSideAllowUPDATE also set does
     * sessionTimerStartRefresher refresh by UPDATE.
     */
    boolean allowUPDATE = defaultAllowUPDATE;
    /**
     * Set once the peer's INVITE, or any 1xx or 2xx passed to setClientDialogEnv, lists UPDATE in
     * Allow. It is only ever set to true here, except through setOtherSideAllowUpdate.
     */
    boolean otherSideAllowUPDATE;
    //
    private static boolean defaultSupportedPRACK = true;
    /**
     * When set, fillClientDialog adds Supported: 100rel to the outgoing INVITE unless the caller
     * already listed it.
     */
    boolean supportedPRACK = defaultSupportedPRACK;
    /**
     * Opaque state created by PrackUtil for reliable provisional responses. When it is non-null,
     * sendResponse sends qualifying 1xx through PrackUtil.sendReliablePR and passes a later 2xx to
     * PrackUtil.checkIf2xxCanBeUsed first.
     */
    Object reliableProvRespData;
    private static final ServerDialogPRACKCallbacks defaultServerDialogPRACKCallbacks = new DefaultServerDialogPRACKCallbacks();
    /**
     * A no-op implementation by default, so reliable 1xx and PRACK handling are active. Set to
     * null, sendResponse does not create reliable state and incoming PRACK falls through to
     * openCallbacks.incomingMessage.
     */
    ServerDialogPRACKCallbacks serverPRACKCallbacks = defaultServerDialogPRACKCallbacks;
    //
    private static boolean defaultSendCancelOnResponseTimeout = true;
    /**
     * Used by responseTimeout: a CANCEL is sent for a timed-out INVITE only if some response had
     * already arrived and this flag is set.
     */
    boolean sendCancelOnResponseTimeout = defaultSendCancelOnResponseTimeout;
    //
    private static boolean defaultAutoSendPRACK = true;
    /**
     * When set, each 1xx carrying Require: 100rel is answered with a PRACK from
     * PrackUtil.buildPRACK, unless PrackUtil.doesPrackSend reports that one was already sent.
     */
    boolean autoSendPRACK = defaultAutoSendPRACK;
    //
    boolean remoteTargetRefreshDisabled = false;
    /**
     * remoteTargetRefreshDisabled, declared above, stops the Contact of re-INVITEs, re-INVITE 2xx
     * and UPDATE from replacing remoteTarget. When workWithDialogTableEnabled is false, every
     * DialogManager add and remove in this class is skipped, including the delayed removal jobs.
     */
    boolean workWithDialogTableEnabled = true;
    //request treatment
    public final static short TREATMENT_INVITE = 0x0001;
    /**
     * TREATMENT_ bits make up requestTreatmentMask. A set bit lets incomingWithinDialogRequest
     * handle that method itself, while a cleared bit leaves the request to
     * openCallbacks.incomingMessage. TREATMENT_REFER covers REFER, SUBSCRIBE and NOTIFY together.
     */
    public final static short TREATMENT_UPDATE = 0x0002;
    public final static short TREATMENT_ACK = 0x0004;
    public final static short TREATMENT_BYE = 0x0008;
    public final static short TREATMENT_CANCEL = 0x0010;
    public final static short TREATMENT_PRACK = 0x0020;
    public final static short TREATMENT_REFER = 0x0040;
    public final static short DEFAULT_TREATMENT = -1; // all bits set

    /**
     * Starts with every bit set, so all methods listed above are handled internally until
     * removeRequestTreatment clears some.
     */
    short requestTreatmentMask = DEFAULT_TREATMENT;
    /**
     * Status sent to a still-pending incoming INVITE when close() rejects it.
     */
    short closeStatusCode = 410; // 410 is "Gone"
    /**
     * Suppresses BYE. sendBYE also sets it once it has created a BYE, so each dialog sends at most
     * one BYE through sendBYE; the authentication retry in byeResponse does not pass through it.
     */
    boolean doNotSendBye = false;
    /**
     * Set by close(withEvent). After close, terminated is reported only while this is true, and
     * each path clears it before calling openCallbacks.terminated, so the event is reported once.
     */
    boolean useTerminatedCallbackWhenClose = false;
    //
    long remoteCSeq = -1;
    /**
     * -1 means unset for both remoteCSeq (above) and localCSeq. fillClientTransactionRequest then
     * takes the request's own CSeq, or 100 when it has none.
     */
    long localCSeq = -1;
    /**
     * Remote party as it appears in To of our requests. It is refreshed from each response's To by
     * setClientDialogEnv.
     */
    NameAddress remoteNA = null;
    /**
     * From/To parameters of the peer without the tag; setRemoteParams strips it because tags are
     * kept in dialogId.
     */
    Map<String, String> remoteParams = null;
    /**
     * Local party as used in From of our requests, and as To in responses on the server side.
     */
    NameAddress localNA = null;
    Map<String, String> localParams = null;
    /**
     * null when there is no Record-Route. Otherwise element 0 is the next hop, and its lr
     * parameter selects loose or strict routing in fillACK and fillClientTransactionRequest.
     */
    Route[] routeSet = null;
    /**
     * Optional BYE template; sendBYE builds a plain BYE and stores it here if none was set.
     */
    SipRequest userDefinedBYE = null;
    /**
     * Keeps challenge state so that later requests can reuse credentials and 401/407 answers can
     * be rebuilt with authorization.
     */
    AuthPass authPass = new AuthPass();
    /**
     * Remembers every ACK sent for a 2xx, keyed by CSeq, so that a response to INVITE arriving
     * later at the dialog gets the same ACK again.
     */
    ResendAckQueue resendAckQueue = new ResendAckQueue();

    /**
     * Instances come from createDialog and become usable only after fillClientDialog or
     * fillServerDialog.
     */
    protected Dialog() {
    }

    //
    public void addDebugLog(String str) {
        // The buffer is created lazily; each entry is prefixed with getWorkTime() divided by 1000,
        // so a work time of 12500 gives the prefix "12: ".
        if (debugLog == null) {
            debugLog = new StringBuffer();
        }
        long age = getWorkTime() / 1000;
        debugLog.append(age).append(": ");
        debugLog.append(str);
        debugLog.append('\n');
    }

    /**
     * Always reports the age; the log section is added only when at least one entry exists.
     */
    private String printDebugLog() {

        StringBuilder sb = new StringBuilder();
        long age = getWorkTime() / 1000;
        sb.append(" age=").append(age);
        if (debugLog != null && (debugLog.length() > 0)) {
            sb.append("\nlog:");
            sb.append(debugLog.toString());
        }
        return sb.toString();
    }

    /**
     * set default transaction treatment for this dialog; usual you should to use setRequestTreatment() instead
     *
     * @param flags One or more of TREATMENT_XXX
     */
    public void setRequestTreatment(short flags) {
        // ORs the flags in. Because the mask starts with every bit set, this only matters after an
        // earlier removeRequestTreatment.
        this.requestTreatmentMask |= flags;
    }

    /**
     * set default transaction treatment for this dialog; usual you should to use removeRequestTreatment() instead
     *
     * @param flags One or more of TREATMENT_XXX
     */
    public void removeRequestTreatment(short flags) {
        // Clears only the given bits; e.g. removeRequestTreatment(TREATMENT_BYE) makes an incoming
        // BYE skip the internal 200 and reach openCallbacks.incomingMessage.
        this.requestTreatmentMask &= (~flags);
    }

    private boolean isTreatment(short flag) {
        // True if any bit of flag is still set in the mask.
        return (flag & requestTreatmentMask) != 0;
    }

    /**
     * The static defaults below are read only when a Dialog is constructed; dialogs that already
     * exist keep their copies.
     */
    static public boolean getDefaultSupportedSessionTimer() {
        return defaultSupportedSessionTimer;
    }

    static public void setDefaultSupportedSessionTimer(boolean flag) {
        defaultSupportedSessionTimer = flag;
    }

    static public int getDefaultPreferredSessionExpires() {
        return defaultPreferredSE;
    }

    static public void setDefaultPreferredSessionExpires(int val) {

        defaultPreferredSE = val;
    }

    static public int getDefaultSupportedMinSE() {
        return defaultSupportedMinSE;
    }

    static public void setDefaultSupportedMinSE(int val) {

        defaultSupportedMinSE = val;
    }

    static public boolean getDefaultClientUseMinSE() {
        return defaultClientUseMinSE;
    }

    static public void setDefaultClientUseMinSE(boolean flag) {
        defaultClientUseMinSE = flag;
    }

    static public boolean getDefaultClientUseRefresherUAC() {
        return defaultClientUseRefresherUAC;
    }

    static public void setDefaultClientUseRefresherUAC(boolean flag) {
        defaultClientUseRefresherUAC = flag;
    }

    static public boolean getDefaultServerPreferRefresherUAS() {
        return defaultServerPreferRefresherUAS;
    }

    static public void setDefaultServerPreferRefresherUAS(boolean flag) {
        defaultServerPreferRefresherUAS = flag;
    }

    static public void setDefaultAllowUpdate(boolean flag) {
        defaultAllowUPDATE = flag;
    }

    static public boolean getDefaultAllowUpdate() {
        return defaultAllowUPDATE;
    }

    static public void setDefaultSupported100Rel(boolean flag) {
        defaultSupportedPRACK = flag;
    }

    static public boolean getDefaultSupported100Rel() {
        return defaultSupportedPRACK;
    }

    static public void setDefaultSendCancelOnResponseTimeout(boolean flag) {
        defaultSendCancelOnResponseTimeout = flag;
    }

    static public boolean getDefaultSendCancelOnResponseTimeout() {
        return defaultSendCancelOnResponseTimeout;
    }

    static public void setDefaultAutoSendPRACK(boolean flag) {
        defaultAutoSendPRACK = flag;
    }

    static public boolean getDefaultAutoSendPRACK() {
        return defaultAutoSendPRACK;
    }

    /**
     * Unlike the defaults above, cleanTransactions is read at each use, so changing it affects all
     * existing dialogs immediately.
     */
    static public boolean getCleanTransactions() {
        return cleanTransactions;
    }

    static public void setCleanTransactins(boolean flag) {
        cleanTransactions = flag;
    }

    /**
     * Read when fillServerDialog builds the DialogId of an incoming INVITE.
     */
    static public boolean getIncomingRequestForking() {
        return incomingRequestForking;
    }

    static public void setIncomingRequestForking(boolean flag) {
        incomingRequestForking = flag;
    }

    /**
     * Read in setClientDialogEnv each time a client dialog updates its dialog id.
     */
    static public boolean getOutgoingRequestForking() {
        return outgoingRequestForking;
    }

    static public void setOutgoingRequestForking(boolean flag) {
        outgoingRequestForking = flag;
    }

    public boolean getSupportedSessionTimer() {
        return this.supportedSessionTimer;
    }

    public void setSupportedSessionTimer(boolean flag) {
        this.supportedSessionTimer = flag;
    }

    public int getPreferredSessionExpires() {
        return this.preferredSE;
    }

    public void setPreferredSessionExpires(int val) {

        this.preferredSE = val;
    }

    public int getSupportedMinSE() {

        return this.supportedMinSE;
    }

    public void setSupportedMinSE(int val) {

        this.supportedMinSE = val;
    }

    public boolean getClientUseMinSE() {
        return this.clientUseMinSE;
    }

    public void setClientUseMinSE(boolean flag) {
        this.clientUseMinSE = flag;
    }

    public boolean getClientUseRefresherUAC() {
        return this.clientUseRefresherUAC;
    }

    public void setClientUseRefresherUAC(boolean flag) {
        this.clientUseRefresherUAC = flag;
    }

    public boolean getServerPreferRefresherUAS() {
        return this.serverPreferRefresherUAS;
    }

    public void setServerPreferRefresherUAS(boolean flag) {
        this.serverPreferRefresherUAS = flag;
    }

    public void setAllowUpdate(boolean flag) {
        this.allowUPDATE = flag;
    }

    public boolean getAllowUpdate() {
        return this.allowUPDATE;
    }

    public void setOtherSideAllowUpdate(boolean flag) {
        this.otherSideAllowUPDATE = flag;
    }

    public boolean getOtherSideAllowUpdate() {
        return this.otherSideAllowUPDATE;
    }

    public void setSupported100Rel(boolean flag) {
        this.supportedPRACK = flag;
    }

    public boolean getSupported100Rel() {
        return this.supportedPRACK;
    }

    public Object getReliablePRData() {
        return this.reliableProvRespData;
    }

    public void setReliablePRData(Object data) {
        this.reliableProvRespData = data;
    }

    public void setDoNotSendBYE(boolean doNotSendBye) {
        this.doNotSendBye = doNotSendBye;
    }

    public boolean getDoNotSendBYE() {
        return this.doNotSendBye;
    }

    public Transaction getInitialTransaction() {
        return this.initialTransaction;
    }

    public void setInitialTransaction(Transaction trn) {
        this.initialTransaction = trn;
    }

    public Transaction getReinviteTransaction() {
        return this.reinviteTransaction;
    }

    public Transaction getUpdateTransaction() {
        return this.updateTransaction;
    }

    public void setUpdateTransaction(Transaction trn) {
        this.updateTransaction = trn;
    }

    public void setReinviteTransaction(Transaction trn) {
        this.reinviteTransaction = trn;
    }

    /**
     * true returns the request of the re-INVITE transaction, false that of the UPDATE transaction.
     * The chosen transaction must be non-null, which does not hold after cleanTransactions
     * released it.
     */
    public SipRequest getReinviteOrUpdateRequest(boolean forReinviteOrUpdate) {
        if (forReinviteOrUpdate) {
            return getReinviteTransaction().getInitialRequest();
        }
        return getUpdateTransaction().getInitialRequest();
    }

    public NameAddress getRemoteNA() {
        return remoteNA;
    }

    public NameAddress getLocalNA() {
        return localNA;
    }

    public void setRemoteNA(NameAddress na) {
        remoteNA = na;
    }

    public void setLocalNA(NameAddress na) {
        localNA = na;
    }

    public Map<String, String> getRemoteParams() {
        return remoteParams;
    }

    public Map<String, String> getLocalParams() {
        return localParams;
    }

    public void setRemoteParams(Map<String, String> params) {
        // The map is stored as given and its tag entry is removed from that map, so callers pass a
        // clone such as getParametersClone().
        remoteParams = params;
        if (remoteParams != null) {
            params.remove("tag");
        }
    }

    public void setLocalParams(Map<String, String> params) {
        // Same rule as setRemoteParams: the given map loses its tag entry.
        localParams = params;
        if (localParams != null) {
            params.remove("tag");
        }
    }

    public void setLocalCSeq(long cseq) {
        localCSeq = cseq;
    }

    public void setRemoteSeq(long cseq) {
        remoteCSeq = cseq;
    }

    /**
     * Stored as a short and used as the status of the rejection that close() sends.
     */
    public void setCloseStatusCode(int code) {
        closeStatusCode = (short) code;
    }

    public int getCloseStatusCode() {
        return closeStatusCode;
    }

    /**
     * Last bodies and Content-Types seen in each direction; sessionTimerStartRefresher resends
     * lastLocalBody in refreshes.
     */
    byte[] lastLocalBody;
    String lastLocalContentType;
    byte[] lastRemoteBody;
    String lastRemoteContentType;

    public byte[] getLastLocalBody() {
        return lastLocalBody;
    }

    public String getLastLocalContentType() {
        return lastLocalContentType;
    }

    public byte[] getLastRemoteBody() {
        return lastRemoteBody;
    }

    public String getLastRemoteContentType() {
        return lastRemoteContentType;
    }

    public void saveLocalBody(SipMessage msg) {
        try {
            // Messages without a body leave the previous values in place. Any error is logged and
            // not thrown, so a bad body does not stop the message from being sent.
            byte[] body = msg.getBodyAsBytes();
            if (body != null) {
                lastLocalBody = body;
                lastLocalContentType = msg.getContentType().getBody();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            log.error("saveLocalBody", t);
        }
    }

    /**
     * Same rule as saveLocalBody for received messages: an empty body keeps the previous value and
     * errors are only logged.
     */
    private void saveRemoteBody(SipMessage msg) {
        try {
            byte[] body = msg.getBodyAsBytes();
            if (body != null) {
                lastRemoteBody = body;
                lastRemoteContentType = msg.getContentType().getBody();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            log.error("saveRemoteBody", t);
        }
    }
    // digest authentication 
    static boolean useSavedChallenges = true;

    /**
     * When set, fillClientTransactionRequest calls useLastAuthentications on each request it
     * fills, adding stored credentials before sending.
     */
    public static void setUseSavedChallenges(boolean flag) {
        useSavedChallenges = flag;
    }

    public static boolean getUseSavedChallenges() {
        return useSavedChallenges;
    }

    public void setSendCancelOnResponseTimeout(boolean flag) {
        sendCancelOnResponseTimeout = flag;
    }

    public boolean getSendCancelOnResponseTimeout() {
        return sendCancelOnResponseTimeout;
    }

    public void setAutoSendPRACK(boolean flag) {
        autoSendPRACK = flag;
    }

    public boolean getAutoSendPRACK() {
        return autoSendPRACK;
    }
    //----------------------------------------------------------- 
    //-- Static methods
    //-----------------------------------------------------------
    /**
     * Creates client dialog
     *
     * @param invite SipRequest
     * @param ti TransportInfo - to set outgoingReqTI in client invite transaction
     * @param callbacks Object
     * @param userData Object
     * @return Dialog
     */
    public static Dialog createClientDialog(SipRequest invite, TransportInfo ti, Object callbacks, Object userData,
            boolean startDialog) throws SipException {
        // With startDialog true the INVITE is sent at once. With false the dialog stays CREATED,
        // so callbacks can be changed before startClientDialog.
        return createDialog().fillClientDialog(invite, ti, callbacks, userData, startDialog);
    }

    /**
     * Creates server dialog
     *
     * @param invite SipRequest
     * @param callbacks Object
     * @param userData Object
     * @return Dialog
     */
    public static Dialog createServerDialog(ServerInviteTransaction invite, ServerDialogCallbacks callbacks, Object userData)
            throws SipException {
        // On success the dialog is OPENING and registered in DialogManager under an id built from
        // the INVITE.
        return createDialog().fillServerDialog(invite, callbacks, userData);
    }

    /**
     * Creates dialog object
     *
     * @return Dialog
     */
    public static Dialog createDialog() {
        // Returns an empty dialog; one of the fill methods must run before anything else is
        // called.
        return new Dialog();
    }

    /**
     * Создает UAC диалог
     *
     * @param invite SipRequest
     * @param ti TransportInfo
     * @param callbacks Object
     * @param userData Object
     * @return Dialog
     */
    public Dialog fillClientDialog(SipRequest invite, TransportInfo ti,
            Object callbacks, Object userData, boolean startDialog) throws SipException {
        // Settings are applied to the INVITE only where the caller left a header out, so an INVITE
        // prepared by hand keeps its Contact, Session-Expires, Allow and 100rel choices.
        isOpenAsClient = true;
        setUserData(userData);
        // Fails before anything is changed except isOpenAsClient and userData, when the transport
        // has no usable current address.
        String errStr = ti.checkCurrentAddress();
        if (errStr != null) {
            throw new SipException(errStr);
        }

        // A configured outbound proxy replaces the caller's transport both for the INVITE and for
        // the Contact's listen point.
        if (outboundProxy != null) {
            ti = outboundProxy;
        }
        // true takes the Contact user part from the From URI.
        if (!invite.hasContact()) {
            setLocalContact(invite, ti.getCurrentAddressListenPoint(), true);
        }

        // Adds session-timer headers unless the caller set Session-Expires. Min-SE goes in only
        // with clientUseMinSE, because 0 suppresses it in addSessionTimerToMessage, and a
        // preferredSE of 0 leaves out Session-Expires.
        if (supportedSessionTimer && !invite.hasSessionExpires()) {
            addSessionTimerToMessage(invite,
                    preferredSE,
                    (clientUseRefresherUAC) ? Boolean.FALSE : null,
                    (clientUseMinSE) ? supportedMinSE : 0);

        }

        // The default Allow list is added only if UPDATE is enabled and the caller gave none, so
        // that the peer learns about UPDATE.
        if ((!invite.hasAllow()) && allowUPDATE) {
            setDefaultAllows(invite, false);
        }

        // Adds Supported: 100rel unless it is already listed, so the peer may send reliable
        // provisional responses.
        if (supportedPRACK && !Supported.hasOption(invite.getSupported(), "100rel")) {
            invite.addHeader(new Supported("100rel"), false);
        }

        // create clientInviteTransaction
        ClientInviteTransaction trn = ClientInviteTransaction.create(invite, ti, null, false, null);
        // The transaction above is created without callbacks and is not yet transmitting.
        // trn.setCallbacks(this) below attaches the dialog, and startClientDialog starts the
        // transmission.
        initialTransaction = trn;
        //
        if (callbacks instanceof ClientDialogCallbacks) {
            // One callbacks object may implement several interfaces; each interface it matches is
            // registered separately.
            this.setClientDialogCallbacks((ClientDialogCallbacks) callbacks);
        }
        if (callbacks instanceof OpenDialogCallbacks) {
            this.setOpenDialogCallbacks((OpenDialogCallbacks) callbacks);
        }

        if (callbacks instanceof ClientReferCallbacks) {
            this.setClientReferCallbacks((ClientReferCallbacks) callbacks);
        }

        if (callbacks instanceof ClientPreSendCallback) {
            this.setClientPreSendCallback((ClientPreSendCallback) callbacks);
        }

        if (callbacks instanceof ClientAuthenticationCallbacks) {
            this.setClientAuthenticationCallbacks((ClientAuthenticationCallbacks) callbacks);
        }

        // fill - dialog env
        localCSeq = invite.getCSeq().getSequenceNumber();
        // Local CSeq starts at the INVITE's number and later in-dialog requests increment it. From
        // and To are split into name-address and tag-free parameters because
        // fillClientTransactionRequest rebuilds them for each request.
        From from = invite.getFrom();
        localNA = from.getNameAddress();
        setLocalParams(from.getParametersClone());
        //
        To to = invite.getTo();
        remoteNA = to.getNameAddress();
        setRemoteParams(to.getParametersClone());
        // Responses and timeouts of the INVITE now reach response(), responseTimeout and
        // transportError of this dialog.
        trn.setCallbacks(this);
        this.saveLocalBody(invite);

        // With startDialog false the caller must invoke startClientDialog later.
        if (startDialog) {
            startClientDialog();
        }

        return this;
    }

    /**
     * Sets dialog's server callbacks object
     *
     * @param serverCallbacks Object
     */
    public void setServerDialogCallbacks(ServerDialogCallbacks serverCallbacks) {
        this.serverCallbacks = serverCallbacks;
    }

    /**
     * Sets dialog's client callbacks object
     *
     * @param clientCallbacks Object
     */
    public void setClientDialogCallbacks(ClientDialogCallbacks clientCallbacks) {
        this.clientCallbacks = clientCallbacks;
    }

    /**
     * Sets dialog's open callbacks object
     *
     * @param openCallbacks OpenDialogCallbacks
     */
    public void setOpenDialogCallbacks(OpenDialogCallbacks openCallbacks) {
        this.openCallbacks = openCallbacks;
    }
    // client authentication callbacks
    ClientAuthenticationCallbacks clientAuthenticationCallback;

    /**
     * Callbacks that implement ClientAuthenticationCallbacks are registered here by both fill
     * methods; 401 and 407 retries happen only while this is non-null.
     */
    public void setClientAuthenticationCallbacks(ClientAuthenticationCallbacks callbacks) {
        clientAuthenticationCallback = callbacks;
    }

    // client pre-send callbacks
    ClientPreSendCallback clientPreSendCallback = defaultClientPreSendCallback;

    /**
     * preSend uses this only for INVITE and UPDATE transactions.
     */
    public void setClientPreSendCallback(ClientPreSendCallback callback) {
        clientPreSendCallback = callback;
    }

    /**
     * Default hook run before INVITE or UPDATE transmissions: it adds a Contact from the sending
     * listen point if the request has none.
     */
    static class DefaultClientPreSendCallback implements ClientPreSendCallback {

        // sets a default Contact headers
        public boolean preSend(Dialog dialog, ClientTransaction trn, SipRequest request, TransportInfo ti) {
            try {
                // A Contact set by the application or by fillClientTransactionRequest is left
                // unchanged.
                if (!request.hasContact()) {
                    dialog.setLocalContact(request, ti.getCurrentAddressListenPoint(), true);
                }
            } catch (Throwable t) {
                log.error("Can't set local contact", t);
            }

            // Returns true even when setting the Contact failed, so the request is still handed
            // on.
            return true;
        }
    }
    /**
     * One stateless instance shared by all dialogs.
     */
    private static final ClientPreSendCallback defaultClientPreSendCallback = new DefaultClientPreSendCallback();

    public ServerDialogCallbacks getServerDialogCallbacks() {
        return this.serverCallbacks;
    }

    /**
     * Gets dialog's client callback object.
     *
     * @return ClientDialogCallbacks
     */
    public ClientDialogCallbacks getClientDialogCallbacks() {
        return this.clientCallbacks;
    }

    public OpenDialogCallbacks getOpenDialogCallbacks() {
        return this.openCallbacks;
    }

    public ClientAuthenticationCallbacks getClientAuthenticationCallbacks() {
        return this.clientAuthenticationCallback;
    }

    /**
     * Starts dialog, after that dialog MUST be in EARLY or OPEN state
     *
     * @throws SipException
     */
    public void startClientDialog() throws SipException {
        // The first four checks run before the state change, so when one fails the dialog is still
        // CREATED.
        if (state != DialogState.CREATED) {
            throw new SipException("Illegal dialog state:" + state.name() + " for startClientDialog()");
        }
        if (!isOpenAsClient()) {
            throw new SipException("The dialog isn't opening as client");
        }
        if (this.clientCallbacks == null) {
            throw new SipException("Client dialog callbacks doesn't set");
        }
        if (this.openCallbacks == null) {
            throw new SipException("Open dialog callbacks doesn't set");
        }
        // OPENING selects inviteResponseInOpening for the coming responses.
        setState(DialogState.OPENING, DialogSubstate.INIT);

        // The transaction was built by fillClientDialog and replaced only by the 401/407/422
        // retry.
        ClientInviteTransaction trn = (ClientInviteTransaction) this.initialTransaction;
        if (trn == null) {
            throw new SipException("initial client transaction is null");
        }
        // transaction - must be created ! (in fillClientDialog)
        trn.startInitialRequestTransmission();
    }

    /**
     * Send ACK to 2xx response; After that dialog moves to OPEN state
     *
     * @param body byte[]
     * @param contentType String
     * @throws SipException
     */
    public void sendACK(byte[] body, String contentType) throws SipException {
        // Builds the ACK from the first final response of the INVITE transaction and sends it
        // through the other overload.
        sendACK(buildACK(body, contentType));
    }

    /**
     * Sends ACK to 2xx response. After that dialog moves to OPEN state.
     *
     * @param ack SipRequest
     * @throws SipException
     */
    public void sendACK(SipRequest ack) throws SipException {
        // Client-side ACK for a 2xx of the initial INVITE. The ACK is sent by the dialog, not the
        // transaction, and also re-sent for repeated 2xx through resendAckQueue.
        if (!isOpenAsClient()) {
            throw new SipException("Let call sendACK() only for client dialog");
        }
        ClientInviteTransaction trn = (ClientInviteTransaction) this.initialTransaction;
        if (trn == null) {
            throw new SipException("Let call sendACK() only after receiving 2xx");
        }
        if ((state != DialogState.OPENING) && (state != DialogState.EARLY)) {
            throw new SipException("sendACK works only in OPENING/EARLY state");
        }

        // The INVITE client transaction must already be TERMINATED, so the ACK never competes with
        // a transaction that is still active.
        if (trn.getState() != TransactionState.TERMINATED) {
            throw new SipException("illegal client transaction state:" + trn);
        }

        // ACK content can be null
        if (ack != null) {
            // Recorded before the request is checked, so the body of a caller ACK is kept even if
            // the checks below throw.
            saveLocalBody(ack);
        }

        SipRequest inviteRequest = trn.getInitialRequest();
        //
        SipRequest request;
        // A null ack means one is built from the first final response without a body.
        if (ack == null) {
            request = buildACK(null, null);
        } else {
            if (ack.getMethod().equals("ACK") == false) {
                throw new SipException("sendACK can send only method ACK !");
            }
            // A caller-built ACK must carry the To tag of a final response that the transaction
            // actually received, as looked up by trn.getFinalResponse(tag); forked 2xx can carry
            // different tags.
            String tag = ack.getTo().getTag();

            if (trn.getFinalResponse(tag) == null) {
                throw new SipException("ACK for no-existed OK with tag=" + tag);
            }
            request = ack;
            request.unlock();
            // Only when the caller gave no Via is the INVITE's top Via copied, with a new unique
            // branch, as the ACK starts a transaction of its own.
            if (request.hasVia() == false) {
                Via via = (Via) inviteRequest.getVia(true).clone();
                via.setBranch(TransportManager.generateUniqueBranch(null));
                request.setVia(via);
            }
        }

        // Sets Request-URI, Route headers, Require and Proxy-Require from the route set and the
        // INVITE.
        fillACK(request, inviteRequest);

        if (request.hasBody()) {
            saveLocalBody(request);
        }

        // Let's send ACK
        SipURL url = (routeSet == null)
                ? remoteTarget : routeSet[0].getNameAddress().getAddress();
        // The next hop is the first route when a route set exists, otherwise the remote target.
        // The address is picked with the INVITE's TransportInfo as reference; an outbound proxy
        // replaces both.
        TransportInfo ackTI;
        if (outboundProxy == null) {

            ackTI = TransportManager.getTI(url);
            ackTI.searchFirstUsableAddress(trn.getInitialRequestTI());
        } else {
            ackTI = outboundProxy;
        }

        // A predefined route from SipUserAgent is added as a Route header, and its address becomes
        // the next hop, even over the outbound proxy.
        if (SipUserAgent.hasPredefinedRoute()) {
            Route prevRoute = SipUserAgent.getPredefinedRoute();
            request.addHeader(prevRoute, true);
            ackTI = TransportManager.getTI(prevRoute.getNameAddress().getAddress());
            ackTI.searchFirstUsableAddress(trn.getInitialRequestTI());
        }

        // checkCurrentAddress returns an error text, or null when a usable address was chosen.
        if (ackTI.checkCurrentAddress() != null) {
            throw new SipException("Can't set listen points for ackTI: " + ackTI);
        }
        // Content-Length is forced over stream transports, which need it for framing, or when the
        // global option asks for it.
        if (ackTI.isStream() || Transaction.getUseAlwaisContentLength()) {
            request.forceContentLength();
        }

        ackTI.setData(this);
        setState(DialogState.OPEN, DialogSubstate.SEND_ACK);
        // Queued before sending so that a repeated 2xx with this CSeq, arriving in
        // incomingWithinDialogResponse, can be acknowledged again.
        resendAckQueue.add(request, ackTI);
        TransportManager.sendMessage(request, ackTI, TransportManager.CREATE);
        // After release, buildACK and getInitialAllows can no longer see the INVITE, and a later
        // sendACK call throws.
        if (cleanTransactions) {
            if (log.isDebugEnabled()) {
                log.debug("Released initial (client) transaction " + this.toString());
            }
            this.initialTransaction = null;
        }

    }

    /**
     * Build ACK to 2xx response
     *
     * @param body byte[]
     * @param contentType String
     * @throws SipException
     * @return SipRequest
     */
    public SipRequest buildACK(byte[] body, String contentType) throws SipException {
        if (!isOpenAsClient()) {
            throw new SipException("Call buildACK() for non-client dialog");
        }
        ClientInviteTransaction trn = (ClientInviteTransaction) this.initialTransaction;
        if (trn == null) {
            throw new SipException("Call buildACK() only after receiving 2xx");
        }

        // At least one final response must exist, because the ACK copies tags from the first one.
        if (trn.getFinalResponses().length == 0) {
            throw new SipException("Can't build ACK there isn't final responses");
        }

        // Uses the first final response, so with several forked 2xx the ACK follows the earliest.
        return buildACK(body, contentType, trn);
    }

    /**
     * Build ACK to 2xx response of the client reinvite transaction
     *
     * @param body byte[]
     * @param contentType String
     * @throws SipException
     * @return SipRequest
     */
    public SipRequest buildReinviteACK(byte[] body, String contentType) throws SipException {
        if (reinviteTransaction == null) {
            throw new SipException("Can't build reinvite ACK: reinviteTransaction is null");
        }
        // Only a re-INVITE we sent can be acknowledged by us; a received one is answered by
        // sendReinviteResponse.
        if (reinviteTransaction.isServerTransaction()) {
            throw new SipException("Can't build reinvite ACK: reinviteTransaction is server");
        }

        ClientInviteTransaction trn = (ClientInviteTransaction) this.reinviteTransaction;
        if (trn.getFinalResponses().length == 0) {
            throw new SipException("Can't build ACK there isn't final responses");
        }
        return buildACK(body, contentType, trn);
    }

    /**
     * SipUtil.buildACK derives the ACK from the INVITE and the first final response; the body is
     * attached only when given.
     */
    private SipRequest buildACK(byte[] body, String contentType, ClientInviteTransaction trn) throws SipException {
        // trn.getInitialRequest() => inviteRequest, final response = first
        SipRequest request = SipUtil.buildACK(trn.getInitialRequest(), trn.getFinalResponses()[0]);
        // ACK content can be null
        if (body != null) {
            request.setBody(body, contentType);
        }
        return request;

    }

    /**
     * Shared by sendACK and sendReinviteACK. It overwrites the Request-URI and routes, because the
     * ACK for a 2xx travels along the dialog's route set rather than the INVITE's path.
     */
    private void fillACK(SipRequest ack, SipRequest inviteRequest) throws SipException {
        ack.unlock();
        // for standard implementation: set request uri
        if (remoteTarget != null) {
            // Request-URI defaults to the remote target learned from the peer's Contact.
            ack.setRequestURL(remoteTarget);
        }
        // strict route handling
        if ((routeSet != null)
                && (routeSet[0].getNameAddress().getAddress().hasParameter("lr") == false)) {
            // Strict routing, where the first route lacks lr, puts that route's URI in the
            // Request-URI. Example: routes [A,B] without lr and target T give Request-URI A and
            // Route headers B then T.
            SipURL next = SipUtil.stripRouteToRequestURL(routeSet[0]);
            ack.setRequestURL(next);
        }

        // With loose routing the whole route set goes into Route headers and the Request-URI stays
        // the remote target.
        if (routeSet != null) {
            if (routeSet[0].getNameAddress().getAddress().hasParameter("lr")) { // loose-routing
                ack.setRoutes(routeSet);
            } else { // strict routing !( remoteTarget is last RecordRoute)
                // let's add Routes without first
                ack.removeRoutes();
                // Starts at index 1 because route 0 has already become the Request-URI.
                for (int i = 1; i < this.routeSet.length; i++) {
                    ack.addHeader(routeSet[i], false);
                }
                // let's last route to RequestURI
                Route route = new Route();
                route.setNameAddress(new NameAddress(remoteTarget));
                ack.addHeader(route, false);
            }
        }
        // add require/proxyRequire
        if (inviteRequest.hasRequire()) {
            // Require and Proxy-Require are copied from the INVITE, as for the INVITE itself.
            ack.setRequires(inviteRequest.getRequires());
        }
        if (inviteRequest.hasProxyRequire()) {
            ack.setProxyRequires(inviteRequest.getProxyRequires());
        }
    }

    /**
     * Server-side counterpart of fillClientDialog: it fills the dialog from an incoming INVITE
     * transaction, registers it, and leaves it OPENING for sendResponse.
     */
    public Dialog fillServerDialog(ServerInviteTransaction trn, ServerDialogCallbacks callbacks, Object userData)
            throws SipException {
        this.initialTransaction = trn;
        TransportInfo trnTI = trn.getInitialRequestTI();
        isOpenAsClient = false;
        setUserData(userData);
        this.serverCallbacks = callbacks;

        // InviteDialogCallbacks is extension of ServerDialogCallbacks
        if ((callbacks instanceof OpenDialogCallbacks) == false) {
            // initialTransaction, userData and serverCallbacks are already stored when this check
            // throws.
            throw new SipException("callbacks must implements ServerDialogCallbacks and OpenDialogCallbacks");
        }
        this.openCallbacks = (OpenDialogCallbacks) callbacks;
        //
        if (callbacks instanceof ClientReferCallbacks) {
            this.setClientReferCallbacks((ClientReferCallbacks) callbacks);
        }

        if (callbacks instanceof ClientAuthenticationCallbacks) {
            this.setClientAuthenticationCallbacks((ClientAuthenticationCallbacks) callbacks);
        }

        if (callbacks instanceof ClientPreSendCallback) {
            this.setClientPreSendCallback((ClientPreSendCallback) callbacks);
        }
        // in case server trn canceled local dialog will be closed
        trn.setCallbacks(this);
        // fill - dialog env
        SipRequest request = trn.getInitialRequest();

        // The remote CSeq and the CSeq an ACK must carry both start at the INVITE's number.
        remoteCSeq = request.getCSeq().getSequenceNumber();
        lastReceivedInviteCSeq = remoteCSeq; // for ack
        From from = request.getFrom();
        remoteNA = from.getNameAddress();
        setRemoteParams(from.getParametersClone());
        //
        To to = request.getTo();
        localNA = to.getNameAddress();
        setLocalParams(to.getParametersClone());

        // The transport and listen point on which the INVITE arrived are used later for the
        // Contact of responses.
        Transport tp = trnTI.getCurrentAddressTransport();

        ListenPoint lp = trnTI.getCurrentAddressListenPoint();
        // Without a listen point no Contact could be built for the responses.
        if (lp == null) {
            throw new SipException("fillServerDialog: " + tp.name() + " listenPoint isn't set in server transaction ");
        }

        // The peer's Contact becomes the target of our in-dialog requests; the From URI is a
        // fallback when Contact is missing.
        Contact contact = request.getContact(true);
        if (contact != null) {
            this.setRemoteTarget(contact.getNameAddress().getAddress());
        } else {
            log.error("incoming INVITE don't have Contact ! (used header From)" + request);
            this.setRemoteTarget(request.getFrom().getNameAddress().getAddress());
        }

        // The peer's Allow list decides whether UPDATE may be used for session refreshes.
        Allow[] allows = request.getAllows();
        if (Allow.hasMethod(allows, "UPDATE")) {
            otherSideAllowUPDATE = true;
        }

        // Keeps the offer body of the INVITE as the last remote body.
        saveRemoteBody(request);
        // This DialogId is built from the INVITE. sendResponse replaces it, through
        // setServerDialogEnv, with one built from the first response that introduces a To tag.
        dialogId = new DialogId(request, true, incomingRequestForking);
        if (workWithDialogTableEnabled) {
            // addDialog returns a dialog already registered under this id. Any non-null result
            // aborts creation, leaving the state unchanged.
            Dialog conflictDialog = (Dialog) DialogManager.addDialog(this, dialogId);
            if (conflictDialog != null) {
                throw new SipException("DialogManager can't add dialog, it's already added:" + this.toString());

            }
        }
        // OPENING allows sendResponse and close to act on the pending INVITE.
        setState(DialogState.OPENING, DialogSubstate.INIT);
        return this;

    }

    /**
     * Sets server dialog
     *
     * @param resp SipResponse
     * @param setDialogId boolean
     * @throws SipException
     */
    public void setServerDialogEnv(SipResponse resp, boolean setDialogId) throws SipException {
        // fill - dialog env (any 1xx,2xx)
        if (initialTransaction == null) {
            // Needs the INVITE transaction, which cleanTransactions may already have released
            // after a 2xx.
            throw new IllegalStateException("setServerDialogEnv initialTransaction is null");
        }

        SipRequest request = initialTransaction.getInitialRequest();

        // Record-Route of the INVITE builds the route set, and the same headers are echoed in the
        // response so that the peer can build its own route set.
        RecordRoute[] rrs = request.getRecordRoutes();
        // Filing routeSet
        if (rrs.length == 0) {
            routeSet = null;
        } else {
            // The response is unlocked before the Record-Route headers are written into it.
            routeSet = SipUtil.createRoutes(rrs, true);
            // Set route headers
            resp.unlock();
            resp.setRecordRoutes(rrs);
        }
        // Local name-address always follows the To of the response being sent.
        localNA = resp.getTo().getNameAddress();
        // With setDialogId false only the route set and local name-address are refreshed; tag,
        // DialogId and table entry stay as they are.
        if (setDialogId == false) {
            return;
        }
        setLocalParams(resp.getTo().getParametersClone());
        // The response now carries the local To tag, so the new DialogId is complete and is added
        // to the table.
        dialogId = new DialogId(resp, false);
        if (workWithDialogTableEnabled) {
            Dialog conflictDialog = (Dialog) DialogManager.addDialog(this, dialogId);
            if (conflictDialog != null) {
                throw new SipException("setServerDialogEnv: can't add dialog, it's already added:" + this.toString());
            }
        }
    }

    /**
     * A re-INVITE and its 2xx repeat the Allow list of the message that created the dialog, so
     * both sides keep seeing the same capabilities.
     */
    private void setReinviteAllows(SipMessage msg) throws SipException {
        // Falls back to the default list when no Allow is found or the initial transaction was
        // released.
        Allow[] al = getInitialAllows();
        if (al.length != 0) {
            msg.setAllow(al);

        } else {
            log.warn("no initial Allow, so use default");
            setDefaultAllows(msg, false);

        }

    }

    /**
     * Gets initial allows
     *
     * @return Allow[]
     */
    private Allow[] getInitialAllows() throws SipException {
        // Returns an empty array when the transaction was released by cleanTransactions or has no
        // final response yet.
        if (initialTransaction == null) {
            return new Allow[0];
        }

        SipMessage m;
        // As client this is our INVITE; as server it is our final response, since that carries our
        // own Allow list.
        if (this.isOpenAsClient) {
            m = this.initialTransaction.getInitialRequest();
        } else {
            m = ((ServerInviteTransaction) this.initialTransaction).getFinalResponse();
        }

        if (m == null) {
            return new Allow[0];
        }
        return m.getAllows();
    }

    // OPTIONS and BYE are not added for provisional responses
    private void setDefaultAllows(SipMessage msg, boolean provisional) throws SipException {
        // Headers are appended, not replaced. Example: a provisional response with allowUPDATE
        // gets INVITE, ACK, CANCEL and UPDATE; a final response also gets OPTIONS and BYE.
        msg.addHeader(new Allow("INVITE"), false);
        msg.addHeader(new Allow("ACK"), false);
        msg.addHeader(new Allow("CANCEL"), false);
        if (!provisional) {
            msg.addHeader(new Allow("OPTIONS"), false);
            msg.addHeader(new Allow("BYE"), false);
        }
        if (allowUPDATE) {
            msg.addHeader(new Allow("UPDATE"), false);
        }

    }

    /**
     * Send response to incoming INVITE
     *
     * @param msg SipResponse
     * @throws SipException
     */
    public void sendResponse(SipResponse msg) throws SipException {
        // Sends any answer to the initial INVITE. Provisional responses may move the dialog to
        // EARLY or go out reliably, failures end it, and a 2xx sets up the confirmed dialog and
        // waits for the ACK.
        if ((state != DialogState.OPENING) && (state != DialogState.EARLY)) {
            throw new SipException("Can't send response in dialog state: " + state.name());
        }

        if (!isOpenAsServer()) {
            throw new SipException("Can't send response, dialog did not open as server");
        }
        // The initial transaction must still be held; once cleanTransactions has released it after
        // a 2xx, this method throws.
        ServerInviteTransaction trn = (ServerInviteTransaction) initialTransaction;
        if (trn == null) {
            throw new SipException("Can't send response, initial transaction is null");
        }

        // The listen point of the INVITE's arrival is used for any Contact added below.
        TransportInfo trnTI = trn.getInitialRequestTI();
        ListenPoint lp = trnTI.getCurrentAddressListenPoint();

        int sc = msg.getStatusCode();
        boolean setDialogId = false;
        // The dialog id is rebuilt when it still lacks a local tag and this response introduces
        // one.
        if ((dialogId.hasLocalTag() == false) && msg.getTo().hasTag()) {
            setDialogId = true;
        }

        // Statuses below 200 never change the transaction to a final state, so they may be sent
        // repeatedly.
        if (sc < 200) { // 1xx

            // Statuses below 100 are passed straight to the transaction.
            if (sc < 100) {
                trn.sendResponse(msg);
                return;
            }

            if (!msg.hasAllow() && allowUPDATE) {
                setDefaultAllows(msg, true);
            }
            // The first 1xx above 100 in OPENING creates the early dialog: route set, local tag,
            // table entry, then EARLY. A 100 Trying does not.
            if ((state == DialogState.OPENING) && (sc > 100)) { // opening dialog
                setServerDialogEnv(msg, setDialogId); // note dialog must add to dialog table
                saveLocalBody(msg);
                setState(DialogState.EARLY, DialogSubstate.SEND_1XX);
            } else // sending 100 Trying or tag was set
            {
                // For a 100, or in EARLY, the environment is rebuilt only when this response
                // brings the first local tag.
                if (setDialogId) {
                    setServerDialogEnv(msg, true);
                    saveLocalBody(msg);
                }

            }

            // if 100rel is requires
            if ((sc == 183) || ((sc > 100) && Require.hasOption(msg.getRequires(), "100rel"))) {
                // This branch handles 183, or any 1xx above 100 carrying Require: 100rel. A
                // Contact is needed because the peer sends PRACK to it.
                if (!msg.hasContact()) {
                    setLocalContact(msg, lp, false);
                }
                SipRequest inviteRequest = trn.getInitialRequest();
                // Reliable sending is possible only if the INVITE announced 100rel in Supported or
                // Require.
                boolean requirePRACK = PrackUtil.hasSupported100rel(inviteRequest) || PrackUtil.hasRequire100rel(inviteRequest);

                // Reliable state is created on first need and only while serverPRACKCallbacks is
                // set. Once it exists, every later 1xx reaching this branch goes the reliable
                // path, even if the INVITE did not announce 100rel.
                if ((getReliablePRData() == null) && (serverPRACKCallbacks != null) && requirePRACK) {
                    setReliablePRData(PrackUtil.createServerUnackPR());
                }

                // Before sending, PRACK is added to Allow if missing. The default list is inserted
                // first when the message has no Allow at all.
                if (getReliablePRData() != null) {
                    boolean hasPRACKmethod = Allow.hasMethod(msg.getAllows(), "PRACK");
                    if (!msg.hasAllow()) {
                        setDefaultAllows(msg, true);
                    }

                    if (!hasPRACKmethod) {
                        msg.addHeader(new Allow("PRACK"), false);
                    }
                    // PrackUtil sends the response and tracks its acknowledgement instead of
                    // trn.sendResponse.
                    PrackUtil.sendReliablePR(this, msg);
                    return;
                }
            }

            // ordinal 1xx
            trn.sendResponse(msg);
            return;
        }

        // 2xx,3xx or greater
        msg.unlock();
        // Every final response echoes the INVITE's Record-Route headers.
        RecordRoute[] rrs = trn.getInitialRequest().getRecordRoutes();
        msg.setRecordRoutes(rrs);

        // 3xx and higher end the dialog. State and table removal happen before the response is
        // sent, so callbacks triggered by sending already see TERMINATED.
        if (!msg.isStatusCode2xx()) { // 3xx or greater

            setState(DialogState.TERMINATED, DialogSubstate.SEND_NON_OK);
            if (workWithDialogTableEnabled) {
                DialogManager.removeDialog(this);
            }
            trn.sendResponse(msg);

            return;
        }

        // 2xx OK must have tag
        if (msg.getTo().hasTag() == false) {
            throw new SipException("UAS opening dialog: 2xx response must have to-tag");
        }

        // With reliable provisional responses in use, PrackUtil.checkIf2xxCanBeUsed runs before
        // the 2xx may go out.
        if (getReliablePRData() != null) {
            PrackUtil.checkIf2xxCanBeUsed(this);
        }

        if (!msg.hasAllow() && allowUPDATE) {
            setDefaultAllows(msg, false);
        }

        // Sets the route set and local tag and registers the final DialogId; it throws if another
        // dialog already holds this id.
        setServerDialogEnv(msg, true);

        if (msg.hasContact() == false) {
            setLocalContact(msg, lp, false);
        }

        saveLocalBody(msg);
        // Adds Session-Expires, and possibly Require: timer, to the 2xx and starts the local
        // session timer; true marks the first OK of the dialog.
        if (supportedSessionTimer) {
            sessionTimer_serverSendOK(trn.getInitialRequest(), msg, true);
        }

        trn.sendResponse(msg);
        // over unreliable transport resend the 2xx until ACK
        TransportInfo ackTI = trn.getFinalResponseTI();
        // Retransmission of the 2xx uses TransmissionJob with an RTT of 500 ms, a cap of 4000 and
        // a total count of 11. The ACK handler stops it, and a repeated INVITE restarts it in
        // incomingInitialINVITE.
        if (ackTI.isNotReliable()) {
            ackTI.setData(this);
            startTransmissionJob(msg, ackTI, 500, 4000, 11);
        }

        // wait for the ACK
        startTimeoutJob(32000);
        // The dialog stays OPENING until the ACK arrives. After this release, code that reads
        // initialTransaction, such as getInitialAllows or close, sees null.
        if (cleanTransactions) {
            if (log.isDebugEnabled()) {
                log.debug("Released initial (server) transaction " + this.toString());
            }
            this.initialTransaction = null;
        }
        return;
    }
    //----------------------------------------------------------- 
    //-- dialog operations within state OPEN
    //-----------------------------------------------------------

    public void setUserDefinedBYE(SipRequest request) {
        // fillClientTransactionRequest overwrites From, To, CSeq, Call-ID, Request-URI and routes,
        // so only extra headers or a body in the template take effect.
        userDefinedBYE = request;
    }

    public SipRequest getUserDefinedBYE() {
        return userDefinedBYE;
    }

    public ClientInviteTransaction sendReinviteRequest(byte[] body, String contentType) throws SipException {
        // Starts the transmission at once.
        return sendReinviteRequest(body, contentType, true);
    }

    public ClientInviteTransaction sendReinviteRequest(byte[] body, String contentType, boolean startImmediately)
            throws SipException {
        // The request comes from buildReinviteRequest, which adds session-timer headers and the
        // initial Allow list.
        return sendReinviteRequest(buildReinviteRequest(body, contentType), startImmediately);

    }

    public ClientInviteTransaction sendReinviteRequest(SipRequest request, boolean startImmediately) throws SipException {
        if (state != DialogState.OPEN) {
            throw new SipException("Can't send reinvite in state:" + state.name());
        }

        if (request.hasBody()) {
            this.saveLocalBody(request);
        }

        // MODIFYING makes inviteResponseInModifying handle the answers. Incoming re-INVITEs are
        // delayed or refused with 491 meanwhile.
        setState(DialogState.MODIFYING, DialogSubstate.SEND_REINV);
        enableUpdateAuthentication();
        // The dialog is the callback, so answers come back through response() and inviteResponse.
        reinviteTransaction = createClientTransaction(request, this, startImmediately, null);
        return (ClientInviteTransaction) reinviteTransaction;
    }

    public SipRequest buildReinviteRequest(byte[] body, String contentType) throws SipException {
        SipRequest invite = new SipRequest();
        invite.setMethod("INVITE");
        if (supportedSessionTimer) {
            // Min-SE is set from supportedMinSE only when none was negotiated and clientUseMinSE
            // is set.
            if (minSE == 0 && clientUseMinSE) {
                minSE = supportedMinSE;
            }

            // The refresh keeps the current interval curSE. The refresher value is FALSE when this
            // side refreshes and TRUE otherwise.
            addSessionTimerToMessage(invite,
                    curSE,
                    (lastRefresher) ? Boolean.FALSE : Boolean.TRUE,
                    minSE);
        }

        if (body != null) {
            invite.setBody(body, contentType);
        }

        // Repeats the Allow list of the dialog-creating message.
        setReinviteAllows(invite); // add Allow
        return invite;
    }

    public void sendReinviteACK(byte[] body, String contentType) throws SipException {
        // Builds the ACK from the first final response of the re-INVITE transaction.
        sendReinviteACK(buildReinviteACK(body, contentType));

    }

    /**
     * Unlike sendACK, the ack must be non-null and is used without a To-tag check or an added Via;
     * the body-and-type overload builds a complete one.
     */
    public void sendReinviteACK(SipRequest ack) throws SipException {
        if (state != DialogState.MODIFYING) {
            throw new SipException(
                    "Can't send reinvite ACK in state:" + state.name());
        }
        if (reinviteTransaction == null) {
            throw new SipException("reinviteTransaction is null");
        }

        if (reinviteTransaction.isServerTransaction()) {
            throw new SipException("Can't send reinvite ACK for server reinvite transaction");
        }

        ClientInviteTransaction trn = (ClientInviteTransaction) this.reinviteTransaction;
        TransactionState trnState = trn.getState();

        // The ACK for a 2xx to a re-INVITE is sent only after that client transaction has reached
        // TERMINATED.
        if (trnState != TransactionState.TERMINATED) {
            throw new SipException(
                    "illegal reinvite client transaction state:" + trn + " to send ACK");
        }

        SipRequest inviteRequest = trn.getInitialRequest();

        // Same Request-URI and routing rules as the ACK for the initial INVITE.
        fillACK(ack, inviteRequest);
        if (ack.hasBody()) {
            this.saveLocalBody(ack);
        }

        SipURL url = (routeSet == null)
                ? remoteTarget
                : routeSet[0].getNameAddress().getAddress();

        TransportInfo ackTI;
        if (outboundProxy == null) {
            ackTI = TransportManager.getTI(url);
            ackTI.searchFirstUsableAddress(trn.getInitialRequestTI());
        } else {
            ackTI = outboundProxy;
        }

        if (SipUserAgent.hasPredefinedRoute()) {
            Route prevRoute = SipUserAgent.getPredefinedRoute();
            ack.addHeader(prevRoute, true);
            ackTI = TransportManager.getTI(prevRoute.getNameAddress().getAddress());
            ackTI.searchFirstUsableAddress(trn.getInitialRequestTI());
        }

        String errStr = ackTI.checkCurrentAddress();
        if (errStr != null) {
            throw new SipException(errStr);
        }

        if (ackTI.isStream() || Transaction.getUseAlwaisContentLength()) {
            ack.forceContentLength();
        }

        ackTI.setData(this);
        // The dialog returns to OPEN as the ACK is sent, and the ACK is kept for repeated 2xx.
        setState(DialogState.OPEN, DialogSubstate.SEND_REINV_ACK);
        resendAckQueue.add(ack, ackTI);
        TransportManager.sendMessage(ack, ackTI, TransportManager.CREATE);
        if (cleanTransactions) {
            if (log.isDebugEnabled()) {
                log.debug("Released reinvite (client) transaction " + this.toString());
            }
            reinviteTransaction = null;
        }

    }

    /**
     * Answers a re-INVITE received in MODIFYING: 1xx pass through unchanged, a failure returns the
     * dialog to OPEN, and a 2xx waits for the ACK with retransmission.
     */
    public void sendReinviteResponse(SipResponse msg) throws SipException {
        if (state != DialogState.MODIFYING) {
            throw new SipException("Can't send response to reinvite in state: " + state.name());
        }

        if (reinviteTransaction == null) {
            throw new SipException("reinvite transaction is null");
        }

        if (reinviteTransaction.isClientTransaction()) {
            throw new SipException("Can't send response to reinvite client transaction");
        }

        ServerInviteTransaction trn = (ServerInviteTransaction) this.reinviteTransaction;
        ListenPoint lp = trn.getInitialRequestTI().getCurrentAddressListenPoint();
        // Provisional answers leave the dialog in MODIFYING.
        if (msg.isStatusCode1xx()) {
            trn.sendResponse(msg);
            return;
        }

        // final response
        if (cleanTransactions) {
            // The field is released before sending; the local trn still holds the transaction for
            // the rest of this method.
            if (log.isDebugEnabled()) {
                log.debug("Released (server) reinvite transaction " + this.toString());
            }
            reinviteTransaction = null;
        }

        // A failed re-INVITE leaves the established session as it was, so the dialog goes back to
        // OPEN.
        if (!msg.isStatusCode2xx()) { // 3xx or greater

            setState(DialogState.OPEN, DialogSubstate.SEND_REINV_RESPONSE);

            trn.sendResponse(msg);

            return;
        }

        if (msg.getTo().hasTag() == false) {
            throw new SipException("reinvite response without to-tag");
        }
        if (msg.hasContact() == false) {
            setLocalContact(msg, lp, false);
        }

        SipRequest request = trn.getInitialRequest();
        saveLocalBody(msg);
        if (supportedSessionTimer) {
            sessionTimer_serverSendOK(request, msg, false);
        }

        // Allow in the 2xx repeats the initial list, as for outgoing re-INVITEs.
        setReinviteAllows(msg);

        trn.sendResponse(msg);
        // over unreliable transport resend the 2xx until ACK
        TransportInfo ackTI = trn.getFinalResponseTI();
        // Same retransmission and 32000 ms ACK wait as for the initial 2xx; incomingACKtoReINVITE
        // stops both.
        if (ackTI.isNotReliable()) {
            ackTI.setData(this);
            startTransmissionJob(msg, ackTI, 500, 4000, 11);
        }

        // wait for the ACK
        startTimeoutJob(32000);
        return;
    }

    public SipRequest buildUpdateRequest(byte[] body, String contentType) throws SipException {
        SipRequest request = new SipRequest();
        request.setMethod("UPDATE");
        if (supportedSessionTimer) {
            if (minSE == 0 && clientUseMinSE) {
                minSE = supportedMinSE;
            }

            addSessionTimerToMessage(request,
                    curSE,
                    (lastRefresher) ? Boolean.FALSE : Boolean.TRUE,
                    minSE);
        }

        if (body != null) {
            request.setBody(body, contentType);
        }

        return request;
    }

    /**
     * Builds an UPDATE with session-timer headers and the given body, then sends it.
     */
    public ClientTransaction sendUpdateRequest(byte[] body, String contentType, boolean startImmediately)
            throws SipException {
        return sendUpdateRequest(buildUpdateRequest(body, contentType), startImmediately);

    }

    /**
     * Sends update
     *
     * @param request SipRequest
     * @param startImmediately boolean
     * @throws SipException
     * @return ClientTransaction
     */
    public ClientTransaction sendUpdateRequest(SipRequest request, boolean startImmediately) throws SipException {
        // UPDATE is allowed in EARLY as well as OPEN, so it can change the session before the
        // INVITE is answered.
        if ((state != DialogState.OPEN) && (state != DialogState.EARLY)) {
            throw new SipException("Can't send update in state:" + state.name());
        }
        // States ordered before COMPLETED in TransactionState count as pending, and at most one
        // outgoing UPDATE may be pending.
        if ((updateTransaction != null) && (updateTransaction.getState().ordinal() < TransactionState.COMPLETED.ordinal())) {
            throw new SipException("Previous UPDATE isn't completed");
        }

        // Recorded before sending, so refreshes resend this body.
        saveLocalBody(request);
        enableUpdateAuthentication();
        // The callbacks object is created once and reused for every UPDATE of this dialog.
        if (updateClientTransactionCallbacks == null) {
            updateClientTransactionCallbacks = new UpdateClientTransactionCallbacks(this);
        }

        // enableUpdateAuthentication runs just before, so that fillClientTransactionRequest can
        // attach the saved credentials.
        updateTransaction = createClientTransaction(request, updateClientTransactionCallbacks, startImmediately, null);
        return (ClientTransaction) updateTransaction;
    }

    /**
     * Answers the received UPDATE held in updateTransaction; both provisional and final statuses
     * are accepted while it is still pending.
     */
    public void sendUpdateResponse(SipResponse msg) throws SipException {
        if (updateTransaction == null) {
            throw new SipException("No UPDATE transaction");
        }
        if (updateTransaction.isClientTransaction()) {
            throw new SipException("Can't send UPDATE response, isn't server transaction");
        }

        ServerTransaction trn = (ServerTransaction) updateTransaction;
        ListenPoint lp = trn.getInitialRequestTI().getCurrentAddressListenPoint();

        // final response
        if (trn.getState().ordinal() >= TransactionState.COMPLETED.ordinal()) {
            // Once a final answer was sent (COMPLETED or later), further responses are refused.
            throw new SipException("Update transaction: wrong state to send response:" + updateTransaction);
        }
        // A 2xx gets a Contact and its body becomes the last local body.
        if (msg.isStatusCode2xx()) {
            if (msg.hasContact() == false) {
                setLocalContact(msg, lp, false);
            }

            saveLocalBody(msg);
        }

        // A 2xx to an UPDATE carries session-timer headers and restarts the timer; false means it
        // is not the dialog's first OK.
        if (supportedSessionTimer && msg.isStatusCode2xx()) {
            SipRequest request = trn.getInitialRequest();
            sessionTimer_serverSendOK(request, msg, false);
        }

        trn.sendResponse(msg);

    }

    /**
     * Closes the dialog
     *
     * @param withEvent boolean - call terminated callback when closed
     */
    public void close(boolean withEvent) {
        // Reacts to each state so that no transaction is left pending. closeCalled makes repeated
        // calls return at once, and withEvent decides whether openCallbacks.terminated is still
        // reported.
        if (closeCalled == true) {
            return; // already closed
        }

        // Set before acting, so response handlers running later see that the application no longer
        // wants the dialog and send ACK and BYE on their own.
        closeCalled = true;
        useTerminatedCallbackWhenClose = withEvent;
        switch (state) {
            // Nothing was sent yet, so the dialog just stops its jobs and reports at once if an
            // event is wanted.
            case CREATED: // by API
                setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
                clean();
                if (workWithDialogTableEnabled) {
                    DialogManager.removeDialog(this);
                }
                if (useTerminatedCallbackWhenClose) {
                    useTerminatedCallbackWhenClose = false;
                    openCallbacks.terminated(this, DialogSubstate.CALLED_CLOSE, null, null);
                }
                break;
            // A pending incoming INVITE is rejected with closeStatusCode and a pending outgoing
            // one is cancelled. Removal from the table waits 10000 ms, so that a late 2xx still
            // reaches inviteOkResponseInOpening, which acknowledges it and sends BYE.
            case OPENING:
            case EARLY:
                if (initialTransaction != null) {
                    if (initialTransaction.isServerTransaction()) {
                        closeDialogWithActiveServerTransaction((ServerInviteTransaction) initialTransaction);
                    } else {
                        closeDialogWithActiveClientTransaction((ClientInviteTransaction) initialTransaction);
                    }
                }
                if (workWithDialogTableEnabled) {
                    startRemoveDialogJob(10 * 1000);
                }

                break;
            // In OPEN a BYE ends the dialog and the entry is removed at once. With withEvent,
            // terminated is reported when the BYE is answered or times out.
            case OPEN:
                sendBYE();
                setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
                if (workWithDialogTableEnabled) {
                    DialogManager.removeDialog(this);
                }
                break;
            // A pending re-INVITE is rejected or cancelled first. The BYE follows and the entry is
            // removed after 10000 ms.
            case MODIFYING:
                if (reinviteTransaction != null) {
                    if (reinviteTransaction.isServerTransaction()) {
                        closeDialogWithActiveServerTransaction((ServerInviteTransaction) reinviteTransaction);
                    } else {
                        closeDialogWithActiveClientTransaction((ClientInviteTransaction) reinviteTransaction);
                    }
                }
                sendBYE();
                if (workWithDialogTableEnabled) {
                    startRemoveDialogJob(10 * 1000);
                }
                break;

            // Already ended: only the table entry is dropped.
            case TERMINATED:
                if (workWithDialogTableEnabled) {
                    DialogManager.removeDialog(this);
                }
                break;
        }
    }

    /**
     * Closes around a received INVITE or re-INVITE that has not completed.
     */
    private void closeDialogWithActiveServerTransaction(ServerInviteTransaction trn) {
        TransactionState state = trn.getState();
        // PROCEEDING means no final response was sent yet, so the request is rejected with
        // closeStatusCode (410 unless changed).
        if (state == TransactionState.PROCEEDING) {
            try {
                SipRequest request = trn.getInitialRequest();
                // The local tag is used when one exists, so that the rejection matches any early
                // dialog the peer already knows.
                String localTag = (this.dialogId != null) ? dialogId.getLocalTag() : null;

                SipResponse response = SipUtil.createResponse(request, closeStatusCode,
                        null, localTag);
                trn.sendResponse(response); // trn- in termintated State

                if (useTerminatedCallbackWhenClose) {
                    useTerminatedCallbackWhenClose = false;
                    openCallbacks.terminated(this, DialogSubstate.SEND_NON_OK, null, null);
                }

            } catch (SipException ex) {
                log.error("Can't send 'Gone' response", ex);

            }

        } else if (trn.getState() == TransactionState.TERMINATED) {
            // TERMINATED here follows a 2xx, so the session exists and needs BYE. Other states do
            // nothing.
            sendBYE();
        }
    }

    private void closeDialogWithActiveClientTransaction(ClientInviteTransaction trn) {
        TransactionState state = trn.getState();
        // States up to PROCEEDING, in TransactionState order, are still waiting for a final
        // answer, so CANCEL is sent. COMPLETED does nothing here.
        if (state.ordinal() <= TransactionState.PROCEEDING.ordinal()) { // calling- trying, proceeding
            try {
                trn.sendCancel();
            } catch (SipException se) {
                log.error("try to send CANCEL failed:", se);

            }
        } else if (state == TransactionState.TERMINATED) {
            try {
                // TERMINATED follows a 2xx that the application has not acknowledged, so the
                // dialog sends the matching ACK before the BYE.
                if (this.state == DialogState.MODIFYING) {
                    sendReinviteACK(null, null);
                } else if ((this.state == DialogState.OPENING) || (this.state == DialogState.EARLY)) {
                    sendACK(null, null);
                }

                sendBYE();
                setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
                if (workWithDialogTableEnabled) {
                    startRemoveDialogJob(10 * 1000);
                }

            } catch (SipException se) {
                log.error("close: send ACK, BYE", se);
            }
        }
        // Reported even when CANCEL or ACK failed, so the application learns about the close.
        if (useTerminatedCallbackWhenClose) {
            useTerminatedCallbackWhenClose = false;
            openCallbacks.terminated(this, DialogSubstate.CALLED_CLOSE, null, null);
        }

    }

    /**
     * send BYE, work in states: EARLY, OPEN, MODIFIED can change state
     */
    private void sendBYE() {
        // Builds a BYE and sends it in a client transaction whose callback is this dialog.
        if (doNotSendBye) {
            return;
        }

        // Only EARLY, OPEN and MODIFYING send. In CREATED, OPENING or TERMINATED nothing is sent,
        // which is why timeoutCallback switches to OPEN first.
        if ((state == DialogState.EARLY) || (state == DialogState.OPEN) || (state == DialogState.MODIFYING)) {
            doNotSendBye = true; // To prevent cycling (sendBYE/incomingBYE;dialogClosed()/close())
            try {
                // The BYE created here is kept in userDefinedBYE; a template set earlier is
                // unlocked so fillClientTransactionRequest can rewrite it.
                if (userDefinedBYE == null) {
                    SipRequest bye = new SipRequest();
                    bye.setMethod("BYE");
                    userDefinedBYE = bye;
                } else {
                    userDefinedBYE.unlock();
                }

                enableUpdateAuthentication();
                // Answers reach byeResponse through response(), and timeouts reach responseTimeout
                // in TERMINATED.
                createClientTransaction(userDefinedBYE, this, null);
            } catch (SipException se) {
                log.error("Can't create client BYE transaction within the dialog", se);
            }
        }
    }

    /**
     * no changes to dialog state
     *
     * @param request SipRequest
     * @return TransportInfo to send
     */
    public TransportInfo fillClientTransactionRequest(SipRequest request) throws SipException {
        // Common filler for every request built by createClientTransaction or
        // createReferClientTransaction. It returns the TransportInfo of the next hop, and
        // increments localCSeq as a side effect.
        String method = request.getMethod();
        if (method == null) {
            throw new SipException("Please set method for the request");
        }

        // BYE is also allowed after TERMINATED, because close paths change state around the BYE
        // and byeResponse retries it with credentials.
        if ((state == DialogState.OPEN)
                || (state == DialogState.EARLY)
                || (state == DialogState.MODIFYING)
                || ((state == DialogState.TERMINATED) && method.equals("BYE"))) {
        } else {
            throw new SipException(
                    "Can't fill client transaction request within dialog in state:" + state.name());
        }

        request.unlock();

        // From and To are rebuilt on each call from the stored name-addresses and tag-free
        // parameters, with the dialog tags added when known.
        From from = new From(localNA, localParams);
        To to = new To(remoteNA, remoteParams);
        if (dialogId.hasLocalTag()) {
            from.setTag(dialogId.getLocalTag());
        }

        if (dialogId.hasRemoteTag()) {
            to.setTag(dialogId.getRemoteTag());
        }
        request.setFrom(from);
        request.setTo(to);

        // Example: localCSeq 5 gives the request CSeq 6. When localCSeq is unset (-1), the
        // request's own CSeq is used, or 100 when it has none.
        if (localCSeq != -1) {
            localCSeq++;
        } else {
            CSeq cseq = request.getCSeq();
            if (cseq != null) { // use orignal CSeq
                localCSeq = cseq.getSequenceNumber();
            } else {
                localCSeq = 100;
            }
        }
        // The CSeq method is taken from the request, and the Call-ID from the dialog id.
        request.setCSeq(new CSeq(localCSeq, method));
        request.setCallId(getDialogId().getCallId());

        SipURL nextHopUrl;
        // With no route set, the remote target is both Request-URI and next hop; without it the
        // request cannot be addressed.
        if (routeSet == null) {
            if (remoteTarget == null) {
                throw new SipException("fillClientTransactionRequest: remoteTarget is null");
            }
            request.setRequestURL(remoteTarget);
            nextHopUrl = remoteTarget;

        } else {
            // Loose routing keeps the target as Request-URI and sends to the first route.
            if (routeSet[0].getNameAddress().getAddress().hasParameter("lr")) { // loose-routing
                request.setRequestURL(remoteTarget);
                request.setRoutes(routeSet);
                nextHopUrl = routeSet[0].getNameAddress().getAddress();
            } else { // strict routing ( remoteTarget is last RecordRoute)
                // Strict routing sends to the first route placed in the Request-URI, with the
                // remaining routes and the target as Route headers, as in fillACK.
                nextHopUrl = SipUtil.stripRouteToRequestURL(routeSet[0]);
                request.setRequestURL(nextHopUrl);
                // let's add Routes without first
                request.removeRoutes();
                for (int i = 1; i < this.routeSet.length; i++) {
                    request.addHeader(routeSet[i], false);
                }
                // let's last route to RequestURI
                Route route = new Route();
                route.setNameAddress(new NameAddress(remoteTarget));
                request.addHeader(route, false);
            }
        }
        // An outbound proxy replaces the next hop's transport.
        TransportInfo requestTI;
        if (outboundProxy == null) {
            requestTI = TransportManager.getTI(nextHopUrl);
        } else {
            requestTI = outboundProxy;
        }

        // BYE gets no Contact; other methods get one from the sending listen point when they have
        // none.
        if ((method.equals("BYE") == false) && (request.hasContact() == false)) {
            setLocalContact(request, requestTI.getCurrentAddressListenPoint(), true);
        }

        // Saved challenges are answered in advance, so that a request does not first have to be
        // rejected with 401 or 407.
        if (useSavedChallenges) {
            useLastAuthentications(request);
        }

        return requestTI;
    }

    /**
     * Creates client transaction using setting callbacks and starts immediatly
     *
     * @param request SipRequest
     * @param callbacks ClientTransactionCallbacks
     * @param userData Object
     * @throws SipException
     * @return ClientTransaction
     */
    public ClientTransaction createClientTransaction(SipRequest request, ClientTransactionCallbacks callbacks, Object userData)
            throws SipException {
        return createClientTransaction(request, callbacks, true, userData);
    }

    public ClientTransaction createClientTransaction(SipRequest request, ClientTransactionCallbacks callbacks,
            boolean startImmediately, Object userData)
            throws SipException {

        // The request is completed before the transaction exists, so a fill error throws without
        // creating a transaction.
        TransportInfo requestTI = fillClientTransactionRequest(request);
        return ClientTransaction.create(request, requestTI, callbacks, startImmediately, userData);
    }
    //----------------------------------------------------------- 
    //-- Refer
    //-----------------------------------------------------------
    ClientReferCallbacks clientReferCallbacks;
    /**
     * serverReferCallbacks, when set, makes REFER and SUBSCRIBE for refer be handled here; without
     * it they fall through to openCallbacks.incomingMessage.
     */
    ServerReferCallbacks serverReferCallbacks;
    //
    ClientTransactionCallbacks referClientTransactionCallbacks;

    public void setClientReferCallbacks(ClientReferCallbacks callbacks) {
        this.clientReferCallbacks = callbacks;

    }

    public ClientTransaction createReferClientTransaction(SipRequest request, boolean startTimediataly) throws SipException {
        // After close() this returns null instead of throwing, so the caller must test for null.
        if (closeCalled) {
            log.warn("sendRefer dialog is closed");
            return null;
        }
        if (clientReferCallbacks == null) {
            throw new SipException("ClientReferCallbacks doesn't set");
        }

        // The REFER callbacks object is created on first use and reused afterwards, including by
        // sendReferUnsubscribe.
        if (referClientTransactionCallbacks == null) {
            referClientTransactionCallbacks = new ReferClientTransactionCallbacks(this);
        }
        TransportInfo requestTI = fillClientTransactionRequest(request);
        enableUpdateAuthentication();
        return ClientTransaction.create(request, requestTI, referClientTransactionCallbacks, startTimediataly, null);
    }

    /**
     * Ends a refer subscription: a SUBSCRIBE with Event: refer, the given id parameter if any, and
     * Expires 0.
     */
    public void sendReferUnsubscribe(String referId) throws SipException {
        if ((state != DialogState.OPEN) || closeCalled) {
            throw new SipException("sendReferUnsubscribe() - illegal state:" + state.name()
                    + " or closeCalled:" + closeCalled);
        }
        SipRequest request = new SipRequest();
        request.setMethod("SUBSCRIBE");
        Event ev = new Event();
        ev.setEventType("refer");
        if (referId != null) {
            ev.setParameter("id", referId);
        }
        request.setEvent(ev);
        // Expires 0 asks the peer to stop its NOTIFYs; the peer side of this class reports it with
        // referStopToSendNotify.
        request.setExpires(new Expires(0L));
        createClientTransaction(request, referClientTransactionCallbacks, null);
    }

    public void setServerReferCallbacks(ServerReferCallbacks callbacks) {
        this.serverReferCallbacks = callbacks;
    }

    /**
     * Reports refer progress to the peer as a NOTIFY with a message/sipfrag body and the given
     * Subscription-State, allowed in OPEN or MODIFYING.
     */
    public void sendNotify(String referId, String subscriptionState, String sipFrag) throws SipException {
        if ((state != DialogState.OPEN) && (state != DialogState.MODIFYING)) {
            throw new SipException("sendNotify() - illegal state:" + state.name());
        }

        if (notifyClientTransactionCallbacks == null) {
            notifyClientTransactionCallbacks = new NotifyClientTransactionCallbacks(this);
        }
        SipRequest request = new SipRequest();
        request.setMethod("NOTIFY");
        Event ev = new Event();
        ev.setEventType("refer");
        if (referId != null) {
            ev.setParameter("id", referId);
        }

        request.setEvent(ev);
        // The sipFrag text is the body as given; the id goes into the Event header's id parameter.
        request.setBody(sipFrag, "message/sipfrag");
        request.setSubscriptionState(new SubscriptionState(subscriptionState));
        createClientTransaction(request, notifyClientTransactionCallbacks, null);
    }

    NotifyClientTransactionCallbacks notifyClientTransactionCallbacks;
    ServerTransactionCallbacks notifyServerTransactionCallbacks;

    /**
     * Any failure of a NOTIFY we sent tells serverReferCallbacks to stop notifying for that refer
     * id, which is read back from the Event header. A 1xx or 2xx triggers nothing.
     */
    static class NotifyClientTransactionCallbacks implements ClientTransactionCallbacks {

        Dialog dialog;

        public NotifyClientTransactionCallbacks(Dialog dialog) {
            this.dialog = dialog;

        }

        public void responseTimeout(ClientTransaction trn) {
            stopSendNotify(trn, "notify response timeout", null, null);

        }

        public void proceedingTimeout(ClientTransaction trn) {
            stopSendNotify(trn, "notify proceeding timeout", null, null);

        }

        public void transportError(ClientTransaction trn, Throwable err) {
            stopSendNotify(trn, "transport error " + err, null, null);

        }

        public void response(ClientTransaction trn, SipResponse response, TransportInfo ti) {
            int sc = response.getStatusCode();
            // Only a final failure at or above 300 stops the notifications.
            if (sc >= 300) {
                stopSendNotify(trn, "response " + sc, response, ti);

            }
        }

        /**
         * The refer id comes from the NOTIFY's own Event id parameter, which sendNotify set.
         */
        void stopSendNotify(ClientTransaction trn, String rejectMsg, SipMessage notifiedObject, TransportInfo ti) {
            SipRequest request = trn.getInitialRequest();
            String referId = ReferUtil.getIdByEvent(request);
            dialog.serverReferCallbacks.referStopToSendNotify(dialog, referId, rejectMsg, notifiedObject, ti);
        }

        /**
         * NOTIFY needs no last-moment changes before sending.
         */
        public boolean preSend(ClientTransaction trn, SipRequest request, TransportInfo ti) {
            return true;
        }

    }

    public void setServerDialogPRACKCallbacks(ServerDialogPRACKCallbacks callbacks) {
        this.serverPRACKCallbacks = callbacks;
    }

    public ServerDialogPRACKCallbacks getServerDialogPRACKCallbacks() {
        return this.serverPRACKCallbacks;
    }

    /**
     * No-op PRACK callbacks; their presence alone activates reliable provisional responses and
     * internal PRACK handling.
     */
    static class DefaultServerDialogPRACKCallbacks implements ServerDialogPRACKCallbacks {

        public void PRACKTimeout(Dialog dialog) {
        }

        public void incomingPRACK(Dialog dialog, ServerTransaction trn, SipResponse response) {
        }
    }

    //----------------------------------------------------------- 
    //-- Clean up
    //-----------------------------------------------------------
    @Override
    public void clean() {
        // Stops the retransmissions of pending re-INVITE and UPDATE transactions and all dialog
        // timers, then drops the server and client callbacks. openCallbacks stays set, so
        // terminated can still be reported afterwards.
        if (reinviteTransaction != null) {
            reinviteTransaction.stopTransmissionJob();
        }
        if (updateTransaction != null) {
            updateTransaction.stopTransmissionJob();
        }
        stopTransmissionJob();
        stopTimeoutJob();
        stopRemoveDialogJob();
        stopSessionTimerJob();
        this.serverCallbacks = null;
        this.clientCallbacks = null;
    }

    //----------------------------------------------------------- 
    //-- Jobs
    //-----------------------------------------------------------
    /**
     * Starts retransmission of the message
     */
    public void startTransmissionJob(SipMessage msg, TransportInfo ti, int RTT, int maxThen, int summaryCount) {
        // The first run happens after RTT milliseconds. The other values (maxThen, summaryCount)
        // are passed unchanged to TransmissionJob.
        if (transmissionJob != null) {
            throw new IllegalStateException("transmission job already started");
        }

        transmissionJob = new TransmissionJob(msg, ti, RTT, maxThen, summaryCount);
        // SipTimer delays are in milliseconds throughout this class, as with 32000 for the ACK
        // wait.
        SipTimer.insert(transmissionJob, RTT);
    }

    public void stopTransmissionJob() {
        if (transmissionJob == null) {
            return;
        }

        SipTimer.remove(transmissionJob);
        transmissionJob = null;
    }

    //
    public void startTimeoutJob(int msTimeout) {
        // Any earlier timeout job is removed first, so only the latest deadline applies.
        stopTimeoutJob();
        timeoutJob = new DialogTimeoutJob(this);
        SipTimer.insert(timeoutJob, msTimeout);
    }

    public void stopTimeoutJob() {
        if (timeoutJob == null) {
            return;
        }

        SipTimer.remove(timeoutJob);
        timeoutJob = null;
    }

    /**
     * start removing dialog from dialog table using timeout for sending unprocessed empty ACK
     *
     * @param msTimeout int
     */
    public void startRemoveDialogJob(int msTimeout) {
        // Restarting replaces the old deadline, so the last close path decides when the entry is
        // removed.
        stopRemoveDialogJob();
        removeDialogJob = new RemoveDialogJob(this);
        SipTimer.insert(removeDialogJob, msTimeout);
    }

    public void stopRemoveDialogJob() {
        if (removeDialogJob == null) {
            return;
        }
        SipTimer.remove(removeDialogJob);
        removeDialogJob = null;

    }

    //----------------------------------------------------------- 
    //-- State description
    //-----------------------------------------------------------
    private DialogId getOpeningDialogId() {
        // Used by toString before dialogId exists; any exception yields null so printing does not
        // fail.
        try {
            Transaction trn = initialTransaction;
            if (trn == null) {
                return null;
            }

            // The id is built from the initial request; the server side passes true, the client
            // side false.
            return new DialogId(trn.getInitialRequest(), this.isOpenAsServer());
        } catch (Throwable e) {
            return null;
        }

    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Printing tolerates partial state: a missing dialogId falls back to one built from the
     * INVITE, and errors while reading transactions are swallowed.
     */
    public String toString(boolean debug) {
        StringBuffer sb = new StringBuffer();
        sb.append((isOpenAsClient()) ? "Client dialog: " : "Server dialog: ");
        {
            DialogId did = dialogId;
            if (did == null) {
                did = getOpeningDialogId();
            }
            sb.append(did);
        }
        sb.append(" [");
        sb.append(getState().name());
        // The marker character reflects isIdsEmpty: a space when it is true, '*' otherwise.
        sb.append((isIdsEmpty()) ? ' ' : '*');
        sb.append(' ');
        sb.append(this.switchStateReason);
        sb.append("]");
        if (closeCalled == true) {
            sb.append(" closed ");
        }
        try {

            if ((state == DialogState.OPENING)
                    || (state == DialogState.EARLY)) {
                sb.append((state == DialogState.OPENING) ? " opening" : " early");
                sb.append((isOpenAsClient()) ? " client " : " server ");
                Transaction trn1 = initialTransaction;
                if (trn1 != null) {
                    sb.append(trn1.getState().name());
                }
            } else if (state == DialogState.MODIFYING) {
                sb.append(" modifying ");
                Transaction trn1 = reinviteTransaction;
                if (trn1 != null) {
                    sb.append((trn1.isClientTransaction()) ? "client " : "server ");
                    sb.append(trn1.getState().name());
                }
            }
        } catch (Throwable t) {
        }

        // debug adds the remote target and, if set, the outbound proxy.
        if (debug) {
            try {
                sb.append(" remote target=");
                sb.append(remoteTarget);
                if (outboundProxy != null) {
                    sb.append(" outbound proxy= ");
                    sb.append(outboundProxy);
                }
            } catch (Throwable t) {
            }
        }

        sb.append(printDebugLog());
        return sb.toString();
    }

    /**
     * Multi-line dump with one CRLF-terminated line per field. It reads getDialogId(), so it is
     * meant for dialogs whose id is already set.
     */
    public String getFullState() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.toString());
        sb.append("\r\n");
        DialogId did = this.getDialogId();
        sb.append("did=");
        sb.append(did);
        sb.append("\r\n");
        sb.append("callID=");
        sb.append(did.getCallId());
        sb.append("\r\n");
        sb.append("remoteTag=");
        sb.append(did.getRemoteTag());
        sb.append("\r\n");
        sb.append("localTag=");
        sb.append(did.getLocalTag());
        sb.append("\r\n");
        sb.append("remoteCSeq=");
        sb.append(remoteCSeq);
        sb.append("\r\n");
        sb.append("localCSeq=");
        sb.append(localCSeq);
        sb.append("\r\n");
        sb.append("remoteNA=");
        sb.append(remoteNA);
        sb.append("\r\n");
        sb.append("localNA=");
        sb.append(localNA);
        sb.append("\r\n");
        // Each route is printed with its index, or a single null line when there is no route set.
        if (routeSet == null) {
            sb.append("routeSet=<null>\r\n");
        } else {
            for (int i = 0; i < routeSet.length; i++) {
                sb.append("routeSet[");
                sb.append(i);
                sb.append("]=");
                sb.append(routeSet[i]);
                sb.append("\r\n");

            }
        }
        sb.append("remoteTarget=");
        sb.append(remoteTarget);
        sb.append("\r\n");

        sb.append("localTarget4=");
        sb.append(localTarget4);
        sb.append("\r\n");

        sb.append("localTarget6=");
        sb.append(localTarget6);
        sb.append("\r\n");

        Transaction trn = initialTransaction;
        sb.append("initialTransaction=");
        if (trn != null) {
            sb.append(trn.isClientTransaction() ? "client" : "server");
        } else {
            sb.append("null");
        }
        sb.append("\r\n");

        trn = reinviteTransaction;
        sb.append("reinviteTransaction=");
        if (trn != null) {
            sb.append(trn.isClientTransaction() ? "client" : "server");
        } else {
            sb.append("null");
        }
        sb.append("\r\n");

        return sb.toString();

    }

    /**
     * Sets Contact header
     *
     * @param msg SipMessage
     * @param lp ListenPoint
     * @param fromSide boolean
     * @throws SipException
     */
    public void setLocalContact(SipMessage msg, ListenPoint lp, boolean fromSide) throws SipException {
        // A Contact needs a listen point: for requests, the one of the outgoing transport; for
        // responses, the one on which the INVITE arrived.
        if (lp == null) {
            throw new SipException("ListenPoint did not set");
        }

        // A preset local target for the listen point's IP version takes precedence over a
        // generated Contact.
        Contact staticContact = getLocalTarget(lp.isIPv6());
        // Otherwise TransportManager builds the Contact from the listen point and the user part of
        // From (fromSide true, for requests) or To (false, for responses).
        Contact contact = (staticContact != null)
                ? staticContact
                : TransportManager.getLocalContact(lp, ((fromSide)
                ? msg.getFrom().getNameAddress()
                : msg.getTo().getNameAddress()).getAddress().getUserName());
        //
        msg.unlock();
        msg.setContact(contact);
    }

    public boolean getRemoteTargetRefreshDisabled() {
        return remoteTargetRefreshDisabled;
    }

    public void setRemoteTargetRefreshDisabled(boolean flag) {
        remoteTargetRefreshDisabled = flag;
    }

    public boolean getWorkWithDialogTableEnabled() {
        return workWithDialogTableEnabled;
    }

    public void setWorkWithDialogTableEnabled(boolean flag) {
        this.workWithDialogTableEnabled = flag;
    }

    public Route[] getRouteSet() {
        return routeSet;
    }

    /**
     * sets one route.
     *
     * @param route Route
     * @throws SipException
     */
    public void setRouteSet(Route route) throws SipException {
        // Replaces the route set with a single route, which then counts as the first hop.
        routeSet = new Route[]{route};
    }

    /**
     * sets routes
     *
     * @param routeSet Route[]
     * @throws SipException
     */
    public void setRouteSet(Route[] routeSet) throws SipException {
        this.routeSet = routeSet;
    }

    /**
     * Changes which side's rules apply in later calls; the fill methods set it themselves.
     */
    public void setOpenAsClient(boolean clientDialog) {
        this.isOpenAsClient = clientDialog;
    }

    public boolean isOpenAsServer() {
        return isOpenAsClient == false;
    }

    public boolean isOpenAsClient() {
        return isOpenAsClient;
    }

    //----------------------------------------------------------- 
    //-- work with transactions
    //-----------------------------------------------------------
    // ClientTransactionCallbacks ; for initial client invite transaction
    /**
     * Callback fires, when proceeding timeout occurs; handled as response timeout
     *
     * @param trn ClientTransaction
     */
    public void proceedingTimeout(ClientTransaction trn) {
        // A proceeding timeout is handled exactly like a response timeout; responseTimeout checks
        // wasResponse to tell them apart.
        responseTimeout(trn);
    }

    /**
     * Callback fires, when response timeout occurs; we checks 'what happened' and setup dialog behaviour
     *
     * @param trn ClientTransaction
     */
    public void responseTimeout(ClientTransaction trn) {
        // Handles timeouts of the transactions that use the dialog as callback. The current dialog
        // state decides whether the initial INVITE, a re-INVITE or the BYE is affected.
        DialogSubstate desc;

        // In OPENING or EARLY the initial INVITE failed, so the dialog ends.
        if ((state == DialogState.OPENING) || (state == DialogState.EARLY)) {
            // A received provisional response means the peer is alive: CANCEL can then be sent,
            // and the reason becomes PROCEEDING_TIMEOUT instead of RESPONSE_TIMEOUT.
            boolean wasResponse = trn.wasResponse();
            // CANCEL only applies to INVITE transactions.
            if (wasResponse && sendCancelOnResponseTimeout && trn.isInviteTransaction()) {

                try {
                    trn.sendCancel();
                } catch (SipException se) {
                    log.error("responseTimeout, sending CANCEL", se);
                }

            }
            // Example: no 1xx at all gives RESPONSE_TIMEOUT; a 180 followed by silence gives
            // PROCEEDING_TIMEOUT.
            desc = (wasResponse)
                    ? DialogSubstate.PROCEEDING_TIMEOUT
                    : DialogSubstate.RESPONSE_TIMEOUT;

            setState(DialogState.TERMINATED, desc);
            // Report and table removal happen only when the application did not close the dialog
            // or asked for the event; otherwise the close path's 10000 ms job removes the entry.
            boolean fireEvent = (closeCalled == false) || useTerminatedCallbackWhenClose;
            if (fireEvent) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, desc, null, null);
                if (workWithDialogTableEnabled) {
                    DialogManager.removeDialog(this);
                }
            }
        }

        // reinvite transaction
        else if (state == DialogState.MODIFYING) {
            // A timed-out re-INVITE ends the whole dialog, not just the modification.
            desc = (trn.wasResponse() == true) ? DialogSubstate.REINV_PROCEEDING_TIMEOUT : DialogSubstate.REINV_RESPONSE_TIMEOUT;
            setState(DialogState.TERMINATED, desc);
            boolean fireEvent = (closeCalled == false) || useTerminatedCallbackWhenClose;
            if (fireEvent) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, desc, null, null);
                if (workWithDialogTableEnabled) {
                    DialogManager.removeDialog(this);
                }
            }
        } // client tried to send bye
        else if (state == DialogState.TERMINATED) {
            // Timeout of our BYE: the pending close event is reported now, since no answer will
            // come.
            if (trn.getInitialRequest().getMethod().equals("BYE")) {
                if (useTerminatedCallbackWhenClose) {
                    useTerminatedCallbackWhenClose = false;
                    openCallbacks.terminated(this, getSwitchStateReason(), null, null);
                    if (workWithDialogTableEnabled) {
                        DialogManager.removeDialog(this);
                    }
                }
            }
        }
    }

    /**
     * dialog reaction on client transaction transport error: dialog is terminated when it is OPENING, EARLY or
     * MODIFYING
     *
     * @param trn ClientTransaction
     * @param throwable Throwable
     */
    public void transportError(ClientTransaction trn, Throwable throwable) {
        // A transport failure on our INVITE, re-INVITE or BYE transaction; the cases mirror
        // responseTimeout, without CANCEL.
        DialogSubstate desc = DialogSubstate.TRANSPORT_ERROR;
        if ((state == DialogState.OPENING) || (state == DialogState.EARLY)) {
            setState(DialogState.TERMINATED, desc);
            boolean fireEvent = (closeCalled == false) || useTerminatedCallbackWhenClose;
            if (fireEvent) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, desc, null, null);
                if (workWithDialogTableEnabled) {
                    DialogManager.removeDialog(this);
                }
            }
        } // client tried to send reinvite
        else if (state == DialogState.MODIFYING) {
            setState(DialogState.TERMINATED, desc);
            boolean fireEvent = (closeCalled == false) || useTerminatedCallbackWhenClose;
            if (fireEvent) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, desc, null, null);
                if (workWithDialogTableEnabled) {
                    DialogManager.removeDialog(this);
                }
            }
        } // client tried to send bye
        else if (state == DialogState.TERMINATED) {
            if (trn.getInitialRequest().getMethod().equals("BYE")) {
                if (useTerminatedCallbackWhenClose) {
                    useTerminatedCallbackWhenClose = false;
                    openCallbacks.terminated(this, getSwitchStateReason(), null, null);
                    if (workWithDialogTableEnabled) {
                        DialogManager.removeDialog(this);
                    }
                }
            }
        }
    }

    //set dialog parameters when RC 1xx, 2xx INVITE response comes
    public void setClientDialogEnv(SipResponse response, boolean setDialogId) {
        // Applies the dialog data carried by a response to our INVITE: Allow, route set, remote
        // target, To and, when setDialogId is true, the remote tag and the table entry.
        try {
            // Set once: later responses cannot clear it.
            if (otherSideAllowUPDATE == false) {
                Allow[] al = response.getAllows();
                if (Allow.hasMethod(al, "UPDATE")) {
                    otherSideAllowUPDATE = true;
                }
            }

            // The route set is built from this response's Record-Route each time, so the last
            // response handled decides it.
            RecordRoute[] rrs = response.getRecordRoutes();

            // Without Record-Route no route set exists, and requests go straight to the remote
            // target.
            if (rrs.length == 0) {
                routeSet = null;
            } else {
                routeSet = SipUtil.createRoutes(rrs, false);
            }

            // Remote name-address follows the To of the response.
            remoteNA = response.getTo().getNameAddress();
            // 3xx response have contact, 4xx-6xx can have conatact, 2xx must have contact
            Contact contact = response.getContact(true);
            // The response's Contact becomes the target of later requests.
            if (contact != null) {
                setRemoteTarget(contact.getNameAddress().getAddress());
            } else { // если первый ответ (неважно какие) 
                // A 2xx without Contact is logged; the INVITE's Request-URI is used as target
                // instead.
                if (response.isStatusCode2xx()) {
                    log.error("Response to INVITE 2xx, don't contain Contact! (used invite request url)");

                }
                // The fallback needs the INVITE, which cleanTransactions may have released after
                // an ACK.
                if (initialTransaction == null) {
                    throw new IllegalStateException("setClientDialogEnv: initial transaction is null");
                }
                SipRequest request = initialTransaction.getInitialRequest();

                setRemoteTarget(request.getRequestURL());

            }
            // With setDialogId false only name-address, route set and target are updated.
            if (setDialogId == false) {
                return;
            }
            setRemoteParams(response.getTo().getParametersClone());
            // The dialog id now contains the peer's tag from this response.
            dialogId = new DialogId(response, true);
            if (workWithDialogTableEnabled) {
                // With outgoing forking each early dialog is keyed by its remote tag, so an id
                // without one is not registered. addDialog's conflict result is not used here.
                if (outgoingRequestForking) {
                    if (dialogId.getRemoteTag() != null) {
                        DialogManager.addDialog(this, dialogId);
                    }
                } else {
                    DialogManager.addDialog(this, dialogId);
                }
            }

        } catch (SipException se) {
            // Errors are logged, so one bad response does not stop further response processing.
            log.error("setClientDialogId", se);
        }
    }

    /**
     * Resends the initial INVITE in a new transaction with the same TransportInfo and timeouts. It
     * returns true only when the new request was built and started.
     */
    private boolean rebuildInitialInviteTransaction(ClientTransaction trn, SipResponse response) {
        try { // can be 401, 407 or 422
            int sc = response.getStatusCode();
            SipRequest oldInvite = trn.getInitialRequest();
            SipRequest newInvite = null;
            if ((sc == 401) || (sc == 407)) {
                newInvite = rebuildRequestWithAuthentication(oldInvite, 0, response);
            } else if (sc == 422) { // SessionTimer
                newInvite = rebuildRequestWithSessionExpires(oldInvite, response);
            }

            // null means nothing could be rebuilt, e.g. no credentials or no usable Min-SE, so the
            // caller reports the failure.
            if (newInvite == null) {
                return false;
            }
            // send new Invite
            ClientInviteTransaction auth = ClientInviteTransaction.create(newInvite, trn.getInitialRequestTI(), this, false, this);
            // The retry keeps the timeout settings of the first attempt.
            auth.copyTimeoutsFrom(trn);
            // Later ACK, CANCEL and close handling use the new transaction.
            initialTransaction = auth;
            auth.startInitialRequestTransmission();
            return true;
        } //end authorization
        catch (SipException se) {
            log.error("Can't start initial client invite transaction with Authorization", se);

        }
        return false;
    }

    /**
     * Last-moment hook for transactions that have the dialog as callback. Only INVITE and UPDATE
     * go through clientPreSendCallback; BYE and others are passed unchanged with true.
     */
    public boolean preSend(ClientTransaction trn, SipRequest msg, TransportInfo ti) {
        String method = trn.getInitialRequest().getMethod();
        // The method is taken from the transaction's initial request, not from msg.
        if (!method.equals("INVITE") && !method.equals("UPDATE")) {
            return true;
        }
        return clientPreSendCallback.preSend(this, trn, msg, ti);

    }

    // ClientTransactionCallbacks: INVITE client transaction responses
    public void response(ClientTransaction trn, SipResponse response, TransportInfo ti) {
        // The CSeq method separates answers to INVITEs from answers to BYEs. Other methods have
        // their own callback objects and only get logged if they arrive here.
        int sc = response.getStatusCode();
        String method;
        try {
            method = response.getCSeq().getMethod();
        } catch (Throwable t) {
            method = null;
            log.error("can't get response method", t);

        }
        if (log.isDebugEnabled()) {
            log.debug(method + " response " + sc + " " + this.toString());
        }

        // An unreadable CSeq gives a null method and ends in the logging branch.
        if ("INVITE".equals(method)) {
            inviteResponse(trn, response, sc, ti);
        } else if ("BYE".equals(method)) {
            byeResponse(trn, response, sc, ti);
        } else {
            log.error(method + " response " + sc);
        }
    }

    /**
     * Handler INVITE responses
     *
     * @param trn ClientTransaction
     * @param response SipResponse
     * @param statusCode int
     * @param ti TransportInfo
     */
    private void inviteResponse(ClientTransaction trn,
            SipResponse response,
            int statusCode,
            TransportInfo ti) {
        // OPEN is not listed: an INVITE response arriving while OPEN is ignored here.
        switch (state) {
            case TERMINATED:
                inviteResponseInTerminated(trn, response, statusCode, ti);
                break;
            case OPENING:
            case EARLY:
                inviteResponseInOpening(trn, response, statusCode, ti);
                break;
            case MODIFYING:
                inviteResponseInModifying(trn, response, statusCode, ti);
                break;
        }
    }

    private void byeResponse(ClientTransaction trn,
            SipResponse response,
            int statusCode,
            TransportInfo ti) {
        // Provisional answers to BYE are ignored.
        if (statusCode < 200) {
            return;
        }
        // 401 or 407 is retried with credentials when authentication callbacks exist; the new BYE
        // transaction again reports to this dialog.
        if (((statusCode == 401) || (statusCode == 407))
                && (clientAuthenticationCallback != null)) {
            try {
                SipRequest oldBye = trn.getInitialRequest();
                SipRequest newBye = null;
                newBye = rebuildRequestWithAuthentication(oldBye, 0, response);
                if (newBye != null) {
                    // The retry replaces this outcome, so no terminated event or removal happens
                    // yet.
                    createClientTransaction(newBye, this, null);
                    return;
                }
            } catch (SipException se) {
                log.error("Can't start client BYE transaction with Authorization", se);

            }
        }

        // Any other final answer completes the close: the requested event is reported and the
        // entry is removed.
        if (useTerminatedCallbackWhenClose) {
            useTerminatedCallbackWhenClose = false;
            openCallbacks.terminated(this, getSwitchStateReason(), null, null);
        }
        if (workWithDialogTableEnabled) {
            DialogManager.removeDialog(this);
        }

    }

    /**
     * Handles INVITE responses in OPENING/EARLY state
     *
     * @param trn ClientTransaction
     * @param response SipResponse
     * @param statusCode int
     * @param ti TransportInfo
     */
    private void inviteResponseInOpening(ClientTransaction trn,
            SipResponse response,
            int statusCode,
            TransportInfo ti) {
        // Splits by class: 1xx, 2xx, and 300 or higher.
        if (statusCode < 200) {
            inviteProvisionalResponseInOpening(trn, response, statusCode, ti);
        } else if (statusCode < 300) {
            inviteOkResponseInOpening(trn, response, statusCode, ti);
        } else {
            inviteNonOkResponseInOpening(trn, response, statusCode, ti);
        }
    }

    private void inviteProvisionalResponseInOpening(ClientTransaction trn,
            SipResponse response,
            int statusCode,
            TransportInfo ti) {
        // 100 Trying carries no dialog data; only higher provisional responses can create or
        // change the early dialog.
        if (statusCode > 100) {
            // The first such response in OPENING creates the early dialog from its tag and moves
            // to EARLY.
            if (state == DialogState.OPENING) {
                setClientDialogEnv(response, true); // note dialog must add to dialog table
                setState(DialogState.EARLY, DialogSubstate.RECEIVE_1XX);
            } else {
                // In EARLY the id is rebuilt when none has a remote tag, or when this 1xx carries
                // a different To tag from another fork; the last tag seen wins.
                boolean setDialogId = false;
                if ((dialogId == null) || (dialogId.hasRemoteTag() == false)) {
                    setDialogId = true;
                }
                try {
                    if ((dialogId != null) && dialogId.hasRemoteTag()) {

                        if (setDialogId == false) {
                            if (dialogId.getRemoteTag().equals(response.getTo().getTag()) == false) {
                                setDialogId = true;

                            }
                        }
                    }
                } catch (SipException ex) {
                    log.error("can't check if remote tag is changed", ex);
                }

                // Route set, target and Allow are refreshed from every 1xx above 100.
                setClientDialogEnv(response, setDialogId); // note dialog must add to dialog table, if set tag
            }
        }

        // After close() no PRACK is sent and the application is not told about provisional
        // responses.
        if (!closeCalled) {
            if (autoSendPRACK) {
                try {
                    // A PRACK is sent only for a response requiring 100rel that has not been
                    // acknowledged yet.
                    if (PrackUtil.hasRequire100rel(response) && !PrackUtil.doesPrackSend(this, response)) {
                        SipRequest prack = PrackUtil.buildPRACK(response);
                        if (prackClientTransactionCallbacks == null) {
                            prackClientTransactionCallbacks = new PrackClientTransactionCallbacks(this);
                        }

                        createClientTransaction(prack, prackClientTransactionCallbacks, null);
                    }
                } catch (Throwable t) {
                    log.error("Can't send (auto) PRACK", t);
                }
            }

            // The callback runs after any PRACK has been started.
            clientCallbacks.provisionalResponse(this, response, ti);
        }
        // The body is kept even after close, as the last remote body.
        saveRemoteBody(response);

    }

    ClientTransactionCallbacks prackClientTransactionCallbacks;

    /**
     * PRACK outcomes are only logged; they do not change the dialog.
     */
    static class PrackClientTransactionCallbacks implements ClientTransactionCallbacks {

        Dialog dialog;

        public PrackClientTransactionCallbacks(Dialog dialog) {
            this.dialog = dialog;
        }

        public void responseTimeout(ClientTransaction trn) {
            log.warn(dialog.toString(false) + "PRACK response timeout");
        }

        public void proceedingTimeout(ClientTransaction trn) {
            log.warn(dialog.toString(false) + "PRACK proceeding timeout");
        }

        public void transportError(ClientTransaction trn, Throwable err) {
            log.error(dialog.toString(false) + "PRACK transport error");
        }

        public void response(ClientTransaction trn, SipResponse response, TransportInfo ti) {
            log.debug(dialog.toString(false) + "PRACK response: " + response.toShortString(true));
        }

        public boolean preSend(ClientTransaction trn, SipRequest request, TransportInfo ti) {
            return true;
        }

    }

    private void inviteOkResponseInOpening(ClientTransaction trn,
            SipResponse response,
            int statusCode,
            TransportInfo ti) {
        log.debug("INVITE OK response in opening (2xx)");
        // The same tag rule as for provisional responses: a 2xx from another fork rebuilds the
        // dialog id around its tag.
        boolean setDialogId = false;
        if ((dialogId == null) || (dialogId.hasRemoteTag() == false)) {
            setDialogId = true;
        }
        try {

            if ((dialogId != null) && (dialogId.hasRemoteTag())) {
                if (!setDialogId) {
                    if (dialogId.getRemoteTag().equals(response.getTo().getTag()) == false) {
                        setDialogId = true;

                    }
                }
            }
        } catch (SipException ex1) {
            log.error("can't check if remote tag is changed", ex1);
        }
        // Sets the route set, target and tag from the 2xx; the dialog stays OPENING or EARLY until
        // sendACK moves it to OPEN.
        setClientDialogEnv(response, setDialogId);
        // The 2xx decides the session interval and refresher, and starts the timer.
        if (supportedSessionTimer) {
            sessionTimer_clientReceiveOK(response);
        }
        // Normally the application gets okResponse and then calls sendACK itself.
        if (!closeCalled) {
            clientCallbacks.okResponse(this, response, ti);
            saveRemoteBody(response);
        } else {
            try {
                // After close() the dialog acknowledges the 2xx itself with an ACK built from the
                // first final response, then sends BYE and schedules removal.
                sendACK(null);
                sendBYE();
                setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
                if (workWithDialogTableEnabled) {
                    startRemoveDialogJob(10 * 1000);
                }
            } catch (SipException se) {
                log.error("ok after call close(), sending ACK, BYE: ", se);
            }
        }
    }

    private void inviteNonOkResponseInOpening(ClientTransaction trn,
            SipResponse response,
            int statusCode,
            TransportInfo ti) {
        //statusCode >= 300
        log.debug("INVITE non OK response in opening (>300)");
        // A failure reaches the application unless a retry takes its place.
        boolean responsePassToDialogCallback = true;
        // 401 or 407 is retried with credentials only while authentication callbacks exist and the
        // dialog was not closed.
        if (((statusCode == 401) || (statusCode == 407))
                && (clientAuthenticationCallback != null)
                && (closeCalled == false)) {
            if (rebuildInitialInviteTransaction(trn, response)) {
                localCSeq++; // rebuild request does not increase it !
                responsePassToDialogCallback = false;
            }
        } else if ((statusCode == 422) && supportedSessionTimer) {

            // 422 means our Session-Expires was too small; the INVITE is resent with the Min-SE
            // from the response.
            if (rebuildInitialInviteTransaction(trn, response)) {
                localCSeq++; //rebuild request does not increase it !
                responsePassToDialogCallback = false;
            }
        }
        // Example: a 422 to CSeq 1 is retried with CSeq 2 (see rebuildRequestWithSessionExpires);
        // localCSeq then becomes 2, so the next in-dialog request uses 3. Without a retry the
        // dialog ends.
        if (responsePassToDialogCallback) {
            setState(DialogState.TERMINATED, DialogSubstate.RECEIVE_NON_OK);
            log.debug("set State TERMINATED, reason=received response: " + statusCode + " closeCalled=" + closeCalled + " callback=" + useTerminatedCallbackWhenClose);

            // The report is made when the dialog was not closed or when close asked for it; table
            // removal happens in both cases.
            if ((closeCalled == false) || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, DialogSubstate.RECEIVE_NON_OK, response, ti);

            }
            if (workWithDialogTableEnabled) {
                DialogManager.removeDialog(this);
            }
        }
    }

    private void inviteResponseInTerminated(ClientTransaction trn,
            SipResponse response,
            int statusCode,
            TransportInfo ti) {
        // Provisional answers after the end are ignored.
        if (statusCode < 200) {
            return;
        }
        // A final answer to an INVITE that was cancelled or closed completes the close report and
        // removes the entry.
        if (useTerminatedCallbackWhenClose) {
            useTerminatedCallbackWhenClose = false;
            openCallbacks.terminated(this, getSwitchStateReason(), null, null);
        }
        if (workWithDialogTableEnabled) {
            DialogManager.removeDialog(this);
        }
    }

    private void inviteResponseInModifying(ClientTransaction trn,
            SipResponse response,
            int statusCode,
            TransportInfo ti) {
        // true in the callback marks a re-INVITE; UPDATE answers pass false.
        if (statusCode < 200) {
            if (!closeCalled) {
                openCallbacks.reinviteProvisionalResponse(this, true, response, ti);
            }
            return;
        } else if ((statusCode >= 200) && (statusCode < 300)) { // 2xx final result
            // A 2xx updates the target unless target refresh is disabled, then refreshes the
            // session timer.
            try {
                Contact contact = response.getContact(true);
                if ((contact != null) && (remoteTargetRefreshDisabled == false)) {
                    setRemoteTarget(contact.getNameAddress().getAddress());
                }
            } catch (SipException e) {
                log.error("Can't update remoteTarget using received reInvite response", e);

            }
            if (supportedSessionTimer) {
                sessionTimer_clientReceiveOK(response);
            }
            // The CSeq shows whether this 2xx answers our own session-timer refresh.
            long cseq;
            try {
                cseq = response.getCSeq().getSequenceNumber(); // check if it's for our sessionTimer
            } catch (SipException se) {
                log.error("Can't get cseq from reinvite response", se);
                return;
            }
            // Our own refresh is acknowledged internally and not passed to the application,
            // because it carried no change the application asked for.
            if ((lastSessionTimerReinviteCSeq == cseq) && lastRefresher) {
                try {
                    sendReinviteACK(null, null);
                } catch (SipException ex) {
                    log.error("Can't send ACK, after receiving reinvite OK");
                }
            } else {
                if (!closeCalled) {
                    openCallbacks.reinviteOkResponse(this, true, response, ti);
                }
            }
            saveRemoteBody(response);
            // A 2xx arriving after close() is acknowledged and followed by BYE.
            if (closeCalled) {
                try {
                    sendReinviteACK(null, null);
                    sendBYE();
                    setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
                    if (workWithDialogTableEnabled) {
                        startRemoveDialogJob(10 * 1000);
                    }
                } catch (SipException se) {
                    log.error("close() during reinvite, send ACK, BYE", se);

                }
            }

        } else if (statusCode >= 300) {
            // 401 or 407 to our re-INVITE is retried in a new transaction with credentials and the
            // same timeouts.
            if (((statusCode == 401) || (statusCode == 407))
                    && (clientAuthenticationCallback != null)) {
                boolean reissued = false;
                try {
                    SipRequest oldInvite = trn.getInitialRequest();
                    SipRequest newInvite = rebuildRequestWithAuthentication(oldInvite, 0, response);
                    if (newInvite != null) {
                        // The new transaction becomes the dialog's re-INVITE transaction; the
                        // dialog stays MODIFYING.
                        ClientInviteTransaction auth = ClientInviteTransaction.create(newInvite, trn.getInitialRequestTI(), this, false, this);
                        auth.copyTimeoutsFrom(trn);
                        reinviteTransaction = auth;
                        // If the rejected request was a session-timer refresh, the marker follows
                        // the new CSeq, so the retry's 2xx is still handled internally.
                        if (lastSessionTimerReinviteCSeq == oldInvite.getCSeq().getSequenceNumber()) {
                            lastSessionTimerReinviteCSeq = newInvite.getCSeq().getSequenceNumber();
                        }
                        auth.startInitialRequestTransmission();
                        reissued = true;
                    }
                } catch (SipException se) {
                    log.error("Can't start client reinvite transaction with Authorization", se);

                }
                // A successful retry advances localCSeq to match the rebuilt request and stops
                // here.
                if (reissued) {
                    localCSeq++; // rebuild request does not increase it !
                    return;
                }
            } // end authentication
            // Any other failure returns the dialog to OPEN; the earlier session stays valid.
            setState(DialogState.OPEN, DialogSubstate.RECEIVE_REINV_NON_OK);

            long cseq;
            try {
                cseq = response.getCSeq().getSequenceNumber(); // check if its for our sessionTimer
            } catch (SipException se) {
                log.error("Cant' get cseq from reinvite response", se);
                return;
            }
            // For our own refresh the application is not told.
            if ((lastSessionTimerReinviteCSeq == cseq) && lastRefresher) {
                // 491 means both sides sent a re-INVITE at once, so the refresh is tried again
                // about 3000 ms later (see sessionTimerTrySendReinviteLater).
                if (statusCode == 491) {
                    log.warn("response 491 to our reinvite \"glare\"");
                    sessionTimerTrySendReinviteLater();
                } else {
                    log.error("SessionTimer - received bad response to our reinvite: "
                            + statusCode + " " + response.toString());
                }
            } else if (!closeCalled) {
                openCallbacks.reinviteFail(this, true, ReinviteFail.RECEIVE_NON_OK, response, ti);
                if (cleanTransactions) {
                    if (log.isDebugEnabled()) {
                        log.debug("Released (client) reinvite transaction " + this.toString());
                    }
                    reinviteTransaction = null;
                }
            }
            // After close() the failure is followed by BYE and delayed removal.
            if (closeCalled) {
                sendBYE();
                setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
                if (workWithDialogTableEnabled) {
                    startRemoveDialogJob(10 * 1000);
                }
            }
        }
    }

    //----------------------------------------------------------- 
    //-- ServerTransactionCallbacks
    //-----------------------------------------------------------
    public void incomingCancel(ServerTransaction trn, SipMessage cancel, TransportInfo ti) {
        // Answers CANCEL for a pending received INVITE with 487. In MODIFYING it does the same for
        // a pending received re-INVITE.
        SipResponse response;

        // Outside OPENING and EARLY, only the MODIFYING case acts; OPEN and TERMINATED return
        // without action.
        if ((state != DialogState.OPENING) && (state != DialogState.EARLY)) {
            if (state == DialogState.MODIFYING) {
                // The CANCEL must belong to the current re-INVITE transaction.
                if (trn != reinviteTransaction) {
                    log.debug("incoming CANCEL in MODIFYING state but not for reinvite transaction. (???)");
                    return;
                }
                ServerInviteTransaction reinvite = (ServerInviteTransaction) reinviteTransaction;
                // A final answer was already sent, so cancelling has no effect.
                if (reinvite.getState().ordinal() >= TransactionState.COMPLETED.ordinal()) {
                    log.debug("Reinvite: Incoming CANCEL ignored (final response is already send)");
                    return;
                }

                try {
                    response = SipUtil.createResponse(
                            reinvite.getInitialRequest(), // request
                            487, // status code
                            "Request terminated", // reason
                            null // toTag
                    );
                    reinvite.sendResponse(response);
                } catch (SipException se) {
                    log.error("Reinvite: Can't send response 487 (request canceled)", se);
                    return;
                }
                log.debug("Reinvite: incoming CANCEL accepted, automatically generated, and sent 487 response");
                // A cancelled re-INVITE returns the dialog to OPEN and is reported as a re-INVITE
                // failure, not as termination.
                setState(DialogState.OPEN, DialogSubstate.CANCELED);
                openCallbacks.reinviteFail(this, true, ReinviteFail.CANCELED, cancel, ti);
            }
            return;
        }

        // We sent the INVITE, so we do not answer a CANCEL for it.
        if (isOpenAsClient()) {
            log.warn("CANCEL for client initial transaction! (Ignored)");
            return;

        }

        ServerInviteTransaction initialTransaction = (ServerInviteTransaction) this.initialTransaction;
        if (initialTransaction == null) {
            log.warn("CANCEL, initialTransaction is null(Ignored)");
            return;
        }

        // Once the INVITE has a final answer, a late CANCEL is ignored.
        if (initialTransaction.getState().ordinal() >= TransactionState.COMPLETED.ordinal()) {
            log.debug("Incoming CANCEL ignored (final response is already send)");
            return;
        }

        try {
            // The local tag, if any, is used so the 487 matches an early dialog the peer already
            // knows.
            String localTag = (dialogId != null) ? dialogId.getLocalTag() : null;
            response = SipUtil.createResponse(
                    initialTransaction.getInitialRequest(), // request
                    487, // status code
                    "Request terminated", // reason
                    localTag // toTag
            );

            initialTransaction.sendResponse(response);
        } catch (SipException se) {
            log.error("Can't send response 487 (request canceled)", se);
            return;
        }
        if (log.isDebugEnabled()) {
            log.debug("incoming CANCEL accepted, automatically generated, and sent 487 response");
        }
        // dialog moves to TERMINATED
        setState(DialogState.TERMINATED, DialogSubstate.CANCELED);
        // Reported when not closed or when close asked for it; table removal happens only inside
        // this branch.
        if ((closeCalled == false) || useTerminatedCallbackWhenClose) {
            useTerminatedCallbackWhenClose = false;
            openCallbacks.terminated(this, DialogSubstate.CANCELED, cancel, ti);
            if (workWithDialogTableEnabled) {
                DialogManager.removeDialog(this);
            }
        }

    }

    /**
     * Callback on server transaction transport error
     *
     * @param trn ServerTransaction
     * @param throwable Throwable
     */
    public void transportError(ServerTransaction trn, Throwable throwable) {
        DialogSubstate desc = DialogSubstate.TRANSPORT_ERROR;
        // A server transaction's transport failure ends the dialog while an INVITE exchange is
        // incomplete.
        if ((state == DialogState.OPENING) || (state == DialogState.EARLY)
                || (state == DialogState.MODIFYING)) {
            setState(DialogState.TERMINATED, desc);
            if (workWithDialogTableEnabled) {
                DialogManager.removeDialog(this);
            }
            if ((closeCalled == false) || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                this.openCallbacks.terminated(this, desc, null, null);
            }

        }
    }

    // ServerInviteTransactionCallbacks
    public void ackTimeout(ServerInviteTransaction trn) {
        // ACK timeout of a server INVITE transaction. It ends the dialog with BYE only in OPEN or
        // MODIFYING; other states just log.
        if ((state == DialogState.OPEN) || (state == DialogState.MODIFYING)) {
            sendBYE();
            DialogSubstate desc = DialogSubstate.REINV_ACK_TIMEOUT;
            setState(DialogState.TERMINATED, desc);
            if (workWithDialogTableEnabled) {
                DialogManager.removeDialog(this);
            }
            if ((closeCalled == false) || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                this.openCallbacks.terminated(this, desc, null, null);
            }
        } else {
            log.debug("Ack timeout to our final response 3xx-7xx (ignored)");
        }
    }

    //----------------------------------------------------------- 
    //-- Incoming
    //-----------------------------------------------------------
    public synchronized void incomingMessage(SipMessage msg, TransportInfo ti) throws SipException {
        // synchronized makes in-dialog messages on one dialog run one at a time. Requests are
        // handled by method; anything not consumed goes to openCallbacks.incomingMessage unless
        // the dialog is TERMINATED.
        boolean eaten = msg.isRequest() ? incomingWithinDialogRequest((SipRequest) msg, ti)
                : incomingWithinDialogResponse((SipResponse) msg, ti);
        // A consumed message, or any message after termination, is not passed on.
        if (eaten || (state == DialogState.TERMINATED)) {
            return;
        }

        openCallbacks.incomingMessage(this, msg, ti);
    }

    private boolean incomingWithinDialogRequest(SipRequest request, TransportInfo requestTI) throws SipException {
        // Example: CSeq 7 arriving before 6 leaves remoteCSeq at 7.
        remoteCSeq = Math.max(remoteCSeq, request.getCSeq().getSequenceNumber()); // tcp - in worng order
        String method = request.getMethod();
        // Each method is handled here only while its TREATMENT_ bit is set; a false return passes
        // the request to the application.
        if (method.equals("BYE") && isTreatment(TREATMENT_BYE)) {
            return incomingWithinDialogBYE(request, requestTI);
        }

        if (method.equals("INVITE") && isTreatment(TREATMENT_INVITE)) {
            return incomingWithinDialogINVITE(request, requestTI);
        }

        if (method.equals("ACK") && isTreatment(TREATMENT_ACK)) {
            return incomingWithinDialogACK(request, requestTI);
        }
        if (method.equals("CANCEL") && isTreatment(TREATMENT_CANCEL)) {
            return incomingWithinDialogCANCEL(request, requestTI);
        }

        // NOTIFY, SUBSCRIBE and REFER share the TREATMENT_REFER bit.
        if (method.equals("NOTIFY") && isTreatment(TREATMENT_REFER)) {
            return incomingWithinDialogNOTIFY(request, requestTI);
        }

        if (method.equals("SUBSCRIBE") && isTreatment(TREATMENT_REFER)) {
            return incomingWithinDialogSUBSCRIBE(request, requestTI);
        }

        if (method.equals("REFER") && isTreatment(TREATMENT_REFER)) {
            return incomingWithinDialogREFER(request, requestTI);
        }
        if (method.equals("PRACK") && isTreatment(TREATMENT_PRACK)) {
            return incomingWithinDialogPRACK(request, requestTI);
        }

        if (method.equals("UPDATE") && isTreatment(TREATMENT_UPDATE)) {
            return incomingWithinDialogUPDATE(request, requestTI);
        }
        // Methods without a handler, e.g. INFO or OPTIONS, go to the application.
        return false;
    }

    private boolean incomingWithinDialogBYE(SipRequest request, TransportInfo requestTI) throws SipException {
        // A server transaction is created and registered for each BYE; a clash means the same BYE
        // arrived again.
        ServerTransaction trn = new ServerTransaction(request, requestTI, null);
        // addTransaction returns the existing transaction with the same id, or null when this one
        // was added.
        if (TransactionManager.addTransaction(trn) != null) {
            log.error("incomingBYE: transaction with such id, already exists:" + trn.getTransactionId());
            // A repeated BYE after termination is consumed quietly; the existing transaction
            // answers it.
            if (this.state == DialogState.TERMINATED) {
                return true;
            }
            setState(DialogState.TERMINATED, DialogSubstate.RECEIVE_BYE);
        } else {
            // The state changes before the 200 is sent, so anything reacting to the send already
            // sees TERMINATED.
            setState(DialogState.TERMINATED, DialogSubstate.RECEIVE_BYE);
            SipResponse response = SipUtil.createResponse(request, 200, "OK", null);

            try {
                trn.sendResponse(response);
            } catch (Throwable t) {
                log.error("Cannot send OK to BYE", t);
            }
        }
        if (workWithDialogTableEnabled) {
            DialogManager.removeDialog(this);
        }
        // Reported with the BYE and its TransportInfo, unless close was called without event.
        if ((closeCalled == false) || useTerminatedCallbackWhenClose) {
            useTerminatedCallbackWhenClose = false;
            openCallbacks.terminated(this, DialogSubstate.RECEIVE_BYE, request, trn.getInitialRequestTI());
        }

        return true;
    }

    private boolean incomingWithinDialogINVITE(SipRequest request, TransportInfo requestTI)
            throws SipException {
        // Sorts an in-dialog INVITE by its CSeq.
        long cseq = request.getCSeq().getSequenceNumber();
        // On a server dialog, the initial INVITE's CSeq means the same INVITE again, not a
        // re-INVITE.
        if (isOpenAsServer() && (initialTransaction != null)
                && (initialTransaction.getInitialRequest().getCSeq().getSequenceNumber() == cseq)) {
            return incomingInitialINVITE(request, requestTI);
        }

        // On a client dialog that is still opening, our own INVITE coming back is an error.
        if (isOpenAsClient() && ((this.state == DialogState.OPENING) || (this.state == DialogState.EARLY))) {
            if (initialTransaction != null
                    && (initialTransaction.getInitialRequest().getCSeq().getSequenceNumber() == cseq)) {
                // invite sent by client dialog returns to the same dialog
                throw new SipException("INVITE send by client dialog returns to the same dialog:" + this.toString() + "\n" + request.toShortString(true));
            }
        }
        // Anything else is a re-INVITE.
        return incomingReINVITE(request, requestTI);
    }

    private boolean incomingInitialINVITE(SipRequest request, TransportInfo requestTI) throws SipException {
        ServerInviteTransaction serverTrn = (ServerInviteTransaction) initialTransaction;
        if (serverTrn == null) {
            log.debug("incomingInitialINVITE: ignored because initialTransaction is null");
            return true;
        }

        // An exact copy, judged by equalsInvite, is ignored here.
        if (equalsInvite(serverTrn.getInitialRequest(), request)) {
            log.debug("incomingInitialINVITE: retransmission ignored");
            return true;
        }
        // Without a final answer there is nothing to repeat.
        if (serverTrn.getFinalResponse() == null) {
            log.debug("incomingInitialINVITE: retransmission ignored, because final response doesn't send");
            return true;
        }
        log.debug("incomingInitialINVITE: the same Call-ID/CSeq as was in initial INVITE, but different transactionId");
        // A copy that differs in path but has the same Call-ID and CSeq gets the final response
        // again. Retransmission restarts with count 9, and the running job is stopped first
        // because startTransmissionJob would throw otherwise.
        stopTransmissionJob();
        SipResponse response = serverTrn.getFinalResponse();
        TransportInfo finalTi = serverTrn.getFinalResponseTI();
        response.unlock();
        // The Via headers of this copy are used, so the response follows the path the copy took.
        response.setVias(request.getVias()); // fix rport, recieved-parameters
        TransportManager.sendResponse(response, serverTrn.getInitialRequestTI(), finalTi);
        // Retransmission restarts only over unreliable transports.
        if (finalTi.isNotReliable()) {
            startTransmissionJob(response, finalTi, 500, 4000, 9);
        }

        return true;
    }

    /**
     * Two INVITEs count as the same only when all of these match: Call-ID, CSeq number, From tag,
     * To tag, method, top Via host (case-insensitive), port and branch, and the Request-URI as
     * reduced by urlToString.
     */
    static private boolean equalsInvite(SipRequest orig, SipRequest retr) throws SipException {
        // request
        if (orig.getCallId().equals(retr.getCallId()) == false) {
            return false;
        }
        if (orig.getCSeq().getSequenceNumber() != retr.getCSeq().getSequenceNumber()) {
            return false;
        }
        if (equalsStr(orig.getFrom().getTag(), retr.getFrom().getTag()) == false) {
            return false;
        }
        if (equalsStr(orig.getTo().getTag(), retr.getTo().getTag()) == false) {
            return false;
        }

        if (orig.getMethod().equals(retr.getMethod()) == false) {
            return false;
        }

        // Only the top Via is compared.
        Via viaOrig = orig.getVia(true);
        Via viaRetr = retr.getVia(true);
        if (viaOrig.getHost().toLowerCase().equals(viaRetr.getHost().toLowerCase()) == false) {
            return false;
        }
        if (viaOrig.getPort() != viaRetr.getPort()) {
            return false;
        }
        if (equalsStr(viaOrig.getBranch(), viaRetr.getBranch()) == false) {
            return false;
        }
        // URI parameters are left out of the comparison.
        if (urlToString(orig.getRequestURL()).equals(urlToString(retr.getRequestURL())) == false) {
            return false;
        }
        return true;

    }

    /**
     * null equals only null.
     */
    static private boolean equalsStr(String orig, String retr) {
        if (orig == null) {
            return retr == null;
        }

        return orig.equals(retr);
    }

    static private String urlToString(SipURL url) throws SipException {
        StringBuffer sb = new StringBuffer();
        if (url.hasProtocol()) {
            sb.append(url.getProtocol());
            sb.append(':');
        }
        if (url.hasUserName()) {
            sb.append(url.getUserName());
            sb.append('@');
        }
        // Only the host is lowercased.
        sb.append(url.getHost().toLowerCase());
        if (url.hasPort()) {
            sb.append(':');
            sb.append(url.getPort());
        }
        return sb.toString();
    }

    private boolean incomingReINVITE(SipRequest request, TransportInfo requestTI) throws SipException {
        Transaction serverTransaction = this.reinviteTransaction;
        long cseq = request.getCSeq().getSequenceNumber();
        // A CSeq at or below the current received re-INVITE is a retransmission and is consumed.
        if ((serverTransaction != null) && serverTransaction.isServerTransaction()
                && (cseq <= serverTransaction.getInitialRequest().getCSeq().getSequenceNumber())) {
            log.debug("Retransmission of incoming reINVITE, ignored CSeq=" + cseq);
            return true;
        }

        // The delay gives a pending exchange the chance to reach OPEN before the re-INVITE is
        // judged.
        if (((state == DialogState.OPENING) || (this.state == DialogState.EARLY) || (this.state == DialogState.MODIFYING))
                && !delayedInvite) {
            // delay the reinvite once while the dialog is not open yet
            delayedInvite = true;
            // The request is handed to a DelayedInviteJob 330 ms later; nothing is answered now.
            SipTimer.insert(new DelayedInviteJob(this, request, requestTI), 330L);
            return true;
        } else // processed now or already delayed
        {
            // Past this point the re-INVITE gets its own server transaction, whatever the state.
            ServerInviteTransaction reinvite = new ServerInviteTransaction(request, requestTI, null);
            // A clash means this transaction already exists; the existing one handles it.
            if (TransactionManager.addTransaction(reinvite) != null) {
                log.error("Create server reInvite transaction - transaction with such id already exists:" + reinvite);
                return true;
            }

            // Only an accepted re-INVITE in OPEN sets the CSeq an ACK must carry.
            if (state == DialogState.OPEN) {
                lastReceivedInviteCSeq = cseq;
            }
            // The dialog receives the transaction's CANCEL, transport error and ACK timeout
            // events.
            reinvite.setCallbacks(this);
            // Outside OPEN: TERMINATED answers 481 with a Warning 399, and any other state answers
            // 491.
            if (state != DialogState.OPEN) {
                log.debug("incoming reINVITE in state:" + state.name() + " - send 491 Request pending");
                try {
                    SipResponse response;
                    // reject reINvite when not OPEN state
                    if (state == DialogState.TERMINATED) {
                        response = SipUtil.createResponse(request, 481, "Call Does Not Exist", null);
                        response.setWarning(new Warning(399, "mv", "dialog is terminated"));
                    } else {
                        response = SipUtil.createResponse(request, 491, "Request Pending", null);
                    }

                    reinvite.sendResponse(response);
                } catch (SipException e) {
                    log.error("Can't send 491 (Request pending) to reinvite", e);

                }
            } else {
                // Accepted: the dialog becomes MODIFYING and the application answers through
                // sendReinviteResponse.
                reinviteTransaction = reinvite;
                this.setState(DialogState.MODIFYING, DialogSubstate.RECEIVE_REINV);
                try {
                    Contact contact = request.getContact(true);
                    if ((contact != null) && (remoteTargetRefreshDisabled == false)) {
                        setRemoteTarget(contact.getNameAddress().getAddress());
                    }
                } catch (SipException e) {
                    log.error("Can't update remoteTarget using incoming ReInvite", e);
                }

                log.debug("incoming reinvite, callback reinviteRequest");
                openCallbacks.reinviteRequest(this, true, request, requestTI);
                saveRemoteBody(request);
            }
            return true;
        }
    }

    private boolean incomingWithinDialogACK(SipRequest request, TransportInfo requestTI) throws SipException {
        // Routes the ACK to the initial or the re-INVITE handling.
        long cseq = request.getCSeq().getSequenceNumber();
        // The CSeq must equal lastReceivedInviteCSeq; otherwise the ACK is consumed with a
        // warning.
        if (cseq != lastReceivedInviteCSeq) {
            if (log.isWarnEnabled()) {
                log.warn("No (RE)INVITE for incoming ACK CSeq=" + cseq + " lastReceivedInviteCSeq=" + lastReceivedInviteCSeq);
            }
            return true;
        }

        // On the server side in OPENING or EARLY it acknowledges our 2xx to the initial INVITE.
        if (isOpenAsServer() && ((this.state == DialogState.OPENING) || (this.state == DialogState.EARLY))) {
            incomingACKtoInitialINVITE(request, requestTI);

        } else if (this.state == DialogState.MODIFYING) {
            incomingACKtoReINVITE(request, requestTI);

        } else {
            if (log.isWarnEnabled()) {
                log.warn("ACK retransmission ignored");
            }
        }
        return true;
    }

    private void incomingACKtoInitialINVITE(SipRequest request, TransportInfo requestTI) throws SipException {
        // The ACK ends both the 2xx retransmission and the ACK wait.
        stopTransmissionJob(); // Stop retransmission of 2xx
        stopTimeoutJob();
        // Normal case: the dialog opens and the server callbacks get the ACK.
        if (closeCalled == false) {
            setState(DialogState.OPEN, DialogSubstate.RECEIVE_ACK);
            serverCallbacks.ack(this, request, requestTI);
            saveRemoteBody(request);
        } else {
            // After close() the dialog opens only to send BYE (sendBYE does not act in OPENING),
            // then ends at once.
            setState(DialogState.OPEN, DialogSubstate.RECEIVE_ACK);
            sendBYE();
            setState(DialogState.TERMINATED, DialogSubstate.CALLED_CLOSE);
            if (workWithDialogTableEnabled) {
                DialogManager.removeDialog(this);
            }
        }
    }

    private void incomingACKtoReINVITE(SipRequest request, TransportInfo requestTI) throws SipException {
        stopTransmissionJob(); // Stop retransmission of 2xx
        stopTimeoutJob();
        // The re-INVITE exchange is complete and the dialog is back in OPEN.
        setState(DialogState.OPEN, DialogSubstate.RECEIVE_REINV_ACK);
        openCallbacks.reinviteAck(this, request, requestTI);
        saveRemoteBody(request);
    }

    // CANCEL within the dialog comes too late; it is only answered with 200 OK
    private boolean incomingWithinDialogCANCEL(SipRequest request, TransportInfo requestTI) throws SipException {
        // Answered directly through TransportManager without a server transaction, with the
        // request's Via headers.
        SipResponse response = SipUtil.createResponse(request, 200, "OK", null);
        response.setVias(request.getVias()); // fix rport, rev,recieved-parameters
        if (requestTI.isStream() || Transaction.getUseAlwaisContentLength()) {
            response.forceContentLength();
        }

        // The response TransportInfo is derived from the request and its TransportInfo.
        TransportManager.sendResponse(response, requestTI, TransportManager.createResponseTI(request, requestTI));
        log.debug("incoming withing dialog cancel - ignored (it's too late)");
        return true;
    }

    private boolean incomingWithinDialogNOTIFY(SipRequest notify, TransportInfo requestTI) throws SipException {
        // Only the refer event is handled; other NOTIFY events return false and reach the
        // application.
        String eventType = notify.getEvent(true).getEventType();
        if ("refer".equalsIgnoreCase(eventType)) {
            return incomingWithinDialogNOTIFY_REFER(notify, requestTI);
        }

        return false;
    }

    private boolean incomingWithinDialogNOTIFY_REFER(SipRequest notify, TransportInfo requestTI) throws SipException {
        // Without client refer callbacks the NOTIFY is left to the application.
        if (clientReferCallbacks == null) {
            return false;
        }

        // create server transaction
        ServerTransaction serverTransaction = new ServerTransaction(notify, requestTI, null);
        // A clashing transaction receives the repeated NOTIFY itself.
        Transaction conflictTransaction = TransactionManager.addTransaction(serverTransaction);
        if (conflictTransaction != null) {
            log.debug("notify eaten by existen transaction");
            conflictTransaction.incomingMessage(notify, requestTI);
            return true;
        }
        log.debug("created new notify server transaction:" + serverTransaction);

        // The shared no-op callbacks ignore CANCEL and transport errors for NOTIFY.
        serverTransaction.setCallbacks(serverTrnCallbacks);
        String referId = ReferUtil.getIdByEvent(notify);
        // No response is sent here; clientReferCallbacks gets the server transaction to answer.
        clientReferCallbacks.referIncomingNotify(this, referId, serverTransaction);
        return true;
    }
    /**
     * Stateless no-op callbacks shared by all dialogs for NOTIFY and UPDATE server transactions.
     */
    static private final ServerTransactionCallbacks serverTrnCallbacks = new ServerTransactionCallbacksImpl();

    // SUBSCRIBE for refer event is answered with 200 here when server refer callbacks are set
    private boolean incomingWithinDialogSUBSCRIBE(SipRequest subscribe, TransportInfo requestTI) throws SipException {
        String eventType = subscribe.getEvent(true).getEventType();
        if ("refer".equalsIgnoreCase(eventType)) {
            return incomingWithinDialogSUBSCRIBE_REFER(subscribe, requestTI);
        }
        return false;
    }

    private boolean incomingWithinDialogSUBSCRIBE_REFER(SipRequest subscribe, TransportInfo requestTI) throws SipException {
        // Without server refer callbacks the SUBSCRIBE is left to the application.
        if (serverReferCallbacks == null) {
            return false;
        }

        // create server transaction
        ServerTransaction serverTransaction = new ServerTransaction(subscribe, requestTI, null);
        Transaction conflictTransaction = TransactionManager.addTransaction(serverTransaction);
        if (conflictTransaction != null) {
            log.debug("subscribe refer eaten by existen transaction");
            conflictTransaction.incomingMessage(subscribe, requestTI);
            return true;
        }
        log.debug("created new subscribe refer server transaction:" + serverTransaction);
        serverTransaction.setCallbacks(this);
        // The SUBSCRIBE is accepted with 200 immediately.
        SipResponse response = SipUtil.createResponse(subscribe, 200, "OK", null);
        serverTransaction.sendResponse(response);

        // Expires 0 ends the subscription, so the callbacks are told to stop sending NOTIFY for
        // that id.
        Expires expires = subscribe.getExpires();
        if ((expires != null) && (expires.getExpires() == 0)) {
            String referId = ReferUtil.getIdByEvent(subscribe);
            serverReferCallbacks.referStopToSendNotify(this, referId, "unsubscribe", subscribe, requestTI);
        }

        return true;

    }

    private boolean incomingWithinDialogREFER(SipRequest refer, TransportInfo requestTI) throws SipException {
        // Without server refer callbacks the REFER is left to the application.
        if (serverReferCallbacks == null) {
            return false;
        }
        // create server transaction
        ServerTransaction serverTransaction = new ServerTransaction(refer, requestTI, null);
        Transaction conflictTransaction = TransactionManager.addTransaction(serverTransaction);
        if (conflictTransaction != null) {
            // A repeated REFER goes to its existing transaction.
            conflictTransaction.incomingMessage(refer, requestTI);
        } else {
            // The refer id is derived from the REFER's CSeq; the callbacks answer the transaction.
            String referId = ReferUtil.getIdByCSeq(serverTransaction);
            serverReferCallbacks.referIncomingTransaction(this, referId, serverTransaction);
        }
        return true;
    }

    private boolean incomingWithinDialogPRACK(SipRequest request, TransportInfo requestTI) throws SipException {
        // Without PRACK callbacks the PRACK is left to the application.
        if (serverPRACKCallbacks == null) {
            return false;
        }
        // create server transaction
        ServerTransaction serverTransaction = new ServerTransaction(request, requestTI, this);
        // The acknowledged reliable provisional response is removed from PrackUtil's pending queue
        // first.
        PrackUtil.removeFromUnack(this, request); // remove from unackprov resp queue

        // The callbacks may change the prepared 200 before it is sent.
        SipResponse response = SipUtil.createResponse(request, 200, "OK", null);
        serverPRACKCallbacks.incomingPRACK(this, serverTransaction, response);
        serverTransaction.sendResponse(response);
        return true;
    }

// UPDATE
    private boolean incomingWithinDialogUPDATE(SipRequest request, TransportInfo requestTI) throws SipException {
        // Checks run in order: a repeated UPDATE goes to its transaction; then 488 when UPDATE is
        // disabled, 481 after termination, 500 or 491 while another UPDATE is pending, 491 during
        // a re-INVITE; otherwise the update is accepted.
        ServerTransaction serverTransaction = new ServerTransaction(request, requestTI, serverTrnCallbacks);
        Transaction conflictTransaction = TransactionManager.addTransaction(serverTransaction);
        // A clash means the same UPDATE arrived again.
        if (conflictTransaction != null) {
            conflictTransaction.incomingMessage(request, requestTI);
            return true;
        }

        // 488 is sent when this UA does not take part in UPDATE.
        if (allowUPDATE == false) {
            try {
                serverTransaction.sendResponse(SipUtil.createResponse(request, 488));
            } catch (SipException se) {
                log.error("Can't sent 488 for UPDATE", se);

            }

            return true;
        }

        // No session is left to modify.
        if ((state == DialogState.TERMINATED)) {
            try {
                SipResponse response = SipUtil.createResponse(request, 481, "Call Does Not Exist", null);
                response.setWarning(new Warning(399, "mv", "dialog is terminated"));
                serverTransaction.sendResponse(response);
            } catch (SipException se) {
                log.error("Can't send 481 for UPDATE", se);

            }
            return true;
        }

        // Another UPDATE is still pending (before COMPLETED).
        if ((updateTransaction != null) && (updateTransaction.getState().ordinal() < TransactionState.COMPLETED.ordinal())) {

            try {
                SipResponse response;
                // If the pending one was received by us, the answer is 500 with a random
                // Retry-After from SipUtil.nextRandomInt(11). If it was ours, the answer is 491.
                if (updateTransaction.isServerTransaction()) {
                    response = SipUtil.createResponse(request, 500);
                    response.setWarning(new Warning(399, "mv", "received new UPDATE, before we answer to previous one"));
                    long retryAfter = SipUtil.nextRandomInt(11);
                    response.setRetryAfter(new RetryAfter(retryAfter));
                } // previous client => response 491
                else {
                    response = SipUtil.createResponse(request, 491);
                    response.setWarning(new Warning(399, "mv", "received new UPDATE, before receive answer to sent previous one"));
                }
                serverTransaction.sendResponse(response);
            } catch (SipException se) {
                log.error("Exception send response, when previous UPDATE isn't completed", se);

            }
            return true;
        }

        // From here the new UPDATE is the dialog's UPDATE transaction, even when it is refused
        // during a re-INVITE.
        updateTransaction = serverTransaction;
        if (state == DialogState.MODIFYING) // we have reinvite AND update
        {
            try {
                SipResponse response = SipUtil.createResponse(request, 491);
                response.setWarning(new Warning(399, "mv", "received UPDATE during reINVITing"));
                serverTransaction.sendResponse(response);
            } catch (SipException se) {
                log.error("Can't send UPDATE response during reinviting", se);

            }
            return true;
        }
        updateTransaction = serverTransaction;
        // The target is refreshed unless disabled; then the application decides through
        // sendUpdateResponse.
        try {
            Contact contact = request.getContact(true);
            if ((contact != null) && (remoteTargetRefreshDisabled == false)) {
                setRemoteTarget(contact.getNameAddress().getAddress());
            }
        } catch (SipException e) {
            log.error("Can't update remoteTarget using incoming UPDATE", e);
        }

        log.debug("incoming UPDATE, callback reinviteRequest");
        // The same callback as for re-INVITE, with false marking an UPDATE.
        openCallbacks.reinviteRequest(this, false, request, requestTI);
        saveRemoteBody(request);
        return true;
    }

    private boolean incomingWithinDialogResponse(SipResponse response, TransportInfo responseTI) throws SipException {
        // Responses that reach the dialog instead of a transaction are always consumed.
        CSeq cseq = response.getCSeq();
        String method = cseq.getMethod();
        // Only responses to INVITE matter here.
        if (!method.equals("INVITE")) {
            log.debug("response within dialog to method: " + method + " (ignored)");
            return true;
        }

        long seq = cseq.getSequenceNumber();
        // The stored ACK with this CSeq is sent again; this covers 2xx repeated after the INVITE
        // transaction ended.
        boolean isAckSent = resendAckQueue.resendAck(seq);
        if (log.isDebugEnabled()) {
            log.debug("response to INVITE within dialog "
                    + response.toShortString(true)
                    + (isAckSent ? " ACK resend" : " No ACK to resend !"));
        }
        return true;
    }

    /**
     * Dialog reaction on transport error
     *
     * @param throwable Throwable
     */
    public void transportError(Throwable throwable) {
        // Transport failures end the dialog during an INVITE exchange, or in OPEN only after
        // close() was called. Other cases are logged.
        if (((state == DialogState.OPENING) || (state == DialogState.EARLY)
                || ((state == DialogState.OPEN) && (closeCalled == true))
                || (state == DialogState.MODIFYING))) {
            DialogSubstate desc = DialogSubstate.TRANSPORT_ERROR;
            setState(DialogState.TERMINATED, desc);
            if (workWithDialogTableEnabled) {
                DialogManager.removeDialog(this);
            }
            if ((closeCalled == false) || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                openCallbacks.terminated(this, desc, null, null);
            }
        } else {
            log.debug("transport error: " + throwable + " ignored in dialog state:" + state.name());
        }
    }

    /**
     * Called when no ACK was received for the sent 2xx
     */
    public void timeoutCallback() {
        DialogSubstate desc;

        // The ACK for our 2xx did not arrive while the dialog was still opening or modifying.
        if (((state == DialogState.OPENING) || (state == DialogState.EARLY) || (state == DialogState.MODIFYING))) {
            DialogState oldState = state;
            // OPEN is set first so that sendBYE, which does nothing in OPENING, sends the BYE.
            setState(DialogState.OPEN, DialogSubstate.ACK_TIMEOUT);
            sendBYE();
            // The reason depends on whether the 2xx answered the initial INVITE or a re-INVITE.
            desc = (oldState == DialogState.OPENING) || (oldState == DialogState.EARLY)
                    ? DialogSubstate.ACK_TIMEOUT
                    : DialogSubstate.REINV_ACK_TIMEOUT;
            setState(DialogState.TERMINATED, desc);
            if (workWithDialogTableEnabled) {
                DialogManager.removeDialog(this);
            }
            if ((closeCalled == false) || useTerminatedCallbackWhenClose) {
                useTerminatedCallbackWhenClose = false;
                this.openCallbacks.terminated(this, desc, null, null);
            }
        } else {
            log.debug("dialog timeoutCallback ignored in state:" + state.name());
        }
    }

    //-------------------session timer-------------------------
    void sessionTimerTrySendReinviteLater() {
        // Retries a refresh that the peer answered 491, about 3000 ms later, if the session has
        // enough time left.
        if (closeCalled) {
            return;
        }
        SessionTimerJob j = sessionTimerJob;
        if (j == null) {
            return;
        }

        // Example: 40000 ms left gives a new job with 37000 ms leftover, scheduled in 3000 ms.
        // 6000 ms left gives 3000, which is not above 3000, so it is too late.
        long leftover = j.leftoverTime() - 3000;
        if (leftover > 3000) {
            stopSessionTimerJob();
            sessionTimerJob = new SessionTimerJob(this, leftover);
            SipTimer.insert(sessionTimerJob, 3000L);
        } else {
            log.debug("sessionTimerTrySendReinvite: is too late");
        }
    }

    public void startSessionTimerJob(int expires, boolean lastRefresher) {
        // Arms the session timer. As refresher it fires at half the interval, keeping the other
        // half as leftover; otherwise it fires at the full interval.
        log.debug("startSessionTimerJob expires=" + expires + " refresher=" + lastRefresher);
        if (closeCalled) {
            return;
        }

        // Any previous job is removed, so only one session timer exists.
        stopSessionTimerJob();
        this.curSE = expires;
        this.lastRefresher = lastRefresher;
        // Example: expires 1800 gives 1800000 ms; the refresher fires after 900000 ms with 900000
        // ms leftover. expires times 1000 must fit in an int.
        int msTimeout = expires * 1000;
        // Half of an odd millisecond count rounds down, and the leftover gets the extra
        // millisecond.
        if (lastRefresher) {
            int msTimeout2 = msTimeout / 2;
            sessionTimerJob = new SessionTimerJob(this, msTimeout - msTimeout2);
            SipTimer.insert(sessionTimerJob, msTimeout2);
            return;
        } else {
            sessionTimerJob = new SessionTimerJob(this);
            SipTimer.insert(sessionTimerJob, msTimeout);
            return;
        }
    }

    public void stopSessionTimerJob() {
        if (sessionTimerJob == null) {
            return;
        }

        SipTimer.remove(sessionTimerJob);
        sessionTimerJob = null;
    }

    // SessionTimerJob callback: we are the refresher
    boolean sessionTimerStartRefresher() {
        // Sends the periodic refresh. It returns true when done or no longer needed (TERMINATED),
        // and false in MODIFYING or on error.
        if (state == DialogState.TERMINATED) {
            log.debug("sessionTimerStartRefresher: state TERMINATED");
            return true;

        }

        // Another re-INVITE is pending, so this refresh must wait for it.
        if (state == DialogState.MODIFYING) // give chance to previous request to end
        {
            log.debug("sessionTimerStartRefresher: state MODIFYING, try again later");
            return false;

        }
        try {
            // use UPDATE when both sides allow it
            ClientTransaction ct;
            // UPDATE is used only if both sides allow it; the last local body is resent so the
            // session description stays the same.
            if (allowUPDATE && otherSideAllowUPDATE) {
                ct = sendUpdateRequest(lastLocalBody, lastLocalContentType, false);
            } else {
                ct = sendReinviteRequest(lastLocalBody, lastLocalContentType, false);
            }

            // The transaction is created unstarted, so the refresh CSeq is recorded before any
            // response can arrive.
            SipRequest request = ct.getInitialRequest();
            lastSessionTimerReinviteCSeq = request.getCSeq().getSequenceNumber();
            ct.startInitialRequestTransmission();
        } catch (SipException se) {
            log.error("sessionTimerStartRefresher", se);
            return false;
        }
        return true;
    }

    void sessionTimerTerminateSession() {
        // Session expired without refresh: the dialog is closed with an event, which sends BYE in
        // OPEN.
        log.info("Session timeout - close dialog:" + this.getDialogId());
        this.close(true);
    }

    void sessionTimer_clientReceiveOK(SipResponse response) {
        // Applies the session-timer answer in a 2xx to our INVITE, re-INVITE or UPDATE.
        try {
            // get min session expires
            MinSE minSE = response.getMinSE();
            if (minSE != null) {
                int minSEval = (int) minSE.getMinSE();
                // Values below supportedMinSE are raised to it.
                if (minSEval < supportedMinSE) {
                    log.warn("response 2xx with small MinSE=" + minSEval + " (reset to our UA min:" + supportedMinSE + ")");
                    minSEval = supportedMinSE;

                }

                // Example: minSE 0 and a received 120 give 120; minSE 120 and a received 90 give
                // 120.
                this.minSE = this.minSE != 0 ? Math.max(this.minSE, minSEval) : minSEval; // set to max
            }

            // The 2xx's Session-Expires decides the interval and who refreshes.
            SessionExpires serverSE = response.getSessionExpires();
            if (serverSE == null) {
                // When the 2xx has no Session-Expires, the timer is stopped if preferredSE is 0;
                // otherwise this side refreshes at preferredSE.
                if (preferredSE == 0) {
                    stopSessionTimerJob();
                } else {
                    startSessionTimerJob(preferredSE, true);
                }
            } else {
                // When the refresher is not the UAS, this UAC refreshes.
                boolean lastloc_refresher = false;
                if (serverSE.isRefresherUAS() == false) {
                    lastloc_refresher = true;
                }
                startSessionTimerJob((int) serverSE.getSessionExpires(), lastloc_refresher);
            } //end HEADER Session-Expires

        } catch (SipException se) {
            log.error("sessionTimer_clientReceiveOK ", se);
        }
    }

    void sessionTimer_serverSendOK(SipRequest request, SipResponse response, boolean firstOKFor) {
        // Fills session-timer headers into a 2xx we send and starts the local timer. firstOKFor is
        // true only for the 2xx to the initial INVITE.
        try {
            SessionExpires sr = request.getSessionExpires();
            MinSE minSE = request.getMinSE();

            // The request's Session-Expires and Min-SE are adopted as they are.
            if (sr != null) {
                curSE = (int) sr.getSessionExpires();
                if (minSE != null) {
                    this.minSE = (int) (minSE.getMinSE());

                }

                // The request's refresher choice wins; only the first OK may apply our own
                // preference.
                if (sr.hasRefresher()) {
                    lastRefresher = sr.isRefresherUAS();
                } else if (firstOKFor) {
                    lastRefresher = serverPreferRefresherUAS; // only for first SessionExpires header                 
                }

                // Require: timer tells the peer that the session timer is in force.
                if (!Require.hasOption(response.getRequires(), "timer")) {
                    response.addHeader(new Require("timer"), false);
                }
            } else if (preferredSE == 0) { // add empty timer for long-lived-sessions
                // With preferredSE 0 only Supported: timer is added and no timer starts.
                addSessionTimerToMessage(response, 0, null, 0);
                return;
            } else if (firstOKFor) {

                // First OK for a request without Session-Expires: our preferredSE is chosen.
                curSE = preferredSE;
                this.minSE = 0;
                Supported[] sp = request.getSupported();
                // If the peer supports timer, our refresher preference applies and Require: timer
                // is added.
                if (Supported.hasOption(sp, "timer")) {
                    lastRefresher = serverPreferRefresherUAS;
                    if (!Require.hasOption(response.getRequires(), "timer")) {
                        response.addHeader(new Require("timer"), false);
                    }
                } else {
                    // Otherwise this UAS must refresh, since the peer cannot.
                    lastRefresher = true;
                }
            }

            // Later OKs for requests without Session-Expires reuse the current curSE and
            // refresher.
            addSessionTimerToMessage(response, curSE, lastRefresher, this.minSE);
            startSessionTimerJob(curSE, lastRefresher);
        } catch (SipException se) {
            log.error("sessionTimer_serverSendOK", se);
        }
    }

    /**
     * Rebuilds request after 422 response using its Min-SE
     *
     * @param oldRequest SipRequest
     * @param response SipResponse
     * @throws SipException
     * @return SipRequest
     */
    SipRequest rebuildRequestWithSessionExpires(SipRequest oldRequest, SipResponse response) throws SipException {
        // Builds the retry for a 422: Session-Expires and Min-SE are both set to the negotiated
        // Min-SE, and the CSeq is raised by one.
        MinSE minSE = response.getMinSE();

        if (minSE == null) {
            log.error("response 422 without MinSE:" + response.toString());
            return null;
        }
        int mse = (int) minSE.getMinSE();

        // Values below supportedMinSE are raised to it.
        if (mse < supportedMinSE) {
            log.warn("response 422 with small MinSE=" + mse + " (reset to our UA min:" + supportedMinSE + ")");
            mse = supportedMinSE;
        }

        // Example: minSE 0, a 422 with Min-SE 1800 and supportedMinSE 90 give minSE and curSE
        // 1800.
        this.minSE = this.minSE != 0 ? Math.max(this.minSE, mse) : mse; // set to ours if 0, else to max
        this.curSE = this.minSE;
        SessionExpires oldSE = oldRequest.getSessionExpires();
        // If the rejected request already asked for exactly this value, null stops the loop of 422
        // answers.
        if ((oldSE != null) && (oldSE.getSessionExpires() == this.minSE)) {
            log.warn("Session-Expires: " + this.minSE + " stop to prevent resend forever");
            return null;
        }

        // The clone keeps body and headers.
        SipRequest request = (SipRequest) oldRequest.clone();
        // The old Via belongs to the failed transaction, so the copy starts without any.
        request.removeVias();

        CSeq oldcs = oldRequest.getCSeq();
        // Example: CSeq 1 INVITE becomes CSeq 2 INVITE.
        request.setCSeq(new CSeq(oldcs.getSequenceNumber() + 1, oldcs.getMethod()));
        // The refresher follows clientUseRefresherUAC, as in fillClientDialog.
        request.setSessionExpires(new SessionExpires(this.minSE, (clientUseRefresherUAC) ? Boolean.FALSE : null));
        // Min-SE must be set with Session-Expires header
        request.setMinSE(new MinSE(this.minSE));
        return request;
    }

    /**
     * Supported: timer is added once. Session-Expires is added only for a non-zero curSE, and
     * Min-SE only for a non-zero minSE on a request.
     */
    public static void addSessionTimerToMessage(SipMessage msg, int curSE, Boolean refresher, int minSE) throws SipException {
        msg.unlock();
        if (!Supported.hasOption(msg.getSupported(), "timer")) {
            msg.addHeader(new Supported("timer"), false);
        }

        // curSE 0 adds only Supported: timer.
        if (curSE != 0) {
            msg.setSessionExpires(new SessionExpires(curSE, refresher));
        }

        // Min-SE is not added to responses.
        if ((minSE != 0) && msg.isRequest()) {
            msg.setMinSE(new MinSE(minSE));
        }

    }

    //-------------------- authentication ----------------------------
    public SipRequest rebuildRequestWithAuthentication(SipRequest oldRequest, long newCSeq, SipResponse response)
            throws SipException {
        // Delegates to authPass with this dialog's authentication callbacks. The result may be
        // null, which the callers treat as no retry.
        return authPass.rebuildRequestWithAuthentication(oldRequest, newCSeq, response, clientAuthenticationCallback);
    }

    public void enableUpdateAuthentication() {
        authPass.enableUpdateAuthentication();
    }

    public void useLastAuthentications(SipRequest request) throws SipException {
        authPass.useLastAuthentications(request, clientAuthenticationCallback);
    }

    /**
     * No-op callbacks: CANCEL and transport errors on these server transactions are ignored.
     */
    static class ServerTransactionCallbacksImpl implements ServerTransactionCallbacks {

        public void incomingCancel(ServerTransaction trn, SipMessage cancel, TransportInfo requestTI) {
        }

        public void transportError(ServerTransaction trn, Throwable throwable) {
        }
    }

    /**
     * Client UPDATE transaction callbacks
     */
    static class UpdateClientTransactionCallbacks implements ClientTransactionCallbacks {

        /**
         * Client UPDATE callbacks. Failures are reported as reinviteFail with false, and every
         * terminal outcome releases updateTransaction when cleanTransactions is set.
         */
        Dialog dialog;

        public UpdateClientTransactionCallbacks(Dialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Timeouts and transport errors all end up in reinviteFail with their own reason.
         */
        public void responseTimeout(ClientTransaction trn) {
            log.warn(dialog.toString(false) + "UPDATE response timeout");
            dialog.openCallbacks.reinviteFail(dialog, false, ReinviteFail.RESPONSE_TIMEOUT, null, null);
            if (cleanTransactions) {
                dialog.updateTransaction = null;
            }
        }

        public void proceedingTimeout(ClientTransaction trn) {
            log.warn(dialog.toString(false) + "UPDATE proceeding timeout");
            dialog.openCallbacks.reinviteFail(dialog, false, ReinviteFail.PROCEEDING_TIMEOUT, null, null);
            if (cleanTransactions) {
                dialog.updateTransaction = null;
            }
        }

        public void transportError(ClientTransaction trn, Throwable err) {
            log.error(dialog.toString(false) + "UPDATE transport error");
            dialog.openCallbacks.reinviteFail(dialog, false, ReinviteFail.TRANSPORT_ERROR, null, null);
            if (cleanTransactions) {
                dialog.updateTransaction = null;
            }
        }

        /**
         * Provisional answers return at once.
         */
        public void response(ClientTransaction trn, SipResponse response, TransportInfo ti) {
            log.debug(dialog.toString(false) + "UPDATE response: " + response.toShortString(true));
            if (response.isStatusCode1xx()) {
                return;
            }
            int statusCode = response.getStatusCode();

            long cseq;
            try {
                cseq = response.getCSeq().getSequenceNumber(); // check if it's for our sessionTimer
            } catch (SipException se) {
                log.error("Can't get cseq from reinvite response", se);
                return;
            }

            if (statusCode < 200) {
                if (!dialog.closeCalled) {
                    dialog.openCallbacks.reinviteProvisionalResponse(dialog, false, response, ti);
                }
            } else if ((statusCode >= 200) && (statusCode < 300)) {
                if (dialog.supportedSessionTimer) {
                    dialog.sessionTimer_clientReceiveOK(response);
                }

                // The application sees the 2xx unless it answered our own session refresh.
                if ((dialog.lastSessionTimerReinviteCSeq != cseq) || !dialog.lastRefresher) {
                    dialog.openCallbacks.reinviteOkResponse(dialog, false, response, ti);
                }
                dialog.saveRemoteBody(response);
            } else if (((statusCode == 401) || (statusCode == 407))
                    && (dialog.clientAuthenticationCallback != null)) {
                try {
                    SipRequest oldRequest = trn.getInitialRequest();
                    // 401 or 407 is retried with credentials when authentication callbacks exist.
                    SipRequest newRequest = dialog.authPass.rebuildRequestWithAuthentication(oldRequest, 0, response, dialog.clientAuthenticationCallback);
                    if (newRequest != null) {
                        // The dialog CSeq follows the rebuilt request.
                        dialog.localCSeq++; // because rebuild doesn't increase it
                        // If the rejected UPDATE was our refresh, the marker moves to the new
                        // CSeq.
                        if ((dialog.lastSessionTimerReinviteCSeq == cseq) && dialog.lastRefresher) {
                            dialog.lastSessionTimerReinviteCSeq = dialog.localCSeq;

                        }
                        // The retry starts immediately with the same TransportInfo, the shared
                        // callbacks and the dialog as user data.
                        dialog.updateTransaction = ClientTransaction.create(newRequest,
                                trn.getInitialRequestTI(),
                                dialog.updateClientTransactionCallbacks,
                                true,
                                dialog);

                        return;

                    }
                } catch (SipException se) {
                    log.error("Can't rebuild UPDATE with authentication", se);

                }
                // When no retry could be built, the failure is reported as AUTHORIZATION.
                dialog.openCallbacks.reinviteFail(dialog, false, ReinviteFail.AUTHORIZATION, response, ti);
            } // final error response
            else {
                dialog.openCallbacks.reinviteFail(dialog, false, ReinviteFail.RECEIVE_NON_OK, response, ti);

            }

            // Reached for every final answer that was not retried.
            if (cleanTransactions) {
                dialog.updateTransaction = null;
            }
        }

        public boolean preSend(ClientTransaction trn, SipRequest request, TransportInfo ti) {
            log.warn(this.dialog.toString(false) + "UPDATE preSend");
            // The same pre-send hook as INVITE transactions: the default one adds a Contact.
            return dialog.clientPreSendCallback.preSend(this.dialog, trn, request, ti);

        }

    }

    /**
     * Client REFER and refer-SUBSCRIBE callbacks. The refer id derived from the transaction's CSeq
     * is passed to clientReferCallbacks as the state message.
     */
    static class ReferClientTransactionCallbacks implements ClientTransactionCallbacks {

        Dialog dialog;

        public ReferClientTransactionCallbacks(Dialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Timeouts are reported as failures without a response.
         */
        public void responseTimeout(ClientTransaction trn) {
            String stateMessage = ReferUtil.getIdByCSeq(trn);
            dialog.clientReferCallbacks.referFailResponse(dialog, stateMessage, null, null);

        }

        public void proceedingTimeout(ClientTransaction trn) {
            String stateMessage = ReferUtil.getIdByCSeq(trn);
            dialog.clientReferCallbacks.referFailResponse(dialog, stateMessage, null, null);

        }

        /**
         * A transport error is reported like a response timeout.
         */
        public void transportError(ClientTransaction trn, Throwable err) {
            responseTimeout(trn);
        }

        /**
         * Provisional answers are ignored.
         */
        public void response(ClientTransaction trn, SipResponse response, TransportInfo ti) {
            int statusCode = response.getStatusCode();
            if (statusCode < 200) {
                return;
            }

            // Example: a 202 reaches referOkResponse, a 403 reaches referFailResponse.
            String stateMessage = ReferUtil.getIdByCSeq(trn);
            if ((statusCode >= 200) && (statusCode < 300)) {
                dialog.clientReferCallbacks.referOkResponse(dialog, stateMessage, response, ti);
            } // rebuild REFER with authentication when possible
            else if (statusCode >= 300) {
                // 401 or 407 is retried with credentials when authentication callbacks exist.
                if (((statusCode == 401) || (statusCode == 407))
                        && (dialog.clientAuthenticationCallback != null)) {
                    try {
                        SipRequest oldRequest = trn.getInitialRequest();
                        SipRequest newRequest = dialog.authPass.rebuildRequestWithAuthentication(
                                oldRequest,
                                0,
                                response,
                                dialog.getClientAuthenticationCallbacks());

                        if (newRequest != null) {
                            // The retry uses the same callbacks, so its answer ends up here again.
                            dialog.createClientTransaction(newRequest, dialog.referClientTransactionCallbacks, null);
                            return;
                        }
                    } catch (SipException se) {
                        log.error("Can't start client Refer transaction with Authorization", se);

                    }
                }
                // Reached when no retry could be built or for any other failure.
                dialog.clientReferCallbacks.referFailResponse(dialog, stateMessage, response, ti);

            }
        }

        public boolean preSend(ClientTransaction trn, SipRequest request, TransportInfo ti) {
            return true;

        }

    }

}
