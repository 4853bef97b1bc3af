package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * The RAck header class.
 */
public class RAck
  extends SipHeader
{
  long rSequenceNumber;
  long cSequenceNumber;
  String method;

  /** Creates a new empty RAck object.
   */
  public RAck()
  {
    super("RAck");
  }

  /** Creates a new RAck object from the supplied value.
   */
  public RAck(String value)
    throws SipException
  {
    super("RAck");
    parse(this, new ParseState(value));
    // parse ends with lock(); this reset keeps an object built from a String modifiable.
    readOnly = false;
  }

  /** Creates a new RAck object from the RSeq and CSeq objects.
   * This can be used by UAC when creating PRACK requests.
   */
  public RAck(RSeq rSeq, CSeq cSeq)
    throws SipException
  {
    this(rSeq.getSequenceNumber(), cSeq.getSequenceNumber(),
         cSeq.getMethod());
  }

  /** Creates a new RAck object from the supplied values.
   * Checks values.
   */
  public RAck(long rSeq, long cSeq, String method)
    throws SipException
  {
    super("RAck");
    // The setters check each number's range before lock(). The method is stored without any check.
    setRSequenceNumber(rSeq);
    setCSequenceNumber(cSeq);
    this.method = method;
    lock();
  }

  /**
   * Parses a new RAck object from values parsed from the given
   * <i>SipHeader</i>.
   *
   * @param h the Header to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static RAck parse(SipHeader h)
    throws SipException
  {
    return parse(new ParseState(h.getBody()));
  }

  /**
   * Parses a new RAck object from values parsed from the given
   * <i>String</i>.
   *
   * @param s the String to be parsed.
   *
   * @exception SipException if parsing fails.
   */
  public static RAck parse(String s)
    throws SipException
  {
    return parse(new ParseState(s));
  }

  /**
   * Parses a new RAck object from values parsed from the given
   * <i>ParseState</i>.
   *
   * @param s the ParseState to be parsed.
   *
   * @throws SipException if parsing fails.
   */
  public static RAck parse(ParseState s)
    throws SipException
  {
    return parse(new RAck(), s);
  }

  /**
   * Parses a new RAck object from the contents of the supplied
   * ParseState.
   *
   * @param ack the RAck object to be modified.
   * @param s the ParseState to be parsed.
   *
   * @throws SipException if parse fails.
   */
  public static RAck parse(RAck ack, ParseState s)
    throws SipException
  {
    //RAck: 776656 1 INVITE
    s.skipHeader("RAck");
    s.skipSpaces();
    // Fields are split on single spaces only. A tab between fields stays inside the token, so the
    // number fails to parse. In "776656 1 INVITE", 776656 is the RSeq, 1 the CSeq number and
    // INVITE the method.
    int i = s.indexOf(' ');
    if (i == -1)
      throw new SipException("RSeq: can't find the first ' '");
    String se = s.substring(s.pos, i).trim();
    long delta = 0;
    try
    {
      delta = Long.parseLong(se);
    }
    catch (NumberFormatException e)
    {
      throw new SipException("RSeq: not number " + se);
    }
    ack.setRSequenceNumber(delta);

    // Step over the space just found, then over any extra spaces before the next field.
    s.pos = i + 1;
    s.skipSpaces();
    i = s.indexOf(' ');
    if (i == -1)
      throw new SipException("RSeq: can't find the 2nd ' '");
    se = s.substring(s.pos, i).trim();
    delta = 0;
    try
    {
      delta = Long.parseLong(se);
    }
    catch (NumberFormatException e)
    {
      throw new SipException("RSeq: not number " + se);
    }
    ack.setCSequenceNumber(delta);

    s.pos = i + 1;
    s.skipSpaces();
    // The method is everything left on the line, trimmed, and may be empty.
    String m = s.substring(s.pos).trim();
    ack.method = m;
    ack.lock();
    return ack;
  }

  /** Return true if and only if the supplied object equals this object. */
  public boolean equals(Object o)
  {
    if (! (o instanceof RAck))
      return false;
    RAck p = (RAck) o;
    return this.rSequenceNumber == p.rSequenceNumber 
        && this.cSequenceNumber == p.cSequenceNumber 
        && this.method.equals(p.method);
  }

  /** Return the hash code for this object */
  public int hashCode()
  {
    // Casting to int keeps the low 32 bits of each number. Example: rSeq 5, cSeq 3 and no method
    // give (5*29+3)*29 = 4292.
    return
    ((int) rSequenceNumber * 29 +
    (int) cSequenceNumber) * 29 +
    (method != null ? method.hashCode() : 0)
    ;
  }

  /** Clone this object
   */
  public Object clone()
  {
    // no objects inside
    return super.clone();
  }

  /** Gets the value of the rSequenceNumber property.
   */
  public long getRSequenceNumber()
  {
    return rSequenceNumber;
  }

  /** Sets the value of the rSequenceNumber property.
   */
  public void setRSequenceNumber(long rSequenceNumber)
    throws SipException
  {
    // Accepted range is 0 to 4294967294; 4294967295 itself is rejected. Text beyond long range
    // never reaches here, because parseLong throws first.
    if (rSequenceNumber < 0 || rSequenceNumber >= 4294967295L /*2**32-1*/)
      throw new SipException("sequenceNumber must be in range 0..2**32-1");
    change();
    this.rSequenceNumber = rSequenceNumber;
  }

  /** Gets the value of the cSequenceNumber property.
   */
  public long getCSequenceNumber()
  {
    return cSequenceNumber;
  }

  /** Sets the value of the cSequenceNumber property.
   */
  public void setCSequenceNumber(long cSequenceNumber)
    throws SipException
  {
    // Same range as the RSeq number: 0 to 4294967294.
    if (cSequenceNumber < 0 || cSequenceNumber >= 4294967295L /*2**32-1*/)
      throw new SipException("sequenceNumber must be in range 0..2**32-1");
    change();
    this.cSequenceNumber = cSequenceNumber;
  }

  /** Gets the value of the method property.
   */
  public String getMethod()
  {
    return method;
  }

  /** Sets the value of the method property.
   */
  public void setMethod(String method)
    throws SipException
  {
    change();
    this.method = method;
  }

  /** Generates the body part.
   */
  public String generateBody()
  {
    // Output has the same layout the parser reads, e.g. "776656 1 INVITE".
    return rSequenceNumber + " " + cSequenceNumber + " " + method;
  }
}
