/*
 * Handles an optional banner image, which is enabled only when the banner_image_url string
 * resource is non-empty. downloadBanner fetches the URL on a background thread under the private
 * file name BANNER_FILE_NAME. getBanner decodes that file and falls back to the packaged
 * banner_logo drawable; a failed read also starts a new download, so a later call may find the
 * file.
 */
package com.oblezo.android.pico.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class BannerManager {
	private static final String TAG = "BannerManager";

	public static final String BANNER_FILE_NAME = "banner_file.png";

	public static boolean isBannerEnabled() {
		String bannerUrl = AndroidAdapter.getContext().getString(R.string.banner_image_url);
		if (bannerUrl == null || bannerUrl.equals("")) {
			return false;
		}
		return true;
	}

	/**
	 * Returns at once and only logs the outcome; callers see the result only when a later
	 * getBanner reads the file.
	 */
	public static void downloadBanner() {
		if (!isBannerEnabled()) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				String bannerUrl = AndroidAdapter.getContext().getString(R.string.banner_image_url);
				// The file name passed here is the same one getBannerFromFile reads back.
				Drawable banner = GUIUtils.getDrawableFromUrl(AndroidAdapter.getContext(), bannerUrl, BANNER_FILE_NAME);
				if (banner != null) {
					Log.d(TAG, "banner file downloaded successfully");
					return;
				}
				Log.d(TAG, "problem downloading the banner");
			}
		}).start();
	}

	/**
	 * Never returns null: if the file cannot be read, the packaged logo is returned instead.
	 */
	public static Drawable getBanner() {
		// check if banner file exists
		Drawable banner = getBannerFromFile();
		if (banner == null) {
			return AndroidAdapter.getContext().getResources().getDrawable(R.drawable.banner_logo);
		}
		return banner;
	}

	private static Drawable getBannerFromFile() {
		Drawable banner;
		try {
			// getFileStreamPath resolves the name inside the app's private files directory.
			String filePath = AndroidAdapter.getContext().getFileStreamPath(BANNER_FILE_NAME).getPath();
			InputStream is = new BufferedInputStream(new FileInputStream(filePath));
			Bitmap bm = BitmapFactory.decodeStream(is);
			is.close();
			return new BitmapDrawable(AndroidAdapter.getContext().getResources(), bm);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error reading banner file" + e);
			// A missing or unreadable file starts a download, if one is enabled, while this call
			// still returns null so that getBanner falls back to the logo.
			downloadBanner();

		}

		return null;
	}

	private static void deleteBannerFile() {
		AndroidAdapter.getContext().deleteFile(BANNER_FILE_NAME);
	}
}
