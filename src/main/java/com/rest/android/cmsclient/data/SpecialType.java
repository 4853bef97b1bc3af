/*
 * Lists four failure kinds as plain constants that carry no codes or data of their own.
 */
package com.rest.android.cmsclient.data;

/**
 * Failures that are not HTTP errors; JsonManagerException maps each one to its error code.
 */
public enum SpecialType {
    NOT_CONNECTED,
    AUTHENTICATE_ERROR,
    CONNECTION_TIMEOUT,
    INITALIZE_ERROR
}
