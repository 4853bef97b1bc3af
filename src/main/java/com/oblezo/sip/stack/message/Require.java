/*
 * Holds one option tag of Require as text, read up to the first space, tab or comma. The header
 * comes either from parse, which locks it, or from the string constructor, which parses and then
 * leaves it writable. hasOption searches an array of such headers.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Require header: one option tag the receiver must support. A list of values is held as one
 * header per value (the message joins them with commas when it prints them).
 */
public class Require extends SipHeader {
    private static final char[] SPACE_TAB_COMA = { ' ', '\t', ',' };

    String optionTag;

    public Require() {
        super("Require");
    }

    public Require(String text) throws SipException {
        super("Require");
        parse(this, new ParseState(text));
        // parse locks the header; clearing readOnly afterwards keeps a header built from text
        // editable.
        readOnly = false;
    }

    public String getOptionTag() {
        return optionTag;
    }

    public static Require parse(ParseState state) throws SipException {
        return parse(new Require(), state);
    }

    public static Require parse(Require h, ParseState state) throws SipException {
        state.skipHeader("Require");
        state.skipSpaces();
        // The value ends at the first space, tab or comma; the caller goes on after a comma.
        int p = state.indexFirstOf(SPACE_TAB_COMA);
        if (p == -1) {
            h.optionTag = state.substring(state.pos).trim();
            state.pos = state.length();
        } else {
            h.optionTag = state.substring(state.pos, p);
            state.pos = p;
        }
        state.skipSpaces();
        h.lock();
        return h;
    }

    public String generateBody() {
        return optionTag != null ? optionTag : "";
    }

    public boolean equals(Object o) {
        if (!(o instanceof Require)) {
            return false;
        }
        Require h = (Require) o;
        // Equality keeps case, while hasOption ignores it.
        return optionTag != null ? optionTag.equals(h.optionTag) : h.optionTag == null;
    }

    public int hashCode() {
        return optionTag != null ? optionTag.hashCode() : 0;
    }

    /** The tag comparison ignores case. */
    public static boolean hasOption(Require[] values, String tag) {
        // tag must not be null. An empty array gives false, and the first match ends the loop; for
        // example, tag "TIMER" finds "timer".
        for (int i = 0; i < values.length; i++) {
            if (tag.equalsIgnoreCase(values[i].getOptionTag())) {
                return true;
            }
        }
        return false;
    }
}
