/*
 * Issues and verifies SIP digest authentication on the server side. createAuthenticateHeader wraps
 * an MD5, qop=auth challenge from createChallenge in a WWW-Authenticate or Proxy-Authenticate
 * header. The challenge's nonce is built by NonceUtil from the current time, the Call-ID and a
 * salt. On the way back, checkAuthentication and checkDetailedAuthentication pick the digest
 * credential whose nonce starts with "mv", optionally check that nonce's age against the Call-ID,
 * and leave the verdict to a CheckServerAuthCallback. checkCredential recomputes the expected
 * digest response from a shared secret and compares it with the one sent. The detailed variant
 * also reports why a check failed and, per thread, which credential was seen.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.WWWAuthenticate;

import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAuthUtil {
    private static final Logger log = LoggerFactory.getLogger("ServerAuthUtil");

    /**
     * The enum constants are singletons, so the credential set on a result is kept per thread
     * and stays until the next set on that thread overwrites it.
     */
    public enum AuthenticationResult {
        SUCCESSFUL, MISSING_HEADERS, INVALID_NONCE, INVALID_CREDENTIALS, GENERAL_ERROR;
        /**
         * Each constant has its own ThreadLocal, so a credential set on INVALID_NONCE is not
         * visible through INVALID_CREDENTIALS or any other constant.
         */
        private final ThreadLocal<DigestCredential> threadCredential = new ThreadLocal<DigestCredential>();

        public DigestCredential getDigestCredential() {
            return threadCredential.get();
        }

        public void setDigestCredential(DigestCredential digestCredential) {
            threadCredential.set(digestCredential);
        }
    }

    private ServerAuthUtil() {
    }

    public static SipHeader createAuthenticateHeader(String callId, int code,
            String realm) throws SipException {
        // Only 401 and 407 are accepted: 401 yields a WWW-Authenticate header and 407 a
        // Proxy-Authenticate header, both carrying the same kind of challenge.
        if (code != 401
                && code != 407) {
            throw new IllegalArgumentException(
                    "code must be 401 or 407, not:" + code);
        }

        // checkNonce passes the same "mv" salt and a null sticky token to NonceUtil.checkNonce, so
        // these arguments must be kept in step with that call.
        DigestChallenge challenge = createChallenge(realm, callId,
                "mv", null);

        return (code == 401) ? new WWWAuthenticate(challenge)
                : new ProxyAuthenticate(challenge);
    }

    public static DigestChallenge createChallenge(String realm,
            String callId, String nonceSecureSalt, String stickyToken) throws SipException {
        DigestChallenge challenge = new DigestChallenge();

        // The nonce is bound to the current time in milliseconds and to the Call-ID; checkNonce
        // later checks it against the request's Call-ID and a time window.
        challenge.setNonce(NonceUtil.createNonce(System.currentTimeMillis(),
                callId, nonceSecureSalt, stickyToken));
        challenge.setRealm(realm);
        challenge.setAlgorithm("MD5");
        // Only qop "auth" is offered, although createResponse can also handle "auth-int".
        challenge.setQopOptions(new String[]{"auth"});

        return challenge;
    }

    /**
     * Checks run in a fixed order: a null callback gives GENERAL_ERROR, a request with neither
     * Authorization nor Proxy-Authorization gives MISSING_HEADERS, a failed nonce check gives
     * INVALID_NONCE, and a callback refusal gives INVALID_CREDENTIALS. This method sets a
     * credential only on INVALID_NONCE and INVALID_CREDENTIALS, never on SUCCESSFUL.
     */
    public static AuthenticationResult checkDetailedAuthentication(
            SipRequest request, int maxAge, CheckServerAuthCallback callback,
            boolean checkStaleAndSetReused) {
        if (callback == null) {
            return AuthenticationResult.GENERAL_ERROR;
        }

        if (!(request.hasAuthorization() || request.hasProxyAuthorization())) {
            return AuthenticationResult.MISSING_HEADERS;
        }

        try {
            // Returns null when no header holds a digest credential whose nonce starts with "mv".
            // checkNonce then fails, giving INVALID_NONCE with a null credential; with the nonce
            // check off, the callback receives null.
            DigestCredential credential = getCredential(request, "mv");

            // When this flag is false, the nonce's age and Call-ID binding are not checked at all,
            // and only the callback decides.
            if (checkStaleAndSetReused) {
                boolean nonceStatusOk = checkNonce(request, maxAge, credential);
                if (!nonceStatusOk) {
                    AuthenticationResult result = AuthenticationResult.INVALID_NONCE;
                    // The credential is stored for the calling thread so the caller can read it
                    // through the returned constant; it stays there until that thread sets
                    // another.
                    result.setDigestCredential(credential);
                    return result;
                }
            }

            if (callback.authenticationPassed(request, credential)) {
                return AuthenticationResult.SUCCESSFUL;
            } else {
                log.error("Wrong credential: " + credential);
                AuthenticationResult result = AuthenticationResult.INVALID_CREDENTIALS;
                result.setDigestCredential(credential);
                return result;
            }

        } catch (Throwable e) {
            // Any Throwable, including a SipException while reading headers or a failure inside
            // the callback, is logged and mapped to GENERAL_ERROR.
            log.error("checkAuthentication error", e);
            return AuthenticationResult.GENERAL_ERROR;
        }
    }

    /**
     * Follows the same steps as checkDetailedAuthentication but collapses every failure reason to
     * false, stores no credential and logs a refused credential at warn level instead of error.
     */
    public static boolean checkAuthentication(SipRequest request, int maxAge,
            CheckServerAuthCallback callback, boolean checkStaleAndSetReused) {
        if (callback == null) {
            return false;
        }

        if (!(request.hasAuthorization() || request.hasProxyAuthorization())) {
            return false;
        }

        try {
            DigestCredential credential = getCredential(request, "mv");

            if (checkStaleAndSetReused) {
                boolean nonceStatusOk = checkNonce(request, maxAge, credential);
                if (!nonceStatusOk) {
                    return false;
                }
            }

            if (callback.authenticationPassed(request, credential)) {
                return true;
            } else {
                log.warn("Wrong credential: " + credential);
                return false;
            }

        } catch (Throwable e) {
            log.error("checkAuthentication error", e);

            return false;
        }
    }

    /**
     * The accepted window is [now - maxAge, now] in milliseconds; for example, maxAge 30000 at now
     * 1,000,000 accepts nonces stamped from 970,000 to 1,000,000. Any result other than OK, and a
     * null credential, give false.
     */
    private static boolean checkNonce(SipRequest request, int maxAge,
            DigestCredential credential) throws SipException {
        if (credential == null) {
            return false;
        }
        String nonce = credential.getNonce();
        String callId = request.getCallId();
        long currentTime = System.currentTimeMillis();
        NonceUtil.CheckResult nonceCheckResult = NonceUtil.checkNonce(nonce,
                callId, currentTime - maxAge, currentTime, "mv",
                null);
        if (nonceCheckResult != NonceUtil.CheckResult.OK) {
            if (log.isDebugEnabled()) {
                log.debug("Wrong nonce: " + nonceCheckResult);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Authorization headers are searched first; Proxy-Authorization headers are searched only when
     * no Authorization header yields a matching digest credential.
     */
    public static DigestCredential getCredential(SipMessage message,
            String frameworkName) throws SipException {
        DigestCredential credential = getCredential(
                message.getAuthorizations(), frameworkName);
        if (credential != null) {
            return credential;
        }

        return getCredential(message.getProxyAuthorizations(), frameworkName);
    }

    /**
     * Returns the first digest credential in header order whose nonce starts with the prefix.
     * Non-digest credentials and null nonces are skipped, and an empty array gives null.
     */
    private static DigestCredential getCredential(Authorization[] authArr,
            String frameworkName) {
        for (int i = 0; i < authArr.length; i++) {
            Credential credential = authArr[i].getCredential();
            if (credential instanceof DigestCredential) {
                DigestCredential digestCredential = (DigestCredential) credential;
                String nonce = digestCredential.getNonce();
                if (nonce != null && nonce.startsWith(frameworkName)) {
                    return digestCredential;
                }
            }
        }
        return null;
    }

    /**
     * Same search as the Authorization overload, applied to Proxy-Authorization headers.
     */
    private static DigestCredential getCredential(ProxyAuthorization[] authArr,
            String frameworkName) {
        for (int i = 0; i < authArr.length; i++) {
            Credential credential = authArr[i].getCredential();
            if (credential instanceof DigestCredential) {
                DigestCredential digestCredential = (DigestCredential) credential;
                String nonce = digestCredential.getNonce();
                if (nonce != null && nonce.startsWith(frameworkName)) {
                    return digestCredential;
                }
            }
        }
        return null;
    }

    /**
     * Fails on a null secret or on any algorithm other than MD5, compared case-insensitively.
     * Otherwise it recomputes the response from the credential's realm, user name, nonce, URI,
     * qop, nc and cnonce. The comparison is exact and case-sensitive, and the computed value is
     * lowercase hex.
     */
    public static boolean checkCredential(SipRequest request,
            DigestCredential credential, String sharedSecret) {
        if (sharedSecret == null) {
            log.debug("Authentication failure - No password");
            return false;
        }

        if (!"MD5".equalsIgnoreCase(credential.getAlgorithmWithDefault())) {
            log.debug("Authentication failure - Wrong Algorithm");
            return false;
        }

        String realm = credential.getRealm();
        String username = credential.getUserName();
        String nonce = credential.getNonce();

        // The algorithm is passed as the literal "MD5", which is the only one accepted above.
        String calculatedResponse = createResponse(request, realm, username,
                sharedSecret, "MD5", credential.getUri(), nonce,
                credential.getQop(), credential.getNc(), credential.getCnonce());

        return credential.getResponse().equals(calculatedResponse);
    }

    // Digest response: H(HA1:nonce[:nc:cnonce:qop]:HA2)
    private static String createResponse(SipRequest request, String realm,
            String username, String password, String algorithm, String uri,
            String nonce, String qopValue, String nc_value, String cnonce) {
        // A null algorithm falls back to MD5.
        if (algorithm == null) {
            algorithm = "MD5";
        }
        try {
            // A1 and the later strings are turned into bytes with the platform default charset.
            String A1 = username + ":" + realm + ":" + password;
            String HA1 = hexaString(MessageDigest.getInstance(algorithm).digest(
                    A1.getBytes()));

            // The method comes from the CSeq header, not from the request line.
            String A2 = request.getCSeq().getMethod() + ":" + uri;

            MessageDigest a2Digest = MessageDigest.getInstance(algorithm);

            a2Digest.update(A2.getBytes());

            // For auth-int, the body bytes are fed into the same digest directly after
            // "method:uri". With no body, HA2 covers method:uri alone.
            if ("auth-int".equalsIgnoreCase(qopValue)) {
                if (request.hasBody()) {
                    a2Digest.update(request.getBodyAsBytes());
                }
            }

            String HA2 = hexaString(a2Digest.digest());

            StringBuilder calculatingResponse = new StringBuilder();

            calculatingResponse.append(HA1);
            calculatingResponse.append(":");
            calculatingResponse.append(nonce);
            calculatingResponse.append(":");

            // With qop auth or auth-int, the hashed string is HA1:nonce:nc:cnonce:qop:HA2. With
            // any other qop, or none, it is just HA1:nonce:HA2.
            if ("auth".equalsIgnoreCase(qopValue)
                    || "auth-int".equalsIgnoreCase(qopValue)) {

                calculatingResponse.append(nc_value);

                calculatingResponse.append(":");
                calculatingResponse.append(cnonce);
                calculatingResponse.append(":");
                calculatingResponse.append(qopValue);
                calculatingResponse.append(":");
            }
            calculatingResponse.append(HA2);

            byte[] calculatingDigest = MessageDigest.getInstance(algorithm)
                    .digest(calculatingResponse.toString().getBytes());

            return hexaString(calculatingDigest);
        } catch (Throwable e) {
            // Any failure, such as an algorithm name unknown to MessageDigest, gives null, which
            // checkCredential's equals then treats as a mismatch.
            return null;
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. For byte -91 (0xA5), >>> 4 on
     * the sign-extended int 0xFFFFFFA5 followed by & 0xF gives 10 ('a'), and & 0xF gives 5, so the
     * output is "a5". A 16-byte MD5 digest yields 32 characters.
     */
    private static String hexaString(byte[] digest) {
        StringBuilder buff = new StringBuilder();

        for (int i = 0; i < digest.length; i++) {
            int digestCharValue = ((digest[i] >>> 4) & 0xF);
            buff.append(hexaCharacter(digestCharValue));
            digestCharValue = (digest[i] & 0xF);
            buff.append(hexaCharacter(digestCharValue));
        }

        return buff.toString();
    }

    /**
     * hexaString always masks its input to 0..15, so '?' is not reached from there.
     */
    private static char hexaCharacter(int digestChar) {
        switch (digestChar) {
        case 0:
            return '0';
        case 1:
            return '1';
        case 2:
            return '2';
        case 3:
            return '3';
        case 4:
            return '4';
        case 5:
            return '5';
        case 6:
            return '6';
        case 7:
            return '7';
        case 8:
            return '8';
        case 9:
            return '9';
        case 10:
            return 'a';
        case 11:
            return 'b';
        case 12:
            return 'c';
        case 13:
            return 'd';
        case 14:
            return 'e';
        case 15:
            return 'f';

        default:
            return '?';
        }
    }
}
