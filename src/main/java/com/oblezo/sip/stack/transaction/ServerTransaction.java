package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportHostPort;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

public class ServerTransaction extends Transaction
{
  // live intervals:
  static int LIVE_WITHOUT_SEND_ANSWER_INTERVAL = 300000;
  /**
   * 64 * 500 = 32000 ms.
   */
  static int LIVE_AFTER_COMPLETED_INTERVAL = 64 * 500;

  public static int getDefaultLiveWithoutSendAnswerInterval()
  { return LIVE_WITHOUT_SEND_ANSWER_INTERVAL; }
  public static void setDefaultLiveWithoutSendAnswerInterval(int i)
  { LIVE_WITHOUT_SEND_ANSWER_INTERVAL = i; }
  public static int getDefaultLiveAfterCompletedInterval()
  { return LIVE_AFTER_COMPLETED_INTERVAL; }
  public static void setDefaultLiveAfterCompletedInterval(int i)
  { LIVE_AFTER_COMPLETED_INTERVAL = i; }

  int liveWithoutSendAnswerInterval = LIVE_WITHOUT_SEND_ANSWER_INTERVAL;
  int liveAfterCompletedInterval = LIVE_AFTER_COMPLETED_INTERVAL;
  public int getLiveAfterCompletedInterval()
  { return liveAfterCompletedInterval; }
  public void setLiveAfterCompletedInterval(int l)
  { liveAfterCompletedInterval = l; }

  @Override
  public void copyTimeoutsFrom(Transaction t)
  {
    // Copies only the completed-state lifetime; t must be a ServerTransaction, otherwise the cast
    // throws.
    liveAfterCompletedInterval = ((ServerTransaction)t).liveAfterCompletedInterval;
  }

  // outgoing stuff (responses)
  SipResponse response; // last response
  TransportInfo responseTI; // transportInfo where response was sended

  boolean hasRPort;

  public boolean wasResponse()
  { return response != null; }

  /**
   * Gets unmodifiable final response or null. When state is not COMPLETED
   * or TERMINATED response is not final. Response must be only read!
   * @return user agent's final response
   */
  public SipResponse getFinalResponse()
  {
    if (state.ordinal() < TransactionState.COMPLETED.ordinal())
      return null;
    else
      return response;
  }

  /**
   * Gets unmodifiable (temporary/final) response or null. Response must be only read!
   * @return user agent's last response
   */
  public SipResponse getResponse()
  { return response; }

  /**
   * Gets unmodifiable transport information or null. Response must be only read!
   * @return transport information of final response
   */
  public TransportInfo getFinalResponseTI()
  {
    if (state.ordinal() < TransactionState.COMPLETED.ordinal())
      return null;
    else
      return responseTI;
  }

  ServerTransactionCallbacks callbacks;

  public ServerTransaction(SipRequest request, ServerTransactionId xid, TransportInfo ti,
                ServerTransactionCallbacks callbacks)
      throws SipException
  {
    super(request, xid, ti);
    this.callbacks = callbacks;
    setState(TransactionState.TRYING, ServerSubstate.RECEIVE_REQUEST);
    // The rport flag is taken from the top Via once, so later retransmissions can tell whether to
    // rewrite the Via port.
    hasRPort = request.getVia(true).hasRPort();
    // remove the transaction if no response is sent in time
    startRemoveTransactionJob(liveWithoutSendAnswerInterval);
  }

  public void setCallbacks(ServerTransactionCallbacks c)
  {
    callbacks = c;
    // A transaction that terminated before callbacks were set reports its transport error to the
    // new callbacks immediately.
    if (state == TransactionState.TERMINATED)
      c.transportError(this, new RuntimeException("(reason unspecified)"));
  }

  public ServerTransaction(SipRequest m, TransportInfo ti,
                ServerTransactionCallbacks callbacks)
      throws SipException
  {
    this(m, ServerTransactionId.create(m), ti, callbacks);
  }

  public String toString()
  {
    return toString(true);
  }

  String toString(boolean multiline)
  {
    return "server transaction " + super.toString(multiline);
  }

  /**
   * Only for server transactions. Signals that one of the network exceptions occurred
   * (usually collecting transport information or sending message).
   */
  public synchronized void transportError(Throwable ex)
  {
    // Terminates and unregisters the transaction before notifying, so callbacks see the final
    // state; with no callbacks the error is only logged.
    setState(TransactionState.TERMINATED, ServerSubstate.TRANSPORT_ERROR);
    TransactionManager.removeTransaction(this);
    log.error(toString(false)+" transport error");
    if (callbacks != null)
      callbacks.transportError(this, ex);
  }

  /**
   * Sends response and updates the transaction state.
   * @param response response
   */
  public void sendResponse(SipResponse response)
    throws SipException
  {
    if (state.ordinal() >= TransactionState.COMPLETED.ordinal())
      throw new SipException(toString(false)+" illegal state to send response: "+response.toShortString(true));
    if (log.isDebugEnabled())
      log.debug(toString(true)+" send response:\n" + response.toString());
    if (!response.hasVia())
    {
      response.unlock();
      response.setVias(initialRequest.getVias());
    }
    boolean reliable = initialRequestTI.isStream();
    if (reliable || useAlwaisContentLength)
      response.forceContentLength();
    TransportInfo ti = TransportManager.createResponseTI(initialRequest, initialRequestTI);
    ti.setData(this);
    // The response is sent before the state changes, so if sending throws, the state is left
    // unchanged.
    responseTI = TransportManager.sendResponse(response, initialRequestTI, ti);
    this.response = response;
    int sc = response.getStatusCode();
    if (sc < 200)
    {
      setState(TransactionState.PROCEEDING, ServerSubstate.SEND_1xx);
    }
    else
    {
      ServerSubstate ss;
      if (sc < 300)
        ss = ServerSubstate.SEND_OK;
      else if (sc == 401 || sc == 407)
        ss = ServerSubstate.SEND_407;
      else
        ss = ServerSubstate.SEND_NON_OK;
      setState(TransactionState.COMPLETED, ss);
      // On unreliable transports a completed transaction is kept for liveAfterCompletedInterval so
      // request retransmissions get the stored response; otherwise it is removed at once.
      if (initialRequestTI.isNotReliable())
        startRemoveTransactionJob(liveAfterCompletedInterval);
      else
        TransactionManager.removeTransaction(this);
    }
  }

  // ====================== incoming utils:

  @Override
  public synchronized void incomingMessage(SipMessage m, TransportInfo ti)
    throws SipException
  {
    if (m instanceof SipResponse)
    {
      log.error(toString(false)+" incoming response ignored\nResponse:\n" + m.toString());
      return;
    }
    // Any retransmitted request is answered with the last response; before a response exists it is
    // ignored. An ACK (it matches only an INVITE) confirms the final response and is not answered.
    if (response != null && !((SipRequest)m).getMethod().equals("ACK"))
    {
      if (responseTI.isUDP()) // calculate correct port
      {
        TransportInfo ti2 = TransportManager.createResponseTI((SipRequest)m, ti);
        TransportHostPort addr2 = ti2.getCurrentAddress();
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

  @Override
  public boolean isServerTransaction()
  { return true; }

  @Override
  public boolean isClientTransaction()
  { return false; }
}
