/*
 * parse accepts either header name and takes the value up to the first ';', blank or ','. It
 * rejects an empty value, reads the feature parameters and locks the header; generateBody prints
 * the value, then the parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Accept-Contact header (RFC 3841): "*" followed by feature parameters.
 */
public class AcceptContact extends SipHeaderWithParam {
    private static final char[] VALUE_END = { ';', ' ', '\t', ',' };

    String value;

    public AcceptContact() {
        super("Accept-Contact");
    }

    public static AcceptContact parse(ParseState state) throws SipException {
        return parse(new AcceptContact(), state);
    }

    public static AcceptContact parse(AcceptContact h, ParseState state) throws SipException {
        state.skipHeader("Accept-Contact", "a");
        state.skipSpaces();
        int p = state.indexFirstOf(VALUE_END);
        // For "*;audio;explicit" the value is "*" and the position stays at ';' for
        // parseParameters.
        h.value = (p == -1) ? state.substring(state.pos).trim() : state.substring(state.pos, p);
        state.pos = (p == -1) ? state.length() : p;
        // A ';' right after the spaces yields an empty value, and the parse fails.
        if (h.value.length() == 0) {
            throw new SipException("Accept-Contact without value: " + state.toDebugString());
        }
        h.parseParameters(state, false);
        h.lock();
        return h;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        if (value != null) {
            buffer.append(value);
        }
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof AcceptContact)) {
            return false;
        }
        AcceptContact h = (AcceptContact) o;
        if (value != null ? !value.equalsIgnoreCase(h.value) : h.value != null) {
            return false;
        }
        return areParametersEquals(h);
    }

    public int hashCode() {
        // Lower-cased so that hashes agree with the case-blind value comparison in equals.
        return 29 * super.hashCode() + (value != null ? value.toLowerCase().hashCode() : 0);
    }
}
