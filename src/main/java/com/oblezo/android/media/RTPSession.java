/*
 * Abstract base for a media session bound to an engine channel, with subclasses supplying setup,
 * start, close, mute and DTMF sending. The constructor marks the channel unassigned with -1,
 * defaults the type to AUDIO and then calls init(). As a result, a subclass's init runs before
 * that subclass's own field initializers.
 */
package com.oblezo.android.media;

import com.oblezo.sdp.util.UsingCodec;

public abstract class RTPSession {
    protected int channel;
    public RTPSessionType rtpSessionType;

    public static enum RTPSessionType {
        AUDIO,
        VIDEO
    }

    public static enum DuplexMode {
        /**
         * The values 1, 2 and 3 make BOTH equal to SEND | RECEIVE.
         */
        SEND(1),
        RECEIVE(2),
        BOTH(3);

        int mode;

        private DuplexMode(int mode) {
            this.mode = mode;
        }

        public int value() {
            return this.mode;
        }
    }

    public RTPSession() {
        channel = -1;
        rtpSessionType = RTPSessionType.AUDIO;
        init();
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public abstract void init();

    public abstract void start(UsingCodec localAudioCodec, UsingCodec remoteAudioCodec, UsingCodec dtmfCodec, boolean remoteHoldStatus, String callID);

    public abstract void close(boolean inactiveCall);
  
    public abstract void setMute(boolean mute);
    
    public abstract void sendDtmf(int channelId, int info);
}
