/*
 * Holds an event package name and its parameters. parse accepts "Event" or the compact "o", reads
 * the package up to the first ';', space, tab or comma, rejects an empty one, and leaves the
 * parameters to the base class. setEventType goes through change(). The text constructor clears
 * readOnly after parsing, so its result can still be edited. equals and hashCode ignore the case
 * of the package name.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Event header (RFC 6665): an event package with parameters such as id.
 */
public class Event extends SipHeaderWithParam {
    private static final char[] VALUE_END = { ';', ' ', '\t', ',' };

    String eventType;

    public Event() {
        super("Event");
    }

    public Event(String text) throws SipException {
        super("Event");
        parse(this, new ParseState(text));
        readOnly = false;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * The value is not checked here, so null or "" is accepted, and generateBody then prints only
     * the parameters.
     */
    public void setEventType(String value) throws SipException {
        change();
        eventType = value;
    }

    public static Event parse(ParseState state) throws SipException {
        return parse(new Event(), state);
    }

    public static Event parse(Event h, ParseState state) throws SipException {
        state.skipHeader("Event", "o");
        state.skipSpaces();
        int p = state.indexFirstOf(VALUE_END);
        // E.g. "presence;id=7" gives "presence" and leaves ";id=7" for parseParameters.
        h.eventType = (p == -1) ? state.substring(state.pos).trim() : state.substring(state.pos, p);
        state.pos = (p == -1) ? state.length() : p;
        if (h.eventType.length() == 0) {
            throw new SipException("Event without value: " + state.toDebugString());
        }
        h.parseParameters(state, false);
        h.lock();
        return h;
    }

    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        if (eventType != null) {
            buffer.append(eventType);
        }
        writeParameters(buffer);
        return buffer.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof Event)) {
            return false;
        }
        Event h = (Event) o;
        if (eventType != null ? !eventType.equalsIgnoreCase(h.eventType) : h.eventType != null) {
            return false;
        }
        return areParametersEquals(h);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (eventType != null ? eventType.toLowerCase().hashCode() : 0);
    }
}
