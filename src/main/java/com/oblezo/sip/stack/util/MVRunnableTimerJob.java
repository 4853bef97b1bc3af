/*
 * Wraps a Runnable as a one-shot timer job: process runs it once and returns 0, so the base run
 * loop never schedules it again.
 */
package com.oblezo.sip.stack.util;

import java.util.concurrent.ScheduledFuture;

public class MVRunnableTimerJob extends MVTimerJob {

    private final Runnable runnable;

    public MVRunnableTimerJob(Runnable runnable, boolean maxDelayCheck, boolean wakeUp) {
        super(maxDelayCheck, wakeUp);
        this.runnable = runnable;
    }

    public long process() {
        runnable.run();
        return 0;//одноразовая задача
    }

    public void cancel() {
        ScheduledFuture scheduledFuture = this.scheduledFuture;
        if(scheduledFuture != null) {
            // Passing false lets a run that has already started finish; only a run that has not
            // yet started is prevented.
            scheduledFuture.cancel(false);//не прерывать уже выполняющееся задание
        }
    }

    public String toString() {
        if(runnable == null) {
            return "null Runnable";
        } else {
            return super.toString() + " runnable=" + runnable.getClass().getSimpleName();
        }
    }
}
