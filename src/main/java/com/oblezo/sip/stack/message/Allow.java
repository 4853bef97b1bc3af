/*
 * parse reads one method up to a blank, tab or comma and locks the header, and the text
 * constructor reopens it for editing. hasMethod searches an array of these headers for a method
 * name.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Allow header: one method the sender supports. A list of values is held as one header per
 * value (the message joins them with commas when it prints them).
 */
public class Allow extends SipHeader {
    private static final char[] SPACE_TAB_COMA = { ' ', '\t', ',' };

    String method;

    public Allow() {
        super("Allow");
    }

    public Allow(String text) throws SipException {
        super("Allow");
        parse(this, new ParseState(text));
        // Cleared after parsing, because parse ends by locking the header; this lets a header
        // built from text still be changed.
        readOnly = false;
    }

    public String getMethod() {
        return method;
    }

    public static Allow parse(ParseState state) throws SipException {
        return parse(new Allow(), state);
    }

    public static Allow parse(Allow h, ParseState state) throws SipException {
        state.skipHeader("Allow");
        state.skipSpaces();
        // The value ends at the first space, tab or comma; the caller goes on after a comma.
        int p = state.indexFirstOf(SPACE_TAB_COMA);
        // For "INVITE, ACK" the method is "INVITE" and the position stays at ','. An empty rest
        // gives "" without an error.
        if (p == -1) {
            h.method = state.substring(state.pos).trim();
            state.pos = state.length();
        } else {
            h.method = state.substring(state.pos, p);
            state.pos = p;
        }
        state.skipSpaces();
        h.lock();
        return h;
    }

    public String generateBody() {
        return method != null ? method : "";
    }

    public boolean equals(Object o) {
        if (!(o instanceof Allow)) {
            return false;
        }
        Allow h = (Allow) o;
        // Case-sensitive, while hasMethod is not: "invite" and "INVITE" are unequal headers, yet
        // hasMethod finds either.
        return method != null ? method.equals(h.method) : h.method == null;
    }

    public int hashCode() {
        return method != null ? method.hashCode() : 0;
    }

    /** The method comparison ignores case. */
    public static boolean hasMethod(Allow[] values, String method) {
        for (int i = 0; i < values.length; i++) {
            // Called on the searched name, so a header with no method never matches; an empty
            // array returns false.
            if (method.equalsIgnoreCase(values[i].getMethod())) {
                return true;
            }
        }
        return false;
    }
}
