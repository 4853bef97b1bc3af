/*
 * Turns contact photos into badge bitmaps and sets them on ImageView widgets. Each photo is scaled
 * into a fixed rectangle with SRC mode, then an overlay is drawn with SRC_ATOP so it only lands on
 * pixels the photo covers. loadPhoto tries the in-memory cache first, then the contact's display
 * photo, then a thumbnail from the photo loader, and otherwise uses a default badge. Badge drawing
 * reuses one scratch bitmap and canvas, so each result is copied before it is returned.
 */
package com.oblezo.android.infra.photoloader;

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
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ContactPhotoInstantLoader {

  private final Context mContext;
  private PhotoLoaderICS mPhotoLoader;
  private static ContactPhotoInstantLoader mInstance = null;
  private Paint mPaint = null;
  private Bitmap mWorkBitmap = null;
  private Canvas mWorkCanvas = null;
  private Bitmap mOverlay = null;
  private Matrix mWorkMatrix = null;
  private PorterDuffXfermode mPdSrc = null;
  private PorterDuffXfermode mPdAtop = null;
  private Bitmap[] mDefaultBadgeImages = null;
  private Bitmap[] mDefaultSourceImages = null;
  private BitmapFactory.Options mTabletBitmapOptions = null;
  /**
   * Finished badges keyed by picture id; only badges from real photos are stored here, never
   * default ones.
   */
  private final ConcurrentHashMap<Long, Bitmap> mBadgeCache = new ConcurrentHashMap<Long, Bitmap>();
  private BitmapFactory.Options mPhoneBitmapOptions;
  private int mContactWidth;
  private int mContactHeight;
  private Rect mWorkRect;

  public ContactPhotoInstantLoader(Context context, PhotoLoaderICS photoLoader, int iWidth, int iHeight, int mode, int overlay,
                                   int[] defaultImages) {
    mContext = context;
    mPhotoLoader = photoLoader;

    // The static instance is overwritten by each construction, so getInstance returns the most
    // recent loader, or null before any exists.
    mInstance = this;

    mPhoneBitmapOptions = new BitmapFactory.Options();
    mPhoneBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    mPhoneBitmapOptions.inScaled = false;

    mTabletBitmapOptions = new BitmapFactory.Options();
    mTabletBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    mTabletBitmapOptions.inScaled = false;

    // getDimension returns pixels as a float, truncated here; every badge is drawn into this width
    // by height rectangle whatever the source size.
    mContactWidth = (int) mContext.getResources().getDimension(iWidth);
    mContactHeight = (int) mContext.getResources().getDimension(iHeight);

    mWorkRect = new Rect(0, 0, mContactWidth, mContactHeight);
    mOverlay = BitmapFactory.decodeResource(mContext.getResources(), overlay);
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    mPaint.setColor(0xFF424242);
    mWorkMatrix = new Matrix();
    mPdSrc = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    mPdAtop = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);

    // Both arrays match defaultImages in length; loadPhoto picks among the badges by a modulo of
    // this length, so it needs at least one entry.
    mDefaultBadgeImages = new Bitmap[defaultImages.length];
    mDefaultSourceImages = new Bitmap[defaultImages.length];
    for (int i = 0; i < defaultImages.length; ++i) {
      mDefaultSourceImages[i] = BitmapFactory.decodeResource(mContext.getResources(), defaultImages[i]);
      mDefaultBadgeImages[i] = createBadge(mDefaultSourceImages[i]);
    }
  }

  public static synchronized ContactPhotoInstantLoader getInstance() {
    return mInstance;
  }

  /**
   * An out-of-range type yields null rather than an exception.
   */
  public Bitmap getDefaultSourceImage(int type) {
    if ( (mDefaultSourceImages == null) || (type < 0) || (type >= mDefaultSourceImages.length))
      return null;

    return mDefaultSourceImages[type];
  }

  public Bitmap getDefaultBadgeImage(int type) {
    if ( (mDefaultBadgeImages == null) || (type < 0) || (type >= mDefaultBadgeImages.length))
      return null;

    return mDefaultBadgeImages[type];
  }

  /**
   * Drops the cached badge stored under this key so the next loadPhoto with that key rebuilds it;
   * loadPhoto stores entries by picture id.
   */
  public static synchronized void updateContactPicture(final long id) {
    mInstance.mBadgeCache.remove(Long.valueOf(id));
  }

  public void loadPhoto(ImageView iv, long contactId, long pictureId) {
    if (pictureId <= 0) {
      // A default badge is chosen from the contact id, e.g. contactId -7 with three defaults gives
      // -7 % 3 = -1, abs 1, so index 1.
      iv.setImageBitmap(mDefaultBadgeImages[(int) Math.abs(contactId % mDefaultBadgeImages.length)]);
    } else {
      Bitmap picture = mBadgeCache.get(pictureId);

      if (picture != null) {
        iv.setImageBitmap(picture);
      } else {
        Bitmap bm;

        try {
          byte[] image = null;

          // A negative contact id skips the contacts provider lookup and goes straight to the
          // thumbnail path.
          if (contactId >= 0) {
            image = getLargePhoto(contactId);
          }

          // no large photo available: fall back to the thumbnail from the photo loader
          if (image == null) {
            ArrayList<String> ids = new ArrayList<String>();
            String id = "" + pictureId;

            ids.add(id);
            Cursor cursor = mPhotoLoader.loadPhoto(mContext, ids);
            if (cursor != null) {
              try {
                // The query holds just this one id, so only the first row is read; column 1
                // carries the image bytes.
                cursor.moveToNext();
                image = cursor.getBlob(1);
              } finally {
                cursor.close();
              }
            }
          }

          // Fallback badges are not cached, so a later call tries the real photo again.
          if (image == null) {
            bm = createBadge(mDefaultBadgeImages[(int) Math.abs(contactId % mDefaultBadgeImages.length)]);
          } else {
            bm = BitmapFactory.decodeByteArray(image, 0, image.length, mTabletBitmapOptions);
            bm = createBadge(bm);
            mBadgeCache.put(pictureId, bm);
          }
        } catch (Throwable t) {
          bm = createBadge(mDefaultBadgeImages[(int) Math.abs(contactId % mDefaultBadgeImages.length)]);
        }

        iv.setImageBitmap(bm);
      }
    }
  }

  /**
   * Static and so uses the AndroidAdapter context; it asks the contacts provider for the contact's
   * display photo and reads the stream into a buffer sized by available(). An IOException, such as
   * when no display photo exists, yields null.
   */
  public static byte[] getLargePhoto(long id) {
    try {
      Uri uri = ContactsContract.Contacts.CONTENT_URI;
      uri = ContentUris.withAppendedId(uri, id);
      uri = Uri.withAppendedPath(uri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

      AssetFileDescriptor descr = AndroidAdapter.getContext().getContentResolver().openAssetFileDescriptor(uri, "r");
      try {
        FileInputStream fis = descr.createInputStream();
        try {
          byte[] res = new byte[fis.available()];
          fis.read(res, 0, res.length);

          return res;
        } finally {
          fis.close();
        }
      } finally {
        descr.close();
      }
    } catch (IOException ex) {
    }
    return null;
  }

  private Bitmap createBadge(Bitmap background) {
    // The scratch bitmap is sized once from the first background and reused by every later call.
    if (mWorkBitmap == null) {
      mWorkBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
      mWorkCanvas = new Canvas(mWorkBitmap);
    }

    // SRC replaces the previous scratch contents with the scaled background, so no earlier badge
    // shows through.
    mPaint.setXfermode(mPdSrc);
    Rect from = new Rect(0, 0, background.getWidth(), background.getHeight());

    mWorkCanvas.drawBitmap(background, from, mWorkRect, mPaint);
    mPaint.setXfermode(mPdAtop);
    mWorkCanvas.drawBitmap(mOverlay, mWorkMatrix, mPaint);

    // An immutable copy is returned so the next drawing on the scratch bitmap cannot change it.
    return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
  }

  private Bitmap createSizedImage(Bitmap background) {
    if (mWorkBitmap == null) {
      mWorkBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
      mWorkCanvas = new Canvas(mWorkBitmap);
    }

    // Fills with opaque black first, so transparent parts of the background end up black; no
    // overlay is drawn.
    mWorkCanvas.drawARGB(0xFF, 0, 0, 0);
    Rect from = new Rect(0, 0, background.getWidth(), background.getHeight());
    mWorkCanvas.drawBitmap(background, from, mWorkRect, mPaint);

    return mWorkBitmap.copy(Bitmap.Config.ARGB_8888, false);
  }

}
