/*
 * Describes one video codec choice: its mime, a codec number and RTP payload type fixed by the
 * constructor from that mime, and a resolution tier that drives the public size, bitrate and
 * frame-rate defaults. Any change of resolution, whether made directly or through a six-character
 * H264 profile-level string, reruns updateCodecSettings and overwrites those public fields.
 * Enabled and selected flags and an opaque settings object are only stored for callers.
 */
package com.oblezo.android.media;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class VideoCodec {
	
	private static final String TAG = "VideoCodec";

	/**
	 * VideoCodecList turns mime strings into these constants with valueOf, so the constant names
	 * must match those strings exactly, case included.
	 */
	public enum CODEC_MIME	{
		VP8,
		H264
	}
	public enum 			CODEC_RESOLUTION {
		HIGH,
		MEDIUM,
		LOW
	}
	
	public static final int VP8_CODEC_NUMBER = 0;
	public static final int VP8_PT = 100;
	
	public static final int H264_CODEC_NUMBER = 2;
	public static final int H264_PT = 120;
	
	/**
	 * Starts true, so a new codec is included by VideoCodecList.getEnabledCodecs until it is
	 * turned off.
	 */
	private boolean enabled = true;

	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public String toString() {
		return "VideoCodec{width=" + width + ", height=" + height
				+ ", targetBitrate=" + targetBitrate + ", maxBitrate="
				+ maxBitrate + ", maxFramerate=" + maxFramerate
				+ ", codecResolution=" + codecResolution + ", codecMime="
				+ codecMime + ", videoSpecificCodecSettings="
				+ videoSpecificCodecSettings + ", enabled=" + enabled
				+ ", selected=" + selected + ", videoPt=" + videoPt
				+ ", codecNumber=" + codecNumber + "}";
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	private boolean selected = false;
	
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	//codec default settings
	public int width;
	/**
	 * These public size, bitrate and frame-rate fields are overwritten whenever the resolution
	 * changes, so direct edits last only until the next resolution change.
	 */
	public int height;
	public int targetBitrate;
	public int maxBitrate;
	public int maxFramerate;
	
	
	private CODEC_RESOLUTION codecResolution;
	private CODEC_MIME codecMime;

	
	//encoder settings
	private Object videoSpecificCodecSettings;
	
	
	private int videoPt;
	/**
	 * Mime and resolution are assigned before updateCodecSettings because it switches on both. A
	 * null mime or resolution makes a switch throw NullPointerException. For example, (H264, LOW)
	 * gives codec number 2, payload type 120 and 176x144.
	 */
	public VideoCodec(CODEC_MIME mime, CODEC_RESOLUTION resolution) {
		codecResolution = resolution;
		codecMime = mime;
		
		switch (mime) {
		case H264:
			setCodecNumber(H264_CODEC_NUMBER);
			setVideoPt(H264_PT);
			break;
			
		case VP8:
			setCodecNumber(VP8_CODEC_NUMBER);
			setVideoPt(VP8_PT);
			break;
		}
		
		updateCodecSettings();
	}

	public CODEC_RESOLUTION getCodecResolution() {
		return codecResolution;
	}
	
	/**
	 * Reapplies the preset defaults, replacing any width, height or bitrate values set by hand.
	 */
	public void setCodecResolution(CODEC_RESOLUTION codecResolution) {
		this.codecResolution = codecResolution;
		updateCodecSettings();
	}

	public CODEC_MIME getCodecMime() {
		return codecMime;
	}

	
	/**
	 * Picks a preset by mime, then by resolution. Every preset sets bitrate 100, max bitrate 600
	 * and 15 fps, and only the size differs: HIGH 640x480, MEDIUM 352x288, LOW 176x144.
	 */
	private void updateCodecSettings()	{
		switch (codecMime) {
		case H264:
			switch (getCodecResolution()) {
			case HIGH:
				setH264High();
				break;
				
			case MEDIUM:
				setH264Medium();
				break;
				
			case LOW:
				setH264Low();
				break;
	
			default:
				setVp8Medium();
				break;
			}
			break;
			
		case VP8:
			switch (getCodecResolution()) {
			case HIGH:
				setVp8High();
				break;
				
			case MEDIUM:
				setVp8Medium();
				break;
				
			case LOW:
				setVp8Low();
				break;
	
			default:
				setVp8Medium();
				break;
			}
			break;
			
		default:
			setVp8Medium();
			break;
		}
		
	}

	public int getCodecNumber() {
		return codecNumber;
	}

	public void setCodecNumber(int codecNumber) {
		this.codecNumber = codecNumber;
	}

	public int getVideoPt() {
		return videoPt;
	}

	public void setVideoPt(int videoPt) {
		this.videoPt = videoPt;
	}

	private int codecNumber;
	
	/**
	 * Returns a new list on each call, always in the order HIGH, MEDIUM, LOW, whatever the mime.
	 */
	public ArrayList<CODEC_RESOLUTION> getAvailableResolutions() {
		ArrayList<CODEC_RESOLUTION> resList = new ArrayList<CODEC_RESOLUTION>();
		resList.add(CODEC_RESOLUTION.HIGH);
		resList.add(CODEC_RESOLUTION.MEDIUM);
		resList.add(CODEC_RESOLUTION.LOW);
		return resList;
	}

	
	public Object getVideoSpecificCodecSettings() {
		return videoSpecificCodecSettings;
	}
	
	
	// encoder settings:
	private void setVp8High() {
		width 			= 640;
		height 			= 480;
		targetBitrate 	= 100;
		maxBitrate 		= 600;
		maxFramerate 	= 15;
	}

	private void setVp8Medium() {
		width 			= 352;
		height 			= 288;
		targetBitrate 	= 100;
		maxBitrate 		= 600;
		maxFramerate 	= 15;
	}
	
	private void setVp8Low() {
		width 			= 176;
		height 			= 144;
		targetBitrate 	= 100;
		maxBitrate 		= 600;
		maxFramerate 	= 15;
		
	}

	private void setH264High() {
		width 			= 640;
		height 			= 480;
		targetBitrate 	= 100;
		maxBitrate 		= 600;
		maxFramerate 	= 15;
	}

	private void setH264Medium() {
		width 			= 352;
		height 			= 288;
		targetBitrate 	= 100;
		maxBitrate 		= 600;
		maxFramerate 	= 15;
	}

	private void setH264Low() {
		width 			= 176;
		height 			= 144;
		targetBitrate 	= 100;
		maxBitrate 		= 600;
		maxFramerate 	= 15;
	}

	/**
	 * Concatenated as profile + constraints + level to form the six-character string that
	 * getProfileLevel returns and setProfileLevel parses.
	 */
	public static final String H264_PROFILE = "42";
	public static final String H264_CONSTRAINTS = "01";
	public static final String H264_LOW_LEVEL = "11";
	public static final String H264_MEDIUM_LEVEL = "12";
	public static final String H264_HIGH_LEVEL = "22";

	/**
	 * Does not check the mime. For example, HIGH gives "42" + "01" + "22" = "420122".
	 */
	public String getProfileLevel()	{
    	switch (codecResolution) {
		case HIGH:
			return H264_PROFILE + H264_CONSTRAINTS + H264_HIGH_LEVEL;

		case MEDIUM:
			return H264_PROFILE + H264_CONSTRAINTS + H264_MEDIUM_LEVEL;
		
		case LOW:
			return H264_PROFILE + H264_CONSTRAINTS + H264_LOW_LEVEL;
		}

    	return H264_PROFILE + H264_CONSTRAINTS + H264_MEDIUM_LEVEL;
	}

	/**
	 * Acts only for H264 with a non-null string of exactly six characters, and otherwise logs and
	 * returns with nothing changed. Of the three two-character pieces, only the level is used:
	 * "420112" yields level "12", so MEDIUM applies at 352x288. An unrecognised level leaves the
	 * resolution as it was.
	 */
	public void setProfileLevel(String profilelevel)	{

		if (codecMime != CODEC_MIME.H264)	{
			Log.d(TAG, "Setting profile for non H264 codec");

			return;
		}

		if (profilelevel == null)	{
			Log.d(TAG, "profilelevel = null");

			return;
		}

		if (profilelevel.length() != 6)	{
			Log.d(TAG, "profilelevel length is not 6");

			return;
		}

		String profile = profilelevel.substring(0, 2);
		Log.d(TAG, "profile: " + profile);
		String constraints = profilelevel.substring(2, 4);
		Log.d(TAG, "constraints: " + constraints);
		String level = profilelevel.substring(4, 6);
		Log.d(TAG, "level: " + level);

		if (level.equals(H264_LOW_LEVEL))	{
			
			setCodecResolution(CODEC_RESOLUTION.LOW);
		
		} else if (level.equals(H264_MEDIUM_LEVEL))	{
			
			setCodecResolution(CODEC_RESOLUTION.MEDIUM);

		} else if (level.equals(H264_HIGH_LEVEL))	{
			
			setCodecResolution(CODEC_RESOLUTION.HIGH);

		}

	}
	
	/**
	 * Stored as given; inside this class it is read only by the getter and toString.
	 */
	public void setVideoSpecificCodecSettings(Object videoSpecificCodecSettings) {
		this.videoSpecificCodecSettings = videoSpecificCodecSettings;
	}
	
}
