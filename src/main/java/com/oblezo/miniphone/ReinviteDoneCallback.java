/*
 * Single-method callback that receives the Session whose hold reINVITE completed.
 */
package com.oblezo.miniphone;

/**
 * Called once a reINVITE sent by Session.hold(...) has completed.
 */
public interface ReinviteDoneCallback {

	void reinviteDone(Session session);
}
