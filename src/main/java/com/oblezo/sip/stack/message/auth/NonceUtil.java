/*
 * Creates and checks server nonces. createNonce writes the time in hex after the prefix, then
 * appends an MD5 over the secret, the time, the Call-ID and the sticky token. checkNonce splits a
 * nonce the same way, recomputes that hash and tests the time window. Both use the one SECRET made
 * when the class loads, so nonces from an earlier process fail with WRONG_HASH.
 */
package com.oblezo.sip.stack.message.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Server nonces that carry their own creation time and are bound to a Call-ID:
 * prefix + hex(time) + "-" + hex(MD5(secret:time:callId:stickyToken)). The prefix lets the server
 * pick out its own nonces; the secret, made once per process, keeps others from forging them.
 */
class NonceUtil {

    enum CheckResult {
        OK,
        MALFORMED,
        WRONG_HASH,
        OUT_OF_TIME
    }

    private static final String SECRET;

    static {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        SECRET = HexString.toHex(b);
    }

    private NonceUtil() {
    }

    static String createNonce(long time, String callId, String prefix, String stickyToken) {
        String timeHex = Long.toHexString(time);
        // For example, time 255 gives "ff", so the nonce is the prefix, then "ff-", then 32 hex
        // digits of MD5.
        return prefix + timeHex + "-" + hash(timeHex, callId, stickyToken);
    }

    /**
     * Checks that the nonce was made here for this Call-ID (and sticky token) at a time within
     * [fromTime, toTime].
     */
    static CheckResult checkNonce(String nonce, String callId, long fromTime, long toTime, String prefix,
            String stickyToken) {
        if (nonce == null || !nonce.startsWith(prefix)) {
            return CheckResult.MALFORMED;
        }
        // The dash is searched for only after the prefix, so a prefix that itself holds a '-' does
        // not split the nonce early.
        int dash = nonce.indexOf('-', prefix.length());
        if (dash == -1) {
            return CheckResult.MALFORMED;
        }
        String timeHex = nonce.substring(prefix.length(), dash);
        long time;
        try {
            time = Long.parseLong(timeHex, 16);
        } catch (NumberFormatException e) {
            return CheckResult.MALFORMED;
        }
        // The hash is checked before the time, so a nonce whose time was edited is reported as
        // WRONG_HASH, not OUT_OF_TIME.
        if (!MessageDigest.isEqual(hash(timeHex, callId, stickyToken).getBytes(), nonce.substring(dash + 1).getBytes())) {
            return CheckResult.WRONG_HASH;
        }
        // Both bounds are inclusive: a time equal to fromTime or to toTime passes.
        if (time < fromTime || time > toTime) {
            return CheckResult.OUT_OF_TIME;
        }
        return CheckResult.OK;
    }

    private static String hash(String timeHex, String callId, String stickyToken) {
        // A null sticky token hashes the same as an empty one.
        String text = SECRET + ":" + timeHex + ":" + callId + ":" + (stickyToken != null ? stickyToken : "");
        try {
            return HexString.toHex(MessageDigest.getInstance("MD5").digest(text.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
