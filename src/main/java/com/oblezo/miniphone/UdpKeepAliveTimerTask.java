package com.oblezo.miniphone;

import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task that periodically sends UDP CRLF to keep the
 * mapping open.
 */
class UdpKeepAliveTimerTask implements Runnable {


	/**
	 * Logger.
	 */
	static final Logger log = LoggerFactory.getLogger("MfUdpKeepAlive");

	/**
	 * The owner.
	 */
	final RegistrationClient registrationClient;

	/**
	 * If this timer task has been cancelled.
	 */
	boolean cancelled;


	/**
	 * Creates new <code>UdpKeepAliveTimerTask</code> instance.
	 * @param registrationClient The owner of this timer task.
	 */
	UdpKeepAliveTimerTask(RegistrationClient registrationClient) {
		this.registrationClient = registrationClient;
	}


	/*
	 * Cancels the UdpKeepAliveTimerTask
	 */
	public boolean cancel() {
		// Only sets a flag read by run(); an already scheduled job still fires once and then ends
		// without sending.
		cancelled = true;
		return true;
	}


	@Override
	public void run() {
		try {
			// Each run reschedules itself after sending, so the keep-alive repeats until
			// cancelled; once the flag is set the task does not reinsert itself and the chain
			// stops.
			if (!cancelled) {
				log.debug("send UDP CRLF");
				registrationClient.sendUdpCrLf();
				SipTimer.insert(new MVRunnableTimerJob(this, false, true),RegistrationClient.getUdpKeepAlive());
			} else {
				log.debug("CRLF is cancelled");
			}
		}
		catch (Exception ex) {
			log.error("Can't send CRLF",ex);
		}
	}
}
