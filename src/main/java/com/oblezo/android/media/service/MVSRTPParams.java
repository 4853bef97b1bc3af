/*
 * Carries the SRTP settings inherited from SRTPParamsAC across Binder: the key characters, five
 * enable flags and two ints. writeToParcel and readFromParcel share one field order, and CREATOR
 * rebuilds instances through the private Parcel constructor.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.SRTPParamsAC;

import java.util.Arrays;

public class MVSRTPParams extends SRTPParamsAC implements  Parcelable{

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeCharArray stores the array length before the characters, or -1 for a null array.
		dest.writeCharArray(this.key);
		dest.writeByte((byte) (this.RTPAuthentication ? 1 : 0));
		dest.writeByte((byte) (this.RTPEncryption ? 1 : 0));
		dest.writeByte((byte) (this.RTCPAuthentication ? 1 : 0));
		dest.writeByte((byte) (this.RTCPEncryption ? 1 : 0));
		dest.writeByte((byte) (this.SSRTP ? 1 : 0));
		dest.writeInt(this.DigestSize);
		dest.writeInt(this.KeyDerivationRatePower);		
	}
	
	public static final Parcelable.Creator<MVSRTPParams> CREATOR = new Parcelable.Creator<MVSRTPParams>() 
	{
	    public MVSRTPParams createFromParcel(Parcel in) 
	    {
	        return new MVSRTPParams(in);
	    }
	 
	    public MVSRTPParams[] newArray(int size) 
	    {
	        return new MVSRTPParams[size];
	    }
	};

	@Override
	public int describeContents() {
	return 0;
	}

	@Override
	public String toString() {
		return "MVSRTPParams [key=" + Arrays.toString(key) + ", RTPAuthentication="
				+ RTPAuthentication + ", RTPEncryption=" + RTPEncryption
				+ ", RTCPAuthentication=" + RTCPAuthentication
				+ ", RTCPEncryption=" + RTCPEncryption + ", DigestSize="
				+ DigestSize + ", KeyDerivationRatePower="
				+ KeyDerivationRatePower + ", SSRTP=" + SSRTP + "]";
	}
	
	public void readFromParcel(Parcel in)	{					
		// readCharArray copies into the existing key array instead of allocating one, so key must
		// already be non-null and the same length as the written array, or Parcel throws.
		in.readCharArray(this.key);
		// The flags follow writeToParcel's order; only a byte of 1 gives true.
		this.RTPAuthentication = (in.readByte() == 1);
		this.RTPEncryption = (in.readByte() == 1);
		this.RTCPAuthentication = (in.readByte() == 1);
		this.RTCPEncryption = (in.readByte() == 1);
		this.SSRTP = (in.readByte() == 1);
		this.DigestSize = in.readInt();
		this.KeyDerivationRatePower = in.readInt();
	}
	
    private MVSRTPParams(Parcel in) {
		super();
		readFromParcel(in);
	}

	public MVSRTPParams() {		
		super();
	}
}
