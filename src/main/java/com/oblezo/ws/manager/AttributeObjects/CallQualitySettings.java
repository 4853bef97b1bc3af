/*
 * Holds call quality and call handover settings as a mutable bean. Each value starts from its
 * field default and is read or replaced through a get/set pair. No setter validates its input, so
 * any int, including zero or a negative one, is stored as given.
 */
package com.oblezo.ws.manager.AttributeObjects;

public class CallQualitySettings {
	
	private boolean enableCallQualitySettings = false;
	private int qosIntervalSec                =  5;
	private int treshold                      =  1;
	private int messageIntervalSec            =120;
	/**
	 * Defaults to three ascending levels; the getter returns this same array, so editing its
	 * elements changes these settings.
	 */
	private int[] packetLossLevels            = {10, 20, 30};
	
	/**
	 * These three handover fields are public, so code can also write them directly without going
	 * through their setters.
	 */
	public int callHandoverThreshold		  =  60;
	public int callHandoverRetries			  =  -1;
	public int callHandoverResetNr			  =  2;	
	
	public void setCallHandoverResetNr(int callHandoverResetNr) {
		this.callHandoverResetNr = callHandoverResetNr;
	}
	public int getCallHandoverResetNr() {
		return callHandoverResetNr;
	}
	public void setCallHandoverThreshold(int callHandoverThreshold) {
		this.callHandoverThreshold = callHandoverThreshold;
	}
	public int getCallHandoverThreshold() {
		return callHandoverThreshold;
	}
	public int getCallHandoverRetries() {
		return callHandoverRetries;
	}
	public void setCallHandoverRetries(int callHandoverRetries) {
		this.callHandoverRetries = callHandoverRetries;
	}
	public int getQosIntervalSec() {
		return qosIntervalSec;
	}
	public void setQosIntervalSec(int qosIntervalSec) {
		this.qosIntervalSec = qosIntervalSec;
	}
	public boolean isEnableCallQualitySettings() {
		return enableCallQualitySettings;
	}
	public void setEnableCallQualitySettings(boolean enableCallQualitySettings) {
		this.enableCallQualitySettings = enableCallQualitySettings;
	}
	public int getTreshold() {
		return treshold;
	}
	public void setTreshold(int treshold) {
		this.treshold = treshold;
	}
	public int getMessageIntervalSec() {
		return messageIntervalSec;
	}
	public void setMessageIntervalSec(int messageIntervalSec) {
		this.messageIntervalSec = messageIntervalSec;
	}
	public int[] getPacketLossLevels() {
		return packetLossLevels;
	}
	/**
	 * Keeps the caller's array rather than a copy, so null or any length is accepted and later
	 * edits by the caller show through here.
	 */
	public void setPacketLossLevels(int[] packetLossLevels) {
		this.packetLossLevels = packetLossLevels;
	}

}
