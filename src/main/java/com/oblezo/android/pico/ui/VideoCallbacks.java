/*
 * Keeps a static list of video state listeners and passes each videoStateChanged flag to all of
 * them in registration order.
 */
package com.oblezo.android.pico.ui;

import java.util.ArrayList;
import java.util.List;

public class VideoCallbacks {
	public static interface VideoStateListener {
		public void onChange(boolean isVideo);
	}
	
	private static final List<VideoStateListener> videoChangedListeners = new ArrayList<>();
	
	public static void registerVideoChangedListener(VideoStateListener listener) {
		videoChangedListeners.add(listener);
	}
	
	public static void unregisterVideoChangedListener(VideoStateListener listener) {
		videoChangedListeners.remove(listener);
	}

	public static void videoStateChanged(boolean video) {
	   // Listeners must not register or unregister from inside onChange, or the for-each iterator
	   // throws ConcurrentModificationException.
	   for (VideoStateListener callback : videoChangedListeners) 
	      callback.onChange(video);
	}
}
