/*
 * Looks up photo rows in the platform contacts data table by photo id and returns an unsorted
 * cursor of photo id and blob. The caller must close the cursor, and null means the query failed.
 */
package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;

import java.util.ArrayList;

/**
 * Loads a photo of contacts associated with id's that are in the platform contacts cache
 *
 */
public class PhotoLoderNativeICS implements PhotoLoaderICS
{
	/**
	 * Column 0 holds the photo id and column 1 the blob, the order the cursor reader expects.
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
        // Each id gets one placeholder, giving for instance IN(?,?,?) for three ids, bound in list
        // order.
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

            // No sort order is given, so row order is whatever the provider returns.
            vPhotosCursor = vResolver.query(NativeContactAdapter.getInstance().DATA_CONTENT_URI, COLUMNS,
                    vSelection.toString(), aPhotoIdsList.toArray(new String[] {}), null);

        } catch (Exception e)
        {
        }

        return vPhotosCursor;
	    }

}
