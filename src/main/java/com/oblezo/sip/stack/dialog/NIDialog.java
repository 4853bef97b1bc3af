/*
 * Runs one SIP subscription-style dialog, either as the side that sent the opening request or as
 * the side that received it, and moves it through the OPENING, OPEN and TERMINATED states. A
 * client dialog is built by fillClientDialog and started by startClientDialog. Its own
 * ClientTransactions then call back into response, responseTimeout and transportError, and a 2xx
 * records the route set, registers the dialog with DialogManager and schedules a resubscribe on
 * SipTimer. A server dialog is built by fillServerDialog and opened when sendResponse sends a 2xx.
 * In-dialog requests arrive through incomingMessage, and each outgoing one is shaped by
 * fillClientTransactionRequest. A terminating SUBSCRIBE or NOTIFY, an error response or close()
 * ends the dialog through doClose, which acts at most once.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Expires;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.RecordRoute;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ClientTransactionCallbacks;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transaction.TransactionManager;
import com.oblezo.sip.stack.transport.ListenPoint;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.AuthPass;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.sip.stack.util.SipUtil;

import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements both transaction callback interfaces so that the transactions it creates or adopts
 * report their responses, timeouts, transport errors and CANCELs straight back to this dialog.
 */
public class NIDialog extends AbstractDialog implements ClientTransactionCallbacks, ServerTransactionCallbacks{
    private static final Logger log = LoggerFactory.getLogger("NIDialog");
    /**
     * Used as the first local CSeq only when localCSeq is still -1 and the request being filled
     * carries no CSeq header.
     */
    private static int DEFAULT_LOCAL_CSEQ=100;
    /**
     * When true, later 2xx responses and incoming in-dialog requests leave remoteTarget alone. The
     * OPENING 2xx and fillServerDialog still set it either way.
     */
    boolean remoteTargetRefreshDisabled = false;
    /**
     * Controls whether the dialog is added to and removed from DialogManager. When false, doClose
     * calls clean() itself instead.
     */
    boolean workWithDialogTableEnabled = true;

    NIDialogCallbacks callbacks;
    NIDialogPreSendCallback preSendCallback;
    ClientAuthenticationCallbacks clientAuthenticationCallback;
    /**
     * On a client this is the opening ClientTransaction, which is replaced when an OPENING 401/407
     * is retried with credentials. On a server it is the incoming ServerTransaction.
     * getOpeningDialogId reads its request.
     */
    Transaction initialTransaction;
    /**
     * The most recent client transaction. timeoutCallback clones its initial request to send the
     * resubscribe.
     */
    Transaction lastTransaction;
    /**
     * Rebuilds a request with credentials after a 401/407, and copies the last credentials into
     * in-dialog requests that carry none.
     */
    AuthPass authPass;
    boolean isOpenAsClient;
    NameAddress remoteNA=null;
    Map<String, String> remoteParams=null;
    NameAddress localNA=null;
    Map<String, String> localParams=null;
    Route[] routeSet= null;
    /**
     * -1 means no remote CSeq is known yet, which turns off the sequence check in incomingMessage.
     */
    long remoteCSeq = -1;
    /**
     * -1 means unset. Once set, fillClientTransactionRequest increments it for every in-dialog
     * request.
     */
    long localCSeq = -1;

    DialogTimeoutJob timeoutJob;
    /**
     * Wall-clock milliseconds at which the subscription expires. 0 means no timer was ever started
     * or the server side has already expired.
     */
    long expiresAbsoluteTime;

    protected NIDialog(){
        authPass=new AuthPass();
    }

    /**
     * Checks if this dialog is open as server
     *
     * @return <code>true</code> if this dialog is open as server
     */
    public boolean isOpenAsServer(){
        return !isOpenAsClient;
    }

    /**
     * Checks if this dialog is open as client
     *
     * @return <code>true</code> if this dialog is open as client
     */
    public boolean isOpenAsClient(){
        return isOpenAsClient;
    }

    /**
     * Create DialogId according to an initial request of the dialog.
     *
     * @return New DialogId
     */
    private DialogId getOpeningDialogId(){
        try{
            final Transaction t =initialTransaction;
            if (t == null) {
                return null;
            }
            // Before the dialog's real id exists, this id is derived from the opening request. Any
            // failure yields null, so toString never throws here.
            return new DialogId(t.getInitialRequest(),isOpenAsServer());
        }catch(final Throwable e){
            return null;
        }
    }

    /**
     * Gets the remote parameters.
     *
     * @return the map of the remote parameters for this dialog
     */
    public Map<String, String> getRemoteParams(){
        return remoteParams;
    }

    /**
     * Gets the local parameters.
     *
     * @return the map of the local parameters for this dialog
     */
    public Map<String, String> getLocalParams(){
        return localParams;
    }

    /**
     * Sets the remote parameters.
     *
     * @param remoteParams
     *            the remote parameters
     */
    public void setRemoteParams(final Map<String, String> remoteParams){
        this.remoteParams = remoteParams;
        if (this.remoteParams != null) {
            // Drops the tag entry from the given map itself, not from a copy. Tags for outgoing
            // requests come from dialogId, not from this map.
            this.remoteParams.remove("tag");
        }
    }

    /**
     * Sets the local parameters.
     *
     * @param localParams
     *            the local parameters
     */
    public void setLocalParams(final Map<String, String> localParams){
        this.localParams = localParams;
        if (this.localParams != null) {
            // Same rule as for the remote map: the tag key is removed in place.
            this.localParams.remove("tag");
        }
    }

    @Override
    public String toString(){

        return toString(false);
    }

    /**
     * Get readable presentation of this dialog
     *
     * For debug and testing
     *
     * @param showRemoteTarget 
     *            <code>true</code> if the result should include remote target
     * @return Readable presentation of this dialog
     */
    public String toString(final boolean showRemoteTarget) {
        final StringBuffer sb = new StringBuffer();
        sb.append(isOpenAsClient() ? "SubscribeClient" : "SubscribeServer");
        sb.append(" dialog: ");
        // dialogId stays null until a 2xx fixes it, so the id built from the opening request is
        // printed instead.
        sb.append(dialogId != null ? dialogId : getOpeningDialogId());
        sb.append(" [");
        sb.append(getState().name());
        // An asterisk marks a dialog whose ids, as reported by isIdsEmpty, are not empty.
        sb.append(isIdsEmpty() ? ' ' : '*');
        sb.append(' ');
        sb.append(switchStateReason);
        sb.append("]");
        if (showRemoteTarget) {
            sb.append(" remote target=");
            sb.append(remoteTarget);
        }
        return sb.toString();
    }

    /**
     * Methods whose Contact header may replace the remote target. updateRemoteTarget checks the
     * CSeq method of a message against this set.
     */
    private static HashSet<String> targetRefresh;
    static{
        targetRefresh = new HashSet<>();
        targetRefresh.add("SUBSCRIBE");
        targetRefresh.add("NOTIFY");
    }
    /***
     * Whether the response with this status code must terminate the dialog
     * @param code
     * @return
     */
    private boolean isTerminatedCode(final int code) {
        // Provisional and 2xx codes never end the dialog. For 401 and 407 the result equals
        // whether an authentication callback is set. Every other code of 300 or more ends it.
        // Examples: 486 gives true, 200 gives false, and 407 with no callback gives false.
        if(code<300) {
            return false;
        }
        if (code == 401 || code == 407){
            return clientAuthenticationCallback != null;
        }
        return true;
    }
    /**
     * Used for both incoming requests (incomingMessage) and outgoing ones
     * (startClientTransaction). Methods other than SUBSCRIBE and NOTIFY never terminate.
     */
    public static boolean isTerminatedRequest(final SipRequest request){
        final String method =request.getMethod();
        if (method.equals("SUBSCRIBE")) {
            return isTerminatedSubscribe(request);
        }
        if (method.equals("NOTIFY")) {
            return isTerminatedNotify(request);
        }
        return false;
    }

    /**
     * A missing Expires header counts as 3600 and any failure as 60, so only an explicit Expires
     * of 0 reads as zero. The long value is cast to int.
     */
    public static int getExpires(final SipMessage message){
        try{
            final Expires expires = message.getExpires();
            if(expires==null) {
                log.warn("no expires in "+message.toShortString(false)+" use 1 hour");
                return 3600;
            }
            return (int) expires.getExpires();
        }catch(final Throwable t){
            log.error("getExpires exception",t);
        }
        return 60;
    }
    
    public static boolean isTerminatedSubscribe(final SipRequest request){
        // Because a missing Expires reads as 3600, a SUBSCRIBE without the header does not end the
        // dialog.
        return getExpires(request) == 0;
    }
    public static boolean isTerminatedNotify(final SipRequest request){
        try{
            final SubscriptionState state = request.getSubscriptionState();
            if(state==null) {
                log.warn("NOTIFY without Subscription-State");
                return false;
            }
            // The match ignores case, so "Terminated" also ends the dialog. A missing header never
            // ends it, while a failure reading it does.
            return state.getValue().equalsIgnoreCase("terminated");
        }catch(final Throwable t){
            log.error("isTerminatedNotify",t);
            return true; // close dialog
        }
    }
    public boolean getRemoteTargetRefreshDisabled(){
        return remoteTargetRefreshDisabled;
    }

    public void setRemoteTargetRefreshDisabled(final boolean remoteTargetRefreshDisabled){
        this.remoteTargetRefreshDisabled = remoteTargetRefreshDisabled;
    }

    /**
     * Get workWithDialogTable flag.
     *
     * If flag enabled DialogTable using for this message.
     * Flag must enable for messages that initiate open dialog.
     * For other messages you can disable this flag to avoid insert dialog in table.
     *
     * @return Enabled/disabled work with DialogTable
     */
    public boolean getWorkWithDialogTableEnabled() {
        return workWithDialogTableEnabled;
    }

    /**
     * Set workWithDialogTable flag.
     *
     * If flag enabled DialogTable using for this message.
     * Flag must enable for messages that initiate open dialog.
     * For other messages you can disable this flag to avoid insert dialog in table.
     *
     * @param workWithDialogTableEnabled Enable/disable work with DialogTable
     */
    public void setWorkWithDialogTableEnabled(final boolean workWithDialogTableEnabled) {
        this.workWithDialogTableEnabled = workWithDialogTableEnabled;
    }
    @Override
    public void responseTimeout(final ClientTransaction    transaction)  {
        // The application decides whether the timeout ends the dialog. Returning false keeps it in
        // its current state.
        final boolean doClose =callbacks.responseTimeout(this,transaction);
        if (doClose) {
            doClose(DialogSubstate.RESPONSE_TIMEOUT);
        }

    }
    @Override
    public void proceedingTimeout(final ClientTransaction    transaction)  {
        // Closes with the RESPONSE_TIMEOUT substate if the callbacks agree.
        responseTimeout(transaction); // alike response timeout
    }
    @Override
    public void transportError(final ClientTransaction transaction, final Throwable exc )  {
        final boolean doClose =callbacks.transportError(this,transaction);
        if (doClose) {
            doClose(DialogSubstate.TRANSPORT_ERROR);
        }

    }
    /**
     * Final response - start timeout job if expires>0
     */
    @Override
    public void response(final ClientTransaction  transaction,
            final SipResponse  response,
            final TransportInfo info) {
        // Provisional responses are dropped here without reaching the callbacks. Only final
        // responses move the state.
        if(response.isStatusCode1xx()) {
            return;
        }

        // If the CSeq cannot be read, toMethod stays null and isSubscribe is false, so no timer is
        // started for this response.
        String toMethod=null;
        try{
            toMethod=response.getCSeq().getMethod();
        }catch(final SipException e ){
            log.error("cannot get response method",e);
        }
        final boolean isSubscribe = "SUBSCRIBE".equals(toMethod);

        boolean closeDialog =false;

        if (state == DialogState.OPENING){
            if (response.isStatusCode2xx()){
                // The state switches to OPEN before the route set and id are built. A SipException
                // further down leaves an OPEN dialog with only part of its data set.
                setState(DialogState.OPEN, DialogSubstate.RECEIVE_OK);
                updateRemoteTarget(response);
                try{
                    // The route set comes from the 2xx Record-Route headers. An empty list means
                    // requests go straight to the remote target. This side passes false to
                    // createRoutes, while the server side passes true.
                    final RecordRoute[] rs=response.getRecordRoutes();
                    if(rs.length==0) {
                        routeSet = null;
                    }
                    else {
                        routeSet = SipUtil.createRoutes(rs,false);
                    }
                    // The final id is built from the response, which adds the remote tag taken
                    // from the To header.
                    dialogId = new DialogId(response,true);
                    if(workWithDialogTableEnabled) {
                        DialogManager.addDialog(this, dialogId);
                    }
                    // Only a SUBSCRIBE 2xx schedules a refresh. A 2xx with Expires 0 closes the
                    // dialog after the callbacks have seen the response.
                    if(isSubscribe){
                        final int expires = getExpires(response);
                        if(expires>0) {
                            // Example: Expires 3600 gives a resubscribe after 2700 s (2,700,000
                            // ms), while expiresAbsoluteTime is set to 3600 s from now.
                            startTimeoutJob(getResubscribeDelay(expires)*1000, expires);
                        } else {
                            closeDialog = true;
                        }
                    }
                }catch(final SipException me){
                    log.error("setClientDialogEnv",me);
                }
            } else{ // error
                final int code = response.getStatusCode();
                // Retries the opening request with credentials. The new transaction replaces both
                // initialTransaction and lastTransaction, and keeps the old userData. The return
                // skips incomingResponse, so the application does not see the challenge when a
                // retry is sent.
                if ((code == 401 || code == 407) && clientAuthenticationCallback != null){
                    try{
                        final SipRequest initialRequest = transaction.getInitialRequest();
                        final SipRequest request = this.authPass
                                .rebuildRequestWithAuthentication(
                                        initialRequest, 0/*transportFlags*/, response,
                                        getClientAuthenticationCallbacks());
                        if (request != null) {
                            lastTransaction = initialTransaction = ClientTransaction.create(request, info, this, false/*useLastTransport*/, transaction.getUserData());
                            startClientTransaction((ClientTransaction) initialTransaction);
                            return;
                        }
                    }
                    catch(final SipException e ){
                        log.error("Can't start client transaction with Authorization", e);
                    }
                }

                // Reached for any other error code, or when the credential rebuild returns null or
                // throws.
                closeDialog = true;
                if (log.isDebugEnabled()){
                    log.debug("dialog terminated incoming initial response:" + response.getStatusCode());
                }
            }
        } // initial state
        else if(state == DialogState.OPEN) {
            final int code = response.getStatusCode();
            if (response.isStatusCode2xx()){
                if (!remoteTargetRefreshDisabled) {
                    updateRemoteTarget(response);
                }
                if(isSubscribe){
                    final int expires = getExpires(response);
                    if(expires>0) {
                        startTimeoutJob(getResubscribeDelay(expires)*1000, expires);
                    } else {
                        closeDialog = true;
                    }
                }
            } else if ((code == 401 || code == 407) && clientAuthenticationCallback != null){
                try{
                    final SipRequest initialRequest = transaction.getInitialRequest();
                    final SipRequest request = this.authPass
                            .rebuildRequestWithAuthentication(
                                    initialRequest, 0, response,
                                    getClientAuthenticationCallbacks());
                    if (request != null) {
                        // create() sends this new authenticated transaction at once (sendNow), where
                        // the OPENING path above starts its transaction itself.
                        final ClientTransaction newTransaction = ClientTransaction.create(request, info, this, true, transaction.getUserData());
                        // Only lastTransaction moves here. initialTransaction still points to the
                        // opening transaction.
                        lastTransaction = newTransaction;
                        return;
                    }
                }
                catch(final SipException me ){
                    log.error("Can't start client transaction with Authorization", me);
                }
                // Reached when the rebuild returned null or threw, so the challenge ends the
                // dialog.
                closeDialog = true;
            } else if (code == 401 || code == 407 || isTerminatedCode(response.getStatusCode())){
                closeDialog = true;
                if (log.isDebugEnabled()){
                    log.debug("dialog terminated incoming response:" + response.getStatusCode());
                }
            }

        } else{
            // Responses that arrive in CREATED or TERMINATED are logged and dropped without
            // reaching the callbacks. This includes the response to a terminating request, because
            // startClientTransaction has already closed the dialog.
            log.debug("response " + response.toShortString(false) +
                    " ignored in state " + state);
            return;
        }

        // The callbacks see the response before doClose runs, so the dialog is still OPEN or
        // OPENING when they do.
        callbacks.incomingResponse(this, transaction, response, info);

        if (closeDialog) {
            // RECEIVE_NON_OK is used even when the close comes from a SUBSCRIBE 2xx with Expires
            // 0.
            doClose(DialogSubstate.RECEIVE_NON_OK);
        }

    }

    @Override
    public boolean preSend(final ClientTransaction  transaction,
            final SipRequest        request,
            final TransportInfo     dest){
        if (this.preSendCallback != null) {
            // The callback's boolean result is handed back to the transaction unchanged. With no
            // callback, true is returned.
            return preSendCallback.preSend(this, transaction, request, dest);
        }
        return true;
    }

    private void updateRemoteTarget(final SipMessage message){
        try{
            final String method =message.getCSeq().getMethod();
            // Only SUBSCRIBE and NOTIFY, as named in the CSeq, may change the target.
            if(!isTargetRefresh(method)) {
                return;
            }
            final Contact contact =message.getContact(true);
            // With no Contact header, the current remote target is kept.
            if(contact==null) {
                return;
            }
            final SipURL url =contact.getNameAddress().getAddress();
            setRemoteTarget(url);
        }catch(final SipException me){
            log.error("cannot update remote target",me);
        }
    }

    @Override
    public void incomingCancel(final ServerTransaction     transaction,
            final SipMessage request,
            final TransportInfo dest) {
        // The dialog takes no action on CANCEL apart from this log line.
        log.warn("incoming CANCEL is ignored");
    }
    @Override
    public void transportError(final ServerTransaction    transaction,
            final Throwable error) {
        // The application is told only while the dialog is opening or open, but the close is
        // attempted in every state. doClose ignores repeat calls.
        if (state == DialogState.OPENING || state == DialogState.OPEN) {
            callbacks.transportError(this, transaction);
        }
        doClose(DialogSubstate.TRANSPORT_ERROR);
    }

    @Override
    public void clean(){
        // The only cleanup this dialog needs is cancelling its pending timer.
        stopTimeoutJob();
    }

    @Override
    public void incomingMessage(final SipMessage message, final TransportInfo dest) throws SipException {
        // Responses routed to the dialog itself are dropped here. Responses to this dialog's own
        // requests arrive through response() instead.
        if (message.isResponse()){
            log.error("NIDialog incoming within dialog response (ignored): \n"+ message);
            return;
        }

        final SipRequest request =(SipRequest)message;
        final ServerTransaction transaction = new ServerTransaction(request, dest,null);
        // A non-null result from addTransaction is handed the request, and processing stops there.
        // The dialog-level steps below run only when addTransaction returns null.
        final Transaction t=TransactionManager.addTransaction(transaction);
        if(t!=null) {
            t.incomingMessage(request, dest);
            return;
        }

        // an unexpected CSeq is only logged
        final long cseq = request.getCSeq().getSequenceNumber();
        // A gap or a step backwards is only logged, and the new value is kept anyway. Example:
        // with remoteCSeq 5, an incoming CSeq 7 logs a warning and sets remoteCSeq to 7.
        if (cseq != remoteCSeq+1 && remoteCSeq != -1) {
            log.warn("wrong incoming message CSeq=" + cseq + " previous CSeq=" + remoteCSeq);
        }
        remoteCSeq = cseq;
        if(!remoteTargetRefreshDisabled) {
            updateRemoteTarget(request);
        }

        // The application gets the request before any close, so it can still answer through
        // sendResponse while the dialog is OPEN.
        callbacks.incomingRequest(this, transaction, request, dest);

        if (isTerminatedRequest(request)) {
            if (log.isDebugEnabled()) {
                log.debug("dialog terminated: incoming terminated request" + request);
            }
            // Ends the dialog after an incoming SUBSCRIBE with Expires 0 or a NOTIFY whose state
            // is terminated.
            doClose(DialogSubstate.RECEIVE_END_REQUEST);
        }

    }


    /**
     * Closes this dialog.
     */
    public void close(){
        doClose(DialogSubstate.CALLED_CLOSE);
    }

    void doClose(final DialogSubstate substate) {
        // closeCalled makes every later call a no-op, even when the first call found the dialog
        // already TERMINATED.
        if(closeCalled) {
            return;
        }
        closeCalled = true;
        if(state==DialogState.TERMINATED){
            return;
        }
        // The substate records why the dialog ended, such as SEND_NON_OK or EXPIRED.
        setState(DialogState.TERMINATED,substate);

        log.debug("NIDialog terminated "+substate.name());

        // With the dialog table in use, removal goes through DialogManager. Otherwise the timer is
        // stopped directly through clean().
        if(workWithDialogTableEnabled) {
            DialogManager.removeDialog(this);
        }
        else{
            clean();
        }
    }

    /**
     * (re)starts timeout job
     * @param millisec delay before the timeout job runs
     * @param expires seconds until the dialog expires
     */
    public void startTimeoutJob(final int millisec,final int expires) {
        // Cancels any earlier job so that at most one timeout job is ever pending for this dialog.
        stopTimeoutJob();
        timeoutJob = new DialogTimeoutJob(this);
        // The expiry time is tracked apart from the firing delay. A client's job fires at 75% of
        // the lifetime, while getTimeUntilExpires still counts down the full lifetime.
        expiresAbsoluteTime=System.currentTimeMillis()+expires*1000;
        SipTimer.insert(timeoutJob, millisec);
    }

    
    /**
     * @return сколько секунд осталось до истечения срока действия диалога.
     */
    public int getTimeUntilExpires() {
            if(expiresAbsoluteTime==0) {
                    return 0;
            }
            final long left=expiresAbsoluteTime-System.currentTimeMillis();
            if(left<=0) {
                    return 0;
            }
            // Whole seconds, rounded down. Example: 2500 ms left gives 2.
            return (int) (left/1000);
    }

    /**
     * stops expiration timer if necessary
     */
    public void stopTimeoutJob(){
        if(timeoutJob==null) {
            return;
        }
        // Clearing the field afterwards makes a second stop call a no-op.
        SipTimer.remove(timeoutJob);
        timeoutJob=null;
    }

    /**
     * For a client dialog resends the last request as a new transaction within the dialog;
     * for a server dialog reports expiration to the callbacks.
     */
    @Override
    public void timeoutCallback(){
        if(isOpenAsClient){
            log.debug("send resubscribe");
            try{
                // create new SipRequest on the base of last transaction
                final SipRequest request=(SipRequest) lastTransaction.getInitialRequest().clone();
                request.removeHeaders("CSeq");
                // Sends at once as a new lastTransaction. Stored credentials are reused, and the
                // 2xx to this request restarts the timer in response().
                this.createClientTransaction(request, true, this.lastTransaction.getUserData());
            }catch(final Throwable e){
                log.error("cannot resend subscribe", e);
            }
        }
        else {
                log.error("NIDialog.timeoutCallback - dialog expired.");
                // Setting this to 0 makes getTimeUntilExpires return 0 from now on.
                expiresAbsoluteTime=0; // mark as expired
            //   for server
                final boolean dropDialog =callbacks.resubscribeTimeout(this);
                // The application decides whether an expired subscription ends the dialog.
                if(dropDialog) {
                    doClose(DialogSubstate.EXPIRED);
                }
        }
    }

    @Override
    public void transportError(final Throwable error) {
        log.error("NIDialog.transportError entry - currently did not used.");
    }   

    public Transaction getInitialTransaction(){
        return initialTransaction;
    }

    public void setInitialTransaction(final Transaction initialTransaction){
        this.initialTransaction = initialTransaction;
    }

    public void setOpenAsClient(final boolean isOpenAsClient){
        this.isOpenAsClient = isOpenAsClient;
    }

    public void setLocalCSeq(final long localCSeq){
        this.localCSeq = localCSeq;
    }

    public long getLocalCSeq(){
        return localCSeq;
    }

    public void setRemoteCSeq(final long remoteCSeq){
        this.remoteCSeq = remoteCSeq;
    }

    public long getRemoteCSeq(){
        return remoteCSeq;
    }

    public void setLocalNA(final NameAddress localNA){
        this.localNA = localNA;
    }

    public NameAddress getLocalNA(){
        return localNA;
    }

    public void setRemoteNA(final NameAddress remoteNA){
        this.remoteNA = remoteNA;
    }

    public NameAddress getRemoteNA(){
        return remoteNA;
    }

    public Route[] getRouteSet(){
        return routeSet;
    }

    public void setRouteSet(final Route[] routeSet){
        this.routeSet = routeSet;
    }

    public void setDialogId(final DialogId dialogId){
        this.dialogId = dialogId;
    }

    /**
     * Create empty NIDialog
     * @return
     */
    public static NIDialog createDialog(){
        return new NIDialog();
    }

    /**
     * Start client transaction with initial client transaction
     * @throws SipException
     */
    public void startClientDialog() throws SipException{
        // Needs a CREATED client dialog that already has its opening transaction, as set by
        // fillClientDialog. Otherwise it throws without changing any state.
        if(state!=DialogState.CREATED) {
            throw new SipException("Illegal dialog state:"+state.name()+" for startClientDialog()");
        }

        if(initialTransaction==null) {
            throw new SipException("initial client transaction is null");
        }
        if(!isOpenAsClient
                ){
            throw new SipException("called startClientDialog for server dialog");
        }

        // OPENING must be set before sending, because response() handles the first final response
        // only in that state.
        setState(DialogState.OPENING, DialogSubstate.INIT);
        startClientTransaction((ClientTransaction) initialTransaction);
    }

    /**
     * Fill in client NIDialog
     * @param request
     * @param dest
     * @param callbacks
     * @param userData
     * @param startDialog if true call also ttt.startInitialRequestTransmission()
     * @return
     * @throws SipException
     */
    public NIDialog fillClientDialog(final SipRequest request,
            final TransportInfo dest,
            final NIDialogCallbacks callbacks,
            final Object userData,
            final boolean startDialog) throws SipException{

        setUserData(userData);

        // checkCurrentAddress returns an error text, or null when the destination is usable.
        final String err=dest.checkCurrentAddress();
        if(err!=null) {
            throw new SipException(err);
        }
        TransportInfo ti;
        // An outboundProxy from the base class takes precedence over the given destination, both
        // for transport and for the Contact listen point.
        if(outboundProxy!=null) {
            ti=outboundProxy;
        }
        else{
            ti=dest;
        }
        // A Contact is added only if the caller did not supply one. It is built from the listen
        // point of the chosen transport.
        if(!request.hasContact()){
            setLocalContact(request, ti.getCurrentAddressListenPoint(),true);
        }
        // create Client transaction with generic NIDialog
        remoteTarget=request.getRequestURL();
        lastTransaction=
                initialTransaction=ClientTransaction.create(request, ti, this/*this is for generic dialog*/,false/*useLastTransport*/,null/*userData*/);
        setCallbacks(callbacks);

        // set all dialog fields
        if (callbacks instanceof NIDialogPreSendCallback){
            setPreSendCallback((NIDialogPreSendCallback) callbacks);
        }
        // The opening request's CSeq becomes localCSeq, so the first in-dialog request gets that
        // value plus one.
        localCSeq =request.getCSeq().getSequenceNumber();
        localNA = request.getFrom().getNameAddress();
        remoteNA = request.getTo().getNameAddress();
        isOpenAsClient = true;

        // With startDialog false, the caller must call startClientDialog later to send the
        // request.
        if(startDialog) {
        this.startClientDialog();
        }


        return this;
    }

    /**
     * Create new NIDialog for client
     * @param request
     * @param dest
     * @param callbacks
     * @param userData
     * @param startDialog if true call also ttt.startInitialRequestTransmission()
     * @return
     * @throws SipException
     */
    public static NIDialog createClientDialog(final SipRequest request, final TransportInfo dest, final NIDialogCallbacks callbacks,
            final Object userData, final boolean startDialog) throws SipException{
        return NIDialog.createDialog().fillClientDialog(request, dest, callbacks, userData, startDialog);
        
    }

    /**
     * Fill server NIDialog with incoming serverTransaction
     * @param serverTransaction
     * @param callbacks
     * @param userData
     * @return
     * @throws SipException
     */
    public  NIDialog fillServerDialog(final ServerTransaction serverTransaction,
            final NIDialogCallbacks callbacks,
            final Object userData
            ) throws SipException{
        // The dialog takes over the incoming transaction, and setCallbacks(this) routes its CANCEL
        // and transport errors here.
        initialTransaction = serverTransaction;
        isOpenAsClient = false;
        setUserData(userData);

        setCallbacks(callbacks);
        if (callbacks instanceof NIDialogPreSendCallback) {
            setPreSendCallback((NIDialogPreSendCallback) callbacks);
        }
        serverTransaction.setCallbacks(this);

        final SipRequest request = serverTransaction.getInitialRequest();

        // Storing the opening CSeq lets incomingMessage expect the next request to carry this
        // value plus one.
        remoteCSeq = request.getCSeq().getSequenceNumber();
        remoteNA = request.getFrom().getNameAddress();
        localNA = request.getTo().getNameAddress();

        final TransportInfo ti=serverTransaction.getInitialRequestTI();
        final Transport transport=ti.getCurrentAddressTransport();
        // The listen point is checked here because later responses take their Contact from it.
        if(ti.getCurrentAddressListenPoint()==null) {
            throw new SipException("fillServerDialog: "+transport.name()+" listenPoint isn't set in server transaction ");
        }
        // routeSet is set when the 2xx response is sent
        if(request.getContact(true)!=null) {
            // Falls back to the From URI when the request has no Contact.
            this.updateRemoteTarget(request);
        }
        else{ // incoming request without Contact
            log.warn("incoming request don't have Contact ! (used header From)"+request);
            setRemoteTarget(request.getFrom().getNameAddress().getAddress());
        }

        // A provisional id built from the request. sendResponseInOpeningState replaces it with one
        // built from the 2xx response.
        dialogId = new DialogId(request, true, false);

        // The dialog stays OPENING, and out of DialogManager, until sendResponse sends a 2xx.
        setState(DialogState.OPENING, DialogSubstate.INIT);

        return this;
    }

    /**
     * Create new NIDialog for server.
     * @param serverTransaction
     * @param callbacks
     * @param userData
     * @return
     * @throws SipException
     */
    public static NIDialog createServerDialog(final ServerTransaction serverTransaction, final NIDialogCallbacks callbacks, final Object userData) throws SipException{
        return NIDialog.createDialog().fillServerDialog(serverTransaction, callbacks, userData);
    }

    public void setCallbacks(final NIDialogCallbacks callbacks){
        this.callbacks = callbacks;
    }

    public void setPreSendCallback(final NIDialogPreSendCallback preSendCallback){
        this.preSendCallback = preSendCallback;
    }

    @Override
    public void setDialogStateChangedCallback(final DialogStateChangedCallback dialogStateChangedCallback){
        this.dialogStateChangedCallback = dialogStateChangedCallback;
    }


    public void setClientAuthenticationCallbacks(final ClientAuthenticationCallbacks clientAuthenticationCallback){
        this.clientAuthenticationCallback = clientAuthenticationCallback;
    }

    public ClientAuthenticationCallbacks getClientAuthenticationCallbacks(){
        return clientAuthenticationCallback;
    }

    /**
     * Creates a ClientTransaction within this dialog
     * @param request
     * @param commitRequest if true call also ttt.startInitialRequestTransmission()
     * @param userData
     * @return
     * @throws SipException
     */
    public ClientTransaction createClientTransaction(
            final SipRequest request, final boolean commitRequest, final Object userData) throws SipException{

        // Throws before any transaction is created if the dialog is not OPENING or OPEN.
        final TransportInfo ti = fillClientTransactionRequest(request);
        boolean authHeaderPresent=false;
        // Stored credentials are added only when the caller supplied neither Authorization nor
        // Proxy-Authorization.
        if (request.hasAuthorization() || request.hasProxyAuthorization()){
            authHeaderPresent=true;
        }
        if(!authHeaderPresent){
            // If client dont provides Auth headers, but we have from last transaction then use them.
            authPass.useLastAuthentications(request, clientAuthenticationCallback);
        }
        // create Client transaction with generic NIDialog
        lastTransaction=ClientTransaction.create(request, ti, this/*this is for generic dialog*/,false/*useLastTransport*/,userData);
        // With commitRequest false, the caller must pass the returned transaction to
        // startClientTransaction to send it.
        if(commitRequest) {
            startClientTransaction((ClientTransaction) lastTransaction);
        }
        return (ClientTransaction) lastTransaction;

    }

    public void startClientTransaction(final ClientTransaction ct) throws SipException {
        // The request is sent first, and the dialog closes right after a terminating SUBSCRIBE or
        // NOTIFY. The response to that request then arrives in TERMINATED state and is dropped by
        // response().
        ct.startInitialRequestTransmission();
        final SipRequest request = ct.getInitialRequest();
        if (isTerminatedRequest(request)) {
            if (log.isDebugEnabled()) {
                log.debug("dialog terminated: outgoing terminated request" + request);
            }
            doClose(DialogSubstate.SEND_END_REQUEST);
        }

    }
    /**
     * Fills client transaction request within this dialog
     * @param request
     * @return
     * @throws SipException
     */
    public TransportInfo fillClientTransactionRequest(final SipRequest request) throws SipException{
        final String method=request.getMethod();
        if(method==null) {
            throw new SipException("Please set method for the request");
        }

        // Requests can be sent only while the dialog is opening or open.
        if(state!= DialogState.OPEN && state!= DialogState.OPENING) {
            throw new SipException("Can't fill client transaction request within dialog in state:"+state.name());
        }

        // The request is unlocked before its headers are rewritten below.
        request.unlock();

        // Set basic headers
        // from
        final From from =new From(localNA);
        // to
        final To to = new To(remoteNA);
        // dialogId also supplies the tags and Call-ID below, so it must exist before the request
        // is filled.
        if (dialogId==null) {
            throw new SipException("dialogId is not set");
        }

        if(dialogId.hasLocalTag()) {
            from.setTag(dialogId.getLocalTag());
        }

        if(dialogId.hasRemoteTag()) {
            to.setTag(dialogId.getRemoteTag());
        }

        request.setFrom(from);
        request.setTo(to);


        // Example: localCSeq 100 gives CSeq 101. When it is still -1, the request's own CSeq or
        // 100 is used as is, without adding one.
        if (localCSeq!=-1) {
            localCSeq++;
        } else{
            final CSeq cs =request.getCSeq();
            if (cs!=null) {
                localCSeq = cs.getSequenceNumber();
            } else {
                localCSeq = DEFAULT_LOCAL_CSEQ;
            }
        }

        // CSeq ( increment by one)
        request.setCSeq(new CSeq(localCSeq,method));
        // call-id
        request.setCallId(getDialogId().getCallId());

        // Route-set
        final SipURL url;
        // Three routing cases follow. With no route set, the request goes straight to the remote
        // target. When the first route has an lr parameter, the Request-URI stays the remote
        // target and the full route set is added. Otherwise the first route becomes the
        // Request-URI.
        if(routeSet==null){
            if(remoteTarget==null) {
                throw new SipException("fillClientTransactionRequest: remoteTarget is null");
            }

            request.setRequestURL(remoteTarget);
            url=remoteTarget;
        }else if(routeSet[0].getNameAddress().getAddress().hasParameter("lr")){
            request.setRequestURL(remoteTarget);
            request.setRoutes(routeSet);
            url=routeSet[0].getNameAddress().getAddress();
        }
        else { // Strict Router
            // Example: for routes [A, B] where A lacks lr, the Request-URI becomes A, the Route
            // headers are B, and the remote target is added last.
            url=SipUtil.stripRouteToRequestURL(routeSet[0]);
            request.setRequestURL(url);

            request.removeRoutes();
            for(int i=1;i<routeSet.length;i++) {
                request.addHeader(routeSet[i],false);
            }
            final Route route=new Route();
            route.setNameAddress(new NameAddress(remoteTarget));
            request.addHeader(route,false);
        }

        // The next hop is resolved from url, which is the remote target or the first route, unless
        // an outbound proxy is set.
        TransportInfo ti;
        if(outboundProxy==null) {
            ti=TransportManager.getTI(url);
        }
        else{
            ti=outboundProxy;
        }
        // Contact is set only if the request has none
        if(!request.hasContact()){
            setLocalContact(request, ti.getCurrentAddressListenPoint(),true);
        }
        return ti;
    }

    public void setLocalContact(final SipMessage msg, final ListenPoint listenPoint, final boolean reqMsg) throws SipException
    {
        if(listenPoint==null) {
            throw new SipException("ListenPoint did not set");
        }
        // A configured local target for the matching IP version is used first. Otherwise a Contact
        // is built from the listen point.
        final Contact localTarget = getLocalTarget(listenPoint.isIPv6());
        final Contact contact;
        if(localTarget==null){
            final SipURL url;
            // The user name comes from From for requests and from To for responses, which is the
            // local party in both cases.
            if(reqMsg) {
                url = msg.getFrom().getNameAddress().getAddress();
            }
            else{
                url = msg.getTo().getNameAddress().getAddress();
            }

            contact=TransportManager.getLocalContact(listenPoint, url.getUserName());
        }
        else{
            contact=localTarget;
        }
        msg.unlock();
        msg.setContact(contact);
    }
    // ======================== Outgoing response processing ============================================
    /**
     * Sends a response within this dialog
     * @param transaction
     * @param response
     * @throws SipException
     */
    public void sendResponse(final ServerTransaction transaction, final SipResponse response)
            throws SipException{
        // Responses are accepted only in OPENING and OPEN. In any other state the method throws
        // after logging, and nothing is sent.
        if (state == DialogState.OPENING){                
            if (log.isDebugEnabled()){
                log.debug(this.toString() + " send response " + response.getStatusCode() +
                        " in state OPENING");
            }
            sendResponseInOpeningState(transaction, response);
        }
        else if(state == DialogState.OPEN){
            if (log.isDebugEnabled()){
                log.debug(this.toString() + " send response " + response.getStatusCode() +
                " in state OPEN");
            }
            sendNormalResponse(transaction, response);
        }
        else{
            log.error(this.toString() + " send response " + response.getStatusCode() +
                    "- ignored, dialog in wrong state: " + state.name());
            throw new SipException("try to send response " + response.getStatusCode() +
                    " wrong dialog state:" + state.name());
        }

        // After sending, the dialog closes on a code that isTerminatedCode accepts. A SUBSCRIBE
        // 2xx instead starts the expiry timer with the full Expires as its delay, unlike the
        // client side's 75%.
        if ( isTerminatedCode(response.getStatusCode()) ){
            doClose(DialogSubstate.SEND_NON_OK);
        }
        else if(response.getCSeq().getMethod().equals("SUBSCRIBE")&&response.isStatusCode2xx()) {
            final int expires = getExpires(response);
            startTimeoutJob(expires*1000, expires);
        }
    }
    private void sendResponseInOpeningState(final ServerTransaction transaction,
            final SipResponse response) throws SipException{
        if (response.isStatusCode2xx()){

            // A 2xx must carry a To tag because the final dialog id is built from this response.
            if(!response.getTo().hasTag()){
                throw new SipException("response must to have to-tag");
            }
            final ServerTransaction st =  transaction;
            final SipRequest sr = st.getInitialRequest();

            //add recordroute set to response from initial request
            final RecordRoute rr[] = sr.getRecordRoutes();
            if (rr.length>0) {

                response.unlock();
                response.setRecordRoutes(rr);
                routeSet = SipUtil.createRoutes(rr, true);
            }
            else {
                routeSet = null;
            }

            if(!response.hasContact()) {
                setLocalContact(response, transaction.getInitialRequestTI().getCurrentAddressListenPoint(),false);
            }

            dialogId = new DialogId(response, false);
            if(workWithDialogTableEnabled){
                // A non-null result from addDialog throws before the response is sent, leaving the
                // dialog in OPENING.
                if (DialogManager.addDialog(this, dialogId) != null) {
                    throw new SipException("setServerDialogEnv: can't add dialog, it's already added:" + this);
                }
            }
            // OPEN is set before sending, so the transaction sends the 2xx for an already open
            // dialog.
            setState(DialogState.OPEN, DialogSubstate.SEND_OK);

        }
        // Non-2xx responses in OPENING are sent without any state change. sendResponse then closes
        // the dialog if the code terminates it.
        sendNormalResponse(transaction, response);
    }
    /**
     * used by both states open and opening
     * @throws SipException
     */
    private void sendNormalResponse(final ServerTransaction transaction,
            final SipResponse response)
                    throws SipException{
        if (log.isDebugEnabled()){
            log.debug(transaction.toString() + "send normal response" + response.getStatusCode());
        }

        // A Contact is added only if the response has none.
        if(!response.hasContact()) {
            setLocalContact(response, transaction.getInitialRequestTI().getCurrentAddressListenPoint(),false);
        }

        transaction.sendResponse(response);

    }
    private static boolean isTargetRefresh(final String method){
            return targetRefresh.contains(method);
    }

    /***
     * Delay before a subscription refresh: 75% of the expiration time, at least 10 seconds.
     * @param expires сколько секунд действует подписка
     * @return задержка в секундах
     */
    private static int getResubscribeDelay(final int expires){
        // 75% of the lifetime, rounded down, with a floor of 10 seconds. Example: Expires 20 gives
        // 15, and Expires 8 gives 6, which is raised to 10.
        final int result = (int) (expires*0.75);
        return (result<10) ? 10 : result;
    }

}
