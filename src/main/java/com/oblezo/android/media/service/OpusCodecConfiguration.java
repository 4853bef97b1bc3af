/*
 * Wraps the Opus encoder parameters of OPUSParamsAC so they can cross Binder as seven ints and two
 * flags in a fixed order. The copy constructor turns an existing OPUSParamsAC into this Parcelable
 * type field by field. CREATOR, through the private Parcel constructor, rebuilds one from a
 * Parcel.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.OPUSParamsAC;

public class OpusCodecConfiguration extends OPUSParamsAC implements Parcelable {

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.application);
		dest.writeInt(this.bitRate);
		dest.writeInt(this.maxBandWidth);
		// cbr and inbandFEC are single bytes placed between ints; readFromParcel reads them at the
		// same positions, so moving one shifts every later field.
		dest.writeByte((byte) (this.cbr ? 1 : 0));
		dest.writeInt(this.complexity);
		dest.writeByte((byte) (this.inbandFEC ? 1 : 0));
		dest.writeInt(this.forcedChannels);
		dest.writeInt(this.maxPtime);
		dest.writeInt(this.minPtime);
	}
	
	public static final Parcelable.Creator<OpusCodecConfiguration> CREATOR = new Parcelable.Creator<OpusCodecConfiguration>() 
	{
		public OpusCodecConfiguration createFromParcel(Parcel in) 
	    {
	        return new OpusCodecConfiguration(in);
	    }
	 
	    public OpusCodecConfiguration[] newArray(int size) 
	    {
	        return new OpusCodecConfiguration[size];
	    }
	};

	@Override
	public int describeContents() {
	return 0;
	}
	
	@Override
	public String toString() {
		return "OpusCodecConfiguration ["
				+ "application=" + application
				+ ", bitRate=" + bitRate				
				+ ", maxBandWidth=" + maxBandWidth
				+ ", cbr=" + cbr
				+ ", complexity=" + complexity
				+ ", inbandFEC=" + inbandFEC
				+ ", forcedChannels=" + forcedChannels
				+ ", maxPtime=" + maxPtime
				+ ", minPtime=" + minPtime
				+ "]";
	}
	
	public void readFromParcel(Parcel in)	{			
		this.application = in.readInt();
		this.bitRate = in.readInt();
		this.maxBandWidth = in.readInt();
		// Any byte other than 1 reads as false.
		this.cbr = (in.readByte() == 1);
		this.complexity = in.readInt();
		this.inbandFEC = (in.readByte() == 1);
		this.forcedChannels = in.readInt();
		this.maxPtime = in.readInt();
		this.minPtime = in.readInt();			
	}
	
    private OpusCodecConfiguration(Parcel in) {
		super();
		readFromParcel(in);
	}

    /**
	 * Copies the given Opus codec parameters.
	 */    
	public OpusCodecConfiguration(OPUSParamsAC opusParams) {
		super();
		// Copies the values one by one; opusParams must not be null, since the first field access
		// would throw NullPointerException.
		this.application = opusParams.application;
		this.bitRate = opusParams.bitRate;
		this.maxBandWidth = opusParams.maxBandWidth;
		this.cbr = opusParams.cbr;
		this.complexity = opusParams.complexity;
		this.inbandFEC = opusParams.inbandFEC;
		this.forcedChannels = opusParams.forcedChannels;
		this.maxPtime = opusParams.maxPtime;
		this.minPtime = opusParams.minPtime;
	}
	/**
	 * Leaves every field as the parent constructor initialises it.
	 */
	public OpusCodecConfiguration() {
		super();
	} 
}
