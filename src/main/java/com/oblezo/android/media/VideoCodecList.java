/*
 * Holds the list of VideoCodec objects and persists it as JSON through Prefs2 under
 * VIDEO_CODEC_LIST. getInstance reloads from preferences on every call and replaces the static
 * instance. When nothing is stored, or the stored object has no list, it builds a default list
 * from the supported-codec resource and saves it. saveCodecs replaces the list on that shared
 * instance and writes it back.
 */
package com.oblezo.android.media;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecUtils;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.ArrayList;
import java.util.List;

public class VideoCodecList	{
	
	private static final String TAG = "VideoCodecList";
	
	static private VideoCodecList instance;
	
	/**
	 * Because each call re-reads preferences, later callers see changes to an earlier returned
	 * object only after saveCodecs has persisted them.
	 */
	public static VideoCodecList getInstance()	{
		instance = (VideoCodecList) Prefs2.getClassJson(Prefs2.PEF.VIDEO_CODEC_LIST);
		
		if (instance == null)	{
			Log.d(TAG, "Instance null");
			instance = new VideoCodecList();
		}
		
		if (instance.codecList == null)	{
			Log.d(TAG, "Instance codecList null");
			instance.setCodecList(instance.getAvailableCodecs());
			
			Prefs2.setClassJson(Prefs2.PEF.VIDEO_CODEC_LIST, instance);
		}
		
		return instance;
	}
	
	private ArrayList<VideoCodec> codecList;
	
	public VideoCodecList() {
	}
	
	/**
	 * Built lazily, once per object. valueOf throws IllegalArgumentException if a resource mime
	 * string does not exactly match a CODEC_MIME constant. Each codec starts at MEDIUM.
	 */
	public ArrayList<VideoCodec> getAvailableCodecs()	{
		if (codecList == null)	{
			Log.d(TAG, "getAvailableCodecs codecList null");
			codecList = new ArrayList<VideoCodec>();
			
			List<SupportedCodec> supportedCodecList = CodecUtils.parseSupportedCodecList(R.array.supported_video_codec_list);
			for (SupportedCodec sc : supportedCodecList) {
				String mimeStr = sc.getMime();
				VideoCodec.CODEC_MIME codecIndex = VideoCodec.CODEC_MIME.valueOf(mimeStr);
				Log.d(TAG, "Getting codecs for mime: " + codecIndex);
				VideoCodec videoCodec = new VideoCodec(codecIndex, VideoCodec.CODEC_RESOLUTION.MEDIUM);
				codecList.add(videoCodec);				
			}
		}
		return codecList;
	}
	
	/**
	 * Returns a new list of the enabled codecs in list order. It relies on codecList already being
	 * set, as getInstance ensures.
	 */
	public ArrayList<VideoCodec> getEnabledCodecs()	{
		ArrayList<VideoCodec> enabled = new ArrayList<VideoCodec>();

		for (VideoCodec codec : codecList)	{
			if (codec.isEnabled())
				enabled.add(codec);
		}

		return enabled;
	}
	
	public void setCodecList(ArrayList<VideoCodec> list)	{
		instance.codecList = list;
	}
	
	public void saveCodecs(ArrayList<VideoCodec> list)	{
		instance.setCodecList(list);
		
		Prefs2.setClassJson(Prefs2.PEF.VIDEO_CODEC_LIST, instance);
	}
}
