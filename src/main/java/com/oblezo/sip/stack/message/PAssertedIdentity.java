package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * P-Asserted-Identity header.
 */
public class PAssertedIdentity extends SipAddress {

    /**
     * Constructor.
     */
    public PAssertedIdentity() {
        // nameAddress stays null until a parse or setter fills it.
        super("P-Asserted-Identity");
    }

    /**
     * Constructs a PAssertedIdentity from a string.
     */
    public PAssertedIdentity(String sourceText) throws SipException {
        super("P-Asserted-Identity");
        parse(this, new ParseState(sourceText));
        // parse() locks the header, so the string constructor reopens it for editing.
        readOnly = false;
    }

    /**
     * Constructs a PAssertedIdentity.
     */
    public PAssertedIdentity(SipURL address) throws SipException {
        super("P-Asserted-Identity");
        // Unlike parse, these constructors leave the header unlocked.
        nameAddress = new NameAddress(address);
    }

    /**
     * Constructs a PAssertedIdentity.
     */
    public PAssertedIdentity(String displayName, SipURL address) throws SipException {
        super("P-Asserted-Identity");
        nameAddress = new NameAddress(displayName, address);
    }

    /**
     * Constructs a PAssertedIdentity.
     */
    public PAssertedIdentity(NameAddress nameAddress) {
        super("P-Asserted-Identity");
        // Stores the given instance itself. Changes made through either reference are seen by
        // both.
        this.nameAddress = nameAddress;
    }

    /**
     * Two identities are equal if they have an equal NameAddress.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof PAssertedIdentity)) {
            return false;
        }
        PAssertedIdentity p = (PAssertedIdentity) obj;
        // Only the NameAddress is compared here, not header parameters. nameAddress must be
        // non-null.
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
        PAssertedIdentity clone = (PAssertedIdentity) super.clone();
        // Deep copy, so the clone can be edited without touching this header's address.
        clone.nameAddress = (NameAddress) nameAddress.clone();
        return clone;
    }

    /**
     * Parses a PAssertedIdentity object.
     */
    public static PAssertedIdentity parse(SipHeader header) throws SipException {
        return parse(new ParseState(header.getBody()));
    }

    /**
     * Parses a PAssertedIdentity object.
     */
    public static PAssertedIdentity parse(String sourceText) throws SipException {
        return parse(new ParseState(sourceText));
    }

    /**
     * Parses a PAssertedIdentity object.
     */
    public static PAssertedIdentity parse(ParseState state) throws SipException {
        return parse(new PAssertedIdentity(), state);
    }

    /**
     * Parses a PAssertedIdentity object.
     */
    public static PAssertedIdentity parse(PAssertedIdentity c, ParseState state) throws SipException {
        state.skipHeader("P-Asserted-Identity");
        // The object returned by parseAddress is the one locked and returned.
        c = (PAssertedIdentity) parseAddress(c, state);
        c.lock();
        return c;
    }

    /**
     * Generates the header body.
     */
    public String generateBody() {
        // Uses the cached NameAddress body.
        return nameAddress.getBody();
    }
}
