/*
 * Holds one directive of Request-Disposition as text, read from a ParseState up to the first
 * space, tab or comma. parse accepts the long name or the short form d and leaves the rest of a
 * list for the caller.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Request-Disposition header (RFC 3841): one proxy directive such as proxy, redirect or no-
 * fork. A list of values is held as one header per value (the message joins them with commas when
 * it prints them).
 */
public class RequestDisposition extends SipHeader {
    private static final char[] SPACE_TAB_COMA = { ' ', '\t', ',' };

    String directive;

    public RequestDisposition() {
        super("Request-Disposition");
    }

    public static RequestDisposition parse(ParseState state) throws SipException {
        return parse(new RequestDisposition(), state);
    }

    public static RequestDisposition parse(RequestDisposition h, ParseState state) throws SipException {
        state.skipHeader("Request-Disposition", "d");
        state.skipSpaces();
        // The value ends at the first space, tab or comma; the caller goes on after a comma.
        int p = state.indexFirstOf(SPACE_TAB_COMA);
        // With no delimiter left, the rest of the text is the directive, trimmed. For example,
        // "proxy, recurse" gives "proxy" and stops at the comma.
        if (p == -1) {
            h.directive = state.substring(state.pos).trim();
            state.pos = state.length();
        } else {
            h.directive = state.substring(state.pos, p);
            state.pos = p;
        }
        // Skipping spaces here leaves pos on the comma or at the end.
        state.skipSpaces();
        h.lock();
        return h;
    }

    public String generateBody() {
        // A header that was never parsed prints an empty body instead of null.
        return directive != null ? directive : "";
    }

    public boolean equals(Object o) {
        if (!(o instanceof RequestDisposition)) {
            return false;
        }
        RequestDisposition h = (RequestDisposition) o;
        // Directives compare with case; two headers with no directive are equal.
        return directive != null ? directive.equals(h.directive) : h.directive == null;
    }

    public int hashCode() {
        return directive != null ? directive.hashCode() : 0;
    }
}
