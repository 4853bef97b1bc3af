/*
 * Holds the parameters of a Digest challenge, built from a request, from given values or by
 * parsing header text. generateBody writes them back in a fixed order. The static helpers compute
 * the Digest response hash and random hex nonces. The setters for realm, domain, nonce and opaque
 * call change() before writing, and equals and hashCode treat a missing algorithm as "MD5".
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ParseState;
import com.oblezo.sip.stack.message.SipHeaderWithParam;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class DigestChallenge extends Challenge{
	
  String realm;
  String domain;
  String nonce;
  String opaque; // quotedString
  Boolean stale; // token TRUE or FALSE
  String algorithm; // token,MD5 (default)
  String qopOptions[];
    
  public DigestChallenge(){}
  /**
   * Domain is the request URL's protocol, or "sip" when it has none, joined to its host, e.g.
   * "sip:example.com". The nonce is freshly randomized.
   */
  public DigestChallenge(SipRequest r,String realm){
	this.realm=realm;
	SipURL rURL=r.getRequestURL();
	domain=(rURL.hasProtocol()?rURL.getProtocol():"sip")+":"+rURL.getHost();
	nonce=generateRandomString("Programmers: Alex Sample, Pat Example, Sam Placeholder");
  }
  public DigestChallenge(String realm,String domain,String nonce,String algorithm){
	this.realm=realm;
	this.domain=domain;
	this.nonce=nonce;
	this.algorithm=algorithm;
  }
  
// Digest response: HASH(HA1:nonce[:nc:cnonce:qop]:HA2), HA1=HASH(user:realm:password), HA2=HASH(method:uri[body])
// algorithm defaults to MD5

static String createResponse(SipRequest request,String realm,String userName,String password,String algorithm,
	String uri,String nonce,String qop,String nc8,String cnonce)
{
  // The algorithm name goes straight to MessageDigest, so only names the JDK knows will work.
  if(algorithm==null)algorithm="MD5";
  try{
	String Kt=userName+":"+realm+":"+password;
	// HA1 is the hex hash of "user:realm:password"; for example userName "alice", realm "atlanta"
	// and password "pw" hash "alice:atlanta:pw".
	byte [] Khash=MessageDigest.getInstance(algorithm).digest(Kt.getBytes());
	String HA1=HexString.toHex(Khash);
	String A2=request.getCSeq().getMethod()+":"+uri;
	MessageDigest mHA2=MessageDigest.getInstance(algorithm);
	mHA2.update(A2.getBytes());
	// With auth-int and a body, the body bytes go into the same digest right after "method:uri",
	// with no separator.
	if (("auth-int".equalsIgnoreCase(qop))&&(request.hasBody())){
	  byte [] bdata=request.getBodyAsBytes();
	  mHA2.update(bdata);
	}
	String HA2=HexString.toHex(mHA2.digest());
	StringBuilder sb=new StringBuilder();
	sb.append(HA1).append(':').append(nonce).append(':');
	// nc, cnonce and qop are inserted only for auth or auth-int. Otherwise the response is
	// H(HA1:nonce:HA2).
	if (("auth".equalsIgnoreCase(qop))||("auth-int".equalsIgnoreCase(qop))){
	  sb.append(nc8).append(':').
		append(cnonce).append(':').
		append(qop).append(':');
	}
	sb.append(HA2);
	return HexString.toHex(MessageDigest.getInstance(algorithm).digest(sb.toString().getBytes()));
  } catch(Throwable t) { }
  return null;
}

  
  public String getRealm(){return realm;}
  public void setRealm(String realm) throws SipException{
	change();
	this.realm=realm;
  }
  
  public String getDomain(){return domain;}
  public boolean hasDomain(){return domain!=null;}
  public void setDomain(String domain) throws SipException{
	change();
	this.domain=domain;
  }

  public String getNonce(){return nonce;}
  public void setNonce(String nonce) throws SipException{
	change();
	this.nonce=nonce;
  }
	
  public String getOpaque(){return opaque;}
  public boolean hasOpaque(){return opaque!=null;}
  public void setOpaque(String opaque) throws SipException{
	change();
	this.opaque=opaque;
  }

  public boolean hasStale(){return stale!=null;}
  public Boolean getStale(){return stale;}
  public void setStale(boolean stale) throws SipException{this.stale=stale;}
	
  public String getAlgorithmWithDefault(){
	return (algorithm==null?"MD5":algorithm);
  }
  
  public String getAlgorithm(){return algorithm;}
  public boolean hasAlgorithm(){return algorithm!=null;}
  public void setAlgorithm(String algorithm){this.algorithm=algorithm;}
  
  public boolean hasQopOptions(){return qopOptions!=null;}
  public String[] getQopOptions(){return qopOptions;}
  public void setQopOptions(String qopOptions[]){this.qopOptions=qopOptions;}
  /**
   * Exact, case-sensitive match. Parsed options are lowercased, so callers should pass lowercase
   * values such as "auth".
   */
  public boolean qopContains(String what)
  {
    if (qopOptions==null) return false;
    for (int i=0; i<qopOptions.length; i++)
      if (qopOptions[i].equals(what)) return true;
    return false;
  }
	
  public String toString(){ return generateBody();}
  
  public String getScheme(){return "Digest";}
  
  public String generateBody()
  {
	StringBuilder buf=new StringBuilder();
	// Realm and nonce are always written, even when null, and then the optional fields follow in a
	// fixed order. Stale prints as true or false.
	buf.append("Digest ");
	buf.append("realm=\"").append(realm).append('"');
	buf.append(",nonce=\"").append(nonce).append('"');
	if (hasDomain()) buf.append(",domain=\"").append(domain).append('"');
	if (hasOpaque()) buf.append(",opaque=\"").append(opaque).append('"');
	if (hasStale()) buf.append(",stale=").append(stale);
	if (algorithm!=null) buf.append(",algorithm=").append(algorithm);
	if (hasQopOptions()){
	  buf.append(",qop=\"");
	  for (int i=0; i<qopOptions.length; i++){
		if (i!=0){ buf.append(",");}
		buf.append(qopOptions[i]);
	  }
	  buf.append('"');
	}
	return buf.toString();
  }

  public static DigestChallenge parse(ParseState s) throws SipException{
	s.skipSpaces();
	if (s.isEOL()) return null;
	
	DigestChallenge c=new DigestChallenge();
	// Keys are matched case-sensitively, so "Realm" or unknown keys are silently ignored, and
	// missing keys leave fields null.
	Map<String,String> map=new TreeMap<String,String>();
	SipHeaderWithParam.parseAuthenticationParameters(map,s);
	for (Map.Entry<String,String> entry:map.entrySet()){
	  String key=entry.getKey();
	  String value=entry.getValue();
	  if (key.equals("realm")) c.realm=value;
	  else if (key.equals("domain")) c.domain=value;
	  else if (key.equals("nonce")) c.nonce=value;
	  else if (key.equals("opaque")) c.opaque=value;
	  else if (key.equals("stale")) c.stale=Boolean.valueOf(value);
	  else if (key.equals("algorithm")) c.algorithm=value;
	  else if (key.equals("qop")) c.qopOptions=parseQopOptions(value);
	}
	return c;
  }
	
  public static String[] parseQopOptions(String values)throws SipException{
    ArrayList<String> al=new ArrayList<String>();
    // Comma and space are both delimiters, so "auth, auth-int" gives {"auth","auth-int"}. Empty
    // input gives an empty array.
    StringTokenizer st=new StringTokenizer(values,", ");
    
	while(st.hasMoreTokens()){
	  String qop=st.nextToken().toLowerCase();
	  al.add(qop);
	}
    String[] qopOptions=new String[al.size()];
	al.toArray(qopOptions);
	return qopOptions;
  }
  
  /**
   * Shared counter, bumped on every call so that seeds differ even within the same millisecond.
   */
  static int incrementValue=0;
  
  private static final SecureRandom RANDOM=new SecureRandom();
  
  public static String generateRandomString(String s){
    // Reads as (incrementValue++) + s + time; with counter 3, s "x" and time 1000 the seed is
    // "3x1000".
    s=incrementValue+++s+System.currentTimeMillis();

    byte[] RV=null;
	try{
	  MessageDigest messageDigest=MessageDigest.getInstance("MD5");
	  messageDigest.update(s.getBytes());
	  byte[] randomBytes=new byte[16];
	  RANDOM.nextBytes(randomBytes);
	  // Mixing 16 SecureRandom bytes into the MD5 makes the result unpredictable beyond the seed.
	  // The 16-byte digest becomes a 32-character hex string.
	  messageDigest.update(randomBytes);
	  RV=messageDigest.digest();
	}
	catch(NoSuchAlgorithmException e){ }
	
	return HexString.toHex(RV);
  }
  
  private static boolean strEquals(String s1,String s2){
	// Null-safe: two nulls are equal, and null never equals a non-null value.
	return(s1!=null)?s1.equals(s2):s2==null;
  }
  
  public boolean equals(Object o){
	if (!(o instanceof DigestChallenge)) return false;
	DigestChallenge dc=(DigestChallenge)o;
	
	if (!strEquals(realm,dc.realm)) return false;
	if (!strEquals(domain,dc.domain)) return false;
	if (!strEquals(nonce,dc.nonce)) return false;
	if (!strEquals(opaque,dc.opaque)) return false;
    // A missing algorithm compares as "MD5", so null and "MD5" match, while "md5" does not.
    if (!getAlgorithmWithDefault().equals(dc.getAlgorithmWithDefault())) return false;
	if ((stale!=null)?!stale.equals(dc.stale):dc.stale!=null) return false;
	if (qopOptions!=null) {
	  // Options must match in count and order; the same set in a different order is unequal.
	  if (dc.qopOptions==null || qopOptions.length!=dc.qopOptions.length) return false;
	  for (int i=0; i<qopOptions.length; i++)
		if (!qopOptions[i].equals(dc.qopOptions[i])) return false;
	} else if (dc.qopOptions!=null) return false;
	return true;
  }
  
  private int qopOptionsHash(){
    int hash=0;	
    if (qopOptions!=null){
	  // Order-sensitive polynomial hash, matching the order-sensitive equality check.
	  for (int i=0;i<qopOptions.length;i++) hash=(qopOptions[i]!=null?qopOptions[i].hashCode():0)+29*hash;
    }
    return hash;
  }
  
  public int hashCode(){
	int hash=0;
	hash=(realm!=null?realm.hashCode():0)+29*hash;
	hash=(domain!=null?domain.hashCode():0)+29*hash;
	hash=(nonce!=null?nonce.hashCode():0)+29*hash;
	hash=(opaque!=null?opaque.hashCode():0)+29*hash;
	hash=(stale!=null?stale.hashCode():0)+29*hash;
	// Uses the defaulted algorithm so that objects equal under equals also hash the same.
	hash=getAlgorithmWithDefault().hashCode()+29*hash;
	hash=qopOptionsHash()+29*hash;
	return hash;
  }
  
  public Object clone(){
	DigestChallenge dc=(DigestChallenge)super.clone();
	// The array is copied so a clone's options can be replaced element by element without touching
	// the original.
	if (qopOptions!=null) dc.qopOptions=qopOptions.clone();
	return dc;
  }
	
}
