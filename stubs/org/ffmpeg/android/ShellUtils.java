package org.ffmpeg.android;

/**
 * STAND-IN for the ffmpeg wrapper's shell helpers (not part of this build): only the callback
 * through which a run reports its output lines and exit value.
 */
public class ShellUtils {

	public interface ShellCallback {
		void shellOut(String shellLine);

		void processComplete(int exitValue);
	}
}
