/*
 * Wraps one Credential as an Authorization header. parse returns null when only spaces are left.
 * It reads the header name only for the first credential of a line, when scheme is null, and hands
 * the rest to Credential.parse with that scheme. generateBody, equals, hashCode and clone all
 * delegate to the held credential.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Credential;

/**
 * The Authorization header class: the credentials a UAC answers a 401 WWW-Authenticate
 * challenge with.
 */
public class Authorization
  extends SipHeader
{

  /** The SIP credential header value for this header. */
  Credential credential;

  /** Create a new empty Authorization object */
  public Authorization()
  {
    super("Authorization");
  }

  /** Create a new Authorization object containing the supplied credential */
  public Authorization(Credential credential)
  {
    super("Authorization");
    this.credential = credential;
  }

  /** Get the credential part */
  public Credential getCredential()
  {
    return credential;
  }

  /**
   * Parse a new Authorization object from the given ParseState; null for blank input.
   *
   * @param scheme the scheme of the previous credential of the same line, or null for the first
   * @exception SipException if parsing fails.
   */
  public static Authorization parse(ParseState s, String scheme)
    throws SipException
  {
    Authorization a = new Authorization();
    s.skipSpaces();
    // Blank input yields null instead of an empty header, so callers have to check the result
    // before using it.
    if (s.isEOL())
      return null;
    // A later credential on the same line has no header name in front of it, so only the first one
    // skips the name; the later ones get the earlier scheme instead.
    if (scheme == null)
      s.skipHeader("Authorization");
    a.credential = Credential.parse(s, scheme);
    return a;
  }

  /**
   * Generate the body part for this object.
   */
  public String generateBody()
  {
    return credential.generateBody();
  }

  /** Return true if and only if the supplied object equals this object. */
  public boolean equals(Object o)
  {
    if (!(o instanceof Authorization))
      return false;
    Authorization a = (Authorization) o;
    return credential.equals(a.credential);
  }

  /** Return the hash code for this object */
  public int hashCode()
  {
    return credential != null ? credential.hashCode() : 0;
  }

  /**
   * Clone this object.
   *
   * @return a deep copy of this object.
   */
  public Object clone()
  {
    Authorization a = (Authorization) super.clone();
    // The credential is cloned as well, so the copy and this header do not share it.
    a.credential = (Credential) credential.clone();
    return a;
  }
}
