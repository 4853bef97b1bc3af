/*
 * Checks Milenage against the test-set vectors and checks AkaMD5's AKAv1-MD5 digest against one
 * built here by hand. testSet1 keys one Rijndael32Bit with K and passes it, with OPc, to each
 * function. nonce builds a challenge nonce from the test-set values, and akaV1DigestUsesRes
 * recomputes the qop=auth digest with RES, the f2 output, as the password. wrongNonceIsRefused
 * expects SipException when the MAC in the nonce or the AMF does not match.
 */
package com.oblezo.sip.stack.message.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;

/**
 * Milenage (3GPP TS 35.206) on test set 1 of TS 35.208, and the AKAv1-MD5 digest that
 * AkaMD5 builds from it.
 */
public class MilenageAkaTest {

    /**
     * Inputs of test set 1; testSet1 asserts the outputs as hex strings.
     */
    static final byte[] K = hex("465b5ce8b199b49faa5f0a2ee238a6bc");
    static final byte[] RAND = hex("23553cbe9637a89d218ae64dae47bf35");
    static final byte[] SQN = hex("ff9bb4d0b607");
    static final byte[] AMF = hex("b9b9");
    static final byte[] OP = hex("cdc202d5123e20f62b6d676ac72cb318");

    static byte[] hex(String s) {
        return HexString.toBytes(s);
    }

    @Test
    public void testSet1() throws Exception {
        Rijndael32Bit r = new Rijndael32Bit();
        // The cipher is keyed with K once, and every function below reuses it.
        r.init(K);
        // The f functions take OPc, derived from OP under K, rather than OP itself.
        byte[] opc = Milenage.computeOpC(r, OP);
        assertEquals("cd63cb71954a9f4e48a5994e37a02baf", HexString.toHex(opc));
        assertEquals("4a9ffac354dfafb3", HexString.toHex(Milenage.f1(r, RAND, opc, SQN, AMF)));
        assertEquals("01cfaf9ec4e871e9", HexString.toHex(Milenage.f1star(r, RAND, opc, SQN, AMF)));
        assertEquals("a54211d5e3ba50bf", HexString.toHex(Milenage.f2(r, RAND, opc)));
        assertEquals("b40ba9a3c58b2a05bbf0d987b21bf8cb", HexString.toHex(Milenage.f3(r, RAND, opc)));
        assertEquals("f769bcd751044604127672711c6d3441", HexString.toHex(Milenage.f4(r, RAND, opc)));
        assertEquals("aa689c648370", HexString.toHex(Milenage.f5(r, RAND, opc)));
        assertEquals("451e8beca43b", HexString.toHex(Milenage.f5star(r, RAND, opc)));
    }

    /** The nonce of an AKA challenge: RAND | SQN xor AK | AMF | MAC-A, base64. */
    static String nonce(byte[] mac) {
        // AK is the f5 output asserted in testSet1 and conceals SQN in the nonce.
        byte[] ak = hex("aa689c648370");
        // 32 bytes laid out as RAND at 0-15, SQN xor AK at 16-21, AMF at 22-23 and the MAC at
        // 24-31.
        byte[] n = new byte[32];
        System.arraycopy(RAND, 0, n, 0, 16);
        for (int i = 0; i < 6; i++) {
            n[16 + i] = (byte) (SQN[i] ^ ak[i]);
        }
        System.arraycopy(AMF, 0, n, 22, 2);
        System.arraycopy(mac, 0, n, 24, 8);
        return Base64.getEncoder().encodeToString(n);
    }

    /**
     * Returns the hex string of MD5 over the parts in order, in the same case as the other toHex
     * results.
     */
    static String md5(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        for (byte[] p : parts) {
            md.update(p);
        }
        return HexString.toHex(md.digest());
    }

    static SipRequest register() throws Exception {
        return (SipRequest) SipMessage.parse(("REGISTER sip:ims.example.net SIP/2.0\r\n"
                + "Via: SIP/2.0/UDP 127.0.0.1:5060;branch=z9hG4bK1\r\nTo: <sip:u@ims.example.net>\r\n"
                + "From: <sip:u@ims.example.net>;tag=1\r\nCall-ID: aka1\r\nCSeq: 1 REGISTER\r\n"
                + "Content-Length: 0\r\n\r\n").getBytes());
    }

    /** AKAv1: the digest password is RES (TS 33.203, RFC 3310). */
    @Test
    public void akaV1DigestUsesRes() throws Exception {
        // The MAC is f1's output from testSet1, so this nonce fits K, OP and AMF.
        String nonce = nonce(hex("4a9ffac354dfafb3"));
        String response = AkaMD5.createResponse(register(), "ims", "u@ims", K, OP, AMF, 1, "sip:ims.example.net",
                nonce, "auth", "00000001", "0a4f113b");
        // HA1 = MD5(user:realm:RES), where RES is appended as raw bytes, not as hex text.
        String ha1 = md5("u@ims:ims:".getBytes(), hex("a54211d5e3ba50bf"));
        // HA2 = MD5(method:uri).
        String ha2 = md5("REGISTER:sip:ims.example.net".getBytes());
        // response = MD5(HA1:nonce:nc:cnonce:qop:HA2).
        assertEquals(md5((ha1 + ":" + nonce + ":00000001:0a4f113b:auth:" + ha2).getBytes()), response);

        // the password form K-OP-AMF in hex gives the same answer
        assertEquals(response, AkaMD5.createResponse(register(), "ims", "u@ims",
                "465b5ce8b199b49faa5f0a2ee238a6bc-cdc202d5123e20f62b6d676ac72cb318-b9b9", 1,
                "sip:ims.example.net", nonce, "auth", "00000001", "0a4f113b"));
    }

    /** A nonce whose MAC was not made with this K/OP, or with another AMF, is refused. */
    @Test
    public void wrongNonceIsRefused() throws Exception {
        // Case 0 changes the last MAC byte. Case 1 keeps the valid MAC but passes AMF 8000, which
        // the MAC was not computed over.
        String[] nonces = { nonce(hex("4a9ffac354dfafb4")), nonce(hex("4a9ffac354dfafb3")) };
        byte[][] amfs = { AMF, hex("8000") };
        for (int i = 0; i < nonces.length; i++) {
            try {
                AkaMD5.createResponse(register(), "ims", "u", K, OP, amfs[i], 1, "sip:ims.example.net", nonces[i],
                        "auth", "00000001", "c");
                fail("accepted nonce " + i);
            } catch (SipException expected) {
            }
        }
    }
}
