package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** The RSeq header contains a single decimal sequence number.
 */
public class RSeq
  extends SipHeader
{

  /** The value for this header. */
  long sequenceNumber;

  /** Create a new empty RSeq object */
  public RSeq()
  {
    super("RSeq");
  }

  /**
   * Create a new RSeq object from the given string.
   */
  public RSeq(String value)
    throws SipException
  {
    super("RSeq");
    parse(this, new ParseState(value));
    // parse ends with lock(); this reset keeps an object built from a String modifiable.
    readOnly = false;
  }

  /**
   * Create a new RSeq object from the given sequence number.
   * Sequence number must be in the range 0..2**32-2
   */
  public RSeq(long sequenceNumber)
    throws SipException
  {
    super("RSeq");
    setSequenceNumber(sequenceNumber);
    lock();
  }

  /**
   * Get the sequenceNumber.
   */
  public long getSequenceNumber()
  {
    return sequenceNumber;
  }

  /**
   * Set the sequenceNumber.
   * Sequence number must be in the range 0..2**32-2
   */
  public void setSequenceNumber(long sequenceNumber)
    throws SipException
  {
    // Accepts 0 to 4294967294, the 0..2**32-2 range stated above.
    if (sequenceNumber < 0 || sequenceNumber >= 4294967295L /*2**32-1*/)
      throw new SipException("sequenceNumber must be in range 0..2**32-1");
    change();
    this.sequenceNumber = sequenceNumber;
  }

  /**
   * Parse an RSeq object from values parsed from the given
   * <i>SipHeader</i>.
   */
  public static RSeq parse(SipHeader h)
    throws SipException
  {
    return parse(new ParseState(h.getBody()));
  }

  /**
   * Parse an RSeq object from values parsed from the given
   * <i>String</i>.
   */
  public static RSeq parse(String s)
    throws SipException
  {
    return parse(new ParseState(s));
  }

  /**
   * Parse an RSeq object from values parsed from the given
   * <i>ParseState</i>.
   */
  public static RSeq parse(ParseState s)
    throws SipException
  {
    return parse(new RSeq(), s);
  }

  /**
   * Parse an RSeq object from the given <i>ParseState</i>
   * and puts result in the given <i>rs</i> object.
   */
  public static RSeq parse(RSeq rs, ParseState s)
    throws SipException
  {
    s.skipHeader("RSeq");
    // The whole rest of the line, trimmed, must be one decimal number. An empty rest or an extra
    // token makes parseLong fail, which is reported as SipException.
    String se = s.substring(s.pos).trim();
    long c = 0;
    try
    {
      c = Long.parseLong(se);
    }
    catch (NumberFormatException e)
    {
      throw new SipException("RSeq: wrong seq.number" + se);
    }
    // The range check runs here, so a parsed negative number is also rejected.
    rs.setSequenceNumber(c);
    rs.lock();
    return rs;
  }

  /**
   * Generates the body part
   */
  public String generateBody()
  {
    return Long.toString(sequenceNumber);
  }

  /** Return true if and only if the supplied object equals this object. */
  public boolean equals(Object o)
  {
    if (! (o instanceof RSeq))
      return false;
    RSeq p = (RSeq) o;
    return this.sequenceNumber == p.sequenceNumber;

  }

  /** Return the hash code for this object */
  public int hashCode()
  {
    // Values above 2147483647 wrap negative; 4294967294 hashes to -2.
    return (int) this.sequenceNumber;

  }

}
