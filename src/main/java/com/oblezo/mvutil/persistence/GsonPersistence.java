package com.oblezo.mvutil.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.oblezo.mvutil.Log;

/**
 * Marshalls objects to a preference store.
 *
 */
public class GsonPersistence {
    private static final String TAG = "GSON";


    /**
     * Writes an object to Shared Preferences.  Uses GSON for serialization.
     *
     * @param c App Context (any will work, we simply need a reference to storage)
     * @param preferenceNamespace the Namespace would like to store this preference in
     * @param preferenceKey key
     * @param object object to serialize
     */
    public static void writeObjectToPrefs(Context c, String preferenceNamespace, String preferenceKey, Object object) {
        // A fresh Gson per call keeps this static method free of shared state.
        Gson gson = new Gson();
        String jsonString = gson.toJson(object);
        SharedPreferences.Editor editor = c.getSharedPreferences(preferenceNamespace, Context.MODE_PRIVATE).edit();
        editor.putString(preferenceKey, jsonString);
        // commit() writes synchronously, so the value is on disk when this returns; it blocks the
        // calling thread meanwhile.
        editor.commit();;
    }

    /**
     * Reads an object from shared preferences.  If the object cannot be read (usually because it was not
     * previously written by this class), returns null.  Uses GSON for deserialization.
     * @param c App Context
     * @param preferenceNamespace the Namespace the preference is stored in
     * @param preferenceKey key
     * @param type Structure of the Class to read
     * @return Object from the sharedpreferences.
     */
    public static Object readObjectFromPrefs(Context c, String preferenceNamespace, String preferenceKey, Class<? extends Object> type) {
        Gson gson = new Gson();
        SharedPreferences prefs = c.getSharedPreferences(preferenceNamespace, Context.MODE_PRIVATE);
        // A missing key yields an empty string; Gson parses empty input to null instead of
        // throwing, so an absent key returns null.
        String result = prefs.getString(preferenceKey, "");
        try {
            // Only malformed JSON is caught; any other Gson exception reaches the caller.
            return gson.fromJson(result, type);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "Oops", e);
        }
        return null;
    }
}
