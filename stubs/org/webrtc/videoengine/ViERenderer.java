package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

/**
 * STAND-IN for the video engine's renderer factory (the engine is not part of this build). It
 * makes the plain views the application places in its layouts; nothing is drawn into them.
 */
public class ViERenderer {

	/**
	 * The view the local camera preview is shown in.
	 */
	public static SurfaceView CreateLocalRenderer(Context context) {
		return new SurfaceView(context);
	}

	/**
	 * A view for a remote stream; useOpenGLES2 chooses the GL renderer on a device, which this
	 * stand-in does not have, so it gives a plain view either way.
	 */
	public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
		return new SurfaceView(context);
	}
}
