package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Credential;

import java.util.ArrayList;

/**
 * The Proxy-Authorization header class.
 */
public class ProxyAuthorization
  extends SipHeader
{

  /** The SIP credential header value for this header. */
  Credential credential;

  // constructors
  /** Create a new empty ProxyAuthorization object */
  public ProxyAuthorization()
  {
    super("Proxy-Authorization");
  }

  /** Create a new ProxyAuthorization object containing the supplied credential
   */
  public ProxyAuthorization(Credential credential)
  {
    super("Proxy-Authorization");
    this.credential = credential;
  }

  /**
   * Create a new ProxyAuthorization object containing values parsed from the
   * supplied String.
   *
   * @param s the String to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public ProxyAuthorization(String s)
    throws SipException
  {
    super("Proxy-Authorization");
    // Parsing fills this object in place. On blank input parse returns early, so credential stays
    // null.
    parse(this, new ParseState(s), null);
    readOnly = false;
  }

  /** Get the credential part */
  public Credential getCredential()
  {
    return credential;
  }

  /** Set the credential part */
  public void setCredential(Credential c)
  {
    credential = c;
  }

  /** Get the credential scheme name.
   * It uses the function of <i>Credential</i>.
   */
  public String getScheme()
  {
    return credential.getScheme();
  }

  /**
   * Parse a new ProxyAuthorization object from values parsed from the given <i>
   * ParseState</i>.
   *
   * @param s the ParseState to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static ProxyAuthorization parse(ParseState s, String scheme)
    throws SipException
  {
    // Returns null instead of an empty header when the state holds nothing but spaces.
    return parse(new ProxyAuthorization(), s, scheme);
  }

  /**
   * Parse a new ProxyAuthorization object from the given <i>ParseState</i> And
   * put result to the supplied <code>pa</code> object.
   *
   * @param s the ParseState to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static ProxyAuthorization parse(ProxyAuthorization pa, ParseState s,
                                         String scheme)
    throws SipException
  {
    s.skipSpaces();
    if (s.isEOL())
      return null;
    // Only the first credential of a line can carry the header name. Credentials after a comma are
    // parsed with the previous scheme and start right after the comma.
    if (scheme == null)
      s.skipHeader("Proxy-Authorization");
    pa.credential = Credential.parse(s, scheme);
    return pa;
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
    if (!(o instanceof ProxyAuthorization))
      return false;
    ProxyAuthorization pa = (ProxyAuthorization) o;
    return credential.equals(pa.credential);
  }

  /** Return the hash code for this object */
  public int hashCode()
  {
    // Null-safe, so a header with no credential hashes to 0.
    return credential != null ? credential.hashCode() : 0;
  }

  /**
   * Clone this object.
   *
   * @return a deep copy of this object.
   */
  public Object clone()
  {
    ProxyAuthorization pa = (ProxyAuthorization) super.clone();
    // The credential is cloned too, so the copy can be changed on its own.
    pa.credential = (Credential) credential.clone();
    return pa;
  }

  /**
   * Convert the supplied object to a ProxyAuthorization object.
   *
   * @param o the object to be converted.
   *
   * @return the equivalent ProxyAuthorization object.
   *
   * @exception SipException if parsing fails.
   */
  static Object convert(Object o)
    throws SipException
  {
    ProxyAuthorization pa;
    String scheme = null;
    Object firstResult = null;
    if (o == null)
      return null;
    if (o instanceof ProxyAuthorization)
      return o;
    if (o instanceof SipHeader)
    {
      ParseState ps = new ParseState(((SipHeader) o).getBody());
      // One body may list several comma-separated credentials. One credential yields a single
      // ProxyAuthorization, two or more an ArrayList in text order, and a blank body null.
      while ((pa = parse(ps, scheme)) != null)
      {
        scheme = pa.getScheme(); // next credential must have the same scheme
        if (firstResult == null) // first header:
          firstResult = pa;
        else // no first header
        {
          if (firstResult instanceof ArrayList) // 2nd nth in a ArrayList
            ((ArrayList) firstResult).add(pa);
          else
          // 1nd header: create arraylist
          {
            ArrayList array = new ArrayList<>();
            array.add(firstResult);
            array.add(pa);
            firstResult = array;
          }
        }
        // Without a following comma the line has no more credentials.
        if (!ps.skipChar(','))
          break;
      }
      return firstResult;
    }

    else
    // o is an ArrayList with contents eiter ProxyAuthorization or
    // SipHeader
    {
      // The list is converted in place and returned as the same object. Entries already converted
      // are skipped.
      ArrayList array = (ArrayList) o;
      for (int i = 0; i < array.size(); i++)
      {
        Object oo = array.get(i);
        if (oo instanceof ProxyAuthorization)
          ;
        else // if oo is a Header
        {
          ParseState ps = new ParseState(((SipHeader) (oo)).getBody());
          pa = parse(ps, null);
          if (pa == null) // blank header body holds no credential
          {
            array.remove(i--);
            continue;
          }
          scheme = pa.getScheme();
          array.set(i, pa); // change the hdr to object
          for (;;) // parsing though others in a same header
          {
            if (!ps.skipChar(','))
              break;
            pa = parse(ps, scheme);
            if (pa == null)
              break;
            scheme = pa.getScheme();
            // Credentials split from one header go directly after it. The ++i keeps the outer loop
            // from reparsing them. Example: [H("Digest a, Digest b"), X] becomes [a, b, X].
            array.add(++i, pa);
          }
        }
      }
      return o;
    }
  }

}
