/*
 * A single-method callback for parsed message-waiting notifications.
 */
package com.oblezo.miniphone;

/**
 * Receives message-summary NOTIFY bodies, parsed, for the account they were sent to.
 */
public interface MWICallback {

	void mwiNotification(Account account, MWIParser parser);
}
