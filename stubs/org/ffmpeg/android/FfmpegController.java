package org.ffmpeg.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * STAND-IN for the ffmpeg wrapper that runs the bundled ffmpeg binary (neither is part of this
 * build). With no binary to run, every command ends as a shell does for a missing program: one
 * output line saying so and exit value 127; no file is written. The application then keeps the
 * original video and makes no thumbnail.
 */
public class FfmpegController {

	/** Exit value of a shell for a command it cannot find. */
	private static final int COMMAND_NOT_FOUND = 127;

	private final File workDir;

	/**
	 * The wrapper unpacks its binary into workDir; the folder must exist or be creatable.
	 */
	public FfmpegController(Context context, File workDir) throws IOException {
		if (!workDir.isDirectory() && !workDir.mkdirs())
			throw new IOException("Cannot create " + workDir);
		this.workDir = workDir;
	}

	public void processVideo(Clip in, Clip out, boolean enableExperimental, ShellUtils.ShellCallback callback) throws Exception {
		notFound(callback);
	}

	public void makeThumbnail(String videoPath, String outputPath, ShellUtils.ShellCallback callback) throws Exception {
		notFound(callback);
	}

	private void notFound(ShellUtils.ShellCallback callback) {
		callback.shellOut(new File(workDir, "ffmpeg").getPath() + ": not found");
		callback.processComplete(COMMAND_NOT_FOUND);
	}
}
