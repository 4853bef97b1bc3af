/*
 * Timer job that, when it fires, runs the dialog's timeout handling on a new TimeoutThread.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

public class DialogTimeoutJob extends MVTimerJob {

    AbstractDialog dialog;

    public DialogTimeoutJob(AbstractDialog dialog) {
        super(false, false);
        this.dialog = dialog;
    }

    @Override
    public long process() {
        new TimeoutThread(dialog).start();
        return 0;
    }

}
