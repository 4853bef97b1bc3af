/*
 * Runs as a timer job that asks the shared UdpQueue to end idle parser threads, then returns the
 * queue's inspection interval.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.MVTimerJob;

/**
 * Periodic job that lets the UDP queue end surplus idle parser threads; it repeats every
 * inspection interval while the queue exists.
 */
public class UdpParserTerminatorJob extends MVTimerJob {

    public UdpParserTerminatorJob() {
        super(false, false);
    }

    @Override
    public long process() {
        // Read once into a local variable, because the static field may change while the job runs.
        UdpQueue queue = UdpTransport.queue;
        if (queue == null) {
            // With no queue there is nothing to inspect, so the job returns 0 instead of an
            // interval.
            return 0;
        }
        queue.threadTerminator();
        return queue.getUdpInspectionInterval();
    }
}
