/*
 * Base class for jobs run by SipTimer. run first drops a job that has become too late or has been
 * cancelled, then calls process; a return of 0 ends the job, and any other value is passed to
 * SipTimer.insert to schedule it again. Lateness and cancellation are read from scheduledFuture;
 * with no future, the job counts as cancelled and has no remaining delay. Every exception is
 * caught and logged, so it never escapes run.
 */
package com.oblezo.sip.stack.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class MVTimerJob implements Runnable {

    protected boolean maxDelayCheck;
    protected boolean wakeUp;
    /**
     * run resets this to 0 when process returns 0; this class never assigns it any other value.
     */
    protected long absoluteTimeMs;
    protected ScheduledFuture scheduledFuture;

    public boolean isWakeUp() {
        return this.wakeUp;
    }

    public boolean isMaxDelayCheck() {
        return this.maxDelayCheck;
    }

    public long getAbsoluteTimeMs() {
        return absoluteTimeMs;
    }

    protected MVTimerJob(boolean maxDelayCheck, boolean wakeUp) {
        this.maxDelayCheck = maxDelayCheck;
        this.wakeUp = wakeUp;
    }

    public abstract long process();

    @Override
    public void run() {
        try {
            long leftMs = leftoverTime();

            // leftMs is negative once the due time has passed; with maxDelayMs 1000, leftMs of
            // -1500 drops the job, while -800 still runs it, and a maxDelayMs of 0 turns the check
            // off.
            if (maxDelayCheck && SipTimer.maxDelayMs != 0 && leftMs < -SipTimer.maxDelayMs) {//так и не смогли отработать вовремя
                SipTimer.log.error("Timer task canceled, because big delay (" + leftMs + " ms)");
                return;
            }

            // A cancelled job must not call process, because process could return a delay and put
            // the job back on the timer.
            if (isCancelled()) {//отменили - нельзя вставлять на перепривязку
                return;
            }

            long nextTimeDtms = process();

            // Zero means done; any other value becomes the delay passed to SipTimer.insert, so the
            // same object runs again.
            if (nextTimeDtms == 0) {
                this.absoluteTimeMs = 0;
            } else {
                SipTimer.insert(this, nextTimeDtms);
            }
        } catch (Throwable tr) {
            SipTimer.log.error(this.getClass().getName() + " error ", tr);
        }
    }

    public long leftoverTime() {
        ScheduledFuture scheduledFuture = this.scheduledFuture;
        // Returns 0 when the job has no future, which keeps it within any max-delay limit.
        return (scheduledFuture == null) ? 0 : scheduledFuture.getDelay(TimeUnit.MILLISECONDS);
    }

    public boolean isCancelled() {
        ScheduledFuture scheduledFuture = this.scheduledFuture;
        // A job with no future is treated as cancelled, so run does nothing until a future has
        // been assigned.
        return (scheduledFuture == null) ? true : scheduledFuture.isCancelled();
    }

    private final String getSimpleName() {
        String name = this.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    @Override
    public String toString() {
        return new StringBuffer().append("job=").append(getSimpleName()).append(" delay=").append(leftoverTime()).toString();
    }
}
