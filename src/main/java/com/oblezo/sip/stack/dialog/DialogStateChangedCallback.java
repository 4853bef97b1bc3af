/*
 * Gets the old and new states together with a DialogSubstate naming the reason.
 */
package com.oblezo.sip.stack.dialog;

/**
 * Told of every change of a dialog's state.
 */
public interface DialogStateChangedCallback {

    void dialogStateChanged(AbstractDialog dialog, DialogState oldState, DialogState newState, DialogSubstate reason);
}
