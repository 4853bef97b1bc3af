package org.ffmpeg.android;

/**
 * STAND-IN for the ffmpeg wrapper's media clip description (the ffmpeg binary and its wrapper are
 * not part of this build): a file path and the output settings the application asks for.
 */
public class Clip {

	public String path;
	public String videoFps;
	public int width;
	public int height;
	public String videoCodec;
	public String format;
	public String audioCodec;

	public Clip(String path) {
		this.path = path;
	}
}
