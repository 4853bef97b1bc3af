/*
 * parse reads one coding up to a blank, tab or comma, skips the blanks after it and locks the
 * header. generateBody prints the coding alone, or empty text when it is unset.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Accept-Encoding header: one content coding (with any q value kept in the text). A list of
 * values is held as one header per value (the message joins them with commas when it prints them).
 */
public class AcceptEncoding extends SipHeader {
    private static final char[] SPACE_TAB_COMA = { ' ', '\t', ',' };

    String encoding;

    public AcceptEncoding() {
        super("Accept-Encoding");
    }

    public static AcceptEncoding parse(ParseState state) throws SipException {
        return parse(new AcceptEncoding(), state);
    }

    public static AcceptEncoding parse(AcceptEncoding h, ParseState state) throws SipException {
        state.skipHeader("Accept-Encoding");
        state.skipSpaces();
        // The value ends at the first space, tab or comma; the caller goes on after a comma.
        int p = state.indexFirstOf(SPACE_TAB_COMA);
        // For "gzip;q=0.5, identity" the coding is "gzip;q=0.5", since ';' does not end it, and
        // the position stays at ','. With no delimiter, the trimmed rest is used.
        if (p == -1) {
            h.encoding = state.substring(state.pos).trim();
            state.pos = state.length();
        } else {
            h.encoding = state.substring(state.pos, p);
            state.pos = p;
        }
        // Nothing is rejected here: when no text is left, the coding is simply empty.
        state.skipSpaces();
        h.lock();
        return h;
    }

    public String generateBody() {
        return encoding != null ? encoding : "";
    }

    public boolean equals(Object o) {
        if (!(o instanceof AcceptEncoding)) {
            return false;
        }
        AcceptEncoding h = (AcceptEncoding) o;
        // Case-sensitive, unlike Accept, so "GZIP" and "gzip" are unequal headers.
        return encoding != null ? encoding.equals(h.encoding) : h.encoding == null;
    }

    public int hashCode() {
        return encoding != null ? encoding.hashCode() : 0;
    }
}
