/*
 * A holder of public fields only; all boolean switches start false and the key array starts as
 * zeros until the caller fills them.
 */
package com.ixlator.android.media.auxiliary;

/**
 * SRTP parameters of one direction of a channel; passed to SetTxSRTP and SetRxSRTP, which hand the
 * key to the engine beside the other fields.
 */
public class SRTPParamsAC
{
    /**
     * Master key followed by master salt, one byte (0..255) per char. A new instance holds room
     * for the 30 bytes of an AES_CM_128 key and salt.
     */
    public char[] key = new char[30];
    /**
     * The four flags are independent, so RTP can, for example, be encrypted while RTCP is only
     * authenticated.
     */
    public boolean RTPAuthentication;
    public boolean RTPEncryption;
    public boolean RTCPAuthentication;
    public boolean RTCPEncryption;
    /**
     * Secure RTP extension mode.
     */
    public boolean SSRTP;
    /**
     * Authentication tag size in bytes: 10 for HMAC_SHA1_80, 4 for HMAC_SHA1_32.
     */
    public int DigestSize;
    /**
     * Key derivation rate as a power of 2; 0 derives the session keys once.
     */
    public int KeyDerivationRatePower;
}
