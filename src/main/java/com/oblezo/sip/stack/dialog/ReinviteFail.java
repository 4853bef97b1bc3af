/*
 * Given as the type argument of OpenDialogCallbacks.reinviteFail, next to the message that caused
 * the failure when there is one.
 */
package com.oblezo.sip.stack.dialog;

/**
 * Why a re-INVITE (or UPDATE) sent within an open dialog did not succeed.
 */
public enum ReinviteFail {
    RECEIVE_NON_OK,
    AUTHORIZATION,
    CANCELED,
    TRANSPORT_ERROR,
    RESPONSE_TIMEOUT,
    PROCEEDING_TIMEOUT
}
