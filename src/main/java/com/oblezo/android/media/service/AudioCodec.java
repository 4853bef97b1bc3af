/*
 * Holds one audio codec's settings (MIME name, payload type, packet time) together with the remote
 * and local RTP endpoints, DTMF mode, profile type and smaxpr, as a Parcelable that can be passed
 * through a Parcel. writeToParcel and readFromParcel move the fields in one fixed order, and
 * CREATOR rebuilds an instance through the private Parcel constructor.
 */
package com.oblezo.android.media.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixlator.android.media.auxiliary.EnumsAC;

public class AudioCodec implements Parcelable
{
    public enum CodecType {
        AVP,
        AVPF,
        SAVP,
        SAVPF        
    }
    
    public String codecMIME = null;
    public int codecPt = 0;
    public int ptime = 0;
    public String remoteHost;
    public int remotePort;
    public String localHost;
    public int localPort;
    public EnumsAC.DtmfMode dtmfMode;
    public CodecType codecType;
    public int smaxpr;

    /**
     * Parcelable factory: createFromParcel goes through the private constructor, which fills every
     * field by calling readFromParcel.
     */
    public static final Parcelable.Creator<AudioCodec> CREATOR = new Parcelable.Creator<AudioCodec>()
    {
      public AudioCodec createFromParcel (Parcel in)
      {
        return new AudioCodec(in);
      }

      public AudioCodec[] newArray(int size)
      {
        return new AudioCodec[size];
      }
    };
    
    public int describeContents()
    {
      return 0;
    }
    
    public AudioCodec()
    {
    }
    
    private AudioCodec(Parcel in)
    {
      readFromParcel(in);
    }
    
    // Copy constructor
    public AudioCodec(AudioCodec aCodecIn)
    {
        // Only the MIME name, payload type and ptime are copied; the endpoint, DTMF, type and
        // smaxpr fields keep their Java defaults (null or 0).
        codecMIME = aCodecIn.codecMIME;
        codecPt = aCodecIn.codecPt;
        ptime = aCodecIn.ptime;
    }

    /**
     * The field order must match readFromParcel exactly, hosts before ports included. dtmfMode and
     * codecType must be non-null, because their name() is written.
     */
    public void writeToParcel(Parcel parcel, int flags)
    {
      parcel.writeString(codecMIME);
      parcel.writeInt(codecPt);
      parcel.writeInt(ptime);
      parcel.writeString(remoteHost);
      parcel.writeString(localHost);
      parcel.writeInt(remotePort);
      parcel.writeInt(localPort);
      parcel.writeString(dtmfMode.name());
      parcel.writeString(codecType.name());
      parcel.writeInt(smaxpr);
    }
    
    @Override
    public String toString()
    {
        return "AudioCodec [codecMIME="+codecMIME+", codecPt="+codecPt+", ptime="+ptime+", remoteHost="+remoteHost+", remotePort="+remotePort+", localHost="+localHost+", localPort="+localPort+", dtmfMode="+dtmfMode+", codecType="+codecType+", smaxpr="+smaxpr+"]";
    }

    public void readFromParcel(Parcel in)
    {
        codecMIME = in.readString();
        codecPt = in.readInt();
        ptime = in.readInt();
        remoteHost = in.readString();
        localHost = in.readString();
        remotePort = in.readInt();
        localPort = in.readInt();
        // valueOf turns the written name back into the constant; a name that matches no constant
        // throws IllegalArgumentException.
        dtmfMode = EnumsAC.DtmfMode.valueOf(in.readString()); 
        codecType = CodecType.valueOf(in.readString());
        smaxpr = in.readInt();
    }
}
