package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.mvutil.permission.PermissionWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Photo loader that caches decoded contact photos by photo id and fills ImageViews asynchronously;
 * lookups run on a HandlerThread and results are applied to views on the main thread through
 * mMainThreadHandler.
 */
public abstract class ContactPhotoLoaderICS implements Handler.Callback
{

	private static final String PHOTO_ID = "photoID";
	/**
	 * Set by the full constructor and cleared by stop(); updateContactPicture() does nothing while
	 * it is null.
	 */
	private static ContactPhotoLoaderICS mInstance;
	/**
	 * a holder for a contact photo
	 */
	public static class BitmapHolder
	{
		public static final int NEEDED = 0;
		public static final int LOADING = 1;
		public static final int LOADED = 2;

		public Bitmap bitmapRef = null;

		public int state;
	}

	static final String TAG = "ContactPhotoLoaderICS";

	private final Context mContext;
	private static final int mRequestLoading = 1;
	private static final int mRequestLoaded = 2;
	private static final int mRequestReloaded = 3;

	private static final String LOADER_THREAD_NAME = "PhotoLoaderICSThread";

	private LoaderThreadICS mLoaderThread;
	private Paint mPaint = null;
	private Bitmap mWorkBitmap = null;
	private Canvas mWorkCanvas = null;
	private Bitmap mOverlay = null;
	private Matrix mWorkMatrix = null;
	private PorterDuffXfermode mPdSrc = null;
	private PorterDuffXfermode mPdAtop = null;
	private Rect mWorkRect;

	private Bitmap[] mDefaultBadgeImages = null;
	private Bitmap[] mDefaultSourceImages = null;

	private int mContactWidth;
	private int mContactHeight;

	private BitmapFactory.Options mTabletBitmapOptions = null;
	private BitmapFactory.Options mPhoneBitmapOptions;

	private ContentResolver mContentResolver = null;

	/**
	 * A cache for photos.
	 */
	private final ConcurrentHashMap<Long, BitmapHolder> mBitmapCache = new ConcurrentHashMap<Long, BitmapHolder>();
	private final ConcurrentHashMap<ImageView, Long> mPendingRequests = new ConcurrentHashMap<ImageView, Long>();

	private final ConcurrentHashMap<Long, Long> mContactIds = new ConcurrentHashMap<Long, Long>();
	/**
	 * Handles messages on the UI thread.
	 */
	private final Handler mMainThreadHandler = new Handler(this);

	/**
	 * Request for loading thread flag
	 */
	private boolean mLoadingRequested;

	/**
	 * Flag indicating if the image loading is paused.
	 */
	private boolean mPaused;

	private PhotoLoaderICS mPhotoLoader;

	/**
	 * Leaves every field but the maps and the handler unset, so loadPhoto() and loadCachedPhoto()
	 * would throw on mDefaultBadgeImages here.
	 */
	public ContactPhotoLoaderICS()
	{
		super();
		mContext = null;
	}

	/**
	 * Shares mWorkBitmap and mWorkCanvas with createSizedImage(), so it must not run on two
	 * threads at once. The work bitmap is sized from the first image drawn, while each image is
	 * scaled into mWorkRect, so the result is always the size of that first image.
	 */
	private Bitmap createBadge(final Bitmap aImage)
	{
		if (mWorkBitmap == null)
		{
			mWorkBitmap = Bitmap.createBitmap(aImage.getWidth(), aImage.getHeight(),
					Bitmap.Config.ARGB_8888);
			mWorkCanvas = new Canvas(mWorkBitmap);

		}

		// SRC replaces the previous contents of the work bitmap, so nothing from the last badge
		// shows through.
		mPaint.setXfermode(mPdSrc);
		Rect vCopyRect = new Rect(0, 0, aImage.getWidth(), aImage.getHeight());
		mWorkCanvas.drawBitmap(aImage, vCopyRect, mWorkRect, mPaint);

		// SRC_ATOP draws the overlay only where the photo already has alpha, so the overlay never
		// paints outside the photo shape.
		mPaint.setXfermode(mPdAtop);
		mWorkCanvas.drawBitmap(mOverlay, mWorkMatrix, mPaint);

		// The work bitmap is reused for the next call, so the caller gets an immutable copy.
		return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	private Bitmap createSizedImage(final Bitmap aImage)
	{
		if (mWorkBitmap == null)
		{
			mWorkBitmap = Bitmap.createBitmap(aImage.getWidth(), aImage.getHeight(),
					Bitmap.Config.ARGB_8888);

			mWorkCanvas = new Canvas(mWorkBitmap);
		}

		// Fills with opaque black first, because the default paint mode blends and would otherwise
		// keep the previous image under transparent pixels.
		mWorkCanvas.drawARGB(255, 0, 0, 0); // reset
		Rect vCopyRect = new Rect(0, 0, aImage.getWidth(), aImage.getHeight());
		mWorkCanvas.drawBitmap(aImage, vCopyRect, mWorkRect, mPaint);

		return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	/**
	 * Decodes the given image data and stores it in the cache as loaded.
	 * 
	 * @param aId
	 *            photo id
	 * @param aData
	 *            image data, or null if there is no photo
	 */
	private void cacheBitmap(long aId, final byte[] aData)
	{
		// While paused, nothing is cached; the holder stays LOADING, so obtainPhotoIdsToLoad()
		// will not pick that id again.
		if (mPaused)
		{
			return;
		}

		BitmapHolder vHolder = new BitmapHolder();
		vHolder.state = BitmapHolder.LOADED;
		if (aData != null)
		{
			// On OutOfMemoryError the holder is still cached as LOADED with a null bitmap, so the
			// default image is shown from then on.
			try
			{
				vHolder.bitmapRef = loadBitmap(aData);
			} catch (OutOfMemoryError e)
			{

			}
		}

		mBitmapCache.put(aId, vHolder);
	}

	/**
	 * Clears all in-memory caches.
	 */
	public void clear()
	{
		mPendingRequests.clear();
		mContactIds.clear();
		mBitmapCache.clear();
	}

	public Bitmap getDefaultBadgeImage(int isPal)
	{
		if (mDefaultBadgeImages != null && isPal >= 0 && isPal < mDefaultBadgeImages.length)
			return mDefaultBadgeImages[isPal];
		else
			return null;
	}

	public Bitmap getDefaultSourceImage(int isPal)
	{
		if (mDefaultSourceImages != null && isPal >= 0 && isPal < mDefaultSourceImages.length)
			return mDefaultSourceImages[isPal];
		else
			return null;
	}

	/**
	 * Without contacts permission, this replaces any instance already built with an empty loader,
	 * so later callers lose the cache and the configured defaults.
	 */
	public static synchronized ContactPhotoLoaderICS getInstance()
	{
	    boolean isContactPermissionEnabled= PermissionWrapper.getInstance().checkPermission(PermissionManagerType.CONTACTS);
	    Log.d(TAG, "isContactsPermissionEnabled: " + isContactPermissionEnabled);
	    if(!isContactPermissionEnabled)
	            {
	                Log.d(TAG, "app doesn't have contacts permission use empty implementation");
	                mInstance = new EmptyContactPhotoLoaderICS();
	            }
		return mInstance;
	}

	/**
	 * Posts to the main thread so the cache removal runs there, in order with other loader
	 * messages.
	 */
	public static synchronized void updateContactPicture(long photoID)
	{
		if (mInstance != null)
		{
			Bundle lData = new Bundle();
			lData.putLong(PHOTO_ID, photoID);
			Message lMsg = new Message();
			lMsg.what = mRequestReloaded;
			lMsg.setData(lData);
			mInstance.mMainThreadHandler.sendMessage(lMsg);
		}
	}

	/**
	 * Reads the full-size display photo of the contact with this id. It returns null without
	 * contacts permission or when the photo cannot be opened.
	 */
	public static byte[] getLargePhoto(long photoId)
	{
	    boolean isContactPermissionEnabled= PermissionWrapper.getInstance().checkPermission(PermissionManagerType.CONTACTS);
            if(!isContactPermissionEnabled)
                    {
                        return null;
                    }

		Uri lPhotoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, photoId),
				ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

		FileInputStream lReadAssetFileStream = null;
		try
		{
			// get stream using the photoId

            AssetFileDescriptor assetFileDescriptor = AndroidAdapter.getContext().getContentResolver().openAssetFileDescriptor(lPhotoUri, "r");
            lReadAssetFileStream = assetFileDescriptor.createInputStream();

			// available() is taken as the full photo size, and the result of read() is not
			// checked.
			byte[] lPhotoData = new byte[lReadAssetFileStream.available()];
			lReadAssetFileStream.read(lPhotoData, 0, lPhotoData.length);

			return lPhotoData;
		} catch (IOException e)
		{
			// get photo failed, returns null
			return null;
		} finally
		{
			if (lReadAssetFileStream != null)
			{
				try
				{
					lReadAssetFileStream.close();
				} catch (IOException e)
				{
				}
			}
		}
	}

	protected abstract byte[] getLargePhoto();

	/**
	 * Load a bitmap from the local large photo data
	 * 
	 * @param aData
	 *            data representing an image
	 * @return the badged bitmap
	 */
	private Bitmap loadBitmap(final byte[] aData)
	{
		Bitmap vDecoded = BitmapFactory.decodeByteArray(aData, 0, aData.length,
				mTabletBitmapOptions);
		return vDecoded == null ? null : createBadge(vDecoded);
	}

	private void obtainPhotoIdsToLoad(ArrayList<Long> photoIds, ArrayList<String> photoIdsAsStrings)
	{
		photoIds.clear();
		photoIdsAsStrings.clear();

		// The values here are photo ids; mPendingRequests maps each ImageView to the photo id it
		// wants.
		Collection<Long> vContactIdsList = mPendingRequests.values();
		/*
		 * Since the call is made from the loader thread, the map could be
		 * changing during the iteration. That's not really a problem: the
		 * ConcurrentHashMap will allow all operations.
		 */
		for (long vId : vContactIdsList)
		{
			BitmapHolder vHolder = mBitmapCache.get(vId);
			if (vHolder != null && vHolder.state == BitmapHolder.NEEDED)
			{
				// Marking the holder LOADING stops the next pass from queuing the same id again
				// before this load finishes.
				vHolder.state = BitmapHolder.LOADING;
				photoIds.add(vId);
				photoIdsAsStrings.add(String.valueOf(vId));
			}
		}
	}

	/**
	 * Runs on the main thread. It binds every view whose photo is now cached, and asks for another
	 * pass if views are still waiting.
	 */
	private void processLoadedImages()
	{
		Iterator<ImageView> vItView = mPendingRequests.keySet().iterator();
		while (vItView.hasNext())
		{
			ImageView vView = vItView.next();
			// Unboxing to long would throw if the entry were removed by another thread between
			// next() and get().
			long vId = mPendingRequests.get(vView);
			if (loadCachedPhoto(vView, vId))
			{
				vItView.remove();
			}
		}

		if (!mPendingRequests.isEmpty())
		{
			requestLoading();
		}

	}

	/**
	 * Loads an image asynchronously
	 * 
	 * @param aView
	 *            ImageView
	 * @param aContactId
	 *            contact ID
	 * @param aId
	 *            photo ID
	 */
	public void loadPhoto(ImageView aView, long aContactId, long aId)
	{
		// An id of zero or less means there is no photo, so a default is picked by contact id.
		// Example: with 3 defaults, contact 7 gets index 1. A negative contact id gives a negative
		// index here.
		if (aId <= 0)
		{
			long vIndex = aContactId % mDefaultBadgeImages.length;
			aView.setImageBitmap(mDefaultBadgeImages[(int) vIndex]);
			mPendingRequests.remove(aView);
		} else if (loadCachedPhoto(aView, aId))
		{
			mPendingRequests.remove(aView);
			mContactIds.remove(aId);
		} else
		{
			// Only the latest request per view is kept, so a reused view never gets a stale photo.
			mPendingRequests.put(aView, aId);
			mContactIds.put(aId, aContactId);
			if (!mPaused)
			{
				// Send a request to start loading photos
				requestLoading();
			}
		}

	}

	/**
	 * Returns true when the view received its final image. Otherwise it shows a default as a
	 * placeholder and marks the id NEEDED.
	 */
	private boolean loadCachedPhoto(ImageView aView, long aId)
	{
		long vRequestedId;
		// Negative ids are folded onto their absolute value, so -5 and 5 share one cache entry.
		if (aId < 0)
		{
			vRequestedId = -aId;
		} else
		{
			vRequestedId = aId;
		}

		BitmapHolder vHolder = mBitmapCache.get(vRequestedId);

		if (vHolder == null)
		{
			vHolder = new BitmapHolder();
			mBitmapCache.put(vRequestedId, vHolder);
		} else if (vHolder.state == BitmapHolder.LOADED)
		{
			// we already fetched data from the DB for this photo Id
			if (vHolder.bitmapRef == null)
			{
				// no photo for this id. use the default one
				vRequestedId = vRequestedId % mDefaultBadgeImages.length;
				// Example: with 4 defaults, id 10 gives 10 % 4 = 2, so the same id always gets the
				// same default image.
				vRequestedId = Math.abs(vRequestedId);

				aView.setImageBitmap(mDefaultBadgeImages[(int) vRequestedId]);
				return true;
			} else
			{
				if (vHolder.bitmapRef != null)
				{
					aView.setImageBitmap(vHolder.bitmapRef);
					return true;
				} else
				{
					// bitmapRef must have been null. recreate
					vHolder.bitmapRef = null;
				}
			}
		}

		vRequestedId = vRequestedId % mDefaultBadgeImages.length;
		vRequestedId = Math.abs(vRequestedId);

		aView.setImageBitmap(mDefaultBadgeImages[(int) vRequestedId]);
		vHolder.state = BitmapHolder.NEEDED;
		return false;
	}

	/**
	 * Constructor of <code>ContactPhotoLoaderICS</code>
	 * 
	 * @param aContext
	 *            Context
	 * @param aPhotoLoader
	 *            loader that queries the photos
	 * @param aContactWidth
	 *            resource specifying the width of the contact photo in pixels
	 * @param aContactHeight
	 *            resource specifying the height of the contact photo in pixels
	 * @param aDefaultContact
	 *            default image
	 * @param aBadge
	 *            overlay image drawn over each photo
	 * @param aMegaphoneResources
	 *            default images
	 */
	public ContactPhotoLoaderICS(final Context aContext, PhotoLoaderICS aPhotoLoader,
			int aContactWidth, int aContactHeight, int aDefaultContact, int aBadge,
			int[] aMegaphoneResources)
	{
		mContext = aContext;
		mPhotoLoader = aPhotoLoader;

		// The latest constructed loader becomes the shared instance.
		mInstance = this;
		mPhoneBitmapOptions = new BitmapFactory.Options();
		// Phone options are kept, but decoding in loadBitmap() uses the tablet ARGB_8888 options.
		mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mPhoneBitmapOptions.inScaled = false;

		mContentResolver = aContext.getContentResolver();

		mTabletBitmapOptions = new BitmapFactory.Options();
		mTabletBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mTabletBitmapOptions.inScaled = false;

		mContactWidth = (int) mContext.getResources().getDimension(aContactWidth);
		mContactHeight = (int) mContext.getResources().getDimension(aContactHeight);

		mWorkRect = new Rect(0, 0, mContactWidth, mContactHeight);
		mOverlay = BitmapFactory.decodeResource(mContext.getResources(), aBadge);

		mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0xFF424242);
		mWorkMatrix = new Matrix();

		mPdSrc = new PorterDuffXfermode(PorterDuff.Mode.SRC);
		mPdAtop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

		mDefaultBadgeImages = new Bitmap[aMegaphoneResources.length];
		mDefaultSourceImages = new Bitmap[aMegaphoneResources.length];

		for (int vIx = 0; vIx < aMegaphoneResources.length; vIx++)
		{
			mDefaultSourceImages[vIx] = BitmapFactory.decodeResource(mContext.getResources(),
					aMegaphoneResources[vIx]);
			// The first call here sizes mWorkBitmap from the first default image, which sets the
			// size of every later badge.
			mDefaultBadgeImages[vIx] = createBadge(mDefaultSourceImages[vIx]);
		}

	}

	/**
	 * Handles messages on the UI thread.
	 * 
	 * @param aMsg
	 *            message
	 */
	@Override
	public boolean handleMessage(Message aMsg)
	{
		switch (aMsg.what)
		{
			case mRequestReloaded:
				Long lHashKey = null;
				long vPhotoID = aMsg.getData().getLong(PHOTO_ID);
				Set<Long> vBitmapKeys = mBitmapCache.keySet();

				for (Iterator<Long> it = vBitmapKeys.iterator(); it.hasNext();)
				{
					Long lKey = it.next();
					// Compares a boxed Long with a long, so it compares by value.
					if (lKey == vPhotoID)
					{
						lHashKey = lKey;
						// it.remove() already drops the entry, so the later remove() call does
						// nothing. Dropping the entry makes the next loadPhoto() fetch the photo
						// again.
						it.remove();
						mBitmapCache.remove(lHashKey);
					}
				}
				break;

			case mRequestLoading:
				// Clearing the flag first lets the next requestLoading() post a new message.
				mLoadingRequested = false;
				if (!mPaused && mLoaderThread == null)
				{
					mLoaderThread = new LoaderThreadICS(mContext);
					mLoaderThread.start();
				}
				// If paused before the thread was created, mLoaderThread is still null here.
				if (mLoaderThread != null)
				{
					mLoaderThread.requestLoading();
				}
				return true;

			case mRequestLoaded:
				if (!mPaused)
				{
					processLoadedImages();
				}
				return true;

			default:
				return false;
		}
		return true;
	}

	/**
	 * Pauses the loader thread.
	 */
	public void pause()
	{
		mPaused = true;
	}

	/**
	 * Asks the main thread to start loading, unless a request is already pending.
	 */
	private void requestLoading()
	{
		// Merges bursts of requests into one pending message. The flag is only read and written on
		// the calling thread, without synchronization.
		if (!mLoadingRequested)
		{
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(mRequestLoading);
		}
	}

	/**
	 * Restarts the loader thread.
	 */
	public void resume()
	{
		mPaused = false;
		if (!mPendingRequests.isEmpty())
		{
			requestLoading();
		}
	}

	/**
	 * Stops the loader thread and clears all caches.
	 */
	public void stop()
	{
		// Pausing first makes in-flight cacheBitmap() calls drop their results instead of
		// refilling the caches that are cleared below.
		pause();
		if (mLoaderThread != null)
		{
			mLoaderThread.quit();
			mLoaderThread = null;
		}
		mPendingRequests.clear();
		mContactIds.clear();
		mBitmapCache.clear();
		mInstance = null;
	}

	/**
	 * Runs the provider queries off the main thread; each pass loads every id in the NEEDED state,
	 * then posts mRequestLoaded.
	 */
	private class LoaderThreadICS extends HandlerThread implements Handler.Callback
	{
		private Handler mLoaderThreadHandler;
		private final ArrayList<Long> mPhotoIds = new ArrayList<Long>();
		private final ArrayList<String> mPhotoIdsAsStrings = new ArrayList<String>();
		private final Context context;

		public LoaderThreadICS(Context aContext)
		{
			super(LOADER_THREAD_NAME);
			context = aContext;
		}

		/**
		 * Sends a message to this thread to load requested photos.
		 */
		public void requestLoading()
		{
			// getLooper() blocks until the thread has started, so start() must come before this
			// call.
			if (mLoaderThreadHandler == null)
			{
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * Receives the above message, loads photos and then sends a message to
		 * the main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg)
		{
			loadPhotosFromDatabase();
			mMainThreadHandler.sendEmptyMessage(mRequestLoaded);
			return true;
		}

		/**
		 * Queries the database and loads requested photos.
		 */
		private void loadPhotosFromDatabase()
		{
			obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);

			Cursor vCursor = null;
			try
			{
				vCursor = mPhotoLoader.loadPhoto(context, mPhotoIdsAsStrings);

				if (vCursor != null)
				{
					while (vCursor.moveToNext())
					{

						Long vPhotoId = vCursor.getLong(0);
						// The id may have been removed from mContactIds, for example by clear();
						// then only the cursor's blob is used.
						Long vContactIdBoxed = mContactIds.get(vPhotoId);
						long vContactId = vContactIdBoxed != null ? vContactIdBoxed : -1;
						byte[] vPhoto = null;
						// The full-size display photo is tried first; the cursor's small blob in
						// column 1 is the fallback.
						if (vContactId >= 0)
						{
							vPhoto = getLargePhoto(vContactId);
						}

						// fetch the blob from DATA_PHOTO
						if (vPhoto == null)
						{
							vPhoto = vCursor.getBlob(1);
						}

						cacheBitmap(vPhotoId, vPhoto);
						// Whatever is left in mPhotoIds after the cursor loop had no row.
						mPhotoIds.remove(vPhotoId);

					}
				}
			} finally
			{
				if (vCursor != null)
				{
					vCursor.close();
				}
			}

			// Remaining photos were not found.
			int vSize = mPhotoIds.size();
			// Each id without a row is cached as LOADED with no bitmap, so it shows the default
			// and is not queried again.
			for (int i = 0; i < vSize; i++)
			{
				cacheBitmap(mPhotoIds.get(i), null);
			}
		}
	}
}
