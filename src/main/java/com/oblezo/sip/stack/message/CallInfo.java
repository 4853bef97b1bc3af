/*
 * Parses and prints Call-Info values of the form <uri>;params. parse demands a '<' and takes the
 * trimmed text before the first '>' as the URI. It then lets the base class read parameters from
 * just after the '>'. equals needs the same URI text, compared case-sensitively, plus equal
 * parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Call-Info header: &lt;uri&gt; with parameters such as purpose=icon. The URI may be of any
 * scheme (http, cid, ...), so it is kept as text.
 */
public class CallInfo extends SipHeaderWithParam {

    String uri;

    public CallInfo() {
        super("Call-Info");
    }

    public static CallInfo parse(ParseState state) throws SipException {
        return parse(new CallInfo(), state);
    }

    public static CallInfo parse(CallInfo h, ParseState state) throws SipException {
        state.skipHeader("Call-Info");
        state.skipSpaces();
        if (!state.isChar('<')) {
            throw new SipException("Call-Info: '<' expected: " + state.toDebugString());
        }
        // The first '>' ends the URI, so "<cid:abc> ;purpose=icon" gives uri "cid:abc" and
        // parameter parsing starts at " ;purpose=icon".
        int end = state.indexOf('>');
        if (end == -1) {
            throw new SipException("Call-Info: '>' expected: " + state.toDebugString());
        }
        h.uri = state.substring(state.pos + 1, end).trim();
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
        if (!(o instanceof CallInfo)) {
            return false;
        }
        CallInfo h = (CallInfo) o;
        if (uri != null ? !uri.equals(h.uri) : h.uri != null) {
            return false;
        }
        return areParametersEquals(h);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (uri != null ? uri.hashCode() : 0);
    }
}
