/*
 * Static registry of audio channels keyed by engine channel id, tracking whether each is started,
 * paused or stopped. Channels are added as stopped; start, resume, pause and stop change the mode
 * of the channel found by id, and do nothing for an unknown id. getFreeChannel hands out the first
 * stopped channel.
 */
package com.oblezo.android.media;

import com.oblezo.android.media.AudioChannel.ChannelMode;
import com.oblezo.android.media.service.ChannelConfiguration;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class AudioChannelManager {
	public static ArrayList<AudioChannel> channelList = new ArrayList();
	
	public static void reset(){
		channelList.clear();
	}
	/**
	 * The id is not checked, so a duplicate is added again, but lookups only ever reach the first
	 * entry with that id.
	 */
	public static void addAudioChannel(int id){
		AudioChannel channel = new AudioChannel();
		channel.channel  = id;	
		channelList.add(channel);
	}
	
	public static void removeChannel(int channel){
		AudioChannel ac = getAudioChannel(channel);
		if(ac!=null){
			channelList.remove(ac);
	}
	}
	public static void stopChannel(int channel){
		AudioChannel ac = getAudioChannel(channel);
		if(ac!=null){
			ac.mode = ChannelMode.STOPPED;
	}
	}
	
	/**
	 * Looks up the channel by the id inside the configuration, stores the configuration and marks
	 * it STARTED; resumeChannel does the same.
	 */
	public static void startChannel(ChannelConfiguration cc){
		AudioChannel ac = getAudioChannel(cc.channel);
		if(ac!=null){
			ac.channelConfiguration = cc;
			ac.mode = ChannelMode.STARTED;
		}
    }
	public static void resumeChannel(ChannelConfiguration cc){
		AudioChannel ac = getAudioChannel(cc.channel);
		if(ac!=null){
			ac.channelConfiguration = cc;
			ac.mode = ChannelMode.STARTED;
		}
    }
	
	public static void pauseChannel(int channel){
		AudioChannel ac = getAudioChannel(channel);
		if(ac!=null){
			ac.mode = ChannelMode.PAUSED;
		}
    }
	
	public static AudioChannel getAudioChannel(int channel){
		for (AudioChannel audioChannel : channelList) {
			if(audioChannel.channel == channel)
				return audioChannel;
		}
		return null;
	}
	
	/**
	 * Returns the id of the first STOPPED channel in insertion order, or -1 when there is none.
	 * The channel is not reserved, so it stays free until startChannel.
	 */
	public static int getFreeChannel(){
		for (AudioChannel audioChannel : channelList) {
			Log.d("BBB","Checking for free channels: channel = "+audioChannel.mode);		}
		for (AudioChannel audioChannel : channelList) {
			if(audioChannel.mode == ChannelMode.STOPPED)
				return audioChannel.channel;
		}		
		return -1;
	}
	
	public static boolean allChannelsStopped(){
		for (AudioChannel audioChannel : channelList) {
			Log.d("BBB","Checking for started channels: channel = "+audioChannel.mode);
		}
		for (AudioChannel audioChannel : channelList) {
			if(audioChannel.mode != ChannelMode.STOPPED)
				return false;
		}		
		return true;
	}
	
	
}
