/*
 * Carries the SILK encoder settings inherited from SILKParamsAC through an Android Parcel.
 * writeToParcel and readFromParcel must keep the same field order: the forward error correction
 * flag as one byte, then the internal sampling rate, then the maximum average bitrate.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.SILKParamsAC;

public class SilkCodecConfiguration extends SILKParamsAC implements Parcelable {

	public static final Parcelable.Creator<SilkCodecConfiguration> CREATOR = new Parcelable.Creator<SilkCodecConfiguration>() {
		@Override
		public SilkCodecConfiguration createFromParcel(Parcel in) {
			return new SilkCodecConfiguration(in);
		}

		@Override
		public SilkCodecConfiguration[] newArray(int size) {
			return new SilkCodecConfiguration[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The boolean is written as byte 1 or 0, and readFromParcel treats only 1 as true.
		dest.writeByte((byte) (ForwardErrorCorrectionEnable ? 1 : 0));
		dest.writeInt(EncoderInternalSamplingRate);
		dest.writeInt(MaxAverageBitrate);
	}

	@Override
	public String toString() {
		return "SilkCodecConfiguration [ForwardErrorCorrectionEnable="
				+ ForwardErrorCorrectionEnable
				+ ", EncoderInternalSamplingRate="
				+ EncoderInternalSamplingRate
				+ ", MaxAverageBitrate=" + MaxAverageBitrate + "]";
	}

	public void readFromParcel(Parcel in) {
		ForwardErrorCorrectionEnable = (in.readByte() == 1);
		EncoderInternalSamplingRate = in.readInt();
		MaxAverageBitrate = in.readInt();
	}

	/**
	 * Used by CREATOR, so a parcelled copy is rebuilt field by field through readFromParcel.
	 */
	private SilkCodecConfiguration(Parcel in) {
		readFromParcel(in);
	}

	public SilkCodecConfiguration() {
		super();
	}
}
