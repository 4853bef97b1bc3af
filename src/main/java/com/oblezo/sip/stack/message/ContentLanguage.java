/*
 * Holds one Content-Language tag. parse skips the header name, with no compact form passed, takes
 * the text up to the next space, tab or comma, and locks the header. generateBody prints the tag,
 * or "" when it is unset. equals and hashCode compare it case-sensitively, so "en" and "EN"
 * differ.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Content-Language header: one language tag of the body. A list of values is held as one
 * header per value (the message joins them with commas when it prints them).
 */
public class ContentLanguage extends SipHeader {
    private static final char[] SPACE_TAB_COMA = { ' ', '\t', ',' };

    String language;

    public ContentLanguage() {
        super("Content-Language");
    }

    public static ContentLanguage parse(ParseState state) throws SipException {
        return parse(new ContentLanguage(), state);
    }

    public static ContentLanguage parse(ContentLanguage h, ParseState state) throws SipException {
        state.skipHeader("Content-Language");
        state.skipSpaces();
        // The value ends at the first space, tab or comma; the caller goes on after a comma.
        int p = state.indexFirstOf(SPACE_TAB_COMA);
        // For "en, fr" the value is "en" and the state stays on the comma, since skipSpaces does
        // not pass it. With no separator, the trimmed rest of the line is taken.
        if (p == -1) {
            h.language = state.substring(state.pos).trim();
            state.pos = state.length();
        } else {
            h.language = state.substring(state.pos, p);
            state.pos = p;
        }
        state.skipSpaces();
        h.lock();
        return h;
    }

    public String generateBody() {
        return language != null ? language : "";
    }

    public boolean equals(Object o) {
        if (!(o instanceof ContentLanguage)) {
            return false;
        }
        ContentLanguage h = (ContentLanguage) o;
        return language != null ? language.equals(h.language) : h.language == null;
    }

    public int hashCode() {
        return language != null ? language.hashCode() : 0;
    }
}
