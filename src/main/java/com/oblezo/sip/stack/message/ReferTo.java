/*
 * Represents Refer-To as a SipAddress whose URI may carry a Replaces header. The Replaces getters
 * read that URI header and parse it into a Replaces object on every call. setReplacesHeader builds
 * a Replaces from its three parts and puts its text into a cloned URI. parse accepts the long name
 * or the short form r and locks the result.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Refer-To header (RFC 3515): the address the REFER recipient should contact; a Replaces header
 * may travel inside its URI (RFC 3891).
 */
public class ReferTo extends SipAddress {

    public ReferTo() {
        super("Refer-To");
    }

    private static final String REPLACES = "replaces";

    /**
     * Parses the Replaces header carried in the URI, or null when there is none.
     */
    private Replaces getReplaces() throws SipException {
        // The header is parsed again on every call and nothing is cached, so each getter below
        // pays for its own parse.
        String value = nameAddress.getAddress().getHeader(REPLACES);
        return value != null ? Replaces.parse(new ParseState(value)) : null;
    }

    public boolean hasReplaces() {
        return nameAddress.getAddress().hasHeader(REPLACES);
    }

    /**
     * These getters expect hasReplaces() to be true, because getReplaces gives null when the URI
     * has no Replaces header.
     */
    public String getReplacesCallId() throws SipException {
        return getReplaces().getCallId();
    }

    public String getReplacesToTag() throws SipException {
        return getReplaces().getToTag();
    }

    public String getReplacesFromTag() throws SipException {
        return getReplaces().getFromTag();
    }

    public boolean hasReplacesEarlyOnly() throws SipException {
        return getReplaces().hasParameter("early-only");
    }

    /** Puts "Replaces=callId;to-tag=..;from-tag=.." into the URI headers (escaped on output). */
    public void setReplacesHeader(String callId, String toTag, String fromTag) throws SipException {
        // change() comes first, so if it throws, the address is left as it was. The header is then
        // set on a clone of the URI, which is wrapped in a new NameAddress with the same display
        // name.
        change();
        SipURL url = (SipURL) nameAddress.getAddress().clone();
        // earlyOnly is passed as false, so no early-only parameter is written here.
        url.setHeader(REPLACES, new Replaces(callId, toTag, fromTag, false).generateBody());
        nameAddress = new NameAddress(nameAddress.getDisplayName(), url);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof ReferTo)) {
            return false;
        }
        ReferTo other = (ReferTo) obj;
        if (!nameAddress.equals(other.nameAddress)) {
            return false;
        }
        return areParametersEquals(other);
    }

    public int hashCode() {
        return 29 * super.hashCode() + (nameAddress != null ? nameAddress.hashCode() : 0);
    }

    public Object clone() {
        ReferTo c = (ReferTo) super.clone();
        c.nameAddress = (NameAddress) nameAddress.clone();
        return c;
    }

    public static ReferTo parse(ParseState state) throws SipException {
        return parse(new ReferTo(), state);
    }

    public static ReferTo parse(ReferTo h, ParseState state) throws SipException {
        state.skipHeader("Refer-To", "r");
        h = (ReferTo) parseAddress(h, state);
        h.lock();
        return h;
    }
}
