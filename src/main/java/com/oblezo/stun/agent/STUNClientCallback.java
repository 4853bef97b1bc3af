/*
 * Defines the callback that receives one binding request's response or timeout, with the caller's
 * cookie.
 */
package com.oblezo.stun.agent;

import com.oblezo.stun.message.STUNMessage;

/**
 * Receives the outcome of a {@link STUNClient} binding request: either the response or a timeout.
 * The userData given to the STUNClient is handed back as the cookie.
 */
public interface STUNClientCallback {

  void response(STUNMessage msg, Object cookie);

  void responseTimeout(Object cookie);
}
