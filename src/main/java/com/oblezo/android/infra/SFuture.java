/*
 * Exposes a Runnable with an id and a due time through the ScheduledFuture interface. getDelay
 * returns the due time minus System.currentTimeMillis, and zero once the future is done or
 * cancelled. cancel only sets both flags. equals compares due times alone, so two commands due in
 * the same millisecond are equal. toString prints the id, followed by either the cancelled mark or
 * the remaining delay.
 */
package com.oblezo.android.infra;

import com.oblezo.mvutil.GeneralUtils;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

// Simple scheduled future holding a command and the absolute time it is due.
class SFuture implements ScheduledFuture<Object> {
    boolean cancelled, done;
    long absoluteTime;
    Runnable command;
    long id;

    /**
     * The first argument is stored as the due time and later compared with
     * System.currentTimeMillis, so it must be an absolute epoch-millisecond time; for example, now
     * plus 5000 makes toString show about 5000 ms remaining.
     */
    public SFuture(long initalDelay, long id, Runnable command) {
        this.absoluteTime = initalDelay;
        this.id = id;
        this.command = command;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(" id=");
        b.append(id);
        if (cancelled) {
            b.append(" (CANCELLED)");
        } else {
            b.append(" (");
            long delay = getDelay(TimeUnit.MILLISECONDS);
            b.append(GeneralUtils.convertTime(delay));
            b.append(")");
        }
        return b.toString();
    }

    public long getDelay(TimeUnit unit) {
        if (done || cancelled) {
            return 0;
        }
        return absoluteTime - System.currentTimeMillis();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        done = true;
        return !done; // always false: a running command is not interrupted
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isDone() {
        return done;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SFuture) {
            return ((SFuture) o).absoluteTime == absoluteTime;
        }
        return false;
    }

    public int compareTo(Delayed o) {
        return 0;
    }

    public Object get() throws InterruptedException, ExecutionException {
        return null;
    }

    public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return null;
    }
}
