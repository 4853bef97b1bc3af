package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The Proxy-Require header class.
 */
public class ProxyRequire
  extends SipHeader
{
  /**
   * Characters that end an option tag.
   */
  static final char[] SPACE_TAB_COMA = {' ', '\t', ','};

  /** The option tag for this header. */
  String optionTag;

  // constructors
  /** Create a new empty ProxyRequire object */
  public ProxyRequire()
  {
    super("Proxy-Require");
  }

  /**
   * Create a new ProxyRequire object containing values parsed from the
   * supplied String.
   *
   * @param value  the String to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public ProxyRequire(String value)
    throws SipException
  {
    super("Proxy-Require");
    parse(this, new ParseState(value));
    // parse ends with lock(); this reset keeps an object built from a String modifiable.
    readOnly = false;
  }

  /** Get the option tag */
  public String getOptionTag()
  {
    return optionTag;
  }

  /** Set the  option tag*/
  public void setOptionTag(String optionTag)
    throws SipException
  {
    // change() runs before the write, so if it throws, the old tag is kept.
    change();
    this.optionTag = optionTag;
  }

  /**
   * Parse a new ProxyRequire object from values parsed from the given
   * <i>SipHeader</i>.
   *
   * @param h the Header to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static ProxyRequire parse(SipHeader h)
    throws SipException
  {
    return parse(new ParseState(h.getBody()));
  }

  /**
   * Parse a new ProxyRequire object from values parsed from the given
   * <i>String</i>.
   *
   * @param s the String to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static ProxyRequire parse(String s)
    throws SipException
  {
    return parse(new ParseState(s));
  }

  /**
   * Parse a new ProxyRequire object from values parsed from the given
   * <i>ParseState</i>.
   *
   * @param s the ParseState to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static ProxyRequire parse(ParseState s)
    throws SipException
  {
    return parse(new ProxyRequire(), s);
  }

  /**
   * Parse a new ProxyRequire object from the supplied <i>ParseState</i>.
   *
   * @param pr     the ProxyRequire object to be modified.
   * @param s      the ParseState to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static ProxyRequire parse(ProxyRequire pr, ParseState s)
    throws SipException
  {
    s.skipHeader("Proxy-Require");
    s.skipSpaces();
    // Blank input yields null, not an empty tag.
    if (s.isEOL())
      return null;
    // The tag runs up to the first space, tab or comma, or to the end of the line. Example: "foo,
    // bar" gives "foo" and leaves pos on the comma for the caller.
    int index = s.indexFirstOf(SPACE_TAB_COMA);
    if (index == -1)
    {
      pr.optionTag = s.substring(s.pos);
      s.pos = s.length();
    }
    else
    {
      pr.optionTag = s.substring(s.pos, index);
      s.pos = index;
    }
    pr.lock();
    return pr;
  }

  /**
   * Generate the body part for this object.
   */
  public String generateBody()
  {
    return optionTag;
  }

  /** Return true if and only if the supplied object equals this object. */
  public boolean equals(Object o)
  {
    if (!(o instanceof ProxyRequire))
      return false;
    ProxyRequire pr = (ProxyRequire) o;
    return optionTag.equals(pr.optionTag);
  }

  /** Return the hash code for this object */
  public int hashCode()
  {
    return optionTag != null ? optionTag.hashCode() : 0;
  }
}
