/*
 * Fetches the photo id and photo blob for each requested photo id from the platform contacts data
 * table. Rows are sorted by photo id, highest first, and the row count is logged. The open cursor
 * is handed to the caller, who must close it; null comes back if the query fails.
 */
package com.oblezo.android.infra.photoloader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads a photo of contacts associated with id's that are in the platform contacts cache
 *
 */
public class PhotoLoderNative implements ContactPhotoLoader.PhotoLoader
{
	private static final String TAG = "PhotoLoderNative";
	public static final String TYPE = "NATIVE";
	/**
	 * Passing a zero-length array makes toArray allocate a new array sized to the list.
	 */
	final static private String[] EMPTY_STRING_ARRAY = new String[] {};

	/**
	 * Column 0 is the photo id and column 1 the photo blob; readers index the cursor by this
	 * order.
	 */
	private final String[] COLUMNS = { NativeContactAdapter.getInstance().DATA_PHOTO_ID,
	        NativeContactAdapter.getInstance().PHOTO };

	@Override
	public Cursor loadPhoto(Context aContext, ArrayList<String> aPhotoIdsList, String aEmail, HashMap<String, List<String>> aPhotoIdsAndEmails)
    {
        Cursor vPhotosCursor = null;
        ContentResolver vResolver = aContext.getContentResolver();

        StringBuilder vSelection = new StringBuilder();

        vSelection.setLength(0);
        vSelection.append(NativeContactAdapter.getInstance().DATA_PHOTO_ID)
                .append(" IN(");
        // Builds one comma-separated placeholder per id, for example IN(?,?) for two ids, so the
        // ids bind as arguments in list order.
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

            vPhotosCursor = vResolver.query(NativeContactAdapter.getInstance().DATA_CONTENT_URI, COLUMNS,
                    vSelection.toString(), aPhotoIdsList.toArray(EMPTY_STRING_ARRAY),
                    NativeContactAdapter.getInstance().DATA_PHOTO_ID + " DESC");
            // The resolver may return null, so the count is logged only for a real cursor.
            if (vPhotosCursor != null)
            {
                Log.d(TAG, "loadPhoto cursor size: " + vPhotosCursor.getCount());
            }

        } catch (Exception e)
        {
        }

        return vPhotosCursor;
    }

}
