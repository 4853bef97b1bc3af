/*
 * Holds the Reject-Contact value and its parameters. parse takes the text up to the first
 * semicolon, space, tab or comma as the value, then reads parameters from there; generateBody
 * writes them back in the same order.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Reject-Contact header (RFC 3841): "*" followed by feature parameters.
 */
public class RejectContact extends SipHeaderWithParam {
    private static final char[] VALUE_END = { ';', ' ', '\t', ',' };

    String value;

    public RejectContact() {
        super("Reject-Contact");
    }

    public static RejectContact parse(ParseState state) throws SipException {
        return parse(new RejectContact(), state);
    }

    public static RejectContact parse(RejectContact h, ParseState state) throws SipException {
        state.skipHeader("Reject-Contact", "j");
        state.skipSpaces();
        int p = state.indexFirstOf(VALUE_END);
        h.value = (p == -1) ? state.substring(state.pos).trim() : state.substring(state.pos, p);
        state.pos = (p == -1) ? state.length() : p;
        // An empty value, as in "Reject-Contact: ;audio", fails here before any parameter is read.
        if (h.value.length() == 0) {
            throw new SipException("Reject-Contact without value: " + state.toDebugString());
        }
        h.parseParameters(state, false);
        h.lock();
        return h;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        // A header built by the no-argument constructor has no value and prints only its
        // parameters.
        if (value != null) {
            buffer.append(value);
        }
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof RejectContact)) {
            return false;
        }
        RejectContact h = (RejectContact) o;
        // Values compare without case, and hashCode lowercases the value so that equal headers
        // still hash alike.
        if (value != null ? !value.equalsIgnoreCase(h.value) : h.value != null) {
            return false;
        }
        return areParametersEquals(h);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (value != null ? value.toLowerCase().hashCode() : 0);
    }
}
