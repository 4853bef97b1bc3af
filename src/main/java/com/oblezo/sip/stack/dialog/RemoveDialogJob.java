/*
 * Timer job that unregisters its dialog through DialogManager.removeDialog when it fires; toString
 * reports either cancellation or the time left.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

public class RemoveDialogJob extends MVTimerJob {
    AbstractDialog dialog;

    public RemoveDialogJob(AbstractDialog dialog) {
        super(false, false);
        this.dialog = dialog;
    }

    @Override
    public String toString() {
        if (isCancelled()) {
            return " RemoveDialog: canceled";
        }
        return " RemoveDialog after: " + leftoverTime();
    }

    @Override
    public long process() {
        DialogManager.removeDialog(dialog);
        return 0;
    }
}
