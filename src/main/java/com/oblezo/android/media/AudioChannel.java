/*
 * Mutable per-channel record: engine channel id (-1 until set), play mode, and last start
 * configuration.
 */
package com.oblezo.android.media;

import com.oblezo.android.media.service.ChannelConfiguration;

public class AudioChannel {		
	public enum ChannelMode {STOPPED, PAUSED, STARTED};	
	public ChannelMode mode = ChannelMode.STOPPED;
	
	public int channel = -1;
	public ChannelConfiguration channelConfiguration;
		
}
