package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

/**
 * The <b>Reason</b> header class
 */
public class Reason
  extends SipHeaderWithParam
{
  private static final char[] SPACE_TAB_COMMA_DOTCOMMA = {' ', '\t', ',', ';'};
  String protocol;

  public Reason()
  {
    super("Reason");
  }

  /**
   * Creates a new <b>Reason</b> object containing the specified value.
   */
  public Reason(String value)
    throws SipException
  {
    super("Reason");
    parse(this, new ParseState(value));
    // parse ends with lock(); this reset keeps an object built from a String modifiable.
    readOnly = false;
  }

  public Reason(int cause, String text)
  {
    // The protocol defaults to "SIP".
    this("SIP", cause, text);
  }

  public Reason(String protocol, int cause, String text)
  {
    super("Reason");
    this.protocol = protocol;
    // The parameters go through setParameterWithoutCheck rather than setParameter, and are set
    // before lock().
    setParameterWithoutCheck("cause", Integer.toString(cause));
    setParameterWithoutCheck("text", text);
    lock();
  }

  /** Creates a new <b>Reason</b> object from the supplied ParseState.
   */
  public static Reason parse(ParseState s)
    throws SipException
  {
    return parse(new Reason(), s);
  }

  /** Appends parsed line to internal fields.
   */
  public static Reason parse(Reason h, ParseState s)
    throws SipException
  {
    s.skipHeader("Reason");
    // parse protocol
    s.skipSpaces();
    // The protocol token ends at a space, tab, comma or semicolon, or runs to the end of the line.
    // Parameters follow it.
    int i = s.indexFirstOf(SPACE_TAB_COMMA_DOTCOMMA);
    if (i == -1)
      i = s.length;
    h.protocol = s.substring(s.pos, i);
    s.pos = i;
    h.parseParameters(s, true);
    h.lock();
    return h;
  }

  public boolean equals(java.lang.Object o)
  {
    if (!(o instanceof Reason))
      return false;
    Reason p = (Reason) o;
      if (!protocol.equals(p.protocol))
          return false;

      if (!areParametersEquals(p))
          return false;
      return true;
  }

  public int hashCode()
  {
      return super.hashCode() * 29 +
        (protocol != null ? protocol.hashCode() : 0);
  }

  /**
   * Returns a string representation of the object. This string is valid for
   * re-parsing.
   *
   * @return The string representation of the object.
   */
  public String generateBody()
  {
    StringBuilder sb = new StringBuilder();

    // protocol
    sb.append(protocol);

    // cause
    String value = getParameter("cause");
    // cause and text are always written first, in that order, and only when non-empty. text is
    // wrapped in quotes. Example: SIP, cause 200, text Call completed gives
    // SIP;cause=200;text="Call completed".
    if (value != null && value.length() > 0)
    {
      sb.append(";cause=");
      sb.append(value);
    }

    // text
    value = getParameter("text");
    if (value != null && value.length() > 0)
    {
      sb.append(";text=\"");
      sb.append(value);
      sb.append('"');
    }

    if (parameters != null)
    {
      // parameters
      for (Map.Entry <String,String> param : parameters.entrySet())
      {
        String name = param.getKey();
        // Skip cause and text here so they are not written twice.
        if (!name.equals("cause") && !name.equals("text"))
        {
          value = param.getValue();
          sb.append(';');
          sb.append(name);
          // A parameter with a null value is written as its bare name.
          if (value != null)
          {
            sb.append('=');
            sb.append(value);
          }
        }
      }
    }

    return sb.toString();
  }

  /** Return the Protocol.
   */
  public String getProtocol()
  {
    return protocol;
  }

  /** Set the Protocol.
   */
  public void setProtocol(String protocol)
    throws SipException
  {
    change();
    this.protocol = protocol;
  }

  /** Is this Reason has protocol.
   */
  public boolean hasProtocol()
  {
    return (protocol != null);
  }

  /** Get the cause parameter as an integer.
   *
   * @return the cause parameter, or -1 if the parameter is not present.
   *
   * @exception SipException if the cause parameter is not a number
   */
  public int getCause()
    throws SipException
  {
    String s = getParameter("cause");
    int i = -1;
    // A missing cause returns -1. setCause accepts any int, so -1 can also be a stored value.
    if (s == null)
      return i;
    try
    {
      i = Integer.parseInt(s);
    }
    catch (NumberFormatException e)
    {
      throw new SipException("Illegal cause:'" + s + "'", e);
    }
    return i;
  }

  /** Set the cause parameter.
   *
   * @param q the cause parameter.
   */
  public void setCause(int q)
    throws SipException
  {
    setParameter("cause", Integer.toString(q));
  }

  /** Is the cause parameter present?
   *
   * @return true if the parameter is present; false otherwise.
   */
  public boolean hasCause()
  {
    return hasParameter("cause");
  }

  /** Get the text parameter as a String.
   *
   * @return the text parameter, or null if the parameter is not present.
   */
  public String getText()
  {
    return getParameter("text");
  }

  /** Set the text parameter to he supplied String value.
   *
   * @param p the String value of the text parameter.
   */
  public void setText(String p)
    throws SipException
  {
    setParameter("text", p);
  }

  /**
   * Is the text parameter present?
   *
   * @return true if the parameter is present; false otherwise.
   */
  public boolean hasText()
  {
    return hasParameter("text");
  }

}
