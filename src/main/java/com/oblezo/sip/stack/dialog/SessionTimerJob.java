/*
 * process runs under the dialog's lock and returns the delay before its next run, or 0 once it has
 * nothing left to do. The dialog's sessionTimerJob field tells whether this job is still current.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Session timer (RFC 4028) of a dialog. Built with the time left after the refresh, it first asks
 * the dialog to send the refresh and then, if no new timer replaced it by then, ends the session;
 * built without, it only ends the session when it fires.
 */
public class SessionTimerJob extends MVTimerJob {

    /** Delay before the refresh is tried again when the dialog cannot send it yet. */
    private static final long RETRY_MS = 3000;

    Dialog dialog;

    /** ms from the refresh to the end of the session; 0 when this side is not the refresher */
    long leftover;

    boolean refreshSent;

    public SessionTimerJob(Dialog dialog) {
        super(false, false);
        this.dialog = dialog;
        // Nothing to refresh, so the first run ends the session.
        this.refreshSent = true;
    }

    public SessionTimerJob(Dialog dialog, long leftover) {
        super(false, false);
        this.dialog = dialog;
        this.leftover = leftover;
    }

    @Override
    public long process() {
        synchronized (dialog) {
            // a job the dialog has replaced (new interval after a refresh) does nothing more
            if (dialog.sessionTimerJob != this) {
                return 0;
            }
            if (!refreshSent) {
                if (dialog.sessionTimerStartRefresher()) {
                    refreshSent = true;
                    // If the refresh installed a new job, this one stops. Otherwise it runs again
                    // after leftover ms, raised to at least 1 so that a leftover of 0 still
                    // schedules the end.
                    return dialog.sessionTimerJob == this ? Math.max(leftover, 1) : 0;
                }
                // Refresh refused: with 7000 ms left, two retries follow 3000 ms apart, and the
                // third refusal ends the session 6000 ms after the first try.
                if (leftover > RETRY_MS) {
                    leftover -= RETRY_MS;
                    return RETRY_MS;
                }
            }
            dialog.sessionTimerTerminateSession();
            return 0;
        }
    }
}
