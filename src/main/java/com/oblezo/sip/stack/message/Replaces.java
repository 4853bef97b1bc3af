/*
 * Holds a Call-ID plus the to-tag, from-tag and optional early-only parameters. It is either built
 * from its parts, which leaves it unlocked, or parsed: the Call-ID ends at the first semicolon,
 * space, tab or comma, and parameters follow. generateBody prints the Call-ID, then the
 * parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Replaces header (RFC 3891): the dialog an INVITE replaces, as
 * "callid;to-tag=...;from-tag=...[;early-only]".
 */
public class Replaces extends SipHeaderWithParam {

    private static final char[] CALLID_END = { ';', ' ', '\t', ',' };

    String callId;

    public Replaces() {
        super("Replaces");
    }

    public Replaces(String callId, String toTag, String fromTag, boolean earlyOnly) {
        super("Replaces");
        this.callId = callId;
        // The parameters are set without checks; early-only is added, with an empty value, only
        // when earlyOnly is true.
        setParameterWithoutCheck("to-tag", toTag);
        setParameterWithoutCheck("from-tag", fromTag);
        if (earlyOnly) {
            setParameterWithoutCheck("early-only", "");
        }
    }

    public String getCallId() {
        return callId;
    }

    public String getToTag() {
        return getParameter("to-tag");
    }

    public String getFromTag() {
        return getParameter("from-tag");
    }

    public static Replaces parse(ParseState s) throws SipException {
        Replaces r = new Replaces();
        s.skipHeader("Replaces");
        s.skipSpaces();
        int p = s.indexFirstOf(CALLID_END);
        r.callId = (p == -1) ? s.substring(s.pos).trim() : s.substring(s.pos, p);
        s.pos = (p == -1) ? s.length() : p;
        // An empty Call-ID, as in ";to-tag=a", throws before any parameter is read.
        if (r.callId.length() == 0) {
            throw new SipException("Replaces without Call-ID: " + s.toString());
        }
        r.parseParameters(s, false);
        r.lock();
        return r;
    }

    public String generateBody() {
        StringBuilder b = new StringBuilder(callId);
        writeParameters(b);
        return b.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Replaces)) {
            return false;
        }
        Replaces r = (Replaces) o;
        // Call-IDs compare with case, and then every parameter must match as well.
        return callId.equals(r.callId) && areParametersEquals(r);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (callId != null ? callId.hashCode() : 0);
    }
}
