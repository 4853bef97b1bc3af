package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.ImageView;

import com.oblezo.mvutil.Log;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads contact photos for list rows on a background HandlerThread and applies them to ImageViews
 * on the main thread. Photos are asked for by id and type (the PhotoLoader's directory, e.g.
 * "NATIVE", "SOCIAL", "XMPP", or PhotoKeyHolder.PHONE_NUMBER for a phone number); the loader's
 * cursor gives the photo id in column 0 and the image blob in column 1. Rows without a photo show
 * the default resource.
 */
public class ContactPhotoLoader implements Handler.Callback {

	private static final String TAG = "ContactPhotoLoader";

	/**
	 * Queries the photos of the given ids of one type. For phone numbers the ids are numbers and
	 * the map is filled with photo id to the numbers that have it.
	 */
	public static interface PhotoLoader {
		public Cursor loadPhoto(Context context, ArrayList<String> ids, String type,
				HashMap<String, List<String>> numbers);
	}

	/**
	 * State moves NEEDED to LOADING on the loader thread, then a LOADED holder replaces it. A
	 * LOADED holder with a null bitmapRef means there is no photo.
	 */
	private static class BitmapHolder {
		static final int NEEDED = 0;
		static final int LOADING = 1;
		static final int LOADED = 2;

		int state;
		SoftReference<Bitmap> bitmapRef;
	}

	private static final int MESSAGE_REQUEST_LOADING = 1;
	private static final int MESSAGE_PHOTOS_LOADED = 2;
	private static final String LOADER_THREAD_NAME = "ContactPhotoLoader";

	/** Every live loader, so updateContactPicture reaches all lists. */
	private static final List<ContactPhotoLoader> instances = new CopyOnWriteArrayList<ContactPhotoLoader>();

	private final Context mContext;
	private final int mDefaultResourceId;
	private final PhotoLoader mPhotoLoader;
	private boolean mUseRoundImages;
	private boolean mLoadingRequested;
	private boolean mPaused;
	private LoaderThread mLoaderThread;

	/** Keyed by type and id, e.g. "NATIVE'12". */
	private final ConcurrentHashMap<String, BitmapHolder> mBitmapCache = new ConcurrentHashMap<String, BitmapHolder>();
	private final ConcurrentHashMap<ImageView, PhotoKeyHolder> mPendingRequests = new ConcurrentHashMap<ImageView, PhotoKeyHolder>();
	private final Handler mMainThreadHandler = new Handler(this);

	public ContactPhotoLoader(Context context, int defaultResourceId, PhotoLoader photoLoader) {
		mContext = context;
		mDefaultResourceId = defaultResourceId;
		mPhotoLoader = photoLoader;
		instances.add(this);
	}

	public void setUseRoundImages(boolean useRoundImages) {
		mUseRoundImages = useRoundImages;
	}

	public void loadPhoto(ImageView view, long id) {
		loadPhoto(view, id, PhotoKeyHolder.DEFAULT);
	}

	public void loadPhoto(ImageView view, long id, String type) {
		loadPhoto(view, id, type, mDefaultResourceId);
	}

	public void loadPhoto(ImageView view, long id, String type, int defaultResource) {
		PhotoKeyHolder key = new PhotoKeyHolder(id, type);
		key.mDefaultResourceId = defaultResource == -1 ? mDefaultResourceId : defaultResource;
		// An id of zero or less has no photo.
		if (id <= 0) {
			view.setImageResource(key.mDefaultResourceId);
			mPendingRequests.remove(view);
			return;
		}
		request(view, key);
	}

	public void loadPhotoByPhoneNumber(ImageView view, String phoneNumber) {
		PhotoKeyHolder key = new PhotoKeyHolder(phoneNumber, PhotoKeyHolder.PHONE_NUMBER);
		key.mDefaultResourceId = mDefaultResourceId;
		if (phoneNumber == null || phoneNumber.equals("")) {
			view.setImageResource(mDefaultResourceId);
			mPendingRequests.remove(view);
			return;
		}
		request(view, key);
	}

	/**
	 * Only the latest request per view is kept, so a reused row never gets a stale photo.
	 */
	private void request(ImageView view, PhotoKeyHolder key) {
		if (loadCachedPhoto(view, key)) {
			mPendingRequests.remove(view);
		} else {
			mPendingRequests.put(view, key);
			if (!mPaused) {
				requestLoading();
			}
		}
	}

	private static String cacheKey(String type, String id) {
		return type + "'" + id;
	}

	/**
	 * True when the view got its final image; otherwise it shows the default and marks the key
	 * NEEDED.
	 */
	private boolean loadCachedPhoto(ImageView view, PhotoKeyHolder key) {
		String cacheKey = cacheKey(key.type, key.getIdAsString());
		BitmapHolder holder = mBitmapCache.get(cacheKey);
		if (holder == null) {
			holder = new BitmapHolder();
			mBitmapCache.put(cacheKey, holder);
		} else if (holder.state == BitmapHolder.LOADED) {
			if (holder.bitmapRef == null) {
				view.setImageResource(key.mDefaultResourceId);
				return true;
			}
			Bitmap cached = holder.bitmapRef.get();
			if (cached != null) {
				view.setImageBitmap(cached);
				return true;
			}
			// The soft reference was collected; load it again.
			holder.bitmapRef = null;
		}
		view.setImageResource(key.mDefaultResourceId);
		holder.state = BitmapHolder.NEEDED;
		return false;
	}

	/**
	 * Drops the cached photo of this id in every loader, so the next request loads it again.
	 */
	public static void updateContactPicture(long id) {
		String suffix = "'" + id;
		for (ContactPhotoLoader loader : instances) {
			Iterator<String> it = loader.mBitmapCache.keySet().iterator();
			while (it.hasNext()) {
				if (it.next().endsWith(suffix)) {
					it.remove();
				}
			}
		}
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

	public void stop() {
		pause();
		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		mPendingRequests.clear();
		mBitmapCache.clear();
		instances.remove(this);
	}

	private void requestLoading() {
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_REQUEST_LOADING:
			mLoadingRequested = false;
			if (!mPaused) {
				if (mLoaderThread == null) {
					mLoaderThread = new LoaderThread();
					mLoaderThread.start();
				}
				mLoaderThread.requestLoading();
			}
			return true;
		case MESSAGE_PHOTOS_LOADED:
			if (!mPaused) {
				processLoadedImages();
			}
			return true;
		}
		return false;
	}

	private void processLoadedImages() {
		Iterator<Map.Entry<ImageView, PhotoKeyHolder>> iterator = mPendingRequests.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ImageView, PhotoKeyHolder> entry = iterator.next();
			if (loadCachedPhoto(entry.getKey(), entry.getValue())) {
				iterator.remove();
			}
		}
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}

	private void cacheBitmap(String cacheKey, byte[] data) {
		if (mPaused) {
			return;
		}
		BitmapHolder holder = new BitmapHolder();
		holder.state = BitmapHolder.LOADED;
		if (data != null) {
			try {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					holder.bitmapRef = new SoftReference<Bitmap>(mUseRoundImages ? toRound(bitmap) : bitmap);
				}
			} catch (OutOfMemoryError e) {
			}
		}
		mBitmapCache.put(cacheKey, holder);
	}

	/**
	 * Center-crops the photo to a square and clips it to a circle.
	 */
	private static Bitmap toRound(Bitmap src) {
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Bitmap square = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
		paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float r = size / 2f;
		canvas.drawCircle(r, r, r, paint);
		return out;
	}

	private class LoaderThread extends HandlerThread implements Handler.Callback {
		private Handler mLoaderThreadHandler;

		LoaderThread() {
			super(LOADER_THREAD_NAME);
		}

		void requestLoading() {
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		@Override
		public boolean handleMessage(Message msg) {
			try {
				loadPhotos();
			} catch (Throwable e) {
				Log.e(TAG, "load photos failed", e);
			}
			mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
			return true;
		}

		/**
		 * Asks the PhotoLoader once per type for every NEEDED id of that type; whatever has no row,
		 * or was asked for by a query that failed, is cached as having no photo.
		 */
		private void loadPhotos() {
			HashMap<String, ArrayList<String>> idsByType = new HashMap<String, ArrayList<String>>();
			for (PhotoKeyHolder key : mPendingRequests.values()) {
				String cacheKey = cacheKey(key.type, key.getIdAsString());
				BitmapHolder holder = mBitmapCache.get(cacheKey);
				if (holder != null && holder.state == BitmapHolder.NEEDED) {
					holder.state = BitmapHolder.LOADING;
					ArrayList<String> ids = idsByType.get(key.type);
					if (ids == null) {
						ids = new ArrayList<String>();
						idsByType.put(key.type, ids);
					}
					if (!ids.contains(key.getIdAsString())) {
						ids.add(key.getIdAsString());
					}
				}
			}

			for (Map.Entry<String, ArrayList<String>> entry : idsByType.entrySet()) {
				String type = entry.getKey();
				ArrayList<String> ids = entry.getValue();
				ArrayList<String> left = new ArrayList<String>(ids);
				HashMap<String, List<String>> numbers = new HashMap<String, List<String>>();
				Cursor cursor = null;
				try {
					cursor = mPhotoLoader.loadPhoto(mContext, ids, type, numbers);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							String photoId = cursor.getString(0);
							byte[] photo = cursor.getBlob(1);
							if (PhotoKeyHolder.PHONE_NUMBER.equals(type)) {
								List<String> photoNumbers = numbers.get(photoId);
								if (photoNumbers != null) {
									for (String number : photoNumbers) {
										if (ids.contains(number)) {
											cacheBitmap(cacheKey(type, number), photo);
											left.remove(number);
										}
									}
								}
							} else {
								cacheBitmap(cacheKey(type, photoId), photo);
								left.remove(photoId);
							}
						}
					}
				} catch (RuntimeException e) {
					Log.e(TAG, "load photos failed", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
				for (String id : left) {
					cacheBitmap(cacheKey(type, id), null);
				}
			}
		}
	}
}
