package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.sip.stack.util.SipTimer;

import java.io.IOException;
import java.util.LinkedList;

import org.slf4j.Logger;

/**
 * Bounded queue between the UDP receiver threads and a pool of UdpParserThread, whose size grows
 * on demand in put and shrinks periodically in threadTerminator. Items are added at the head and
 * removed at the tail, so they come out in FIFO order.
 */
public class UdpQueue {

	final static int STATISTICS_SIZE = 20;

	private final static Logger logParserThread = UdpTransport.logParserThread;
	private LinkedList<TransportInfo> list;
	private int maxSize;
	private int minWaitingUdpParsers; // updated during get, reset every
	// inspection interval
	private int maxUdpParsers;
	private int minUdpParsers;
	private int runningUdpParsers; // min = 0, max = maxUdpParsers
	private int waitingUdpParsers; // min = 0, max = runningUdpParsers
	private int measuredMaxSize; // updated during put, resetted every
	// statistics interval
	private int lastWrote; // index of last entry wrote to
	// the statistics arrays
	private int terminatingUdpParsers; // number of UdpParserThreads that
	// should terminate; it is set during
	// threadTerminator, decremented during
	// get
	int udpInspectionInterval;
	private int[] runningUdpParsersStatistics; // num threads in different
	// moments
	private int[] udpQueueSizeStatistics; // queue size in different moments

	/**
	 * Constructor
	 */
	public UdpQueue(int maxSize) {
		this.maxUdpParsers = SipConfiguration.getMaxUdpParsers();
		this.minUdpParsers = SipConfiguration.getMinUdpParsers();
		udpInspectionInterval = SipConfiguration.getUdpInspection();

		this.maxSize = maxSize;
		list = new LinkedList<TransportInfo>();
		runningUdpParsersStatistics = new int[STATISTICS_SIZE];
		udpQueueSizeStatistics = new int[STATISTICS_SIZE];

		SipTimer.insert(new UdpParserTerminatorJob(), udpInspectionInterval);
	}

	/**
	 * put a new item in the queue. Create a new UdpParserThread if necessary.
	 * 
	 * @param ti the item to queue
	 */
	public synchronized void put(TransportInfo ti) throws IOException {
		// ensure I have a running and waiting UdpParserThread
		if ((waitingUdpParsers == 0) && (runningUdpParsers < maxUdpParsers)) {
			if (logParserThread.isDebugEnabled()) {
				logParserThread.debug("UdpQueue.put: there isn't a waiting "
						+ "UdpParserThread, so create a new one");
			}
			++runningUdpParsers;
			(new UdpParserThread(this)).start();
		}
		// is queue full ?
		int size = list.size();
		if (size >= maxSize) {
			// Wakes a parser so the full queue keeps being drained even though this item is
			// dropped.
			notify();
			throw new IOException("UDP queue overflow, max size is " + maxSize);
		}
		// add the item
		measuredMaxSize = Math.max(measuredMaxSize, size);
		list.addFirst(ti);
		// notify wakes a single parser; only parsers wait on this monitor, so any of them can take
		// the item.
		notify(); // only the parse thread can wait
	}

	/**
	 * Called from UdpParserThread, get a message from the queue. If no message
	 * is present, it waits. When the thread has to terminate a null is
	 * returned.
	 * 
	 * @return a TransportInfo or null (for request to terminate
	 *          the thread)
	 */
	public synchronized TransportInfo get() {
		// Counted as waiting from entry, even if an item is already present, so
		// minWaitingUdpParsers tracks the lowest number of idle parsers during the interval.
		++waitingUdpParsers;
		// when there are not enough thread to terminate, the thread wait
		while (list.isEmpty()) {
			// Threads exit only while the queue is empty, so pending work is never left behind by
			// a thread that is shutting down.
			if (terminatingUdpParsers > 0) { // request to terminate
				--waitingUdpParsers;
				minWaitingUdpParsers = Math.min(minWaitingUdpParsers,
						waitingUdpParsers);
				--runningUdpParsers;
				--terminatingUdpParsers;
				// Passes the wake-up on so the next idle parser can also see
				// terminatingUdpParsers.
				notify(); // if several threads are waiting
				if (logParserThread.isDebugEnabled()) {
					logParserThread.debug("UdpQueue.get: "
							+ "return null (request to terminate UdpParserThread)");
				}
				return null;
			}
			try {
				wait();
			} catch (InterruptedException ex) {
			}
		}
		--waitingUdpParsers;
		minWaitingUdpParsers = Math.min(minWaitingUdpParsers, waitingUdpParsers);
		return list.removeLast();
	}

	/**
	 * It checks the number of waiting UdpParserThread and determines the number
	 * of threads that have to terminate; each udpInspectionInterval the value
	 * of minWaitingUdpParsers is updated.
	 * 
	 * statistics are reloaded each udpInspectionInterval
	 */
	public synchronized void threadTerminator() {
		addUdpStatistics(); // reload statistics
		// Terminates half of the surplus of idle parsers above the minimum, rounding down.
		// Example: min idle 7, minUdpParsers 3 gives surplus 4, so 2 threads exit. A surplus of 1
		// ends 1 thread.
		int nThreadsToTerminate = minWaitingUdpParsers - minUdpParsers;
		if (nThreadsToTerminate > 1) {
			nThreadsToTerminate /= 2;
		}
		if (nThreadsToTerminate > 0) {
			if (logParserThread.isDebugEnabled()) {
				logParserThread.debug("UdpQueue.threadTerminator: should "
						+ "terminate " + nThreadsToTerminate
						+ " UdpParserThread");
			}
			// Overwrites the counter instead of adding to it, so terminations requested in the
			// previous interval that have not yet happened are replaced.
			terminatingUdpParsers = nThreadsToTerminate; // for get routine
			notify();
		}
		// Starts the next interval from the current number of waiting parsers.
		minWaitingUdpParsers = waitingUdpParsers; // reset for next interval
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public int getSize() {
		return list.size();
	}

	public synchronized void clearUdpQueue() {
		list.clear();
	}

	public int getMinUdpParsers() {
		return minUdpParsers;
	}

	public int getMaxUdpParsers() {
		return maxUdpParsers;
	}

	public void setMinUdpParsers(int minUdpParsers) {
		this.minUdpParsers = minUdpParsers;
	}

	public void setMaxUdpParsers(int maxUdpParsers) {
		this.maxUdpParsers = maxUdpParsers;
	}

	public int getUdpInspectionInterval() {
		return udpInspectionInterval;
	}

	public void setUdpInspectionInterval(int udpInspectionInterval) {
		this.udpInspectionInterval = udpInspectionInterval;
	}

	/**
	 * Get statistics on used UdpParserThread; report the status of each
	 * udpInspectionInterval for the last STATISTICS_SIZE intervals.
	 */
	public String getRunningUdpParsersStatistics() {
		if (!UdpTransport.isOn()) {
			return "UDP transport is OFF-LINE";
		}
		StringBuffer buff = new StringBuffer();
		synchronized (this) {
			// Begins after lastWrote, so values are printed from oldest to newest across the ring
			// of STATISTICS_SIZE slots.
			int i = lastWrote;
			for (int j = 0; j < STATISTICS_SIZE; j++) {
				++i;
				i %= STATISTICS_SIZE;
				if (j != 0) {
					buff.append(' ');
				}
				buff.append(runningUdpParsersStatistics[i]);
			}
		}
		return buff.toString();
	}

	/**
	 * Get statistics on udp queue size
	 */
	public String getUdpQueueSizeStatistics() {
		if (!UdpTransport.isOn()) {
			return "UDP transport is OFF-LINE";
		}
		StringBuffer buff = new StringBuffer();
		synchronized (this) {
			int i = lastWrote;
			for (int j = 0; j < STATISTICS_SIZE; j++) {
				++i;
				i %= STATISTICS_SIZE;
				if (j != 0) {
					buff.append(' ');
				}
				buff.append(udpQueueSizeStatistics[i]);
			}
		}
		return buff.toString();
	}

	/**
	 * Increase statistics index and store last statistics
	 */
	private void addUdpStatistics() {
		lastWrote = (lastWrote + 1) % STATISTICS_SIZE;
		runningUdpParsersStatistics[lastWrote] = runningUdpParsers;
		udpQueueSizeStatistics[lastWrote] = measuredMaxSize;
		// reset for next interval
		measuredMaxSize = getSize();
	}

}
