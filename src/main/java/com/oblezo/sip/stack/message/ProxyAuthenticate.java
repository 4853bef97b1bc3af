package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Challenge;

import java.util.ArrayList;

/**
 * The Proxy-Authenticate header class.
 */
public class ProxyAuthenticate
  extends SipHeader
{

  /** The SIP challenge header value for this header. */
  Challenge challenge;

  // constructors
  /** Create a new empty ProxyAuthenticate object */
  public ProxyAuthenticate()
  {
    super("Proxy-Authenticate");
  }

  /** Create a new ProxyAuthenticate object containing the supplied challenge */
  public ProxyAuthenticate(Challenge challenge)
  {
    super("Proxy-Authenticate");
    this.challenge = challenge;
  }

  /**
   * Create a new ProxyAuthenticate object containing values parsed from the
   * supplied String.
   *
   * @param s the String to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public ProxyAuthenticate(String s)
    throws SipException
  {
    super("Proxy-Authenticate");
    // Parsing fills this object in place. On blank input parse returns early, so challenge stays
    // null.
    parse(this, new ParseState(s), null);
    readOnly = false;
  }

  /** Get the challenge part */
  public Challenge getChallenge()
  {
    return challenge;
  }

  /** Set the challenge part */
  public void setChallenge(Challenge c)
  {
    challenge = c;
  }

  /**
   * Get the credential scheme name. It uses the function of <i>Challenge</i>.
   */
  public String getScheme()
  {
    return challenge.getScheme();
  }

  /**
   * Parse a new ProxyAuthenticate object from values parsed from the given <i>
   * ParseState</i>.
   *
   * @param s the ParseState to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static ProxyAuthenticate parse(ParseState s, String scheme)
    throws SipException
  {
    // Returns null instead of an empty header when the state holds nothing but spaces.
    return parse(new ProxyAuthenticate(), s, scheme);
  }

  /**
   * Parse a new ProxyAuthenticate object from the given <i>ParseState</i> And
   * put result to the supplied <code>pa</code> object.
   *
   * @param s the ParseState to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static ProxyAuthenticate parse(ProxyAuthenticate pa, ParseState s,
                                         String scheme)
    throws SipException
  {
    s.skipSpaces();
    if (s.isEOL())
      return null;
    // A null scheme marks the first challenge of a line, which may still carry the header name.
    // Later comma-separated challenges start right after the comma and have no name to skip.
    if (scheme == null)
      s.skipHeader("Proxy-Authenticate");
    pa.challenge = Challenge.parse(s, scheme);
    return pa;
  }

  /**
   * Generate the body part for this object.
   */
  public String generateBody()
  {
    return challenge.generateBody();
  }

  /** Return true if and only if the supplied object equals this object. */
  public boolean equals(Object o)
  {
    if (!(o instanceof ProxyAuthenticate))
      return false;
    ProxyAuthenticate pa = (ProxyAuthenticate) o;
    return challenge.equals(pa.challenge);
  }

  /** Return the hash code for this object */
  public int hashCode()
  {
    // Null-safe, so a header with no challenge hashes to 0.
    return challenge != null ? challenge.hashCode() : 0;
  }

  /**
   * Clone this object.
   *
   * @return a deep copy of this object.
   */
  public Object clone()
  {
    ProxyAuthenticate pa = (ProxyAuthenticate) super.clone();
    // The challenge is cloned too, so changing the copy leaves this header untouched.
    pa.challenge = (Challenge) challenge.clone();
    return pa;
  }

  /**
   * Convert the supplied object to a ProxyAuthenticate object.
   *
   * @param o the object to be converted.
   *
   * @return the equivalent ProxyAuthenticate object.
   *
   * @exception SipException if parsing fails.
   */
  static Object convert(Object o)
    throws SipException
  {
    ProxyAuthenticate pa;
    String scheme = null;
    Object firstResult = null;
    if (o == null)
      return null;
    if (o instanceof ProxyAuthenticate)
      return o;
    if (o instanceof SipHeader)
    {
      ParseState ps = new ParseState(((SipHeader) o).getBody());
      // One header body may hold several comma-separated challenges. The result is one
      // ProxyAuthenticate for a single challenge, an ArrayList in text order for two or more, and
      // null for a blank body.
      while ((pa = parse(ps, scheme)) != null)
      {
        scheme = pa.getScheme(); // next challenge must have the same scheme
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
        // No comma means there is no further challenge on this line.
        if (!ps.skipChar(','))
          break;
      }
      return firstResult;
    }

    else
    // o is an ArrayList with contents eiter ProxyAuthenticate or SipHeader
    {
      // The list is converted in place and the same list is returned. Entries that are already
      // ProxyAuthenticate objects are left as they are.
      ArrayList array = (ArrayList) o;
      for (int i = 0; i < array.size(); i++)
      {
        Object oo = array.get(i);
        if (oo instanceof ProxyAuthenticate)
          ;
        else
        {
          ParseState ps = new ParseState(((SipHeader) (oo)).getBody());
          pa = parse(ps, null);
          if (pa == null) // blank body holds no challenge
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
            // Extra challenges from one header are inserted right after it. The pre-increment
            // moves i past each insert so the outer loop does not visit them again. Example:
            // [H("Digest a, Digest b"), X] becomes [a, b, X], with i ending on b.
            array.add(++i, pa);
          }
        }
      }
      return o;
    }
  }

}
