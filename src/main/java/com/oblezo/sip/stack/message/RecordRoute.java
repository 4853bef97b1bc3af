package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Record-Route header class.
 */
public class RecordRoute
  extends SipAddress
{

  /** Create a new empty RecordRoute object */
  public RecordRoute()
  {
    super("Record-Route");
  }

  /**
   * Create a new RecordRoute object containing values parsed from the
   * supplied String. If the parsed display name is null then set it to "".
   */
  public RecordRoute(String value)
    throws SipException
  {
    super("Record-Route");
    parse(this, new ParseState(value));
    readOnly = false;
    // The display name is normalised to "" so equals matches headers built by the other
    // constructors, which all use "".
    if (nameAddress.getDisplayName() == null)
      nameAddress.setDisplayName("");
  }

  /** Create a new RecordRoute object containing the supplied address. */
  public RecordRoute(SipURL address)
    throws SipException
  {
    super("Record-Route");
    nameAddress = new NameAddress("", address);
  }

  /** Create a new RecordRoute object containing the supplied address. */
  public RecordRoute(String displayName, SipURL address)
    throws SipException
  {
    super("Record-Route");
    if (displayName == null) // parsing generete displayName=""
      displayName = "";
    nameAddress = new NameAddress(displayName, address);
  }

  /** Create a new RecordRoute object containing the supplied address. 
	*  If display name is null then set initialized to "" value.
	*/
  public RecordRoute(NameAddress address)
  {
    super("Record-Route");
    // A new NameAddress is built rather than changing the caller's. Otherwise the caller's object
    // is stored as is and shared.
    if (address.getDisplayName() == null) // parsing generete displayName=""
      address = new NameAddress("", address.getAddress());
    nameAddress = address;
  }

  /** Return true if and only if the supplied object equals this object. */
  public boolean equals(Object o)
  {
    if (! (o instanceof RecordRoute))
      return false;
    RecordRoute p = (RecordRoute) o;
    if (!nameAddress.equals(p.nameAddress))
      return false;
    if (!areParametersEquals(p))
      return false;
    return true;
  }

  /** Return the hash code for this object */
  public int hashCode()
  {
    return super.hashCode() * 29 +
        (nameAddress != null ? nameAddress.hashCode() : 0);
  }

  /**
   * Clone this object.
   *
   * @return a deep copy of this object.
   */
  public Object clone()
  {
    RecordRoute recordRoute = (RecordRoute) super.clone();
    // The address is cloned so edits to the copy do not reach the original.
    recordRoute.nameAddress = (NameAddress) nameAddress.clone();
    return recordRoute;
  }

  /**
   * Parse a new RecordRoute object from values parsed from the given <i>
   * ParseState</i>.
   *
   * @param s the ParseState to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static RecordRoute parse(ParseState s)
    throws SipException
  {
    return parse(new RecordRoute(), s);
  }

  /**
   * Parse a new RecordRoute object from the contents of the supplied
   * ParseState.
   *
   * @param rr the RecordRoute object to be modified.
   * @param s the ParseState to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static RecordRoute parse(RecordRoute rr, ParseState s)
    throws SipException
  {
    s.skipHeader("Record-Route");
    RecordRoute n = (RecordRoute) parseAddress(rr, s);
    n.lock();
    return n;
  }
}
