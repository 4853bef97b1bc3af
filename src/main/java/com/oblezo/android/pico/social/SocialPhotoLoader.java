/*
 * Supplies photos for contacts whose photo type is "SOCIAL" by returning the social contacts
 * table's picture cursor for the given ids; the context, key and number map go unused.
 */
package com.oblezo.android.pico.social;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SocialPhotoLoader implements ContactPhotoLoader.PhotoLoader {

	public static final String TYPE = "SOCIAL";

	@Override
	public Cursor loadPhoto(Context context, ArrayList<String> searchIds, String encKey, HashMap<String, List<String>> numbers2) {
		Cursor cursor;

		cursor = SocialContactsTable.getInstance().getPictures(searchIds);

		return cursor;
	}

}
