/*
 * Runs the server side of an INVITE: it starts in PROCEEDING, sends provisional and final
 * responses through TransportManager, and reacts to retransmitted INVITEs, ACKs and CANCELs. A 2xx
 * response terminates and unregisters the transaction at once. A 300-699 response moves it to
 * COMPLETED, starts retransmission on unreliable transports and arms the ACK timeout. A matching
 * ACK then moves it to CONFIRMED; otherwise timeoutCallback terminates it. A CANCEL that arrives
 * before callbacks are set is kept and replayed by setCallbacks. Timer fields are copied from the
 * static defaults when an instance is created, so changing a default affects only later
 * transactions.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

/**
 * Server invite transaction. One from this tasks:
 * - retrasmits provisional (101-199) and final (300-699) responces
 * - 2xx respose pass up to dialog level
 * - interacts with canceling
 *
 */
public class ServerInviteTransaction extends ServerTransaction
{
  /**
   * Class-wide defaults. Each new instance copies them into its own timer fields, so these setters
   * do not reach transactions that already exist.
   */
  static int FIRST_RETRANSMISSION_INTERVAL = 500;
  static int MAX_RETRANSMISSION_INTERVAL = 4000;
  static int ACK_TIMEOUT_INTERVAL = 32000;
  static int LIVE_AFTER_CONFIRMED_INTERVAL = 10000;

  public static int getDefaultFirstRetransmissionInterval()
  { return FIRST_RETRANSMISSION_INTERVAL; }
  public static void setDefaultFirstRetransmissionInterval(int i)
  { FIRST_RETRANSMISSION_INTERVAL = i; }

  public static int getDefaultMaxRetransmissionInterval()
  { return MAX_RETRANSMISSION_INTERVAL; }
  public static void setDefaultMaxRetransmissionInterval(int i)
  { MAX_RETRANSMISSION_INTERVAL = i; }

  public static int getDefaultAckTimeoutInterval()
  { return ACK_TIMEOUT_INTERVAL; }
  public static void setDefaultAckTimeoutInterval(int i)
  { ACK_TIMEOUT_INTERVAL = i; }

  public static int getDefaultLiveAfterConfirmedInterval()
  { return LIVE_AFTER_CONFIRMED_INTERVAL; }
  public static void setDefaultLiveAfterConfirmedInterval(int i)
  { LIVE_AFTER_CONFIRMED_INTERVAL = i; }

  // TIMERS:
  int firstRetransmissionInterval = FIRST_RETRANSMISSION_INTERVAL;
  int maxRetransmissionInterval = MAX_RETRANSMISSION_INTERVAL;
  int ackTimeoutInterval = ACK_TIMEOUT_INTERVAL;
  int liveAfterConfirmedInterval = LIVE_AFTER_CONFIRMED_INTERVAL;
  public int getFirstRetransmissionInterval()
  { return firstRetransmissionInterval; }
  public void setFirstRetransmissionInterval(int i)
  { firstRetransmissionInterval = i; }
  public int getMaxRetransmissionInterval()
  { return maxRetransmissionInterval; }
  public void setMaxRetransmissionInterval(int i)
  { maxRetransmissionInterval = i; }
  public int getAckTimeoutInterval()
  { return ackTimeoutInterval; }
  public void setAckTimeoutInterval(int i)
  { ackTimeoutInterval = i; }
  public int getLiveAfterConfirmedInterval()
  { return liveAfterConfirmedInterval; }
  public void setLiveAfterConfirmedInterval(int l)
  { liveAfterConfirmedInterval = l; }
  /**
   * Overrides all four timers for this instance only. sendResponse and incomingMessage read the
   * fields when they start jobs, so call this before the final response is sent.
   */
  public void setTimers(int firstRetransmissionInterval,
              int maxRetransmissionInterval,
              int ackTimeoutInterval,
              int liveAfterConfirmedInterval)
  {
    this.firstRetransmissionInterval = firstRetransmissionInterval;
    this.maxRetransmissionInterval = maxRetransmissionInterval;
    this.ackTimeoutInterval = ackTimeoutInterval;
    this.liveAfterConfirmedInterval = liveAfterConfirmedInterval;
  }

  @Override
  public void copyTimeoutsFrom(Transaction t)
  {
    // The superclass copies liveAfterCompletedInterval, and this adds the INVITE-only interval; t
    // must be a ServerInviteTransaction or the cast throws ClassCastException.
    super.copyTimeoutsFrom(t);
    liveAfterConfirmedInterval = ((ServerInviteTransaction)t).liveAfterConfirmedInterval;
  }

  public ServerInviteTransaction(SipRequest request,
                 TransportInfo ti,
                 ServerInviteTransactionCallbacks callbacks)
      throws SipException
  {
    this(request, ServerTransactionId.create(request), ti, callbacks);
  }

  public ServerInviteTransaction(SipRequest m, ServerTransactionId xid,
                 TransportInfo ti,
                 ServerInviteTransactionCallbacks callbacks)
      throws SipException
  {
    super(m, xid, ti, callbacks);
    // The superclass constructor has already set TRYING and started the removal job for an
    // unanswered request; an INVITE transaction moves straight to PROCEEDING.
    setState(TransactionState.PROCEEDING, ServerSubstate.RECEIVE_REQUEST);
  }

  public void setCallbacks(ServerInviteTransactionCallbacks c)
  {
    callbacks = c;
    // Replays a CANCEL stored while no callbacks may have been set, but only while still
    // PROCEEDING. If the transaction is already TERMINATED, the new callbacks are told through
    // transportError instead.
    if (cancelRequest != null && state == TransactionState.PROCEEDING)
      c.incomingCancel(this, cancelRequest, cancelTI);
    else if (state == TransactionState.TERMINATED)
      c.transportError(this,
        new RuntimeException("(unspecified reason)"));
  }

  // ===== CANCELING

  SipRequest cancelRequest;
  TransportInfo cancelTI;

  public void incomingCancel(SipRequest cancelRequest, TransportInfo cancelTI)
    throws SipException
  {
    // The CANCEL is stored only before a final response. Later, callbacks still see it, but with
    // the earlier stored cancelTI, which is null if none was stored.
    if (state.ordinal() < TransactionState.COMPLETED.ordinal())
    {
      this.cancelTI = cancelTI; // save CANCEL headers
      this.cancelRequest = cancelRequest;
    }
    if (callbacks != null)
      ((ServerInviteTransactionCallbacks)callbacks).incomingCancel(this, cancelRequest, this.cancelTI);
  }

  @Override
  public void sendResponse(SipResponse r)
    throws SipException
  {
    if (log.isDebugEnabled())
      log.debug(toString(false)+" send response:\n" + r.toString());
    if (state.ordinal() >= TransactionState.COMPLETED.ordinal())
      throw new SipException(toString(false)+" illegal state to send response: "+r.toShortString(true));
    // Callbacks must exist, because a final response can later lead to ackTimeout being called on
    // them.
    if (callbacks == null)
      throw new SipException("Please set callbacks before call sendResponse(...)");
    // A response without Via headers takes them from the INVITE, so it travels back along the
    // request's path.
    if (!r.hasVia())
    {
      r.unlock();
      r.setVias(initialRequest.getVias());
    }
    boolean reliable = initialRequestTI.isStream();
    if (reliable || useAlwaisContentLength)
      r.forceContentLength();
    TransportInfo ti = TransportManager.createResponseTI(initialRequest, initialRequestTI);
    // Links the response transport info back to this transaction.
    ti.setData(this);
    int sc = r.getStatusCode();
    // 1xx leaves the state unchanged; the stored response is what a retransmitted INVITE gets
    // back.
    if (sc <= 199)
    {
      // 1xx
      responseTI = TransportManager.sendResponse(r, initialRequestTI, ti);
      response = r;
    }
    else if (sc < 300)
    {
      // 2xx
      if (!r.getTo().hasTag())
        throw new SipException("Final response that open the dialog must have to-tag");
      // State is set and the transaction unregistered before sending, so a 2xx and its ACK are
      // left to the dialog level.
      setState(TransactionState.TERMINATED, ServerSubstate.SEND_OK);
      TransactionManager.removeTransaction(this);
      responseTI = TransportManager.sendResponse(r, initialRequestTI, ti);
      response = r;
    }
    else
    {
    // >= 300
      ServerSubstate ss;
      // 401 and 407 get their own substate, so a later ACK records SEND_407_ACK_RECV rather than
      // SEND_NON_OK_ACK_RECV.
      if (sc == 401 || sc == 407)
        ss = ServerSubstate.SEND_407;
      else
        ss = ServerSubstate.SEND_NON_OK;
      setState(TransactionState.COMPLETED, ss);

      responseTI = TransportManager.sendResponse(r, initialRequestTI, ti);
      response = r;
      // Retransmission runs only on an unreliable transport; the ACK timeout below is armed either
      // way.
      if (responseTI.isNotReliable())
      {
        startTransmissionJob(r, responseTI, firstRetransmissionInterval,
          maxRetransmissionInterval, 11);
      }
      startTimeoutJob(ackTimeoutInterval);
    }
  }

  @Override
  public synchronized void incomingMessage(SipMessage m, TransportInfo ti)
    throws SipException
  {
    if (m instanceof SipResponse)
    {
      log.error(toString(false)+" incoming response ignored, the response:\n" + m.toString());
      return;
    }
    SipRequest request = (SipRequest) m;
    if (request.getMethod().equals("INVITE"))
    {
      if (log.isDebugEnabled())
        log.debug(toString(false)+" incoming INVITE:\n" + request.toString());
      // A retransmitted INVITE that arrives before any response is silently absorbed; otherwise
      // the last response, provisional or final, is sent again.
      if (response != null) // we must resend response!
      {
        if (responseTI.isUDP()) // calculate correct port
        {
          TransportInfo ti2 = TransportManager.createResponseTI((SipRequest)m, ti);
          TransportHostPort addr2 = ti2.getCurrentAddress();
          // Over UDP, if the retransmission arrives from a new source address, later responses go
          // there. For example, a response sent to port 5062 and a retransmission from 5064 make
          // responseTI point at 5064. With rport, the Vias are also replaced so the rport value
          // matches.
          if (!responseTI.getCurrentAddress().equals(addr2)) // new port was received, need update
          {
            responseTI = ti2;
            if (hasRPort && response.getVia(true).getRPort() != addr2.getPort()) // need update via/port
            {
              response.unlock();
              response.setVias(m.getVias());
            }
          }
        }
        TransportManager.sendMessage(response, responseTI, TransportManager.CREATE);
      }
    }
    else if (request.getMethod().equals("ACK"))
    {
      if (log.isDebugEnabled())
        log.debug(toString(false)+" incoming ACK:\n" + request.toString());
      // An ACK before a final response is ignored. In any later state both jobs are stopped before
      // the CONFIRMED check, so a duplicate ACK is harmless.
      if (state == TransactionState.PROCEEDING) // incorrect state
        return;
      stopTimeoutJob();
      stopTransmissionJob();
      if (state.ordinal() >= TransactionState.CONFIRMED.ordinal()) // already
        return;
      ServerSubstate ss = (getSubstate() == ServerSubstate.SEND_407)?
        ServerSubstate.SEND_407_ACK_RECV : ServerSubstate.SEND_NON_OK_ACK_RECV;
      // Over UDP the transaction is kept for liveAfterConfirmedInterval so retransmitted ACKs are
      // absorbed rather than treated as new requests.
      setState(TransactionState.CONFIRMED, ss);
      // for TCP and TLS remove immediately
      if (initialRequestTI.isUDP())
        startRemoveTransactionJob(liveAfterConfirmedInterval);
      else
        TransactionManager.removeTransaction(this);
    }
    else
    {
      // A CANCEL is handled through incomingCancel, so only other methods reach this branch.
      log.error("ServerInviteTransaction, request (non-INVITE/CANCEL/ACK) ignored\nRequest:\n"+ request.toString());
    }
  }

  /**
   * Before COMPLETED the request is dropped as unanswered. In COMPLETED no ACK came, so the
   * transaction ends with ACK_TIMEOUT. Other states are left untouched.
   */
  void timeoutCallback()
  {
    if (state.ordinal() < TransactionState.COMPLETED.ordinal())
    {
      setState(TransactionState.TERMINATED, ServerSubstate.RESPONSE_DID_NOT_SEND);
      TransactionManager.removeTransaction(this);
    }
    else if (state == TransactionState.COMPLETED)
    {
      setState(TransactionState.TERMINATED, ServerSubstate.ACK_TIMEOUT);
      TransactionManager.removeTransaction(this);
      // A 487, the answer to a cancelled INVITE, ends quietly without an ackTimeout callback.
      if (response.getStatusCode() != 487) // if it's not (487 response on canceled transaction)
        ((ServerInviteTransactionCallbacks )callbacks).ackTimeout(this);
    }
  }

  public boolean isInviteTransaction() { return true; }
}
