/*
 * Resends one SIP message to one destination as a timer job, doubling the interval up to a cap and
 * stopping once a transmission count limit is passed. Each process call counts one transmission,
 * sends through TransportManager, and returns the delay before the next call, or 0 when the count
 * is used up.
 */
package com.oblezo.sip.stack.transport;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.util.MVTimerJob;

public class TransmissionJob extends MVTimerJob {
	SipMessage sipMessage;
	TransportInfo transportInfo;
	int interval;
	int maxInterval;
	int transmissionCounter;
	int maxTransmissionCounter;
	
	public TransmissionJob(SipMessage sipMessage, TransportInfo transportInfo
			, int interval, int maxInterval, int maxTransmissionCounter) {
		// The counter starts at 1, so getRetransmissionNumber reports 0 until process has sent
		// once.
		this(sipMessage, transportInfo, interval, maxInterval, 1, maxTransmissionCounter);
	}
	
	
	public TransmissionJob(SipMessage sipMessage, TransportInfo transportInfo
			, int interval, int maxInterval, int transmissionCounter, int maxTransmissionCounter) {
		super(true, false);
		this.sipMessage = sipMessage;
		this.transportInfo = transportInfo;
		this.interval = interval;
		this.maxInterval = maxInterval;
		this.transmissionCounter = transmissionCounter;
		this.maxTransmissionCounter = maxTransmissionCounter;
	}

	public int getRetransmissionNumber() {
		// Clamped so a counter pushed past the limit still reads sensibly: with a limit of 7 and a
		// counter of 8, this gives 6.
		return Math.min(transmissionCounter, maxTransmissionCounter) -1;
	}
	
	@Override
	public long process() {
		// The increment happens before the check: with a counter starting at 1 and a limit of 7,
		// process sends six times, and the seventh call returns 0.
		if (++transmissionCounter > maxTransmissionCounter) 
			return 0;
		try {
			// A failed send is ignored, but it still uses up one count.
			TransportManager.sendMessage(sipMessage, transportInfo, 0);
		} catch (SipException ex) {
			// cannot send, nothing to do
		}
		// The value returned is the interval after doubling: starting at 500 with a maximum of
		// 4000, the calls return 1000, 2000, 4000, 4000.
		if (interval < maxInterval) {
			interval = Math.min(interval*2, maxInterval);
		} 
		return interval;
	}

	public void setIntervalToMax() {
		interval = maxInterval;
	}
	
	public void setMaxTransmissionCounter(int maxTransmissionCounter) {
		// Setting this at or below the current counter makes the next process call return 0
		// without sending.
		this.maxTransmissionCounter = maxTransmissionCounter;
	}
	
	public String toString() {
		if (isCancelled()) {
			return " Transmission: canceled";
		} else {
			return new StringBuffer()
			.append(" Transmission: ").append(sipMessage.toShortString(true)).append(" (").append(transmissionCounter).append(")")
			.toString();
		}
	}
	
	public SipMessage getMessage() {
		return sipMessage;
	}
	
	public TransportInfo getTransportInfo() {
		return transportInfo;
	}
	
	public int getInterval() {
		return interval;
	}
	
	public int getMaxInterval() {
		return maxInterval;
	}
	
	public int getTransmissionCounter() {
		return transmissionCounter;
	}
	
	public int getMaxTransmissionCounter() {
		return maxTransmissionCounter;
	}
}
