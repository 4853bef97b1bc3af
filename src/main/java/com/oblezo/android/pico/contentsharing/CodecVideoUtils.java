/*
 * Drives the FFmpeg controller to transcode a video for sending and to extract a thumbnail frame
 * from it. Each instance adds itself to the static objects list on construction and leaves it in
 * remove, which encode calls on completion or failure. isMessageEncoding scans that list to tell
 * whether a message's video is still in progress. When encoding completes, encode stores the
 * resulting URI on the attached-message row, uploads the file and refreshes the message list.
 * makeThumbnail reports its resized image URI through thumbnailCallBack.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ffmpeg.android.Clip;
import org.ffmpeg.android.FfmpegController;
import org.ffmpeg.android.ShellUtils;

public class CodecVideoUtils
{

	/**
	 * Registry of in-progress instances. Entries are added only by the constructor and removed
	 * only by remove.
	 */
	public static List<CodecVideoUtils> objects = new ArrayList<CodecVideoUtils>();

	public CodecVideoUtils()
	{
		objects.add(this);
	}

	public final String TAG = "CodecVideoUtils";
	public long messageId = -1;
	public Uri videoUri;
	public Uri videoThumbnail;
	public String jid = null;
	public boolean isGroup = false;
	public String msg = null;

	/**
	 * Clears messageId, jid, isGroup and msg at the start. processComplete reads these fields
	 * whenever it runs, and if messageId is still -1 it skips the table update and the upload.
	 */
	public void encode(final String input, final String output, int rotation)
	{
		initXmppParams();
		final Context context = AndroidAdapter.getContext();
		final Clip in = new Clip(input);
		File cacheDir = context.getCacheDir();
		final Clip out = new Clip(output);
		// Output settings: 20 fps, 640x352, H.264 in an MP4 container, with the audio stream
		// copied unchanged.
		out.videoFps = "20";
		out.width = 640;
		out.height = 352;
		out.videoCodec = "libx264";
		out.format = "mp4";
		out.audioCodec = "copy";
		try
		{
			final long startTime = System.currentTimeMillis();
			final FfmpegController ffmpegController;
			ffmpegController = new FfmpegController(context, cacheDir);
			ffmpegController.processVideo(in, out, false, new ShellUtils.ShellCallback()
			{
				@Override
				public void shellOut(String msg)
				{
					Log.d(TAG, ((System.currentTimeMillis() - startTime) / 1000) + ", SEC, " + "Message Id: " + messageId + ", MIX> " + msg);
				}

				@Override
				public void processComplete(int exitValue)
				{
					// Falls back to the original input when ffmpeg exits non-zero or leaves no
					// output file, so a failed encode still stores and sends the unencoded video.
					String path = input;
					if (exitValue != 0)
					{
						Log.d(TAG, "Compilation error. FFmpeg failed");
					} else
					{
						if (new File(output).exists())
						{
							Log.d(TAG, "FFmpeg Success Video");
							path = output;
						} else
						{
							Log.d(TAG, "Compilation error. FFmpeg failed, no file");
						}
					}

					videoUri = CSUtils.getUriByFile(context, path, ContentType.VIDEO);
					if (messageId != -1)
					{
						XMPPAttachedMessageTable.getInstance().setContent(messageId, videoUri);
						CSUtils.setExtraInfo(context, ContentType.VIDEO, messageId, videoUri);
						// The upload is given path, which is the input when encoding did not
						// produce an output file.
						CSHandler.getInstanec().uploadContent(path, jid, isGroup, msg, messageId, ContentType.VIDEO);
						XMPPAdapter.getInstance().getMessageList().messageListChanged(jid, true);
					}
					// Deregisters this instance so isMessageEncoding stops reporting its message,
					// and fires the shared encodingCallBack.
					CodecVideoUtils.this.remove();
				}

			});
		} catch (Exception e)
		{
			// A failure to start ffmpeg also deregisters the instance, with no table update or
			// upload.
			this.remove();
		}
	}

	public void makeThumbnail(final String input, final String output, final int rotation)
	{
		// Cleared first so that a failed run hands null to thumbnailCallBack.
		videoThumbnail = null;
		final Context context = AndroidAdapter.getContext();
		File cacheDir = context.getCacheDir();
		try
		{
			final FfmpegController ffmpegController;
			ffmpegController = new FfmpegController(context, cacheDir);
			try
			{
				ffmpegController.makeThumbnail(input, output, new ShellUtils.ShellCallback()
				{
					@Override
					public void shellOut(String msg)
					{
						Log.d(TAG, " MIX> " + msg);
					}

					@Override
					public void processComplete(int exitValue)
					{
						if (exitValue != 0)
						{
							Log.d(TAG, "Compilation error. FFmpeg failed");
						} else
						{
							if (new File(output).exists())
							{
								Log.d(TAG, "FFmpeg Success Thumnail");
								Uri rawUri = CSUtils.getUriByFile(context, output, ContentType.IMAGE);
								Log.d(TAG, "resizeImageUri");
								// The extracted frame's URI is passed, together with the rotation
								// argument, to resizeImageUri.
								videoThumbnail = CSUtils.resizeImageUri(context, rawUri, false, true, rotation);
								Log.d(TAG, "finish()");
							} else
							{
								Log.d(TAG, "Compilation error. FFmpeg failed, no file");
							}
						}
						if (thumbnailCallBack != null)
						{
							thumbnailCallBack.onCreate(videoThumbnail);
						}
					}

				});
			} catch (Exception e)

			{
			}
		} catch (IOException e1)
		{
		}

	}

	private void initXmppParams()
	{
		messageId = -1;
		videoUri = null;
		jid = null;
		isGroup = false;
		msg = null;
	}

	public void remove()
	{
		this.objects.remove(this);
		if (this.encodingCallBack != null)
		{
			encodingCallBack.onFinish();
		}
	}

	/**
	 * True while any registered instance carries this message id. Since encode resets messageId to
	 * -1, the id counts only once it has been assigned.
	 */
	public static boolean isMessageEncoding(long rawId)
	{
		for (CodecVideoUtils object : objects)
		{
			if (object.messageId == rawId)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Static, so one listener is notified whenever any instance finishes.
	 */
	public static EncodingCallBack encodingCallBack;

	public static interface EncodingCallBack
	{
		public void onFinish();
	}
	
	public ThumbnailCallBack thumbnailCallBack;
	public interface ThumbnailCallBack
	{
		public void onCreate(Uri uri);
	}

}
