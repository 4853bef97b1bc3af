/*
 * Makes the RTCP statistics counters inherited from RTCPStatistics Parcelable, so a snapshot can
 * be passed over Binder as nine ints. CREATOR builds a fresh instance and readFromParcel fills it.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblezo.android.media.RTCPStatistics;

public class MVRTCPStatistics extends RTCPStatistics implements Parcelable {

	public static final Parcelable.Creator<MVRTCPStatistics> CREATOR = new Parcelable.Creator<MVRTCPStatistics>() 
	{
		public MVRTCPStatistics createFromParcel(Parcel parcel) 
	    {
	        return new MVRTCPStatistics(parcel);
	    }
	 
	    public MVRTCPStatistics[] newArray(int size) 
	    {
	        return new MVRTCPStatistics[size];
	    }
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format; readFromParcel reads the same nine ints in the same
		// order, so both lists must change together.
		dest.writeInt(this.fractionLost);
		dest.writeInt(this.cumulativeLost);
		dest.writeInt(this.extendedMax);
		dest.writeInt(this.jitterSamples);
		dest.writeInt(this.rttMs);
		dest.writeInt(this.bytesSent);
		dest.writeInt(this.packetsSent);
		dest.writeInt(this.bytesReceived);
		dest.writeInt(this.packetsReceived);		
	}
	
	public void readFromParcel(Parcel in)	{					
		this.fractionLost = in.readInt();
		this.cumulativeLost = in.readInt();
		this.extendedMax = in.readInt();
		this.jitterSamples = in.readInt();
		this.rttMs = in.readInt();
		this.bytesSent = in.readInt();
		this.packetsSent = in.readInt();
		this.bytesReceived = in.readInt();
		this.packetsReceived = in.readInt();
	}
	
	/**
	 * Called only by CREATOR: starts from the parent's defaults and then overwrites every counter
	 * from the Parcel.
	 */
	private MVRTCPStatistics(Parcel in) {
		super();
		readFromParcel(in);
	}
	
	public MVRTCPStatistics() {
		super();
	}
}
