package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Path = "Path" HCOLON name-addr-list
 */
public class Path extends SipAddress {

    /**
     * Constructor.
     */
    public Path() {
        super("Path");
    }

    /**
     * Constructs a Path from a string.
     */
    public Path(String sourceText) throws SipException {
        super("Path");
        parse(this, new ParseState(sourceText));
        // parse() locks the header, so the string constructor reopens it.
        readOnly = false;
        // default to empty displayName
        if (nameAddress.getDisplayName() == null) {
            // A missing display name becomes "". generateBody then always brackets the URL.
            nameAddress.setDisplayName("");
        }
    }

    /**
     * Constructs a Path.
     */
    public Path(SipURL address) throws SipException {
        super("Path");
        // An empty display name forces "<...>" on output.
        nameAddress = new NameAddress("", address);
    }

    /**
     * Constructs a Path.
     */
    public Path(String displayName, SipURL address) throws SipException {
        super("Path");
        // A null name is turned into "" for the same bracketed output.
        if (displayName == null) displayName = "";
        nameAddress = new NameAddress(displayName, address);
    }

    /**
     * Constructs a Path.
     */
    public Path(NameAddress nameAddress) {
        super("Path");
        // Builds a new NameAddress rather than changing the caller's. Otherwise the caller's
        // object is shared.
        nameAddress = nameAddress.getDisplayName() == null
                ? new NameAddress("", nameAddress.getAddress()) : nameAddress;
        this.nameAddress = nameAddress;
    }

    /**
     * Two Path headers are equal if their NameAddress and parameters are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Path)) {
            return false;
        }
        Path p = (Path) obj;
        if (!nameAddress.equals(p.nameAddress)) {
            return false;
        }
        // Unlike the identity headers, parameters also take part in equality.
        if (!areParametersEquals(p)) {
            return false;
        }
        return true;
    }

    /**
     * Compute the hash code of this object
     */
    public int hashCode() {
        // Mixes the parameter-based hash from super with the NameAddress hash.
        return 29 * super.hashCode() +
                (nameAddress != null ? nameAddress.hashCode() : 0);
    }

    /**
     * Creates an exact copy of this object.
     */
    public Object clone() {
        Path clone = (Path) super.clone();
        // Deep copy of the address part.
        clone.nameAddress = (NameAddress) nameAddress.clone();
        return clone;
    }

    /**
     * Parses a Path object.
     */
    public static Path parse(ParseState state) throws SipException {
        return parse(new Path(), state);
    }

    /**
     * Parses a Path object.
     */
    public static Path parse(Path c, ParseState state) throws SipException {
        // The header name is optional. The result of skipHeader is not checked.
        state.skipHeader("Path");
        c = (Path) parseAddress(c, state);
        c.lock();
        return c;
    }
}
