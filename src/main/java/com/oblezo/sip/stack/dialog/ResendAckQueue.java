/*
 * add stores each ACK at the front with its transport and CSeq number, dropping the oldest beyond
 * MAX_SIZE. resendAck looks an entry up by that number and sends it again. Both lock the queue,
 * but resendAck sends after releasing the lock, so a slow send does not hold up add.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The last ACKs a dialog sent for 2xx responses, so that a retransmitted 2xx (which arrives
 * outside any transaction) can be answered with the same ACK again (RFC 3261 13.2.2.4).
 */
class ResendAckQueue {

    private static final Logger log = LoggerFactory.getLogger("Dialog");

    /** Only the newest ACKs matter: a 2xx is retransmitted for at most 64*T1. */
    private static final int MAX_SIZE = 4;

    private static class Entry {
        final SipRequest ack;
        final TransportInfo ti;
        /**
         * Read once in add, so the lookup loop only compares longs and calls nothing that could
         * throw.
         */
        final long cseq;

        Entry(SipRequest ack, TransportInfo ti, long cseq) {
            this.ack = ack;
            this.ti = ti;
            this.cseq = cseq;
        }
    }

    private final LinkedList<Entry> entries = new LinkedList<Entry>();

    synchronized void add(SipRequest ack, TransportInfo ti) throws SipException {
        // Read before anything is stored, so if it throws SipException the queue is left
        // unchanged.
        long cseq = ack.getCSeq().getSequenceNumber();
        entries.addFirst(new Entry(ack, ti, cseq));
        // Example: after ACKs with CSeq 1 to 4, adding CSeq 5 evicts 1.
        if (entries.size() > MAX_SIZE) {
            entries.removeLast();
        }
    }

    /**
     * Sends again the ACK whose CSeq number is seq.
     *
     * @return false when no such ACK was sent
     */
    boolean resendAck(long seq) {
        Entry found = null;
        synchronized (this) {
            // Entries run newest first, so a repeated number finds the latest ACK.
            for (Entry e : entries) {
                if (e.cseq == seq) {
                    found = e;
                    break;
                }
            }
        }
        if (found == null) {
            return false;
        }
        try {
            // Sends with the TransportInfo saved at add time. A failure is logged and reported as
            // false, the same as a missing entry.
            TransportManager.sendMessage(found.ack, found.ti, TransportManager.CREATE);
            return true;
        } catch (SipException e) {
            log.error("can't resend ACK", e);
            return false;
        }
    }
}
