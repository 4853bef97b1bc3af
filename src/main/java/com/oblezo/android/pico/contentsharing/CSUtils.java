/*
 * Static helpers for media attached to chat messages: creating files under external storage,
 * mapping those files to MediaStore content URIs and back, downscaling and rotating images,
 * recording audio, and storing per-message extra info. A typical path is built by
 * getPath/createPath, registered through getUriByFile, and turned back into a file path by
 * getRealPathFromURI; the image, audio and location flows chain these three. Static state is
 * shared: the display-derived sizes written by setSizes (IMAGE_STANDARD_SIZE stays 0 until then),
 * and the recorder with its file path, which requires onAudioRecord(true) before
 * onAudioRecord(false). Most failures end in a null return rather than a thrown exception.
 */
package com.oblezo.android.pico.contentsharing;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.IPHolder;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.mvutil.permission.PermissionManagerType;
import com.oblezo.ws.manager.CmsAttributeWrapper;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CSUtils {

	/**
	 * Divisor applied to both sides on every shrink step in resizeImageUri, so the aspect ratio is
	 * kept while the size drops by a fifth each step.
	 */
	public static final float IMAGE_RATIO = 1.25f;
	/**
	 * Upper bound for either side of an image written by resizeImageUri; it is also the value that
	 * replaces a zero target side.
	 */
	private static int IMAGE_MAX_SIZE = 1024;
	/**
	 * Holds 400 until setSizes replaces it with the display width divided by 1.5.
	 */
	public static int IMAGE_VIEW_SIZE = 400;
	/**
	 * Stays 0 until setSizes runs; getWHIMage scales every image size against it, so setSizes has
	 * to run before setExtraInfo is used for images.
	 */
	public static int IMAGE_STANDARD_SIZE;
	private static final String TAG = "CSUtils";
	private static final String PRE_FILE_NAME = "AC-";
	/**
	 * mRecorder and recordingFilePath are shared by the start and stop halves of onAudioRecord, so
	 * only one recording can be in progress, and starting again replaces both.
	 */
	private static MediaRecorder mRecorder;
	private static String recordingFilePath;

	/**
	 * Worked example: a display 1080 px wide gives IMAGE_VIEW_SIZE = (int)(1080 / 1.5) = 720 and
	 * IMAGE_STANDARD_SIZE = (int)(1080 / 1.44) = 750.
	 */
	public static void setSizes(Activity activity) {
		Log.d("aaa", "setSizes ");
		double w = activity.getWindowManager().getDefaultDisplay().getWidth();
		IMAGE_VIEW_SIZE = (int) (w / 1.5);
		IMAGE_STANDARD_SIZE = (int) (w / 1.44);
	}

	/**
	 * Resolves the source file path for the given type, creates a fresh timestamped file in that
	 * type's folder through getPathSent, copies the bytes in 1 KB chunks, and registers the copy
	 * through getUriByFile. Any IOException yields null.
	 */
	public static Uri copyUri(Context context, Uri from, ContentType type) {
		File fileFrom = new File(
				CSUtils.getRealPathFromURI(context, from, type));
		File fileTo = new File(CSUtils.getPathSent(context, type));
		try {
			InputStream in = new FileInputStream(fileFrom);
			OutputStream out = new FileOutputStream(fileTo);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.close();
			return getUriByFile(context, fileTo, type);
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG into a new image file. It then calls resizeImageUri
	 * with copy false, which overwrites that same file in place with a downscaled quality-80 JPEG
	 * that has EXIF rotation applied.
	 */
	public static Uri saveDrawing(Activity activity, Bitmap bitmap) {
		String path = getPathSent(activity, ContentType.IMAGE);
		File file = new File(path);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			Uri uri = getUriByFile(activity, file, ContentType.IMAGE);
			uri = CSUtils.resizeImageUri(activity, uri, false);
			return uri;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Writes to a newly created image file; unlike saveDrawing, none of the saveBitmap overloads
	 * resize the result.
	 */
	public static Uri saveBitmap(Context context, Bitmap bitmap) {
		return saveBitmap(context, bitmap, getPathSent(context,
				ContentType.IMAGE));
	}

	/**
	 * Overwrites the file behind an existing image URI, resolved through getRealPathFromURI.
	 */
	public static Uri saveBitmap(Context context, Bitmap bitmap, Uri uri) {
		return saveBitmap(context, bitmap,
				getRealPathFromURI(context, uri, ContentType.IMAGE));
	}

	/**
	 * Encodes as a quality-100 JPEG at the given path and returns the MediaStore URI for it, or
	 * null on an IOException.
	 */
	public static Uri saveBitmap(Context context, Bitmap bitmap, String path) {
		File file = new File(path);
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			return getUriByFile(context, file, ContentType.IMAGE);
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Deletes the file first and then the MediaStore row whose DATA column equals the path, so the
	 * gallery is left without an entry for a missing file. Resolver errors are only printed.
	 */
	public static void removePhotoFromGallery(Context context, String path) {
		File file = new File(path);
		file.delete();
		try {
			context.getContentResolver().delete(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					MediaStore.MediaColumns.DATA + "=?",
					new String[]{new File(path).getPath()});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static Uri resizeImageUri(Context context, Uri imageUri,
			boolean copy) {
		// The overload chain fills in defaults: no forced rotation, a 90 degree forced angle, and
		// EXIF-based rotation on.
		return resizeImageUri(context, imageUri, copy, false);
	}

	public static Uri resizeImageUri(Context context, Uri imageUri,
			boolean copy, boolean rotate) {
		return resizeImageUri(context, imageUri, copy, rotate, 90);
	}

	public static Uri resizeImageUri(Context context, Uri imageUri, boolean copy, boolean rotate, int rotateDegree) {
		return resizeImageUri(context, imageUri, copy, rotate, rotateDegree, true);
	}

	public static Uri resizeImageUriNoRotation(Context context, Uri imageUri, boolean copy){
		// Turns off both forced and EXIF rotation, so the pixels keep their stored orientation.
		return resizeImageUri(context, imageUri, copy, false, 0,false);
	}

	/**
	 * Reads only the image bounds, derives a target size that fits IMAGE_MAX_SIZE, and decodes
	 * through Picasso at that size with up to 10 shrinking retries. It then optionally rotates the
	 * bitmap and writes a quality-80 JPEG. The result is the URI from getUriByFile, or null when
	 * the source is empty, cannot be decoded, or cannot be written.
	 */
	public static Uri resizeImageUri(Context context, Uri imageUri, boolean copy, boolean rotate, int rotateDegree, boolean fixRotation) {
		String newPath = null;
		float firstW, firstH, targetW, targetH;
		Bitmap resized = null;

		// With copy the result goes to a new timestamped file; without it the source file itself
		// is overwritten.
		if (copy) {
			newPath = getPathSent(context, ContentType.IMAGE);
		} else {
			newPath = getRealPathFromURI(context, imageUri, ContentType.IMAGE);
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		String pathStr = getRealPathFromURI(context, imageUri, ContentType.IMAGE);
		File file = new File(pathStr);
		com.oblezo.mvutil.Log.d(TAG, "file.length() " + file.length());
		// Cleanup removes newPath: without copy this is the source file itself, and with copy it
		// is the empty file just created by getPathSent.
		if (file.length() == 0) {
			com.oblezo.mvutil.Log.d(TAG, "empty file!");
			removePhotoFromGallery(context, newPath);
			return null;
		}
		// inJustDecodeBounds fills outWidth and outHeight without allocating pixel memory, so even
		// very large photos can be measured.
		BitmapFactory.decodeFile(pathStr, options);
		firstH = options.outHeight;
		firstW = options.outWidth;

		com.oblezo.mvutil.Log.d("aaa",
				"ratio " + (float) options.outHeight / options.outWidth);
		com.oblezo.mvutil.Log.d("aaa", "outHeight " + options.outHeight);
		com.oblezo.mvutil.Log.d("aaa", "outWidth " + options.outWidth);
		// Worked example for a 3000x2000 source: the loop goes 2400x1600, 1920x1280, 1536x1024,
		// 1228.8x819.2, and stops at 983.04x655.36, the first step where both sides are at most
		// 1024.
		targetH = firstH;
		targetW = firstW;
		// shrink by IMAGE_RATIO until both sides fit into IMAGE_MAX_SIZE
		while (targetH > IMAGE_MAX_SIZE || targetW > IMAGE_MAX_SIZE) {
			targetH = targetH / IMAGE_RATIO;
			targetW = targetW / IMAGE_RATIO;
		}
		com.oblezo.mvutil.Log.d("aaa", "dstHeight " + targetH);
		com.oblezo.mvutil.Log.d("aaa", "dstWidth " + targetW);
		// A zero side, which comes only from a zero decoded dimension, is replaced by
		// IMAGE_MAX_SIZE.
		if (targetH == 0) {
			targetH = IMAGE_MAX_SIZE;
		}

		if (targetW == 0) {
			targetW = IMAGE_MAX_SIZE;
		}
		com.oblezo.mvutil.Log.d("aaa", "dstHeight final " + targetH);
		com.oblezo.mvutil.Log.d("aaa", "dstWidth final " + targetW);
		com.oblezo.mvutil.Log.d("aaa", "ratio final " + targetW / targetH);

		// Each null result or Throwable, including OutOfMemoryError, shrinks both targets by
		// IMAGE_RATIO and truncates them, e.g. 983x655 becomes 786x524 and then 628x419. After 10
		// failures the method gives up. Picasso's get() is blocking and rejects calls from the
		// main thread; here that would only use up the retries and end in a null return.
		int i = 10;
		while (resized == null && i > 0) {
			try {
				resized = Picasso.with(context).load(imageUri).resize((int) targetW, (int) targetH).get();
				if (resized == null) {
					targetH = (int) (targetH / IMAGE_RATIO);
					targetW = (int) (targetW / IMAGE_RATIO);
					i--;
				}
			} catch (Throwable t) {
				targetW = (int) (targetW / IMAGE_RATIO);
				targetH = (int) (targetH / IMAGE_RATIO);
				i--;
			}
		}
		if (resized == null) {
			com.oblezo.mvutil.Log.d(TAG, "resizeImageUri: decode failed");
			return null;
		}
		int bw = resized.getWidth();
		int bh = resized.getHeight();
		com.oblezo.mvutil.Log.d("aaa", "BW: " + bw);
		com.oblezo.mvutil.Log.d("aaa", "BH: " + bh);
		// If a non-square bitmap comes back with its sides swapped relative to the request (e.g.
		// 1024x768 requested, 768 wide and 1024 high returned), it is treated as already rotated
		// and the EXIF rotation is skipped, so it is not turned twice.
		if (bw != bh && bw == (int) targetH && bh == (int) targetW) {
			com.oblezo.mvutil.Log.d("aaa", "image already rotated");
			fixRotation = false;
		}
		if (fixRotation) {
			// EXIF is read from the source path, because the bitmap carries no metadata and the
			// target file is only written below.
			resized = fixImageRotation(resized, pathStr, rotate, rotateDegree);
		}
		OutputStream fOut = null;

		try {
			File imageFile = null;
			try {
				imageFile = new File(newPath);
				// A failure to create the file is only logged; if the path is unusable, the
				// FileOutputStream below throws and the method returns null.
				imageFile.createNewFile();
			} catch (Throwable t) {
				com.oblezo.mvutil.Log.e(TAG, "resizeImageUri: cant create file", t);
			}
			fOut = new FileOutputStream(newPath);
			resized.compress(Bitmap.CompressFormat.JPEG, 80, fOut);

			// Recycling right after compress frees the pixel memory; the bitmap cannot be used
			// after this point.
			resized.recycle();
			resized = null;

			return getUriByFile(context, imageFile, ContentType.IMAGE);
		} catch (Exception e) {
			com.oblezo.mvutil.Log.e(TAG, "resizeImageUri", e);
		}
		return null;
	}

	private static Bitmap fixImageRotation(Bitmap bm, String fileName,
										   boolean rotate) {
		// Defaults the forced rotation angle to 90 degrees.
		return fixImageRotation(bm, fileName, rotate, 90);
	}

	/**
	 * With rotate set, rotateDegree is applied whatever the EXIF says. Otherwise EXIF orientations
	 * 90, 180 and 270 map to matrix rotations of 90, 180 and -90 degrees. Any other value,
	 * including the -1 used when the tag is absent and the flip orientations, returns the input
	 * bitmap unchanged, as does an IOException while reading EXIF.
	 */
	private static Bitmap fixImageRotation(Bitmap bm, String fileName,
										   boolean rotate, int rotateDegree) {
		Bitmap rotated = bm;
		try {
			// Read the EXIF data from the original picture taken
			Matrix matrix = new Matrix();
			if (rotate) {
				com.oblezo.mvutil.Log.d("aaa", "forceRotate ");
				matrix.preRotate(rotateDegree);
				rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
						bm.getHeight(), matrix, false);
				return rotated;
			} else {
				ExifInterface ei = new ExifInterface(fileName);
				int orientation = ei.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, -1);
				com.oblezo.mvutil.Log.d("aaa", "orientation " + orientation);

				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						matrix.preRotate(90);
						rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
								bm.getHeight(), matrix, false);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						matrix.preRotate(180);
						rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
								bm.getHeight(), matrix, false);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						matrix.preRotate(-90);
						rotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
								bm.getHeight(), matrix, false);
						break;
				}
			}
		} catch (IOException ignored) {
		}
		return rotated;
	}

	public static Uri getUriByFile(Context context, String path,
								   ContentType fileType) {
		return getUriByFile(context, new File(path), fileType);
	}

	/**
	 * Without storage permission this returns a non-null empty URI rather than null. A null type
	 * is treated as IMAGE. LOCATION goes to the images table, matching sendLocation, which
	 * attaches an image thumbnail.
	 */
	public static Uri getUriByFile(Context context, File file,
								   ContentType fileType) {

		if (!PermissionManager.getInstance().checkPermission(PermissionManagerType.STORAGE)) {
			return Uri.parse("");
		}
		if (fileType == null) {
			fileType = ContentType.IMAGE;
		}
		Uri uri = null;
		switch (fileType) {
			case IMAGE:
			case LOCATION:
				uri = getImageUriByFile(context, file);
				break;
			case AUDIO_RECORDING:
			case AUDIO:
				uri = getAudioUriByFile(context, file);
				break;
			case VIDEO_RECORDING:
			case VIDEO:
				uri = getVideoUriByFile(context, file);
				break;
			default:
		}

		if (uri == null) {
			uri = Uri.fromFile(file);
		}

		return uri;
	}

	/**
	 * Looks up the row whose DATA equals the absolute path and builds .../images/media/<id> from
	 * it, e.g. id 57 gives a URI ending in /57. With no row, an existing file is inserted with
	 * only its DATA value and the inserted URI is returned; a missing file gives null.
	 */
	private static Uri getImageUriByFile(Context context, File file) {

		Uri uri = null;
		String filePath = file.getAbsolutePath();
		final ContentResolver resolver = context.getContentResolver();
		final String[] imageColumns = {MediaStore.Images.Media._ID};
		final String imageWhere = MediaStore.Images.Media.DATA + "=? ";
		final String[] imagePathWhereArgs = {filePath};

		final Cursor imageCursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, imageWhere,
				imagePathWhereArgs, null);

		if (imageCursor != null && imageCursor.moveToFirst()) {
			int id = imageCursor.getInt(imageCursor
					.getColumnIndex(MediaStore.Images.ImageColumns._ID));

			id = imageCursor.getInt(imageCursor
					.getColumnIndex(MediaStore.Images.Media._ID));

			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else {
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}

		return uri;

	}

	/**
	 * Same lookup-or-insert as the image variant, against the audio table. The Images _ID constant
	 * works here because every MediaStore table names its id column "_id".
	 */
	private static Uri getAudioUriByFile(Context context, File file) {
		Uri uri = null;
		String filePath = file.getAbsolutePath();
		final ContentResolver resolver = context.getContentResolver();
		final String[] imageColumns = {MediaStore.Images.Media._ID};
		final String imageWhere = MediaStore.Audio.Media.DATA + "=? ";
		final String[] imagePathWhereArgs = {filePath};

		final Cursor imageCursor = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, imageColumns,
				imageWhere, imagePathWhereArgs, null);

		if (imageCursor != null && imageCursor.moveToFirst()) {
			int id = imageCursor.getInt(imageCursor
					.getColumnIndex(MediaStore.Images.ImageColumns._ID));

			id = imageCursor.getInt(imageCursor
					.getColumnIndex(MediaStore.Images.Media._ID));

			uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else {
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Media.DATA, filePath);
				uri = resolver.insert(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
		}

		return uri;

	}

	/**
	 * Same lookup-or-insert against the video table, with the same shared "_id" column name.
	 */
	private static Uri getVideoUriByFile(Context context, File file) {
		Uri uri = null;
		String filePath = file.getAbsolutePath();
		final ContentResolver resolver = context.getContentResolver();
		final String[] imageColumns = {MediaStore.Images.Media._ID};
		final String imageWhere = MediaStore.Video.Media.DATA + "=? ";
		final String[] imagePathWhereArgs = {filePath};

		final Cursor imageCursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, imageColumns,
				imageWhere, imagePathWhereArgs, null);

		if (imageCursor != null && imageCursor.moveToFirst()) {
			int id = imageCursor.getInt(imageCursor
					.getColumnIndex(MediaStore.Images.ImageColumns._ID));

			id = imageCursor.getInt(imageCursor
					.getColumnIndex(MediaStore.Images.Media._ID));

			uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else {
			if (file.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DATA, filePath);
				uri = resolver.insert(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			}
		}

		return uri;

	}

	public static byte[] getImageThumbnail(Uri uri, int size) {
		return getImageThumbnail(uri, size, size);
	}

	/**
	 * Decodes the whole file and scales it to exactly w by h, ignoring aspect ratio, then returns
	 * quality-100 JPEG bytes. A missing file or failed decode throws inside the try and yields
	 * null. The path is resolved with AndroidAdapter's context, not a caller-supplied one.
	 */
	public static byte[] getImageThumbnail(Uri uri, int w, int h) {
		try {
			Bitmap bp = Bitmap.createScaledBitmap(
					BitmapFactory.decodeStream(new FileInputStream(
							getRealPathFromURI(AndroidAdapter.getContext(), uri,
									ContentType.IMAGE))), w, h, false);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bp.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			return stream.toByteArray();
		} catch (Exception e) {
		}
		return null;
	}

	public static String getPathSent(Context context, ContentType type) {
		return getPath(context, type, true);
	}

	/**
	 * Builds <external storage>/<desktop_name>/<type folder>/AC-<millis><suffix>, e.g. AC-12345
	 * plus the type's suffix, and creates the empty file. Checking it through getUriByFile also
	 * registers the new empty file in the media store for image, audio and video types. On a null
	 * result the path is rewritten from the /storage/emulated/0/ prefix to /sdcard/ and the file
	 * is created there. Any Throwable returns the path as built, even if no file exists yet.
	 */
	public static String getPath(Context context, ContentType type, boolean toSent) {
		File file = null;
		String path = CSUtils.createPath(context, type.getFolder(), false)
				+ File.separator
				+ getFileName(type)
				+ type.getSurfix();

		try {
			file = new File(path);
			file.createNewFile();
			if (getUriByFile(context, path, type) == null){
				com.oblezo.mvutil.Log.d(TAG, "path not valid: " + path);
				path = path.replace("/storage/emulated/0/","/sdcard/");
			} else {
				return path;
			}
		} catch (Throwable t){
			return path;
		}
		try{
			com.oblezo.mvutil.Log.d(TAG, "set path: " + path);
			file = new File(path);
			file.createNewFile();
		} catch (Throwable t){

		}

		return path;
	}

	/**
	 * CROP1 and CROP2 use fixed names, so each new crop overwrites the previous one. Other types
	 * are stamped with the current milliseconds, and two calls in the same millisecond share one
	 * file, because createNewFile leaves an existing file untouched.
	 */
	private static String getFileName(ContentType type) {

		if (type == ContentType.CROP1) {
			return PRE_FILE_NAME + "cropped_image1";
		}
		if (type == ContentType.CROP2) {
			return PRE_FILE_NAME + "cropped_image2";
		}

		return PRE_FILE_NAME + System.currentTimeMillis();
	}

	/**
	 * The mkdirs result is not checked, so the path is returned even when the directories could
	 * not be created. toSent true appends /sent.
	 */
	private static String createPath(Context context, String type, boolean toSent) {
		String endPath = toSent ? "/sent":"";
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
				+ context.getString(R.string.desktop_name) + "/" + type + endPath;
		File fileDir = new File(path);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		return path;
	}

	/**
	 * Returns only the network provider's cached fix, which is null when none is cached. The
	 * platform throws a SecurityException if location permission is missing.
	 */
	public static Location getLocation(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getApplicationContext().getSystemService(
						Context.LOCATION_SERVICE);

		return locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	}

	/**
	 * A null URI, or a path that cannot be resolved for the given type, counts as not existing.
	 */
	public static boolean isUriExists(Uri uri, ContentType type) {
		String path = null;
		if (uri != null) {
			path = getRealPathFromURI(AndroidAdapter.getContext(), uri, type);
			if (path == null) {
				return false;
			}
			File file = new File(path);
			return file.exists();
		}
		return false;
	}

	/**
	 * true starts recording into a new file and returns null. false stops the recording, copies it
	 * into another new registered file, deletes the original, and returns the copy's path. A false
	 * call with no earlier start leaves recordingFilePath null.
	 */
	public static String onAudioRecord(Context context, boolean recordStart) {
		com.oblezo.mvutil.Log.d(TAG, "onRecord() start: " + recordStart);
		if (recordStart) {
			recordingFilePath = getPathSent(context, ContentType.AUDIO_RECORDING);
			startAudioRecording(recordingFilePath);
			return null;
		} else {
			stopAudioRecording();
			Uri uri = CSUtils.copyUri(context, getUriByFile(context, recordingFilePath, ContentType.AUDIO_RECORDING), ContentType.AUDIO_RECORDING);
			new File(recordingFilePath).delete();
			return getRealPathFromURI(context, uri, ContentType.AUDIO_RECORDING);
		}
	}

	/**
	 * Configures MPEG-4 container, AAC, mono and 44100 Hz input from the microphone. A prepare
	 * failure is only logged before start is called.
	 */
	private static void startAudioRecording(String filePath) {
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setOutputFile(filePath);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setAudioEncodingBitRate(256);
		mRecorder.setAudioChannels(1);
		mRecorder.setAudioSamplingRate(44100);

		try {
			mRecorder.prepare();
		} catch (IOException e) {
			com.oblezo.mvutil.Log.e(TAG, "prepare() failed");
		}
		mRecorder.start();
	}

	/**
	 * The null guard makes a second stop a no-op. MediaRecorder.stop throws a RuntimeException
	 * when no valid audio was captured, and this reaches onAudioRecord's caller.
	 */
	private static void stopAudioRecording() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}

	/**
	 * Clamps the width to IMAGE_STANDARD_SIZE and the height to that width, then scales the height
	 * by standard/width. With a standard size of 750: 2000x3000 gives width 750, height 750, ratio
	 * 1, so "750@750"; 400x300 gives ratio 1.875 and 562.5 truncated, so "750@562".
	 */
	private static String getWHIMage(Context context, int w, int h) {
		int width = w;

		if (w > IMAGE_STANDARD_SIZE) {
			width = IMAGE_STANDARD_SIZE;
		}

		int height = h > width ? width : h;

		float ratio = (float) IMAGE_STANDARD_SIZE / width;

		return IMAGE_STANDARD_SIZE + "@" + (int) (height * ratio);
	}

	public static void setExtraInfo(Context context, ContentType type, long msgId, Uri uri) {
		if (uri == null) {
			return;
		}
		if (type == ContentType.IMAGE) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(getRealPathFromURI(context, uri, ContentType.IMAGE),
					options);
			String ser = getWHIMage(context, options.outWidth, options.outHeight);

			com.oblezo.mvutil.Log.d("aaa", "info: " + ser);
			XMPPAttachedMessageTable.getInstance().setExtrainfo(msgId, ser);

		} else if (type == ContentType.AUDIO
				|| type == ContentType.AUDIO_RECORDING
				|| type == ContentType.VIDEO) {
			try {
				// MediaPlayer.create returns null when the media cannot be opened; the resulting
				// NullPointerException lands in the catch, which deletes the message.
				MediaPlayer mp = MediaPlayer.create(context, uri);
				String ser = String.valueOf(mp.getDuration());

				if (type == ContentType.VIDEO) {
					String m = XMPPAttachedMessageTable.getInstance()
							.getExtraInfo(msgId) + "@"
							+ ser;
					XMPPAttachedMessageTable.getInstance().setExtrainfo(msgId,
							m);

				} else {
					XMPPAttachedMessageTable.getInstance().setExtrainfo(msgId,
							ser);
				}

				mp.release();
				mp = null;
			} catch (Throwable t) {
				// the media could not be read, so the message is deleted
				com.oblezo.mvutil.Log.d(TAG, "delete message: " + t.getMessage());
				XMPPMessagesTable.getInstance().deleteMessage(msgId);

			}
		}
	}

	public static void setVcardInfo(long msgId, String vcardInfo) {
		// Stores the vCard text verbatim as the message's extra info.
		XMPPAttachedMessageTable.getInstance().setExtrainfo(msgId, vcardInfo);
	}

	public static void setLocationInfo(long msgId, double latitude,
									   double longitude) {
		String info = 20 + "@" + 20 + "@" + latitude + "@" + longitude;
		XMPPAttachedMessageTable.getInstance().setExtrainfo(msgId, info);
	}

	/**
	 * Reads the file's bounds as an image and asks for a quarter-size thumbnail, e.g. 640x480
	 * becomes 160x120. Any decoding failure ends in getImageThumbnail's null return.
	 */
	public static byte[] fixVideoThumbnail(Context context, Uri uri) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(CSUtils.getRealPathFromURI(context, uri, ContentType.IMAGE),
				options);

		int width = options.outWidth;
		int height = options.outHeight;
		return CSUtils.getImageThumbnail(uri, width / 4, height / 4);
	}

	public static String getRecordingTimerStr(int seconds) {
		return getRecordingTimerStr(seconds, null);
	}

	/**
	 * Minutes are zero-padded to two digits only below 10, and seconds always: 65 gives "01:05",
	 * 754 gives "12:34", 6000 gives "100:00". A prefix is joined with one space, e.g. "Rec 01:05".
	 */
	public static String getRecordingTimerStr(int seconds, String prefix) {
		int min = seconds / 60;
		int sec = seconds % 60;
		String res;
		if (min < 10) {
			if (sec < 10) {
				res = "0" + min + ":0" + sec;
			} else {
				res = "0" + min + ":" + sec;
			}
		} else {
			if (sec < 10) {
				res = min + ":0" + sec;
			} else {
				res = min + ":" + sec;
			}
		}
		if (prefix != null) {
			res = prefix + " " + res;
		}
		return res;
	}

	/**
	 * The MIME type is the type's share type with a wildcard subtype. No FLAG_ACTIVITY_NEW_TASK is
	 * added, so the context must be able to start activities without it, such as an Activity.
	 */
	public static void shareFile(Context context, Uri uri, ContentType type) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		sendIntent.setType(type.getShareType() + "/*");
		context.startActivity(sendIntent);

	}

	/**
	 * Helper to retrieve the file path of a content URI
	 */
	public static String getRealPathFromURI(Context context, Uri uri, ContentType type) {
		// The URI is first queried for its DATA column with a projection chosen by type. Then the
		// document-id lookup is tried, then the URI's own path. Any Throwable along the way falls
		// back to uri.getPath().
		String path = null;
		String[] proj = null;
		Cursor cursor = null;

		try {
			if (type == null) {
				type = ContentType.IMAGE;
			}
			switch (type) {
				case IMAGE:
				case LOCATION:
					proj = new String[]{MediaStore.Images.Media.DATA};
					cursor = context.getContentResolver().query(uri, proj, null, null, null);
					break;
				case VIDEO:
				case VIDEO_RECORDING:
					proj = new String[]{MediaStore.Video.Media.DATA};
					cursor = context.getContentResolver().query(uri, proj, null, null, null);
					break;
				case AUDIO:
				case AUDIO_RECORDING:
					proj = new String[]{MediaStore.Audio.Media.DATA};
					cursor = context.getContentResolver().query(uri, proj, null, null, null);
					break;
				default:
					// no media query for other types; the null cursor leads to the uri's own path below
					break;
			}

			// The image, video and audio DATA constants all name the same "_data" column, so the
			// Images constant works for every projection above.
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			// The moveToFirst result is not checked; an empty cursor makes getString throw, which
			// lands in the catch below.
			cursor.moveToFirst();
			path = cursor.getString(column_index);

			if (path == null) {
				path = getRealPathByUriKitKat(context, uri);
				if (path == null) {
					path = uri.getPath();
				}
			}
			// When getUriByFile reports null, the /storage/emulated/0/ prefix is swapped for
			// /sdcard/, the same rewrite getPath uses.
			if (getUriByFile(context, path, type) == null) {
				path = path.replace("/storage/emulated/0/","/sdcard/");
			}

			return path;

		} catch (Throwable t) {
			try {
				return new File(uri.getPath()).getPath();
			} catch (Throwable t1) {
			}
		} finally {
			// Runs on every exit, including the returns inside the try, so the cursor is always
			// closed.
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Reads the first column of the URI's first row as a document id and keeps the part after the
	 * last ':', e.g. "image:42" becomes "42"; with no ':' lastIndexOf gives -1 and the whole
	 * string is kept. Only the images table is searched. A null cursor or an empty row throws, and
	 * the caller catches it.
	 */
	private static String getRealPathByUriKitKat(Context context, Uri uri) {

		// look up the image by the id after the last ':' of the document id
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		cursor.moveToFirst();
		String document_id = cursor.getString(0);
		document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
		cursor.close();

		cursor = context.getContentResolver().query(
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media._ID + " = ? ", new String[]{document_id}, null);
		cursor.moveToFirst();
		String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		cursor.close();
		return filePath;
	}

	/**
	 * Returns the upper-cased top-level MIME type, e.g. "clip.JPG" gives "image/jpeg" and then
	 * "IMAGE". A URL without a dot gives "OTHER". The extension is everything after the last dot.
	 */
	public static String getMimeType(String url) {
		String type = null;
		if (url.lastIndexOf(".") != -1) {
			String extension = url
					.substring(url.lastIndexOf(".") + 1);
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			if (type == null) {
				type = getMimeTypeFallback(extension);
			}
		}
		String retStr;
		if (type != null) {
			retStr = type.split("/")[0].toUpperCase();
		} else {
			retStr = "OTHER";
		}
		com.oblezo.mvutil.Log.d(TAG, "mimetype: " + retStr);
		return retStr;
	}

	private static String getMimeTypeFallback(String extension) {
		if (extension.equalsIgnoreCase("mp3")) {
			return "audio/mpeg";
		}
		if (extension.equalsIgnoreCase("aac")) {
			return "AUDIO_RECORDING/aac";
		}
		if (extension.equalsIgnoreCase("mp4a")) {
			return "AUDIO_RECORDING/mp4a";
		}
		if (extension.equalsIgnoreCase("wav")) {
			return "audio/wav";
		}
		if (extension.equalsIgnoreCase("ogg")) {
			return "audio/ogg";
		}
		if (extension.equalsIgnoreCase("mid")) {
			return "audio/midi";
		}
		if (extension.equalsIgnoreCase("midi")) {
			return "audio/midi";
		}
		if (extension.equalsIgnoreCase("wma")) {
			return "audio/x-ms-wma";
		}
		if (extension.equalsIgnoreCase("mp4")) {
			return "video/mp4";
		}

		if (extension.equalsIgnoreCase("mov")) {
			return "video/mp4";
		}

		if (extension.equalsIgnoreCase("avi")) {
			return "video/x-msvideo";
		}
		if (extension.equalsIgnoreCase("wmv")) {
			return "video/x-ms-wmv";
		}
		if (extension.equalsIgnoreCase("png")) {
			return "image/png";
		}
		if (extension.equalsIgnoreCase("jpg")) {
			return "image/jpeg";
		}
		if (extension.equalsIgnoreCase("jpe")) {
			return "image/jpeg";
		}
		if (extension.equalsIgnoreCase("jpeg")) {
			return "image/jpeg";
		}
		if (extension.equalsIgnoreCase("gif")) {
			return "image/gif";
		}
		if (extension.equalsIgnoreCase("xml")) {
			return "text/xml";
		}
		if (extension.equalsIgnoreCase("txt")) {
			return "text/plain";
		}
		if (extension.equalsIgnoreCase("cfg")) {
			return "text/plain";
		}

		if (extension.equalsIgnoreCase("csv")) {
			return "text/plain";
		}

		if (extension.equalsIgnoreCase("conf")) {
			return "text/plain";
		}
		if (extension.equalsIgnoreCase("rc")) {
			return "text/plain";
		}
		if (extension.equalsIgnoreCase("htm")) {
			return "text/html";
		}
		if (extension.equalsIgnoreCase("html")) {
			return "text/html";
		}
		if (extension.equalsIgnoreCase("pdf")) {
			return "application/pdf";
		}
		if (extension.equalsIgnoreCase("apk")) {
			return "application/vnd.android.package-archive";
		}
		return "*/*";
	}

	/**
	 * The jid has to resolve to a stored contact. The temporary outgoing message is created first
	 * so its id can carry the location info before the upload starts. The upload then sends the
	 * thumbnail's file path with "lat@lng", and the message list is notified last.
	 */
	public static void sendLocation(final Context context, Uri thumbnail, double lat, double lng, String jid) {
		XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
		final long tmpMsgId = XMPPAdapter.getInstance().getMessageList().addOutgoingCSTmpMessage(contact.getJID(), "",
				contact.isGroup, thumbnail, ContentType.LOCATION);
		setLocationInfo(tmpMsgId, lat, lng);
		String path = CSUtils.getRealPathFromURI(context, thumbnail, ContentType.IMAGE);
		CSHandler.getInstanec().uploadContent(path, contact.getJID(), contact.isGroup, "", tmpMsgId, ContentType.LOCATION, lat + "@" + lng);
		XMPPAdapter.getInstance().getMessageList().messageListChanged(contact.getJID(), true);
	}

	/**
	 * The primary server is added before the secondary, each only when its IP attribute is
	 * present. Only when neither exists are the resource URL and port used, and the port string
	 * must parse as an integer. CSManager then receives the endpoint, the server list and the
	 * CmmsApi credentials.
	 */
	public static void initCS(Context context) {
		CmsAttributeWrapper w = CmsAttributeWrapper.getInstance();
		List<IPHolder> ipHolderList = new ArrayList();

		if (w.getString(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP) != null) {
			ipHolderList.add(new IPHolder(w.getString(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP),
					w.getInt(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT)));
		}

		if (w.getString(CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_IP) != null) {
			ipHolderList.add(new IPHolder(w.getString(CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_IP),
					w.getInt(CmsCmmsAttribute.CONTENT_SHARING_SECONDARY_PORT)));
		}
		if (ipHolderList.isEmpty()) {
			ipHolderList.add(new IPHolder(context.getString(R.string.content_sharing_url), Integer.parseInt(
					context.getString(R.string.content_sharing_port))));
		}
		CSManager.getInstanec().init(context.getString(R.string.content_sharing_end_point), ipHolderList, CmmsApi.getUserName(), CmmsApi.getPassword());

	}


	/**
	 * Returns the raw, unscaled bytes behind the URI, read in 1 KB chunks; any failure, including
	 * a null stream, yields null.
	 */
	public static byte[] UriToThumbnail(Context context, Uri uri) {
		try {
			InputStream is = context.getContentResolver().openInputStream(uri);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int read;
			while ((read = is.read(b)) != -1) {
				baos.write(b, 0, read);
			}
			return baos.toByteArray();
		} catch (Throwable t) {
		}
		return null;
	}


	/**
	 * Content sharing counts as enabled only when the CMS attribute is true and storage permission
	 * is granted.
	 */
	public static boolean CSEnable() {
		boolean hasPermission = PermissionManager.getInstance().checkPermission(PermissionManagerType.STORAGE);
		return CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CONTENT_SHARING_ENABLE) && hasPermission;
	}


}
