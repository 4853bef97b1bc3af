/*
 * Loads thumbnails for shared content items into ImageViews. Cached drawables, held by soft
 * reference, are served on the main thread, and missing ones are decoded on a background
 * HandlerThread. loadPhoto tries the cache first. On a miss it paints a placeholder, records the
 * view in mPendingRequests and posts a coalesced request to the main-thread handler, which starts
 * the loader thread on demand. The loader claims NEEDED entries, decodes them from the content URI
 * or the embedded thumbnail bytes, and stores LOADED holders. It then posts back so
 * processLoadedImages can rebind the pending views. pause blocks new passes and result handling,
 * and resume restarts them when requests are waiting.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CSPhotoLoader implements Handler.Callback {

	/**
	 * Per-object cache entry. Its state moves from NEEDED to LOADING when the loader thread claims
	 * it, then to LOADED once cacheBitmap replaces it. bitmapRef stays null when nothing could be
	 * decoded.
	 */
	public static class BitmapHolder {
		public static final int NEEDED = 0;
		public static final int LOADING = 1;
		public static final int LOADED = 2;

		public int state;
		public SoftReference<Drawable> bitmapRef;

	}

	public static interface PhotoLoader {
		public Cursor loadPhoto(Context context, ArrayList<String> ids,
				String phoneOrEmail, HashMap<String, List<String>> mapsLavels);
	}

	protected BitmapFactory.Options mPhoneBitmapOptions;
	protected boolean mLoadingRequested;
	protected boolean mPaused;
	private static CSPhotoLoader instance;

	protected final Context mContext;
	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;
	private static final int MESSAGE_PHOTOS_RELOADED = 3;

	protected LoaderThread mLoaderThread;
	protected final ConcurrentHashMap<CSObject, BitmapHolder> mBitmapCache = new ConcurrentHashMap<CSObject, BitmapHolder>();
	/**
	 * Keyed by view, so binding a reused view to a new object replaces that view's earlier request
	 * instead of adding a second one.
	 */
	protected final ConcurrentHashMap<ImageView, CSObject> mPendingRequests = new ConcurrentHashMap<ImageView, CSObject>();
	private final Handler mMainThreadHandler = new Handler(this);
	private static final String LOADER_THREAD_NAME = "ContactPhotoLoader";

	public static synchronized CSPhotoLoader getInstance() {
		return instance;
	}

	/**
	 * Records itself as the shared instance, so getInstance returns the most recently constructed
	 * loader until stop clears it.
	 */
	public CSPhotoLoader(Context context) {
		mContext = context;
		instance = this;
		mPhoneBitmapOptions = new BitmapFactory.Options();

		mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mPhoneBitmapOptions.inScaled = false;
	}

	public void loadPhoto(ImageView imageView, CSObject csObject) {
		if (loadCachedPhoto(imageView, csObject)) {
			mPendingRequests.remove(imageView);
		} else {
			mPendingRequests.put(imageView, csObject);
			if (!mPaused) {
				requestLoading();
			}
		}

	}

	/**
	 * Returns true only for a LOADED entry that either has no bitmap (the thumbnail or default
	 * resource is shown) or whose soft reference still holds the drawable. In every other case it
	 * shows the placeholder and sets the holder to NEEDED, which also resets a LOADING holder so
	 * the next loader pass claims it again.
	 */
	private boolean loadCachedPhoto(ImageView view, CSObject csObject) {
		BitmapHolder holder = mBitmapCache.get(csObject);
		if (holder == null) {
			holder = new BitmapHolder();
			mBitmapCache.put(csObject, holder);
		} else if (holder.state == BitmapHolder.LOADED) {
			if (holder.bitmapRef == null) {
				Drawable d = getThimbNail(csObject);
				if (d != null) {
					view.setBackground(d);
				} else {
					view.setBackgroundResource(csObject.defaultResourceId);
					view.setImageResource(R.drawable.transparent);
				}
				return true;
			} else {
				Drawable cachedPhoto = holder.bitmapRef.get();
				if (cachedPhoto != null) {
					view.setBackground(cachedPhoto);
					view.setImageDrawable(null);
					return true;
				} else {
					// The collector has cleared the soft reference. Dropping it lets control fall
					// through to the placeholder and a NEEDED state, which triggers a reload.
					holder.bitmapRef = null;
				}
			}
		}
		Drawable d = getThimbNail(csObject);
		if (d != null) {
			view.setBackground(d);
		} else {
			view.setBackgroundResource(csObject.defaultResourceId);
			view.setImageResource(R.drawable.transparent);
		}
		holder.state = BitmapHolder.NEEDED;
		return false;
	}

	/**
	 * Pauses first, so cacheBitmap and PHOTOS_LOADED handling stop. It then quits the thread and
	 * empties both maps. Afterwards the loader stays paused, so new loadPhoto calls only queue
	 * until resume.
	 */
	public void stop() {
		pause();
		if (mLoaderThread != null) {
			mLoaderThread.interrupt();
			mLoaderThread.quit();
			mLoaderThread = null;
		}

		Set<ImageView> all_objects = mPendingRequests.keySet();
		Iterator<ImageView> iter = all_objects.iterator();

		while (iter.hasNext()) {
			ImageView img = iter.next();
			Drawable drawable = img.getDrawable();
			if (drawable != null) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
		mPendingRequests.clear();
		mBitmapCache.clear();
		instance = null;
	}

	public void clear() {
		mPendingRequests.clear();
		mBitmapCache.clear();
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * The flag coalesces calls: however many arrive before the main-thread handler runs, only one
	 * MESSAGE_REQUEST_LOADING is queued.
	 */
	protected void requestLoading() {
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING: {
			// Cleared before the work starts, so a request made after this point queues a fresh
			// message.
			mLoadingRequested = false;
			if (!mPaused) {
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}

				mLoaderThread.requestLoading();
			}
			return true;
		}

		// Consumed with no action.
		case MESSAGE_PHOTOS_RELOADED:
			return true;
		case MESSAGE_PHOTOS_LOADED: {

			if (!mPaused) {
				processLoadedImages();
			}
			return true;
		}
		}
		return false;
	}

	/**
	 * Runs on the main thread after each loader pass. Views whose entry is now usable are dropped
	 * through the iterator. The rest are reset to NEEDED by loadCachedPhoto, and another pass is
	 * requested, so passes repeat until the pending map is empty.
	 */
	private void processLoadedImages() {
		Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext()) {
			ImageView view = iterator.next();
			CSObject csObject = mPendingRequests.get(view);
			boolean loaded = loadCachedPhoto(view, csObject);
			if (loaded) {
				iterator.remove();
			}
		}

		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	/**
	 * Always stores a new LOADED holder, even for a null drawable. That marks the object as
	 * settled, so loadCachedPhoto shows its thumbnail rather than retrying. Nothing is stored
	 * while paused.
	 */
	private void cacheBitmap(CSObject csObject, Drawable bitmap) {
		if (mPaused) {
			return;
		}
		BitmapHolder holder = new BitmapHolder();
		holder.state = BitmapHolder.LOADED;
		if (bitmap != null) {
			try {
				holder.bitmapRef = new SoftReference<Drawable>(bitmap);
			} catch (java.lang.OutOfMemoryError e) {
			}
		}

		mBitmapCache.put(csObject, holder);
	}

	/**
	 * Runs on the loader thread. It claims each pending object whose holder is NEEDED by switching
	 * it to LOADING, so an object bound to several views is queued once.
	 */
	private void obtainPhotoIdsToLoad(ArrayList<CSObject> photoIds) {
		photoIds.clear();

		final Collection<CSObject> csObjects = mPendingRequests.values();
		for (CSObject csObject : csObjects) {
			if (csObject != null) {
				final BitmapHolder holder = mBitmapCache.get(csObject);
				if (holder != null && holder.state == BitmapHolder.NEEDED) {
					holder.state = BitmapHolder.LOADING;
					photoIds.add(csObject);
				}
			}
		}
	}

	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private final ArrayList<CSObject> mPhotoIds = new ArrayList<CSObject>();
		private Handler mLoaderThreadHandler;

		public LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		public void requestLoading() {
			if (mLoaderThreadHandler == null) {
				// getLooper waits until the started thread's looper exists, which is why the
				// handler is created lazily on first use.
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// An OutOfMemoryError while decoding is swallowed, and in that case no PHOTOS_LOADED
			// message is posted.
			try {
				loadPhotosFromDatabase();
				mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			} catch (java.lang.OutOfMemoryError e) {
			}
			return true;
		}

		private void loadPhotosFromDatabase() {
			obtainPhotoIdsToLoad(mPhotoIds);
			// Walks backwards so that remove(cnt) shifts only entries that were already visited.
			for (int cnt = mPhotoIds.size() - 1; cnt >= 0; --cnt) {
				CSObject csObject = mPhotoIds.get(cnt);
				Drawable bitmap = null;
				if (CSUtils.isUriExists(csObject.getContentURI(), csObject.type)) {
					InputStream inputStream = null;
					try {
						inputStream = mContext.getContentResolver()
								.openInputStream(csObject.getContentURI());
						Bitmap temp = BitmapFactory.decodeStream(inputStream);
						if (temp != null) {
							bitmap = new BitmapDrawable(AndroidAdapter.getContext().getResources(),
									fixCropDrawable(temp));
						}

					} catch (FileNotFoundException e) {
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (java.io.IOException e) {
							}
						}
					}
					// Cached even when the stream was missing or undecodable, which leaves a
					// LOADED holder with no bitmap.
					cacheBitmap(csObject, bitmap);
					mPhotoIds.remove(cnt);
				} else {
					// Without a reachable URI the embedded thumbnail bytes are decoded instead. An
					// object that has neither stays in mPhotoIds.
					byte[] real = csObject.getThumbnail();
					if (real != null) {
						Bitmap temp = BitmapFactory.decodeByteArray(real, 0, real.length);
						bitmap = new BitmapDrawable(mContext.getResources(), temp);
						cacheBitmap(csObject, bitmap);
						mPhotoIds.remove(cnt);
					}
				}

			}

			// The objects still listed had no URI and no thumbnail bytes. They are settled as
			// LOADED with no bitmap so their views stop requesting them.
			for (int i = 0, count = mPhotoIds.size(); i < count; i++) {
				CSObject csObject = mPhotoIds.get(i);
				cacheBitmap(csObject, null);
			}
		}

	}

	/**
	 * Decodes the embedded thumbnail for non-location objects. For LOCATION, for missing bytes, or
	 * when decoding throws, it returns the location_thumbnail resource instead.
	 */
	private Drawable getThimbNail(CSObject csObject) {
		if (csObject.type != ContentType.LOCATION) {
			byte[] real = csObject.getThumbnail();
			if (null != real) {
				try {
					Bitmap temp = BitmapFactory.decodeByteArray(real, 0, real.length);
					return new BitmapDrawable(mContext.getResources(), temp);
				} catch (Throwable e) {
				}
			}
		}
		return AndroidAdapter.getContext().getResources().getDrawable(R.drawable.location_thumbnail);
	}

	/**
	 * Center-crops to at most IMAGE_STANDARD_SIZE wide and no taller than wide. For example, a
	 * 400x600 source with a limit of at least 400 keeps width 400, cuts height to 400, and gets
	 * offsets x=200-200=0 and y=300-200=100: the middle square. A 600x400 source with a limit of
	 * at least 600 is returned uncropped.
	 */
	private Bitmap fixCropDrawable(Bitmap src) {
		int height = src.getHeight();
		int width = src.getWidth();
		if (width > CSUtils.IMAGE_STANDARD_SIZE) {
			width = CSUtils.IMAGE_STANDARD_SIZE;
		}
		if (height > width) {
			height = width;
		}
		int xOffset = src.getWidth() / 2 - width / 2;
		int yOffset = src.getHeight() / 2 - height / 2;
		return Bitmap.createBitmap(src, xOffset, yOffset, width, height);
	}

}
