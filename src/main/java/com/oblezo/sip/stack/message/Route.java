/*
 * Represents Route as a SipAddress with an address and parameters. A Route can be parsed from a
 * ParseState or from a whole string, or copied from a Record-Route or a Service-Route. Equality,
 * hashing and cloning go by the address plus parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Route header class.
 */
public class Route
  extends SipAddress
{

  /** Create a new empty Route object */
  public Route()
  {
    super("Route");
  }

  /**
   * Create a new Route object containing values parsed from the supplied String. If the parsed
   * display name is null then set it to "".
   */
  public Route(String value)
    throws SipException
  {
    super("Route");
    // parse locks the header, so readOnly is cleared afterwards to keep a Route built from text
    // editable.
    parse(this, new ParseState(value));
    readOnly = false;
    if (nameAddress.getDisplayName() == null)
      nameAddress.setDisplayName("");
  }

  /** Create a Route from a Record-Route: a copy of its address and parameters. */
  public Route(RecordRoute recordRoute)
  {
    super("Route");
    // The address is cloned rather than shared with the Record-Route it came from.
    nameAddress = (NameAddress) recordRoute.getNameAddress().clone();
    parameters = recordRoute.getParametersClone();
  }

  /** Create a Route from a Service-Route: a copy of its address and parameters. */
  public Route(ServiceRoute serviceRoute)
  {
    super("Route");
    // As with a Record-Route, the address is cloned rather than shared with the Service-Route.
    nameAddress = (NameAddress) serviceRoute.getNameAddress().clone();
    parameters = serviceRoute.getParametersClone();
  }

  /** Return true if and only if the supplied object equals this object. */
  public boolean equals(Object o)
  {
    if (! (o instanceof Route))
      return false;
    Route p = (Route) o;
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
    Route route = (Route) super.clone();
    route.nameAddress = (NameAddress) nameAddress.clone();
    return route;
  }

  public static Route parse(ParseState s)
    throws SipException
  {
    return parse(new Route(), s);
  }

  public static Route parse(Route r, ParseState s)
    throws SipException
  {
    // Only the long name is accepted; unlike From or Refer-To, there is no short form here.
    s.skipHeader("Route");
    // The object returned by parseAddress, not r itself, is the one locked and returned.
    Route n = (Route) parseAddress(r, s);
    n.lock();
    return n;
  }
}
