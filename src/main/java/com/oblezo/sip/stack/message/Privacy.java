/*
 * Represents the Privacy header as a set of ';'-separated tokens, each checked against an allowed
 * character class before it is stored. Parsing splits the text at every ';', and generateBody
 * joins the stored tokens back with ';'. Because the set is a TreeSet, duplicates collapse and
 * output comes out sorted, so "user;id;user" is emitted as "id;user", and equality ignores input
 * order. The mutators copy the set before changing it.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Privacy header.
 */
public class Privacy extends SipHeader {

    /**
     * none
     */
    public static final String none = "none";
    /**
     * header
     */
    public static final String header = "header";
    /**
     * user
     */
    public static final String user = "user";
    /**
     * session
     */
    public static final String session = "session";
    /**
     * critical
     */
    public static final String critical = "critical";
    /**
     * id
     */
    public static final String id = "id";
    /**
     * Raw TreeSet of String tokens in natural string order; addValue and removeValue replace it
     * rather than edit it in place.
     */
    private Set set = new TreeSet();

    /**
     * Constructs an Privacy header.
     */
    public Privacy() {
        super("Privacy");
    }

    /**
     * Constructs an Privacy header.
     */
    public Privacy(String headerText) throws SipException {
        super("Privacy");
        parse(this, new ParseState(headerText));
        readOnly = false;
    }

    /**
     * Parses a Privacy header.
     */
    public static Privacy parse(ParseState state) throws SipException {
        return parse(new Privacy(), state);
    }

    /**
     * Parses a Privacy header.
     */
    public static Privacy parse(Privacy p,
                                ParseState state) throws SipException {

        state.skipHeader("Privacy");
        state.skipSpaces();
        // An empty body returns null instead of p and leaves p unlocked.
        if (state.isEOL()) return null;

        do {
            int pos = state.indexOf(';');
            if (pos == -1) {
                String token = state.substring(state.pos).trim();
                checkToken(token);
                p.set.add(token);
                break;
            }
            String token = state.substring(state.pos, pos).trim();
            checkToken(token);
            p.set.add(token);
            // The pre-increment steps past the ';' so the next token starts after it; a trailing
            // ';' leaves only spaces, which ends the loop.
            state.pos = ++pos;
            state.skipSpaces();
        } while (state.isNotEOL());
        p.lock();
        return p;
    }

    /**
     * check the character for the token
     */
    private static void checkToken(String token) throws SipException {
        int length = token.length();
        for (int i = 0; i < length; i++) {
            char c = token.charAt(i);
            //<alpha>, digits and urllc
            if (!Character.isLetterOrDigit(c) && c != '-'
                    && c != '.' && c != '!' && c != '%' && c != '*' &&
                    c != '_' && c != '+' && c != '`' && c != '\'' && c != '~') {
                // For "us er" this throws at char index=2 with value(hex)=20, the space.
                throw new SipException("Wrong character in token: \"" + token +
                        "\" ,char index=" + i + " ,value(hex)=" +
                        Integer.toHexString(c));
            }
        }
    }

    /**
     * Gets a string representation of this object
     */
    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String token = (String) it.next();
            buffer.append(token);
            // A separator goes only between tokens, never after the last one.
            if (it.hasNext()) buffer.append(';');
        }
        return buffer.toString();
    }

    /**
     * Compares two objects.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Privacy)) {
            return false;
        }
        Privacy p = (Privacy) obj;
        return set.equals(p.set);
    }

    /**
     * Compute the hash code of this object
     */
    public int hashCode() {
        return set.hashCode();
    }

    /**
     * check if <code>token</code> is present
     */
    public boolean hasValue(String token) {
        return set.contains(token);
    }

    /**
     * add a token
     */
    public void addValue(String token) throws SipException {
        change();
        checkToken(token);
        // Copying first means any other reference to the previous set instance does not see the
        // added token.
        set = new TreeSet(set);
        set.add(token);
    }

    /**
     * remove a token
     */
    public void removeValue(String token) throws SipException {
        change();
        // Same copy-before-change step as addValue; removing an absent token leaves the copy equal
        // to the old set.
        set = new TreeSet(set);
        set.remove(token);
    }
}
