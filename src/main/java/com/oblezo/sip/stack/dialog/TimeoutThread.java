/*
 * One thread per timeout: run takes the dialog's monitor and calls timeoutCallback, so the
 * handling never runs alongside other code synchronized on that dialog.
 */
package com.oblezo.sip.stack.dialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a dialog's timeout handling off the timer thread, holding the dialog's lock as its
 * incomingMessage does.
 */
class TimeoutThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger("Dialog");

    AbstractDialog dialog;

    TimeoutThread(AbstractDialog dialog) {
        super("DialogTimeoutThread");
        this.dialog = dialog;
    }

    @Override
    public void run() {
        try {
            synchronized (dialog) {
                dialog.timeoutCallback();
            }
        } catch (Throwable t) {
            log.error("dialog timeout processing error", t);
        }
    }
}
