/*
 * Encrypts and decrypts short strings with one process-wide AES key held in a static field. setKey
 * must come before encrypt or decrypt, because both go through requireKey and throw without a key.
 * Passing null to setKey clears the key again. Each result carries its own IV in front of the
 * cipher text, so decrypt needs only the key and the base64 string.
 */
package com.oblezo.mvutil.base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of the texts the application stores (log lines, preferences). The key is the
 * one given to setKey, typically made once by generateKey and kept by the application. The result
 * is base64 of the 16-byte IV followed by the AES/CBC/PKCS5 cipher text. Mode 0 (data, and the
 * one-argument calls) takes a random IV; mode 1 (preference keys, which must be found again)
 * derives the IV from the text with HMAC-SHA256, so equal texts give equal results. Without a key
 * every call throws, and the callers keep the plain text.
 */
public class AESUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private static SecretKeySpec secretKey;

    public static void setKey(byte[] key, String algorithm) {
        // A null key clears the field, after which every encrypt and decrypt call throws again.
        secretKey = key == null ? null : new SecretKeySpec(key, algorithm);
    }

    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // Produces a 128-bit key; its getEncoded() bytes, with the algorithm "AES", are what
        // setKey takes.
        generator.init(128);
        return generator.generateKey();
    }

    public static String encrypt(String clearText) throws GeneralSecurityException, IOException {
        return encrypt(clearText, 0);
    }

    public static String decrypt(String cipherText) throws GeneralSecurityException, IOException {
        return decrypt(cipherText, 0);
    }

    public static String encrypt(String clearText, int mode) throws GeneralSecurityException, IOException {
        SecretKeySpec key = requireKey();
        byte[] clear = clearText.getBytes(StandardCharsets.UTF_8);
        byte[] iv;
        // Only mode 1 is deterministic; any other value, not just 0, takes the random branch.
        if (mode == 1) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getEncoded(), "HmacSHA256"));
            // The IV is the first 16 of the 32 HMAC-SHA256 bytes, keyed with the AES key bytes and
            // computed over the UTF-8 clear text.
            iv = Arrays.copyOf(mac.doFinal(clear), IV_LENGTH);
        } else {
            iv = new byte[IV_LENGTH];
            new java.security.SecureRandom().nextBytes(iv);
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(clear);
        // copyOf both copies the IV and grows the array to the IV plus the cipher text; arraycopy
        // then fills the tail. For an empty text PKCS5 adds one full block, giving 16 + 16 = 32
        // bytes.
        byte[] all = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
        return Base64Utility.encode(all);
    }

    public static String decrypt(String cipherText, int mode) throws GeneralSecurityException, IOException {
        SecretKeySpec key = requireKey();
        byte[] all = Base64Utility.decode(cipherText);
        // A valid input holds the IV and at least one 16-byte block, so 16 bytes or fewer cannot
        // be decrypted.
        if (all.length <= IV_LENGTH) {
            throw new GeneralSecurityException("cipher text too short");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is read from the first 16 bytes, so the same code decrypts results of either
        // mode.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(all, 0, IV_LENGTH));
        return new String(cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec requireKey() throws GeneralSecurityException {
        // The static field is read once into a local, so the key that was checked is the key that
        // is used even if setKey runs meanwhile.
        SecretKeySpec key = secretKey;
        if (key == null) {
            throw new GeneralSecurityException("no AES key set");
        }
        return key;
    }
}
