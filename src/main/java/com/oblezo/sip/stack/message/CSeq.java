/*
 * Holds a CSeq sequence number and method. The two-argument constructor and parse both route the
 * number through setSequenceNumber, which enforces the 0..2^31-1 range, and both finish with
 * lock(). parse reads two tokens, the number and then the method, and rejects a missing method.
 * generateBody prints them separated by one space. equals compares the number exactly and the
 * method case-sensitively.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The CSeq header: a sequence number and the request method, e.g. "CSeq: 4711 INVITE".
 */
public class CSeq extends SipHeader {

    long sequenceNumber;

    String method;

    public CSeq() {
        super("CSeq");
    }

    public CSeq(long sequenceNumber, String method) throws SipException {
        super("CSeq");
        setSequenceNumber(sequenceNumber);
        this.method = method;
        lock();
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    private void setSequenceNumber(long sequenceNumber) throws SipException {
        // RFC 3261: the number must be below 2**31.
        if (sequenceNumber < 0 || sequenceNumber >= 2147483648L) {
            // E.g. 2147483647 is accepted, while 2147483648 and -1 land here.
            throw new SipException("CSeq number must be in range 0..2**31-1, not:" + sequenceNumber);
        }
        change();
        this.sequenceNumber = sequenceNumber;
    }

    public String getMethod() {
        return method;
    }

    public static CSeq parse(ParseState s) throws SipException {
        return parse(new CSeq(), s);
    }

    public static CSeq parse(CSeq cseq, ParseState s) throws SipException {
        // CSeq: 4711 INVITE
        s.skipHeader("CSeq");
        s.skipSpaces();
        String number = s.readToken();
        try {
            // Long.parseLong accepts a leading sign, so "-1" parses and is then rejected by the
            // range check. A token such as "abc", or an empty one, becomes a SipException here
            // instead.
            cseq.setSequenceNumber(Long.parseLong(number));
        } catch (NumberFormatException e) {
            throw new SipException("CSeq: not number " + number);
        }
        s.skipSpaces();
        String m = s.readToken();
        // "CSeq: 4711" with nothing after the number arrives here with an empty token and is
        // rejected.
        if (m.length() == 0) {
            throw new SipException("CSeq without method: " + s.toString());
        }
        cseq.method = m;
        s.skipSpaces();
        cseq.lock();
        return cseq;
    }

    public String generateBody() {
        return sequenceNumber + " " + method;
    }

    public boolean equals(Object o) {
        if (!(o instanceof CSeq)) {
            return false;
        }
        CSeq c = (CSeq) o;
        return sequenceNumber == c.sequenceNumber && (method != null ? method.equals(c.method) : c.method == null);
    }

    public int hashCode() {
        return (int) sequenceNumber * 29 + (method != null ? method.hashCode() : 0);
    }
}
