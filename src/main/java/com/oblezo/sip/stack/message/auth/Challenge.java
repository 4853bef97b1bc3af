/*
 * Reads the authentication scheme at the parser's position and hands the parameters to
 * DigestChallenge. That is the only concrete scheme here; anything else is rejected. Subclasses
 * supply the scheme name, the realm and the header text, and change() is the hook that setters
 * call before they modify a field.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;

public abstract class Challenge implements Cloneable{
    
  public static Challenge parse(ParseState state,String scheme) throws SipException
  {
	state.skipSpaces();
	if (state.isEOL()) return null;
	
	Challenge challenge;
	
	// The word must begin exactly at the current position, in any case, and be followed by at
	// least one space. "DigestX" therefore fails, because skipSpaces does not move. With no
	// leading word, a caller scheme of "Digest" parses the parameters directly.
	if (state.pos==state.indexOfIgnoreCase("Digest"))
	{
	  state.pos+="Digest".length();
	  int i=state.pos;
	  state.skipSpaces();
	  if (i==state.pos) throw new SipException("Challenge: no space after word 'Digest' :"+state);
	  challenge=DigestChallenge.parse(state);
	} else if ("Digest".equals(scheme)) {
      challenge=DigestChallenge.parse(state);
	} else
		throw new SipException("Challenge: wrong challenge scheme :"+state);
    return challenge;
  }
  
  /**
   * Shallow copy; subclasses that hold arrays copy them in their own override.
   */
  public Object clone(){
	try{
      return super.clone();
    }catch(CloneNotSupportedException e){throw new InternalError();}
  }
  
  public abstract String getScheme();
  public abstract String getRealm();
  /** Called before a field is modified. */
  public void change() throws SipException{};
  
  /** Generate body of header */
  public abstract String generateBody();
  
}
