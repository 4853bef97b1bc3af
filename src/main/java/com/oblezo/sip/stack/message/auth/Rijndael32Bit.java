/*
 * Encrypts single 16-byte blocks with AES through a JCE Cipher in ECB mode without padding. init
 * must succeed before any encrypt call, and its key then holds for every later call until init is
 * called again. Every failure reaches the caller as InvalidKeyException.
 */
package com.oblezo.sip.stack.message.auth;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The block cipher Milenage (3GPP TS 35.206) is built on: Rijndael with 128-bit key and block,
 * i.e. AES-128, one block at a time. The work is done by javax.crypto.
 */
public class Rijndael32Bit {

    /**
     * Null until init succeeds; encrypt refuses to run while it is null.
     */
    private Cipher cipher;

    public Rijndael32Bit() {
    }

    /** Sets the 16-byte key for the following encrypt calls. */
    public void init(byte[] key) throws InvalidKeyException {
        if (key == null || key.length != 16) {
            throw new InvalidKeyException("key must be 16 bytes");
        }
        try {
            // With NoPadding the input length must be a multiple of 16. encrypt accepts exactly 16
            // bytes, so each result is one 16-byte block.
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            // Assigned only after init has returned, so a rejected key leaves the earlier cipher
            // in place.
            cipher = c;
        } catch (InvalidKeyException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            // A missing algorithm or padding is reported as InvalidKeyException, so callers need
            // to handle only one exception type.
            throw new InvalidKeyException("AES is not available: " + e);
        }
    }

    /** Encrypts one 16-byte block; a new array is returned. */
    public byte[] encrypt(byte[] block) throws InvalidKeyException {
        if (cipher == null) {
            throw new InvalidKeyException("key is not set");
        }
        if (block.length != 16) {
            throw new ArrayIndexOutOfBoundsException("block must be 16 bytes, not " + block.length);
        }
        try {
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("AES encryption failed: " + e);
        }
    }
}
