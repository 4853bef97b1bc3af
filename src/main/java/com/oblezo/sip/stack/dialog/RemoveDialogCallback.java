/*
 * Receives the dropped dialog itself, so a listener can release its own state for that dialog.
 */
package com.oblezo.sip.stack.dialog;

/**
 * Told when DialogManager drops a dialog from its table.
 */
public interface RemoveDialogCallback {

    void removeDialog(AbstractDialog dialog);
}
