/*
 * Holds the settings for one media channel and carries them across a Binder boundary as a
 * Parcelable. writeToParcel writes the three flags, the channel number, two strings and then eight
 * nested Parcelable settings objects in a fixed order. The private Parcel constructor, reached
 * through CREATOR, rebuilds an instance by calling readFromParcel, which must read the values in
 * exactly that order and with the same types. A field added on one side has to be added at the
 * same position on the other, or every later value is read from the wrong offset.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelConfiguration implements Parcelable {
	
	public AudioCodec audioCodec;
	public AudioCodec dtmfCodec;
	public RedundancyConfiguration redundancyConfiguration;
	public OpusCodecConfiguration opusCodecConfiguration;
	public SilkCodecConfiguration silkCodecConfiguration;
	public MVSRTPParams inMVSRTPParams;
	public MVSRTPParams outMVSRTPParams;
	public VoiceEnhancementConfiguration voiceEnhancementConfiguration;
	public boolean resume;	
    public boolean vadcng;
	public String callId;
	public boolean enableRecording;
	public String recordingLocations;
	public int channel;
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {	
		// Booleans travel as single bytes, 1 for true and 0 for false; readFromParcel treats only
		// a byte of 1 as true.
		dest.writeByte((byte) (this.vadcng ? 1 : 0));
		dest.writeByte((byte) (this.resume ? 1 : 0));
		dest.writeByte((byte) (this.enableRecording ? 1 : 0));
		dest.writeInt(this.channel);
		dest.writeString(this.callId);
		dest.writeString(this.recordingLocations);
		// Each nested object is written with its class name so readParcelable can find its
		// CREATOR; a null field is written as a null marker and comes back as null.
		dest.writeParcelable(this.audioCodec, flags);
		dest.writeParcelable(this.dtmfCodec, flags);
		dest.writeParcelable(this.redundancyConfiguration, flags);						
		dest.writeParcelable(this.opusCodecConfiguration, flags);
		dest.writeParcelable(this.silkCodecConfiguration, flags);
		dest.writeParcelable(this.inMVSRTPParams, flags);
		dest.writeParcelable(this.outMVSRTPParams, flags);
		dest.writeParcelable(this.voiceEnhancementConfiguration, flags);		
	}
	
	public static final Parcelable.Creator<ChannelConfiguration> CREATOR = new Parcelable.Creator<ChannelConfiguration>() 
	{
		public ChannelConfiguration createFromParcel(Parcel in) 
	    {
	        return new ChannelConfiguration(in);
	    }
	 
	    public ChannelConfiguration[] newArray(int size) 
	    {
	        return new ChannelConfiguration[size];
	    }
	};
		
	@Override
	public int describeContents() {
	return 0;
	}
	
	@Override
	public String toString() {
		return "ChannelConfiguration [" +
				", vadcng=" + vadcng +
				", resume=" + resume +
				", enableRecording=" + enableRecording +
				", recordingLocations=" + recordingLocations +
				", channel=" + channel +
				", callId=" + callId +
				", audioCodec=" + audioCodec +
				", dtmfCodec=" + dtmfCodec +
				", redundancyCodec=" + redundancyConfiguration +			
				", opusCodecConfiguration=" + opusCodecConfiguration +
				", silkCodecConfiguration=" + silkCodecConfiguration +
				", inMVSRTPParams=" + inMVSRTPParams +
				", outMVSRTPParams=" + outMVSRTPParams +
				", voiceEnhancementConfiguration=" + voiceEnhancementConfiguration +
				"]";
	}

	/** Reads the fields in the same order as writeToParcel writes them. */
	public void readFromParcel(Parcel in)	{					
		this.vadcng = (in.readByte() == 1);
		this.resume = (in.readByte() == 1);
		this.enableRecording = (in.readByte() == 1);
		this.channel = in.readInt();
		this.callId = in.readString();
		this.recordingLocations = in.readString();
		// The class loader of each nested type is passed so the named Parcelable class can be
		// resolved on the receiving side; each cast matches the type written at the same position.
		this.audioCodec = (AudioCodec) in.readParcelable(AudioCodec.class.getClassLoader());		
		this.dtmfCodec = (AudioCodec) in.readParcelable(AudioCodec.class.getClassLoader());
		this.redundancyConfiguration = (RedundancyConfiguration) in.readParcelable(RedundancyConfiguration.class.getClassLoader());							
		this.opusCodecConfiguration = (OpusCodecConfiguration) in.readParcelable(OpusCodecConfiguration.class.getClassLoader());
		this.silkCodecConfiguration = (SilkCodecConfiguration) in.readParcelable(SilkCodecConfiguration.class.getClassLoader());
		this.inMVSRTPParams = (MVSRTPParams) in.readParcelable(MVSRTPParams.class.getClassLoader());
		this.outMVSRTPParams = (MVSRTPParams) in.readParcelable(MVSRTPParams.class.getClassLoader());	
		this.voiceEnhancementConfiguration = (VoiceEnhancementConfiguration) in.readParcelable(VoiceEnhancementConfiguration.class.getClassLoader());
	}
	
    private ChannelConfiguration(Parcel in) {
		super();
		readFromParcel(in);
	}
    
    /**
     * Sets only the call and recording fields; vadcng stays false and every codec and settings
     * reference stays null until assigned.
     */
    public ChannelConfiguration(boolean resume, boolean enableRecording, String recordingLocations, int channel, String callId) {
		super();
		this.resume = resume;
		this.channel = channel;
		this.callId = callId;
		this.enableRecording = enableRecording;
		this.recordingLocations = recordingLocations;
	}
    
    public ChannelConfiguration() {
		super();
	}   	
}
