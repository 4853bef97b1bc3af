/*
 * Holds the delay in seconds, an optional comment and the parameters of Retry-After. parse reads
 * them in that order, and generateBody prints them back the same way, rebuilding the comment as "
 * (text)".
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Retry-After : delta-seconds [ comment ] *( SEMI retry-param ), e.g.
 * "Retry-After: 18000;duration=3600" or "Retry-After: 120 (I'm in a meeting)".
 */
public class RetryAfter extends SipHeaderWithParam {

    long seconds;

    String comment;

    public RetryAfter() {
        super("Retry-After");
    }

    public RetryAfter(long seconds) {
        super("Retry-After");
        this.seconds = seconds;
        lock();
    }

    public static RetryAfter parse(ParseState s) throws SipException {
        RetryAfter r = new RetryAfter();
        s.skipHeader("Retry-After");
        s.skipSpaces();
        String number = s.readToken();
        // When the token runs into a comment, as in "120(busy)", pos moves back to the '(' and
        // only "120" is kept as the number.
        int bracket = number.indexOf('(');
        if (bracket != -1) {
            s.pos -= number.length() - bracket;
            number = number.substring(0, bracket);
        }
        try {
            r.seconds = Long.parseLong(number);
        } catch (NumberFormatException e) {
            throw new SipException("Retry-After: not number " + number);
        }
        s.skipSpaces();
        if (s.isChar('(')) {
            // The comment ends at the first ')' and is stored without its parentheses.
            int end = s.indexOf(')');
            if (end == -1) {
                throw new SipException("Retry-After: ')' expected: " + s.toDebugString());
            }
            r.comment = s.substring(s.pos + 1, end);
            s.pos = end + 1;
        }
        r.parseParameters(s, false);
        r.lock();
        return r;
    }

    public String generateBody() {
        StringBuilder b = new StringBuilder();
        b.append(seconds);
        if (comment != null) {
            b.append(" (").append(comment).append(')');
        }
        writeParameters(b);
        return b.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof RetryAfter)) {
            return false;
        }
        RetryAfter r = (RetryAfter) o;
        // The comment plays no part in equality or hashing; in hashCode, a seconds value beyond
        // int range is cut down by the cast.
        return seconds == r.seconds && areParametersEquals(r);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (int) seconds;
    }
}
