package com.oblezo.sip.stack.message.auth;

import com.oblezo.mvutil.base64.Base64Utility;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AkaMD5 {

/**
 * Lengths below are in bytes and follow the Milenage field sizes; the nonce layout check and the
 * slicing offsets depend on them.
 */
static final int KLEN=16; // bytes
static final int CKLEN=16; // bytes
static final int IKLEN=16; // bytes
static final int AKLEN=6;
static final int AUTNLEN=16;
static final int RESLEN=8;
static final int OPLEN=16;
static final int MACLEN=8;
static final int SQNLEN=6;
static final int RANDLEN=16;
static final int AMFLEN=2;

/**
 * @param request - request for which response is needed
 * @param realm - realm
 * @param userName - userName
 * @param password - K-OP-AMF in HEX; with a leading "-" K is taken as plain text
 * @param version - version = 1 or 2
 * @param uri - URI in SIP header
 * @param nonce - NONCE value of challenge
 * @param qop - value from challenge
 * @param nc8 - nc value
 * @param cnonce - cnonce value
 * @return - response value
 * @throws SipException
 */
static String createResponse(SipRequest request, String realm, String userName, String password,int version, 
	String uri, String nonce, String qop, String nc8, String cnonce) 
throws SipException
{
  // A leading "-" switches K from hex to raw text; OP and AMF are always read as hex.
  boolean isHEX=true;
  if (password.startsWith("-")) {
	isHEX=false;
	password=password.substring(1);
  }
    
  // Expects exactly three dash-separated parts, e.g. "00..(32 hex)-11..(32 hex)-8000" gives K, OP
  // and AMF.
  String[] SOA=password.split("-");
  if (SOA.length!=3) throw new SipException("Wrong format of password, for AKA must be K-OP-AMF in HEX");

  byte [] K;
  if (isHEX) K=HexString.toBytes(SOA[0]);
  else {
    // Text K is zero-padded or truncated to 16 bytes, one byte per char, so the length check below
    // always passes for text keys.
    K=new byte[KLEN];
    int len=Math.min(KLEN, SOA[0].length());
    for (int i=0; i<len; i++) K[i]=(byte)SOA[0].charAt(i);
  }
  byte [] OP=HexString.toBytes(SOA[1]);
  byte [] AMF=HexString.toBytes(SOA[2]);
	
  // Hex input of the wrong size is rejected here rather than failing inside the cipher.
  if (K.length!=KLEN) throw new SipException("wrong length of K "+K.length+" (must be 16)");
  if (OP.length!=OPLEN) throw new SipException("wrong length of OP "+OP.length+" (must be 16)");
  if (AMF.length!=AMFLEN) throw new SipException("wrong length of AMF "+AMF.length+" (must be 2)");
	
  return createResponse(request, realm, userName, K, OP, AMF,version,uri,nonce,qop,nc8,cnonce);
}


/**
 * @param request - request for which response is needed
 * @param realm - realm
 * @param userName - userName
 * @param K - subscriber key (16 bytes)
 * @param OP - operator variant value (16 bytes)
 * @param AMF - authentication management field (2 bytes)
 * @param version - version = 1 or 2
 * @param uri - URI in SIP header
 * @param nonce - NONCE value of challenge
 * @param qop - value from challenge
 * @param nc8 - nc value
 * @param cnonce - cnonce value
 * @return - response value
 * @throws SipException
 */
static String createResponse(SipRequest request, String realm, String userName,
	byte [] K, byte[] OP, byte [] AMF, int version, String uri, String nonce, 
	String qop,String nc8,String cnonce) throws SipException
{
// Digest authentication using AKA (Milenage).
// Version 2 uses Base64(HMAC-MD5 keyed with RES+IK+CK over "http-digest-akav2-password") as password.
	
  if (K==null || OP==null || AMF==null)
	throw new SipException("not defined K/OP/AMF");
	
// The decoded nonce holds RAND(16) | SQN xor AK(6) | AMF(2) | MAC-A(8)
	
  if (nonce==null) throw new SipException("nonce is null");
  // Decoding the nonce as given; its layout is RAND(16) | SQN^AK(6) | AMF(2) | MAC(8), at least 32
  // bytes, extra bytes ignored.
  byte [] nonceBin;
  try{ nonceBin=Base64Utility.decode(nonce.getBytes()); }
  catch(IOException e) { throw new SipException("base-64 decode",e); }
	
  if (nonceBin.length < (RANDLEN + SQNLEN + AMFLEN + MACLEN))
	 throw new SipException("Aka nonce is too short, length="+nonceBin.length+" (must be at least "+
        (RANDLEN + SQNLEN + AMFLEN + MACLEN)+")");
	
  byte [] RAND=new byte[RANDLEN];
  System.arraycopy(nonceBin, 0, RAND, 0, RANDLEN);
  // This slice still holds SQN xor AK; it is unmasked with AK below before computing the MAC.
  byte [] SQN=new byte[SQNLEN];
  System.arraycopy(nonceBin, RANDLEN, SQN, 0, SQNLEN);
  
  byte [] AMF_BIN=new byte[AMFLEN];
  System.arraycopy(nonceBin, RANDLEN+SQNLEN, AMF_BIN, 0, AMFLEN);
  
  byte [] LAST_MAC=new byte[MACLEN]; // last
  System.arraycopy(nonceBin, RANDLEN+SQNLEN+AMFLEN, LAST_MAC, 0, MACLEN);
	
  // The AMF in the nonce must match the configured AMF, because f1 below is computed with the
  // configured value.
  if (!Arrays.equals(AMF_BIN,AMF)) throw new SipException("wrong AMF in nonce");
	
  Rijndael32Bit r32=new Rijndael32Bit();
  byte [] OPc,xRES,xCK,xIK,xAK;
  try {
	// The cipher keyed with K is shared by all f-functions, so init must come before OPc and
	// f1..f5.
	r32.init(K);
    OPc=Milenage.computeOpC(r32,OP); 
	xRES=Milenage.f2(r32,RAND,OPc);
	xCK=Milenage.f3(r32,RAND,OPc);
	xIK=Milenage.f4(r32,RAND,OPc);
	xAK=Milenage.f5(r32,RAND,OPc);
  } catch(InvalidKeyException e) { throw new SipException("invalid key",e); }
	
  // Recovers SQN as (SQN^AK)^AK; f1 needs the plain SQN to reproduce the network MAC.
  byte [] xQ=new byte[SQNLEN];
  for (int i=0; i<SQNLEN; i++) xQ[i]=(byte)(SQN[i]^xAK[i]);
  byte [] xMAC;
  try{ xMAC=Milenage.f1(r32,RAND,OPc,xQ,AMF); }
  catch(InvalidKeyException e) { throw new SipException("invalid key",e); }
  // A mismatch means the challenge was not produced with this K/OP, so no response is sent.
  if (!Arrays.equals(xMAC, LAST_MAC)) throw new SipException("Authentication nonce is wrong");
  
  byte [] realK=null;
  // Version selects the digest password: v1 uses RES bytes directly, v2 a Base64 HMAC-MD5 of
  // RES|IK|CK.
  switch(version)
  {
  case 1: realK=xRES;
  break;
  case 2: { // RES + IK + CK
    // Order RES, IK, CK is part of the key; with 8+16+16 bytes the HMAC key is 40 bytes.
    byte [] combo=new byte[xRES.length+xIK.length+xCK.length];
    System.arraycopy(xRES, 0, combo, 0, xRES.length);
    System.arraycopy(xIK, 0, combo, xRES.length, xIK.length);
    System.arraycopy(xCK, 0, combo, xRES.length+xIK.length, xCK.length);
    byte [] hmacmd5;
    try{ hmacmd5=getHMacMD5(combo, "http-digest-akav2-password".getBytes()); }
    catch(Throwable e){ throw new SipException("error Base64 HMAC-MD5", e); }
    try { realK=Base64Utility.encode(hmacmd5).getBytes(); }
	catch(Throwable e){ throw new SipException("error Base64 HMAC-MD5", e); }
  }
  break;
  default: throw new SipException("unknown AKA version");
  }
  return createMD5Response(request, realm, userName, realK,uri,nonce,qop,nc8,cnonce);
}

/**
 * Same digest scheme as DigestChallenge.createResponse but with a binary password; always MD5.
 * Returns null if any step throws.
 */
static String createMD5Response(SipRequest request,String realm,String userName,
	byte [] K,String uri,String nonce,String qop,String nc8,String cnonce)
{
  try{
	ByteArrayOutputStream bao=new ByteArrayOutputStream();
	bao.write(userName.getBytes());
	bao.write(':');
	bao.write(realm.getBytes());
	bao.write(':');
	// K is written as raw bytes, not as text, so HA1 = MD5(user:realm:K).
	bao.write(K);

	byte[] ha1data=MessageDigest.getInstance("MD5").digest(bao.toByteArray());
	String ha1=HexString.toHex(ha1data);
	String A2=request.getCSeq().getMethod()+":"+uri;
	MessageDigest messageDigest=MessageDigest.getInstance("MD5");
	messageDigest.update(A2.getBytes());
	// For auth-int the body bytes are hashed directly after "method:uri" without a separator.
	if (("auth-int".equalsIgnoreCase(qop))&&(request.hasBody())){
	  byte [] bdata=request.getBodyAsBytes();
	  messageDigest.update(bdata);
	}
	String ha2=HexString.toHex(messageDigest.digest());
	StringBuilder S=new StringBuilder();
	S.append(ha1).append(':').append(nonce).append(':');
	// nc, cnonce and qop enter the hash only when qop is auth or auth-int; otherwise the older
	// HA1:nonce:HA2 form is used.
	if (("auth".equalsIgnoreCase(qop))||("auth-int".equalsIgnoreCase(qop))){
	  S.append(nc8).append(':').
		append(cnonce).append(':').
		append(qop).append(':');
	}
	S.append(ha2);
	return HexString.toHex(MessageDigest.getInstance("MD5").digest(S.toString().getBytes()));
  } catch(Throwable t) { }
  return null;
}

private static byte[] getHMacMD5(byte[] key, byte[] message) 
throws NoSuchAlgorithmException, InvalidKeyException 
{
  // Java algorithm names are matched case-insensitively, so "HMacMD5" and "HmacMD5" name the same
  // MAC.
  SecretKeySpec HmacMD5Key = new SecretKeySpec(key, 0, key.length, "HMacMD5");
  Mac mac = Mac.getInstance("HmacMD5");
  mac.init(HmacMD5Key);
  mac.update(message);
  return mac.doFinal();
  }
}
