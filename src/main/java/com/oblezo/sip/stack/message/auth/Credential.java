/*
 * Reads the authentication scheme of a credential header body at the parser's position and hands
 * the parameters to DigestCredential. Any other scheme is an error. Subclasses supply the scheme
 * name and the header text, and change() runs before field updates.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

public abstract class Credential implements Cloneable{
    
  public static Credential parse(ParseState state,String scheme) throws SipException
  {
	state.skipSpaces();
	if (state.isEOL()) return null;
	
	Credential c;
	
	// Matches only when "Digest", in any case, starts right at pos and is followed by whitespace.
	// Otherwise a caller scheme of "Digest" lets the parameters be parsed without the word.
	if (state.pos==state.indexOfIgnoreCase("Digest"))
	{
	  state.pos+="Digest".length();
	  int i=state.pos;
	  state.skipSpaces();
	  if (i==state.pos) throw new SipException("Credential: no space after word 'Digest' :"+state);
	  c=DigestCredential.parse(state);
	} else if ("Digest".equals(scheme)) {
      c=DigestCredential.parse(state);
	} else
		throw new SipException("Credential: wrong scheme :"+state);
    return c;
  }
  
  /**
   * Shallow copy; mutable fields stay shared unless a subclass copies them.
   */
  public Object clone(){
	try{
      return super.clone();
    }catch(CloneNotSupportedException e){throw new InternalError();}
  }
  
  public abstract String getScheme();
  /** Called before a field is modified. */
  public void change() throws SipException{};
  
  /** Generate body of header */
  public abstract String generateBody();
  
}
