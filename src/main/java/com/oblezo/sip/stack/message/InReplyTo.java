/*
 * Holds one Call-ID of the In-Reply-To header as plain text. It is read from a ParseState up to
 * the first space, tab or comma, so the remaining values of a list stay for the caller.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The In-Reply-To header: one Call-ID this call answers. A list of values is held as one header
 * per value (the message joins them with commas when it prints them).
 */
public class InReplyTo extends SipHeader {
    private static final char[] SPACE_TAB_COMA = { ' ', '\t', ',' };

    String callId;

    public InReplyTo() {
        super("In-Reply-To");
    }

    public static InReplyTo parse(ParseState state) throws SipException {
        return parse(new InReplyTo(), state);
    }

    public static InReplyTo parse(InReplyTo h, ParseState state) throws SipException {
        state.skipHeader("In-Reply-To");
        state.skipSpaces();
        // The value ends at the first space, tab or comma; the caller goes on after a comma.
        int p = state.indexFirstOf(SPACE_TAB_COMA);
        // With no delimiter left, the rest of the text is the value, trimmed. For example, "a@b,
        // c@d" gives callId "a@b" and leaves pos at the comma.
        if (p == -1) {
            h.callId = state.substring(state.pos).trim();
            state.pos = state.length();
        } else {
            h.callId = state.substring(state.pos, p);
            state.pos = p;
        }
        // Skipping spaces here leaves pos on the comma or at the end of the text.
        state.skipSpaces();
        h.lock();
        return h;
    }

    public String generateBody() {
        return callId != null ? callId : "";
    }

    public boolean equals(Object o) {
        if (!(o instanceof InReplyTo)) {
            return false;
        }
        InReplyTo h = (InReplyTo) o;
        // Call-IDs compare with case; two headers with no callId are equal.
        return callId != null ? callId.equals(h.callId) : h.callId == null;
    }

    public int hashCode() {
        return callId != null ? callId.hashCode() : 0;
    }
}
