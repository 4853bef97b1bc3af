package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * P-Preferred-Identity header.
 */
public class PPreferredIdentity extends SipAddress {

    /**
     * Constructor.
     */
    public PPreferredIdentity() {
        // nameAddress stays null until a parse or setter fills it.
        super("P-Preferred-Identity");
    }

    /**
     * Constructs a PPreferredIdentity from a string.
     */
    public PPreferredIdentity(String sourceText) throws SipException {
        super("P-Preferred-Identity");
        parse(this, new ParseState(sourceText));
        // parse() locks the header, so the string constructor reopens it.
        readOnly = false;
    }

    /**
     * Constructs a PPreferredIdentity.
     */
    public PPreferredIdentity(SipURL address) throws SipException {
        super("P-Preferred-Identity");
        // Unlike parse, these constructors leave the header unlocked.
        nameAddress = new NameAddress(address);
    }

    /**
     * Constructs a PPreferredIdentity.
     */
    public PPreferredIdentity(String displayName, SipURL address) throws SipException {
        super("P-Preferred-Identity");
        nameAddress = new NameAddress(displayName, address);
    }

    /**
     * Constructs a PPreferredIdentity.
     */
    public PPreferredIdentity(NameAddress nameAddress) {
        super("P-Preferred-Identity");
        // Keeps a reference to the caller's NameAddress rather than a copy.
        this.nameAddress = nameAddress;
    }

    /**
     * Two identities are equal if they have an equal NameAddress.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof PPreferredIdentity)) {
            return false;
        }
        PPreferredIdentity p = (PPreferredIdentity) obj;
        // Equality rests on the NameAddress alone. nameAddress must be non-null.
        if (!nameAddress.equals(p.nameAddress)) {
            return false;
        }
        return true;
    }

    /**
     * Compute the hash code of this object
     */
    public int hashCode() {
        return (nameAddress != null ? nameAddress.hashCode() : 0);
    }

    /**
     * Creates an exact copy of this object.
     */
    public Object clone() {
        PPreferredIdentity clone = (PPreferredIdentity) super.clone();
        // The NameAddress is cloned too, so edits to the copy stay separate.
        clone.nameAddress = (NameAddress) nameAddress.clone();
        return clone;
    }

    /**
     * Parses a PPreferredIdentity object.
     */
    public static PPreferredIdentity parse(SipHeader header) throws SipException {
        return parse(new ParseState(header.getBody()));
    }

    /**
     * Parses a PPreferredIdentity object.
     */
    public static PPreferredIdentity parse(String sourceText) throws SipException {
        return parse(new ParseState(sourceText));
    }

    /**
     * Parses a PPreferredIdentity object.
     */
    public static PPreferredIdentity parse(ParseState state) throws SipException {
        return parse(new PPreferredIdentity(), state);
    }

    /**
     * Parses a PPreferredIdentity object.
     */
    public static PPreferredIdentity parse(PPreferredIdentity c, ParseState state) throws SipException {
        state.skipHeader("P-Preferred-Identity");
        // The object returned by parseAddress is the one locked and returned.
        c = (PPreferredIdentity) parseAddress(c, state);
        c.lock();
        return c;
    }

    /**
     * Generates the header body.
     */
    public String generateBody() {
        // Regenerates on every call instead of using the NameAddress body cache.
        return nameAddress.generateBody();
    }
}
