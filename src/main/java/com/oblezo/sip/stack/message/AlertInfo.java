/*
 * parse requires a '<' after the spaces and a later '>', and keeps the trimmed text between them
 * as the URI. It then reads the parameters and locks the header; generateBody puts the brackets
 * back.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Alert-Info header: an alternative ring tone for the callee, &lt;uri&gt; with parameters. The
 * URI may be of any scheme (http, cid, ...), so it is kept as text.
 */
public class AlertInfo extends SipHeaderWithParam {

    String uri;

    public AlertInfo() {
        super("Alert-Info");
    }

    public static AlertInfo parse(ParseState state) throws SipException {
        return parse(new AlertInfo(), state);
    }

    public static AlertInfo parse(AlertInfo h, ParseState state) throws SipException {
        state.skipHeader("Alert-Info");
        state.skipSpaces();
        // A value that does not open with '<' fails the whole header.
        if (!state.isChar('<')) {
            throw new SipException("Alert-Info: '<' expected: " + state.toDebugString());
        }
        int end = state.indexOf('>');
        if (end == -1) {
            throw new SipException("Alert-Info: '>' expected: " + state.toDebugString());
        }
        h.uri = state.substring(state.pos + 1, end).trim();
        // For "< x >;p" the URI is "x", and parsing goes on at the ';' just after the '>'.
        state.pos = end + 1;
        h.parseParameters(state, false);
        h.lock();
        return h;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        buffer.append('<').append(uri).append('>');
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof AlertInfo)) {
            return false;
        }
        AlertInfo h = (AlertInfo) o;
        // The URI is compared case-sensitively, unlike the media range in Accept.
        if (uri != null ? !uri.equals(h.uri) : h.uri != null) {
            return false;
        }
        return areParametersEquals(h);
    }

    public int hashCode() {
        // Combines the base class hash with the URI's hash, matching the exact comparison in
        // equals.
        return 29 * super.hashCode() + (uri != null ? uri.hashCode() : 0);
    }
}
