/*
 * Runs content-sharing transfers for chat messages: a lazily created single instance starts
 * AsyncTasks that upload content, fetch thumbnails, download content and delete content through
 * CSManager, then writes the results into the attached-message and message tables. Each transfer
 * is keyed by a record or message id held in currentTasks, so a second request for an id already
 * in flight is dropped. The id is added in the task constructor and removed in onPostExecute.
 * Audio and video transfers write percent progress into a static map, and a copy of it is pushed
 * to registered listeners at most once per 500 ms unless a transfer reaches 100. A thumbnail fetch
 * for image or video content goes on to a full download once the thumbnail is stored.
 */
package com.oblezo.android.pico.contentsharing;

import android.net.Uri;
import android.os.AsyncTask;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CSHandler {
	public static final String TAG = "CSHandler";
	private static CSHandler instance = null;
	/**
	 * Maps message id, cast to int, to percent done. Progress listeners write it, and
	 * clearProgressMap empties it only once every entry has reached 100.
	 */
	private static Map<Integer, Integer> progresses = new HashMap<Integer, Integer>();
	private static final List<CSProgressesChangedListener> progressesChangedListeners = new ArrayList<CSHandler.CSProgressesChangedListener>();
	/**
	 * Ids of transfers in flight. Since the argument is a long, remove(id) boxes it to Long and
	 * calls remove(Object), not the index overload.
	 */
	private List<Long> currentTasks = new ArrayList<Long>();
	/**
	 * Zero means no notification has been sent yet, so the first progressesChanged call is always
	 * due.
	 */
	private static long lastProgressUpdateTime = 0;
	private static final int PROGRESS_UPDATE_INTERVAL = 500;
	/**
	 * Set when a listener reports 0 percent and handed to listeners with the next notification. It
	 * is reset at the end of every progressesChanged call, throttled ones included.
	 */
	static boolean newProgress;

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static CSHandler getInstanec() {
		if (instance == null) {
			instance = new CSHandler();
		}
		return instance;
	}

	private CSHandler() {

	}

	public static void registerProgressesChangedListener(
			CSProgressesChangedListener progressesChangedListener) {
		progressesChangedListeners.add(progressesChangedListener);
	}

	public static void unregisterProgressesChangedListener(
			CSProgressesChangedListener progressesChangedListener) {
		progressesChangedListeners.remove(progressesChangedListener);
	}

	/**
	 * Throttles notifications by time. If the last update was at 1000 ms, a call at 1300 gives a
	 * gap of 300, which is under 500, so listeners hear it only if force is set, and the timestamp
	 * stays 1000. A call at 1600 is due and moves the timestamp to 1600.
	 */
	private static void progressesChanged(boolean force) {
		boolean isUpdateDue = true;
		long currentTime = System.currentTimeMillis();
		if (lastProgressUpdateTime != 0
				&& currentTime - lastProgressUpdateTime < PROGRESS_UPDATE_INTERVAL) {
			isUpdateDue = false;
		} else {
			lastProgressUpdateTime = currentTime;
		}
		if (force || isUpdateDue) {
			Set<Integer> keys;
			// Listeners get a snapshot copy, so later puts into progresses do not change the map
			// they were given.
			Map<Integer, Integer> newProgressMap = new HashMap<Integer, Integer>();
			keys = progresses.keySet();
			for (int curKey : keys) {
				newProgressMap.put(curKey, progresses.get(curKey));
			}
			for (CSProgressesChangedListener curListener : progressesChangedListeners) {
				curListener.onChange(newProgressMap, newProgress);
			}
		}
		newProgress = false;
	}

	/**
	 * An empty map counts as all completed. A single entry below 100, such as 40, keeps every
	 * entry in place.
	 */
	public static void clearProgressMap() {
		boolean allAreCompleted = true;
		for (int progress : progresses.values()) {
			if (progress < 100)
				allAreCompleted = false;
		}
		if (allAreCompleted)
			progresses.clear();
	}

	public void uploadContent(String filePath, String jid,
			boolean isJidGroupChat, String chatMsg, long recordId,
			ContentType contentType) {
		uploadContent(filePath, jid, isJidGroupChat, chatMsg, recordId,
				contentType, null);
	}

	/**
	 * originalPath is stored as the task's description, which becomes the message description only
	 * for LOCATION content.
	 */
	public void uploadContent(String filePath, String jid,
			boolean isJidGroupChat, String chatMsg, long recordId,
			ContentType contentType, String originalPath) {
		if (currentTasks.contains(recordId))
			return;
		new UploadTask(filePath, originalPath, contentType, null, jid,
				isJidGroupChat, chatMsg, recordId).execute();
	}

	/**
	 * Images and videos fetch a thumbnail first, and that fetch may start the download itself.
	 * Other types download straight away because canDownloadContent returns true.
	 */
	public void getTunmnail(ContentSharingMessage.ContentSharingMessageDetails csDetails, long messageID,
			String conversationId) {
		if (currentTasks.contains(messageID))
			return;
		ContentType description = csDetails.getDescription();
		if (description == ContentType.IMAGE
				|| description == ContentType.VIDEO
				|| description == ContentType.VIDEO_RECORDING) {
			new GetThumbnail(csDetails, messageID, conversationId).execute();
		} else {
			if (canDownloadContent()) {
				getInstanec().getContent(csDetails, messageID, conversationId);
			}
		}
	}

	/**
	 * The destination path is chosen by CSUtils.getPath from the content type before the task
	 * starts.
	 */
	public void getContent(ContentSharingMessage.ContentSharingMessageDetails csDetails, long messageID,
			String conversationId) {
		if (currentTasks.contains(messageID))
			return;
		String path = CSUtils.getPath(AndroidAdapter.getContext(),
				csDetails.getDescription(), false);
		new GetContent(csDetails, path, messageID, conversationId).execute();
	}

	public void deleteContent(String contentID, String accessToken) {
		new DeleteContent(contentID, accessToken).execute();
	}

	private class UploadTask extends AsyncTask<Void, Void, Void> {
		private String filePath, description, format, jid, msg;
		private boolean isGroup;
		private ContentType type;
		private ContentSharingMessage.ContentSharingMessageDetails details;
		private int status = -1;
		private long recordId = -1;

		public UploadTask(String filePath, String description,
				ContentType type, String format, String jid, boolean isGroup,
				String msg, long recordId) {
			this.filePath = filePath;
			this.description = description;
			this.type = type;
			this.format = format;
			this.jid = jid;
			this.isGroup = isGroup;
			this.msg = msg;
			this.recordId = recordId;
			// The id is registered on the calling thread at construction, so a repeat
			// uploadContent call for the same id is rejected even before this task runs.
			if (!currentTasks.contains(recordId))
				currentTasks.add(recordId);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The message is sent on a new thread, and only when the upload returned HTTP 200 and
			// the details received an access token. If doInBackground threw, status stays -1 and
			// nothing is sent.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (status == HttpURLConnection.HTTP_OK && details.getAccessToken() != null) {
						details.recordId = recordId;
						XMPPAttachedMessageTable.getInstance().setAccessToken(
								recordId, details.getAccessToken());
						XMPPAdapter.getInstance().sendMessage(jid, msg,
								isGroup, details);
					}
				}
			}).start();
			// The id is released right away, without waiting for the send thread, so a new upload
			// for the same record can start while the send is still running.
			currentTasks.remove(recordId);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				details = new ContentSharingMessage.ContentSharingMessageDetails();
				status = CSManager.getInstanec().uploadContent(filePath, null,
						type.getCSType(), null, details,
						getProgressListener(type, recordId));
				// For LOCATION the uploaded file is deleted and the description string
				// (originalPath) is kept. Other types store the ContentType itself as the
				// description.
				if (type == ContentType.LOCATION) {
					new File(filePath).delete();
					details.setDescription(description);
				} else {
					details.setDescription(type);
				}
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}
	}

	private class GetContent extends AsyncTask<Void, Void, Void> {

		private ContentSharingMessage.ContentSharingMessageDetails cs;
		private long messageId;
		private String des, conversationId;
		private CSThumbnailHolder th;
		private int status = -1;

		public GetContent(ContentSharingMessage.ContentSharingMessageDetails cs, String des, long messageId,
				String conversationId) {
			this.cs = cs;
			this.messageId = messageId;
			this.des = des;
			this.conversationId = conversationId;
			if (!currentTasks.contains(messageId))
				currentTasks.add(messageId);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			currentTasks.remove(messageId);
			// A failed download deletes a location message. Other content types keep their message
			// after a failure.
			if (status == HttpURLConnection.HTTP_OK) {
				// A location stores the thumbnail bytes from the holder and the coordinates at
				// indices 0 and 1. Other types register the downloaded file's Uri and ask for a
				// size-64 thumbnail when none is stored.
				if (cs.getDescription() == ContentType.LOCATION) {
					XMPPAttachedMessageTable.getInstance().setThumbnail(
							messageId, th.thumbnail);
					double[] d = cs.getLocation();
					CSUtils.setLocationInfo(messageId, d[0], d[1]);
				} else {
					Uri uri = CSUtils.getUriByFile(AndroidAdapter.getContext(),
							des, cs.getDescription());
					XMPPAttachedMessageTable.getInstance().setContent(
							messageId, uri);
					CSUtils.setExtraInfo(AndroidAdapter.getContext(),
							cs.getDescription(), messageId, uri);
					byte[] b = XMPPAttachedMessageTable.getInstance()
							.getThumbnail(messageId);
					if (b == null || b.length == 0) {
						CSUtils.getImageThumbnail(uri, 64);
					}
				}
				// The photo refresh flag is set before the message list is told about the change.
				XMPPConversationActivity.refreshPhotos = true;
				XMPPAdapter.getInstance().getMessageList()
						.messageListChanged(conversationId);
			} else {
				if (cs.getDescription() == ContentType.LOCATION)
					XMPPMessagesTable.getInstance().deleteMessage(messageId);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The holder exists only for LOCATION, so null is passed to CSManager.getContent
				// for every other type.
				if (cs.getDescription() == ContentType.LOCATION) {
					th = new CSThumbnailHolder();
				}
				status = CSManager.getInstanec().getContent(
						cs.getAccessToken(),
						cs.getContentId(),
						des,
						getProgressListener(cs.getDescription(), messageId),
						th);
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}
	}

	private class GetThumbnail extends AsyncTask<Void, Void, Void> {

		private ContentSharingMessage.ContentSharingMessageDetails cs;
		private long messageId;
		private CSThumbnailHolder th;
		private int status = -1;
		private String conversationId;

		public GetThumbnail(ContentSharingMessage.ContentSharingMessageDetails cs, long messageId,
				String conversationId) {
			this.messageId = messageId;
			this.cs = cs;
			th = new CSThumbnailHolder();
			this.conversationId = conversationId;
			if (!currentTasks.contains(messageId))
				currentTasks.add(messageId);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The id must be removed before getContent is called below. Otherwise getContent would
			// find it in currentTasks and return without downloading.
			currentTasks.remove(messageId);
			super.onPostExecute(result);
			// Success is judged by whether thumbnail bytes exist, not by status.
			if (th.thumbnail != null) {

				// Only VIDEO, not VIDEO_RECORDING, goes through this step. The bytes are written
				// to a temporary image path and registered as an image Uri, then replaced by the
				// fixVideoThumbnail result, and the temporary file is deleted. A write IOException
				// is ignored.
				if (cs.getDescription() == ContentType.VIDEO) {

					String pathImage = CSUtils.getPath(
							AndroidAdapter.getContext(), ContentType.IMAGE,
							false);
					File f = new File(pathImage);
					try {
						FileOutputStream outputStream = new FileOutputStream(
								pathImage);
						outputStream.write(th.thumbnail);
						outputStream.close();
					} catch (IOException e) {
					}

					Uri uri = CSUtils.getUriByFile(
							AndroidAdapter.getContext(), f, ContentType.IMAGE);

					CSUtils.setExtraInfo(AndroidAdapter.getContext(),
							ContentType.IMAGE, messageId, uri);
					th.thumbnail = CSUtils.fixVideoThumbnail(
							AndroidAdapter.getContext(), uri);
					f.delete();

				}

				XMPPAttachedMessageTable.getInstance().setThumbnail(messageId,
						th.thumbnail);
				XMPPAdapter.getInstance().getMessageList()
						.messageListChanged(conversationId);

				if (canDownloadContent()) {
					getInstanec().getContent(cs, messageId, conversationId);
				}

			} else {
				// With no thumbnail, the message is deleted and the list is refreshed.
				Log.d("aaa", "no thumbnail. removing message");
				XMPPMessagesTable.getInstance().deleteMessage(messageId);
				XMPPAdapter.getInstance().getMessageList()
						.messageListChanged(conversationId);
			}
		}

		@Override
		protected Void doInBackground(Void... args0) {
			try {
				// A thumbnail already stored in the table counts as HTTP 200 and skips the network
				// call.
				th.thumbnail = XMPPAttachedMessageTable.getInstance()
						.getThumbnail(messageId);
				if (th.thumbnail != null) {
					status = HttpURLConnection.HTTP_OK;
				} else {
					status = CSManager.getInstanec().getThumbnail(
							cs.getAccessToken(), cs.getContentId(), th);
				}

			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}
	}

	/**
	 * Fire and forget: onPostExecute adds nothing to the superclass, so a failure shows only as a
	 * logged exception.
	 */
	private class DeleteContent extends AsyncTask<Void, Void, Void> {

		private String accessToken, contentId;
		private int status = -1;

		public DeleteContent(String contentId, String accessToken) {
			this.contentId = contentId;
			this.accessToken = accessToken;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				status = CSManager.getInstanec().deleteContent(accessToken,
						contentId);
			} catch (Throwable e) {
				Log.e(TAG, "CSHandler error", e);
			}
			return null;
		}
	}

	/**
	 * Receives the id-to-percent snapshot and whether some transfer has reported 0 percent since
	 * the last notification.
	 */
	public interface CSProgressesChangedListener {
		public void onChange(Map<Integer, Integer> progressesListener,
				boolean newProgress);
	}

	// returns a progress listener for audio and video content, null otherwise
	private MultipartUtility.ProgressListener getProgressListener(
			ContentType contentType, long messageID) {

		// Returns null for any type other than AUDIO, VIDEO and VIDEO_RECORDING.
		MultipartUtility.ProgressListener progressListener = null;
		if (contentType == ContentType.AUDIO
				|| contentType == ContentType.VIDEO
				|| contentType == ContentType.VIDEO_RECORDING) {
			progressListener = new MultipartUtility.ProgressListener() {

				@Override
				public void transferred(long transfered, long total) {
					// Float math truncated to int: 250 of 1000 gives 25, and 999 of 1000 gives
					// 99.9, truncated to 99, so 100 appears only when transferred equals total. A
					// total of 0 with 0 transferred gives NaN, which casts to 0.
					int progress = (int) (1.0f * transfered / total * 100);
					if (progress == 0)
						newProgress = true;
					progresses.put((int) messageID, progress);
					boolean isLastProgress = progress == 100;
					// Reaching 100 forces a notification inside the throttle window, so the final
					// state is always delivered.
					progressesChanged(isLastProgress);
				}
			};
		}
		return progressListener;
	}

	/**
	 * Always true, so every thumbnail success and every non-thumbnail type goes on to a download.
	 */
	private boolean canDownloadContent() {
		return true;
	}

}
