/*
 * Queries the platform contacts data table for the photo id and photo blob of each given photo id.
 * It returns the cursor, or null if the query throws.
 */
package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.ArrayList;

public class PhotoLoaderNativeICS implements PhotoLoaderICS
{

	/**
	 * Column order matters: ContactPhotoLoaderICS reads column 0 as the photo id and column 1 as
	 * the blob.
	 */
	private final String[] COLUMNS = { NativeContactAdapter.getInstance().DATA_PHOTO_ID,
	        NativeContactAdapter.getInstance().PHOTO };

	@Override
	public Cursor loadPhoto(Context aContext, ArrayList<String> aPhotoIdsList)
    {
        Cursor vPhotosCursor = null;
        ContentResolver vResolver = aContext.getContentResolver();

        StringBuilder vSelection = new StringBuilder();

        vSelection.setLength(0);
        vSelection.append(NativeContactAdapter.getInstance().DATA_PHOTO_ID)
                .append(" IN(");
        // One placeholder per id, so three ids give IN(?,?,?) and are bound positionally from the
        // list.
        for (int i = 0; i < aPhotoIdsList.size(); i++)
        {
            if (i != 0)
            {
                vSelection.append(',');
            }
            vSelection.append('?');
        }
        vSelection.append(')');

        try
        {

            // The exception is swallowed and null returned; ContactPhotoLoaderICS then caches
            // every requested id as having no photo.
            vPhotosCursor = vResolver.query(NativeContactAdapter.getInstance().DATA_CONTENT_URI, COLUMNS,
                    vSelection.toString(), aPhotoIdsList.toArray(new String[] {}), null);

        } catch (Exception e)
        {
        }

        return vPhotosCursor;

	}

}
