/*
 * Picks a contact photo source by directory id. "NATIVE" delegates to PhotoLoderNative, "SOCIAL"
 * reads the social contacts table's PHOTO column, and any other id yields null.
 */
package com.oblezo.android.pico.social;

import android.content.Context;
import android.database.Cursor;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class  CombineSocialPhotoLoader implements ContactPhotoLoader.PhotoLoader {

    /**
     * directoryId must be non-null, since equals is called on it. For SOCIAL the contactNumbers
     * map is not used, and an empty id list returns null.
     */
    @Override
    public Cursor loadPhoto(Context context, ArrayList<String> ids, String directoryId,
                            HashMap<String, List<String>> contactNumbers) {

        if (directoryId.equals("NATIVE")) {
            return new PhotoLoderNative().loadPhoto(context, ids, directoryId, contactNumbers);
        } else if (directoryId.equals("SOCIAL")) {
            return SocialContactsTable.getInstance().getPictures(ids);
        }
        return null;
    }

}
