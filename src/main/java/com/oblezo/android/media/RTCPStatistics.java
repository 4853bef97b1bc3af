/*
 * Plain mutable holder of per-channel RTP and RTCP counters, which callers fill and read field by
 * field. It writes no parcel of its own and only answers describeContents, so any subclass that
 * parcels it adds the writing itself.
 */
package com.oblezo.android.media;

/**
 * RTCP statistics of one media channel, as reported in RTCP sender and receiver reports.
 */
public class RTCPStatistics {
	/** Fraction of packets lost since the last report, in 1/256 units. */
	public int fractionLost;
	public int cumulativeLost;
	/** Extended highest sequence number received. */
	public int extendedMax;
	/** Interarrival jitter in timestamp units. */
	public int jitterSamples;
	public int rttMs;
	public int bytesSent;
	public int packetsSent;
	public int bytesReceived;
	public int packetsReceived;

	/**
	 * No file descriptors are held, so parcelable subclasses describe no special contents.
	 */
	public int describeContents() {
		return 0;
	}
}
