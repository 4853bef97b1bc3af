/*
 * Handles reliable provisional responses (100rel) and PRACK for both dialog roles, storing
 * per-dialog state in the dialog's reliable-PR data. The client side keeps a long[] of RSeq values
 * already seen, so duplicates can be spotted. The server side keeps a ServerUnackPRList:
 * sendReliablePR gives each response the next RSeq, sends it and schedules a RelRespTimerJob,
 * which retransmits with a growing interval until removeFromUnack, triggered by a matching PRACK,
 * takes the job off the timer.
 */
package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.RAck;
import com.oblezo.sip.stack.message.RSeq;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Supported;
import com.oblezo.sip.stack.transaction.ServerInviteTransaction;
import com.oblezo.sip.stack.transaction.TransactionState;

import java.util.ArrayList;

public abstract class PrackUtil {
  public static boolean hasSupported100rel (SipMessage message) throws SipException {
    return Supported.hasOption(message.getSupported(), "100rel");
  }

  public static boolean hasRequire100rel(SipMessage message) throws SipException {
    return Require.hasOption(message.getRequires(), "100rel");
  }

  /**
   * The RAck is built from the response's RSeq and CSeq; a response without RSeq cannot be
   * acknowledged, so it is rejected.
   */
  public static SipRequest buildPRACK(SipResponse response) throws SipException {

    CSeq cseq = response.getCSeq();
    RSeq rseq = response.getRSeq();

    if (rseq == null) {
      throw new SipException("Can't build PRACK - response without RSeq" + '\n' + response);
    }

    SipRequest prack = new SipRequest();
    prack.setMethod("PRACK");
    prack.setRAck(new RAck(rseq, cseq));
    return prack;
  }

  public static boolean doesPrackSend(Dialog dialog, SipResponse response) throws SipException {
    // On the client side, the dialog slot holds a long[] of RSeq values already received; a true
    // result means this RSeq was seen before.
    long[] rseq_s = (long[])dialog.getReliablePRData();
    long rseq = response.getRSeq().getSequenceNumber();
    if (rseq_s == null) {//dialog.reliablePRData not initialized
      dialog.setReliablePRData(new long[]{rseq});
      return false;
    }
    for (int i = 0; i < rseq_s.length; i++) {
      long rseq_i = rseq_s[i];
      if (rseq_i == rseq) {
        return true;
      }
    }
    // For example, stored {70} and an incoming 71 gives {70, 71} and false, and a second 71 then
    // returns true.
    long[] newReliablePRData = new long[rseq_s.length + 1];
    System.arraycopy(rseq_s, 0, newReliablePRData, 0, rseq_s.length);
    newReliablePRData[rseq_s.length] = rseq;
    dialog.setReliablePRData(newReliablePRData);
    return false;
  }

  public static void checkIf2xxCanBeUsed(Dialog dialog) throws SipException {
  }

  public static ServerUnackPRList createServerUnackPR() {
    // Server-side RSeq numbering starts at 70 for each dialog.
    return new ServerUnackPRList(70);
  }

  public static void sendReliablePR(Dialog dialog, SipResponse response) throws SipException {
    ServerUnackPRList list = (ServerUnackPRList)dialog.getReliablePRData();

    // Until the dialog's first reliable response has been acknowledged, any further reliable
    // response is refused with a SipException.
    if (list.isFirstRespUnack()) {
      throw new SipException("Can't send rel.prov.response, the first one is unacknowledged");
    }
    // Takes the current number and advances the counter, so responses get 70, 71, 72 and so on.
    long newRSequenceNumber = list.nextRSeq++;
    ServerInviteTransaction sit = (ServerInviteTransaction)dialog.getInitialTransaction();
    RelRespTimerJob timer = new RelRespTimerJob(newRSequenceNumber, response, dialog, sit, 1);
    // If the list already holds this RSeq, nothing is sent or scheduled; otherwise the response
    // gets RSeq and Require: 100rel, is sent, and its first retransmission is set for 500.
    if (list.add(timer)) {
      response.unlock();
      response.setRSeq(new RSeq(newRSequenceNumber));
      if (!Require.hasOption(response.getRequires(), "100rel")) {
        response.addHeader(new Require("100rel"), false);
      }
      sit.sendResponse(response);
      SipTimer.insert(timer, 500);
    }
  }

  public static boolean removeFromUnack(Dialog dialog, SipRequest prack) throws SipException {
    ServerUnackPRList list = (ServerUnackPRList)dialog.getReliablePRData();
    if (list == null) {
      return false;
    }
    // The PRACK's RAck RSeq picks the pending job; a missing list or an unknown RSeq returns false
    // and leaves the timers unchanged.
    RelRespTimerJob timer = list.remove(prack.getRAck().getRSequenceNumber());
    if (timer == null) {
      return false;
    }
    SipTimer.remove(timer);
    return true;
  }

  public static class ServerUnackPRList {
    /**
     * nextRSeq is the number for the next response; firstRSeq stays fixed so that isFirstRespUnack
     * can find the first response.
     */
    long nextRSeq, firstRSeq;//для порождения сообщений с не сквозной нумерацией
    ArrayList unackList;// неподтверждённые надёжные предварительные ответы

    public ServerUnackPRList() {
    }

    public ServerUnackPRList(long rSeq) {
      nextRSeq = rSeq;
      firstRSeq = rSeq;
      unackList = new ArrayList();
    }

    /**
     * True while the job for firstRSeq is still pending, which means its PRACK has not yet
     * arrived.
     */
    public synchronized boolean isFirstRespUnack() {
      for (int i = 0; i < unackList.size(); i++) {
        RelRespTimerJob job = (RelRespTimerJob) unackList.get(i);
        if (job.rseq == firstRSeq) {
          return true;
        }
      }
      return false;
    }

    public synchronized RelRespTimerJob remove(long rseq) {
      for (int i = 0; i < unackList.size(); i++) {
        RelRespTimerJob job = (RelRespTimerJob) unackList.get(i);
        if (job.rseq == rseq) {
          return (RelRespTimerJob) unackList.remove(i);
        }
      }
      return null; //не нашёл
    }

    /**
     * Refuses a second job with an RSeq that is already pending, so each RSeq has at most one
     * retransmission timer.
     */
    public synchronized boolean add(RelRespTimerJob newJob) {
      for (int i = 0; i < unackList.size(); i++) {
        RelRespTimerJob job = (RelRespTimerJob) unackList.get(i);
        if (job.rseq == newJob.rseq) {
          return false;
        }
      }
      //не нашли уже такой
      unackList.add(newJob);
      return true;
    }
  }

  public static class RelRespTimerJob extends MVTimerJob {

    /**
     * Transmission counters above this value stop retransmission and raise the PRACK timeout.
     */
    static final int MAX_TRANSMISSION_COUNTER = 7;

    long rseq;
    SipResponse response;
    Dialog dialog;
    ServerInviteTransaction sit;
    int transmissionCounter;
    int interval;

    public RelRespTimerJob(long rseq, SipResponse r, Dialog d, ServerInviteTransaction s, int transmissionCounter) {
      // Both base flags are set, so a retransmission that falls too far behind schedule is dropped
      // by MVTimerJob.run.
      super(true, true);
      this.rseq = rseq;
      this.response = r;
      this.dialog = d;
      this.sit = s;
      this.transmissionCounter = transmissionCounter;
      interval = getInterval(this.transmissionCounter);
    }

    public long getRseq() {
      return this.rseq;
    }

    public SipResponse getResponse() {
      return this.response;
    }

    public Dialog getDialog() {
      return this.dialog;
    }

    public ServerInviteTransaction getTransaction() {
      return this.sit;
    }

    public int getInterval() {
      return this.interval;
    }

    public int getTransmissionCounter() {
      return this.transmissionCounter;
    }

    public long process() {//resend with T1, ...
      // Once the INVITE transaction reaches COMPLETED or a later state, retransmission stops.
      if (this.sit.getState().ordinal() >= TransactionState.COMPLETED.ordinal()) {
        return 0;
      }
      this.transmissionCounter++;
      // When the counter passes 7, PRACKTimeout is called on the dialog's callbacks, unless the
      // dialog has already terminated.
      if (this.transmissionCounter > MAX_TRANSMISSION_COUNTER) {
        if (dialog.getState() == DialogState.TERMINATED) {
          return 0;
        }
        //ошибка квитирования, гасим всё
        dialog.getServerDialogPRACKCallbacks().PRACKTimeout(dialog);
        return 0;
      }
      try {
        // A failed resend ends retransmission with no timeout callback.
        sit.sendResponse(response);
      } catch (Throwable e) {
        return 0;
      }

      // Starting from 1 with a first wait of 500, the counter reaches 2 to 7 on the six resends,
      // waiting 1000, 2000, 4000, 8000, 16000 and then 500; at 8 the timeout fires.
      interval = getInterval(this.transmissionCounter);
      return interval;
    }

    public static int getInterval(int transmissionCounter) {
      // Counters 2 to 6 double from 1000 upward, and every other value, including 1 and 7, falls
      // through to 500.
      switch (transmissionCounter) {
        default:
        case 1:
          return 500;
        case 2:
          return 1000;
        case 3:
          return 2000;
        case 4:
          return 4000;
        case 5:
          return 8000;
        case 6:
          return 16000;
      }
    }
  }
}
