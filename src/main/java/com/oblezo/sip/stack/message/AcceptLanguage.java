/*
 * parse reads one language range up to a blank, tab or comma, skips the blanks after it and locks
 * the header. generateBody prints the range alone, or empty text when it is unset.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Accept-Language header: one language range. A list of values is held as one header per value
 * (the message joins them with commas when it prints them).
 */
public class AcceptLanguage extends SipHeader {
    private static final char[] SPACE_TAB_COMA = { ' ', '\t', ',' };

    String language;

    public AcceptLanguage() {
        super("Accept-Language");
    }

    public static AcceptLanguage parse(ParseState state) throws SipException {
        return parse(new AcceptLanguage(), state);
    }

    public static AcceptLanguage parse(AcceptLanguage h, ParseState state) throws SipException {
        state.skipHeader("Accept-Language");
        state.skipSpaces();
        // The value ends at the first space, tab or comma; the caller goes on after a comma.
        int p = state.indexFirstOf(SPACE_TAB_COMA);
        // With no delimiter, the trimmed rest is the range; an empty rest gives "" without an
        // error.
        if (p == -1) {
            h.language = state.substring(state.pos).trim();
            state.pos = state.length();
        } else {
            h.language = state.substring(state.pos, p);
            state.pos = p;
        }
        // For "en-gb;q=0.8 , da" the range stops at the blank, and this step moves the position on
        // to the ',' for the caller.
        state.skipSpaces();
        h.lock();
        return h;
    }

    public String generateBody() {
        return language != null ? language : "";
    }

    public boolean equals(Object o) {
        if (!(o instanceof AcceptLanguage)) {
            return false;
        }
        AcceptLanguage h = (AcceptLanguage) o;
        // Case-sensitive, so "EN" and "en" are unequal headers.
        return language != null ? language.equals(h.language) : h.language == null;
    }

    public int hashCode() {
        return language != null ? language.hashCode() : 0;
    }
}
