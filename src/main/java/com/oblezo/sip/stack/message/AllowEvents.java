/*
 * Holds one Allow-Events value and reads it from a ParseState: parse skips the header name or its
 * compact form "u", takes the text up to the next space, tab or comma, and locks the header.
 * Nothing checks that the value is non-empty. generateBody prints the value, or "" when none is
 * set. equals and hashCode compare it case-sensitively, so "presence" and "Presence" differ.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Allow-Events header: one event package the sender supports. A list of values is held as one
 * header per value (the message joins them with commas when it prints them).
 */
public class AllowEvents extends SipHeader {
    private static final char[] SPACE_TAB_COMA = { ' ', '\t', ',' };

    String eventType;

    public AllowEvents() {
        super("Allow-Events");
    }

    public static AllowEvents parse(ParseState state) throws SipException {
        return parse(new AllowEvents(), state);
    }

    public static AllowEvents parse(AllowEvents h, ParseState state) throws SipException {
        state.skipHeader("Allow-Events", "u");
        state.skipSpaces();
        // The value ends at the first space, tab or comma; the caller goes on after a comma.
        int p = state.indexFirstOf(SPACE_TAB_COMA);
        // With no separator left, the trimmed rest of the line is the value and the state moves to
        // its end, e.g. "presence" gives eventType "presence".
        if (p == -1) {
            h.eventType = state.substring(state.pos).trim();
            state.pos = state.length();
        } else {
            h.eventType = state.substring(state.pos, p);
            state.pos = p;
        }
        state.skipSpaces();
        h.lock();
        return h;
    }

    public String generateBody() {
        return eventType != null ? eventType : "";
    }

    public boolean equals(Object o) {
        if (!(o instanceof AllowEvents)) {
            return false;
        }
        AllowEvents h = (AllowEvents) o;
        return eventType != null ? eventType.equals(h.eventType) : h.eventType == null;
    }

    public int hashCode() {
        return eventType != null ? eventType.hashCode() : 0;
    }
}
