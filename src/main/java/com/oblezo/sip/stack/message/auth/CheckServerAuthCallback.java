/*
 * Lets a server plug in its own check of a request's digest credential; true means authentication
 * passed.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.message.SipRequest;

/**
 * Decides on the server side whether the digest credential of a request is right (for instance
 * with ServerAuthUtil.checkCredential and the user's password).
 */
public interface CheckServerAuthCallback {

    boolean authenticationPassed(SipRequest request, DigestCredential credential);
}
