/*
 * Declares one lookup that turns a list of photo id strings into a cursor over those photos, using
 * the caller's Context.
 */
package com.oblezo.android.infra.photoloader;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Queries the photos of the given photo ids; the cursor gives the photo id in column 0 and the
 * image blob in column 1.
 */
public interface PhotoLoaderICS
{
	public Cursor loadPhoto(Context aContext, ArrayList<String> aPhotoIdsList);
}
