/*
 * Resolves phone numbers to contact photo ids through the synced contacts table, then hands those
 * ids to the native photo loader to get a cursor of photos.
 */
package com.oblezo.android.pico.ui;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.pico.keypad.SyncContactsTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the native photos of the contacts that own the given phone numbers; the numbers map is
 * filled with photo id to the numbers that have it.
 */
public class PhotoLoaderPhoneNumber implements ContactPhotoLoader.PhotoLoader {

	@Override
	public Cursor loadPhoto(Context context, ArrayList<String> phoneNumbers, String type,
			HashMap<String, List<String>> numbers) {
		ArrayList<String> photoIds = SyncContactsTable.getInstance().getPhotoIdsByPhoneNumbers(phoneNumbers, numbers);
		// When no number matches a photo id, no query runs and null is returned, so callers must
		// handle a null cursor.
		if (photoIds.isEmpty()) {
			return null;
		}
		return new PhotoLoderNative().loadPhoto(context, photoIds, type, numbers);
	}

}
