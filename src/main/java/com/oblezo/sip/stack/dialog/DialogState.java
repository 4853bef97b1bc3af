/*
 * A dialog whose first 2xx comes before any provisional response with a to-tag goes from OPENING
 * straight to OPEN, skipping EARLY.
 */
package com.oblezo.sip.stack.dialog;

/**
 * Life cycle of a dialog: CREATED until the initial request is sent or received, OPENING until a
 * provisional response with a to-tag (EARLY) or a 2xx (OPEN), MODIFYING while a re-INVITE runs,
 * TERMINATED at the end.
 */
public enum DialogState {
    CREATED,
    OPENING,
    EARLY,
    OPEN,
    MODIFYING,
    TERMINATED
}
