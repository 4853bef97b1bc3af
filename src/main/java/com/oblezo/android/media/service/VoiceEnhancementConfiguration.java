/*
 * Wraps the voice enhancement and bitrate-control settings of VoiceEnhancementParamsAC so they can
 * travel through an Android Parcel. writeToParcel emits three boolean flags as bytes followed by
 * thirteen ints, and readFromParcel consumes them in exactly that order. Adding or reordering a
 * field means changing both methods together. The copy constructor lifts an existing parameter
 * object into this parcelable form.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.VoiceEnhancementParamsAC;

public class VoiceEnhancementConfiguration extends VoiceEnhancementParamsAC
		implements Parcelable {

	/**
	 * Required by the Parcelable contract, and unmarshalling goes through the private Parcel
	 * constructor and so through readFromParcel.
	 */
	public static final Parcelable.Creator<VoiceEnhancementConfiguration> CREATOR = new Parcelable.Creator<VoiceEnhancementConfiguration>() {
		@Override
		public VoiceEnhancementConfiguration createFromParcel(Parcel in) {
			return new VoiceEnhancementConfiguration(in);
		}

		@Override
		public VoiceEnhancementConfiguration[] newArray(int size) {
			return new VoiceEnhancementConfiguration[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each flag is written as byte 1 or 0, and on read any value other than 1 becomes false.
		dest.writeByte((byte) (RtcpFeedbackEnable ? 1 : 0));
		dest.writeByte((byte) (EncoderBitrateControlEnable ? 1 : 0));
		dest.writeByte((byte) (SilenceCompressionControlEnable ? 1 : 0));
		// The ints follow the flags with no tag or length, so the reader relies purely on
		// position.
		dest.writeInt(MaxFecLevel);
		dest.writeInt(OveruseFactor);
		dest.writeInt(MaxTMMBRTransmissionRate);
		dest.writeInt(RTCPFeedbackMode);
		dest.writeInt(InitialBitrate);
		dest.writeInt(MinBitrate);
		dest.writeInt(MaxBitrate);
		dest.writeInt(InitialRemoteBandwidth);
		dest.writeInt(MinRemoteBandwidth);
		dest.writeInt(MaxRemoteBandwidth);
		dest.writeInt(MinPacketFramesize);
		dest.writeInt(MaxPacketFramesize);
		dest.writeInt(HeaderSize);
	}

	@Override
	public String toString() {
		return "VoiceEnhancementConfiguration [RtcpFeedbackEnable="
				+ RtcpFeedbackEnable + ", EncoderBitrateControlEnable="
				+ EncoderBitrateControlEnable
				+ ", SilenceCompressionControlEnable="
				+ SilenceCompressionControlEnable + ", MaxFecLevel="
				+ MaxFecLevel + ", OveruseFactor=" + OveruseFactor
				+ ", MaxTMMBRTransmissionRate=" + MaxTMMBRTransmissionRate
				+ ", RTCPFeedbackMode=" + RTCPFeedbackMode + ", InitialBitrate="
				+ InitialBitrate + ", MinBitrate=" + MinBitrate
				+ ", MaxBitrate=" + MaxBitrate + ", InitialRemoteBandwidth="
				+ InitialRemoteBandwidth + ", MinRemoteBandwidth="
				+ MinRemoteBandwidth + ", MaxRemoteBandwidth="
				+ MaxRemoteBandwidth + ", MinPacketFramesize="
				+ MinPacketFramesize + ", MaxPacketFramesize="
				+ MaxPacketFramesize + ", HeaderSize=" + HeaderSize + "]";
	}

	/**
	 * Public so an existing instance can be refilled, and the Parcel must sit at data written by
	 * writeToParcel, or every later field shifts and takes the wrong value.
	 */
	public void readFromParcel(Parcel in) {
		RtcpFeedbackEnable = (in.readByte() == 1);
		EncoderBitrateControlEnable = (in.readByte() == 1);
		SilenceCompressionControlEnable = (in.readByte() == 1);
		MaxFecLevel = in.readInt();
		OveruseFactor = in.readInt();
		MaxTMMBRTransmissionRate = in.readInt();
		RTCPFeedbackMode = in.readInt();
		InitialBitrate = in.readInt();
		MinBitrate = in.readInt();
		MaxBitrate = in.readInt();
		InitialRemoteBandwidth = in.readInt();
		MinRemoteBandwidth = in.readInt();
		MaxRemoteBandwidth = in.readInt();
		MinPacketFramesize = in.readInt();
		MaxPacketFramesize = in.readInt();
		HeaderSize = in.readInt();
	}

	private VoiceEnhancementConfiguration(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * Copies each field one by one from params, which must not be null, so later changes to
	 * params' primitive fields do not reach this copy.
	 */
	public VoiceEnhancementConfiguration(VoiceEnhancementParamsAC params) {
		super();
		RtcpFeedbackEnable = params.RtcpFeedbackEnable;
		EncoderBitrateControlEnable = params.EncoderBitrateControlEnable;
		SilenceCompressionControlEnable = params.SilenceCompressionControlEnable;
		MaxFecLevel = params.MaxFecLevel;
		OveruseFactor = params.OveruseFactor;
		MaxTMMBRTransmissionRate = params.MaxTMMBRTransmissionRate;
		RTCPFeedbackMode = params.RTCPFeedbackMode;
		InitialBitrate = params.InitialBitrate;
		MinBitrate = params.MinBitrate;
		MaxBitrate = params.MaxBitrate;
		InitialRemoteBandwidth = params.InitialRemoteBandwidth;
		MinRemoteBandwidth = params.MinRemoteBandwidth;
		MaxRemoteBandwidth = params.MaxRemoteBandwidth;
		MinPacketFramesize = params.MinPacketFramesize;
		MaxPacketFramesize = params.MaxPacketFramesize;
		HeaderSize = params.HeaderSize;
	}

	/**
	 * Leaves all fields at whatever the VoiceEnhancementParamsAC constructor sets.
	 */
	public VoiceEnhancementConfiguration() {
		super();
	}

}
