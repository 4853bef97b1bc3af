/*
 * Represents one History-Info entry as a SipAddress whose index travels as an ordinary header
 * parameter. setReason rewrites the address so that it carries a Reason. parse reads the header
 * name, then the address, and locks it; equality, hashing and cloning follow the address plus
 * parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The History-Info header (RFC 4244): one entry of the request history, a name-addr whose URI may
 * carry the Reason, and the index parameter.
 */
public class HistoryInfo extends SipAddress {

    public HistoryInfo() {
        super("History-Info");
    }

    /**
     * getIndex and setIndex both use this one key, so they read and write the same parameter.
     */
    private static final String INDEX = "index";

    public String getIndex() {
        return getParameter(INDEX);
    }

    public void setIndex(String index) throws SipException {
        setParameter(INDEX, index);
    }

    /** The Reason of this entry travels as the "Reason" header of its URI. */
    public void setReason(Reason reason) throws SipException {
        // change() runs before anything is built, so if it throws, the current address is left
        // untouched.
        change();
        // The cast needs the address to be a SipURL. The Reason is set on a clone of the URI, and
        // a new NameAddress with the old display name takes the old one's place.
        SipURL url = (SipURL) nameAddress.getAddress().clone();
        url.setHeader("Reason", reason.getBody());
        nameAddress = new NameAddress(nameAddress.getDisplayName(), url);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof HistoryInfo)) {
            return false;
        }
        HistoryInfo other = (HistoryInfo) obj;
        if (!nameAddress.equals(other.nameAddress)) {
            return false;
        }
        return areParametersEquals(other);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (nameAddress != null ? nameAddress.hashCode() : 0);
    }

    public Object clone() {
        HistoryInfo c = (HistoryInfo) super.clone();
        c.nameAddress = (NameAddress) nameAddress.clone();
        return c;
    }

    public static HistoryInfo parse(ParseState state) throws SipException {
        return parse(new HistoryInfo(), state);
    }

    public static HistoryInfo parse(HistoryInfo h, ParseState state) throws SipException {
        state.skipHeader("History-Info");
        h = (HistoryInfo) parseAddress(h, state);
        h.lock();
        return h;
    }
}
