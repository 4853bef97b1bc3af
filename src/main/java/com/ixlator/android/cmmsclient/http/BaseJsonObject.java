/*
 * Gives JSON model classes a shared base: lenient getters read one field from a JSONObject and
 * fall back to a default (false, null or -1) instead of throwing when the object is null, the key
 * is absent or the value has the wrong type. Static helpers build JSON text by hand for
 * collections of Jsonable objects or strings, and protected writers put lists into a JSONObject as
 * JSONArrays. encodeForJSON strips characters rather than escaping them, and it feeds both the
 * escaped string-collection text and writeListStrEncoded. Subclasses supply toJsonObject(), which
 * the default toJsonString() serializes.
 */
package com.ixlator.android.cmmsclient.http;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.util.Log;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObject implements Jsonable {
    private final String TAG = "MV_JSON";

    public BaseJsonObject() {
    }

    @Override
    public String toJsonString() throws JSONException {
        // The default text comes from org.json, so escaping follows JSONObject.toString();
        // Attribute and ErrorResponse override this with hand-built strings.
        return toJsonObject().toString();
    }

    // Util methods to get a field from a JSONObject.
    protected boolean getJsonBooleanValue(JSONObject json, String key) {
        boolean flag = false;
        // If the key is missing, the result stays false; if getBoolean throws on a non-boolean
        // value, the exception is swallowed and the result is still false.
        if (json != null && json.has(key)) {
            try {
                flag = json.getBoolean(key);
            } catch (JSONException jsonException) {
                // Empty.
            }
        }
        return flag;
    }

    protected String getJsonStringValue(JSONObject json, String key) {
        String str = null;
        if (json != null && json.has(key)) {
            try {
                str = json.getString(key);
            } catch (JSONException jsonException) {
                // Empty.
            }
        }
        return str;
    }

    protected int getJsonIntValue(JSONObject json, String key) {
        // -1 marks an absent or unreadable value, so a stored -1 cannot be told apart from a
        // missing key; the long and double getters use the same sentinel.
        int i = -1;
        if (json != null && json.has(key)) {
            try {
                i = json.getInt(key);
            } catch (JSONException jsonException) {
                // Empty.
            }
        }
        return i;
    }

    protected long getJsonLongValue(JSONObject json, String key) {
        long l = -1;
        if (json != null && json.has(key)) {
            try {
                l = json.getLong(key);
            } catch (JSONException jsonException) {
                // Empty.
            }
        }
        return l;
    }

    protected double getJsonDoubleValue(JSONObject json, String key) {
        double d = -1;
        if (json != null && json.has(key)) {
            try {
                d = json.getDouble(key);
            } catch (JSONException jsonException) {
                // Empty.
            }
        }
        return d;
    }

    protected byte[] getJsonByteArrayValue(JSONObject json, String key) {
        byte[] buffer = null;
        if (json != null && json.has(key)) {
            try {
                // The stored text is turned into bytes with the platform default charset; it is
                // not decoded in any other way.
                buffer = json.getString(key).getBytes();
            } catch (JSONException jsonException) {
                // Empty.
            }
        }
        return buffer;
    }

    protected Object getObjectValue(JSONObject json, String key) {
        Object value = null;
        if (json != null && json.has(key)) {
            try {
                value = json.get(key);
            } catch (JSONException jsonException) {
                // Empty.
            }
        }
        // Only JSONObject or JSONArray values pass, so strings, numbers, booleans and
        // JSONObject.NULL are logged and come back as null; readAttributes relies on this to cast
        // anything non-null that is not an object to JSONArray.
        if (value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            Log.d(TAG, key + " is not a JSONObject nor a JSONArray, it's a " + value.getClass().getName());
            value = null;
        }
        return value;
    }

    /**
     * Unlike the scalar getters, both a missing key and a wrong type are logged before null is
     * returned.
     */
    protected JSONObject getJsonObjectValue(JSONObject json, String key) {
        JSONObject jsonObject = null;
        if (json != null && json.has(key)) {
            try {
                jsonObject = json.getJSONObject(key);
            } catch (JSONException jsonException) {
                Log.d(TAG, "Oops:\n " + jsonException.getMessage());
            }
        } else {
            Log.d(TAG, "No JSON object with key " + key);
        }
        return jsonObject;
    }

    protected JSONArray getJsonArrayValue(JSONObject json, String key) {
        JSONArray jsonArray = null;
        if (json != null && json.has(key)) {
            try {
                jsonArray = json.getJSONArray(key);
            } catch (JSONException jsonException) {
                Log.d(TAG, "Oops:\n " + jsonException.getMessage());
            }
        } else {
            Log.d(TAG, "No JSON array with key " + key);
        }
        return jsonArray;
    }

    // Util methods to get a String representation of a collection of Jsonable objects.
    public static String jsonCollectionStr(Collection<? extends Jsonable> collection) throws JSONException {
        // With no forced brackets, one element yields only that element's text, with no array
        // around it.
        return jsonCollectionStr(collection, false);
    }

    public static String jsonCollectionStr(Collection<? extends Jsonable> collection, boolean alwaysAddBrackets) throws JSONException {
        // An empty collection gives "{}", an empty object, unless brackets are forced; a null
        // collection throws NullPointerException here.
        if (collection.isEmpty()) {
            if (alwaysAddBrackets) {
                return "[]";
            } else {
                return "{}";
            }
        } else {
            int nbOfElements = collection.size();
            StringBuffer buffer = new StringBuffer();
            // Brackets are added for two or more elements or when forced: elements A and B give
            // [A,B], while a single A gives just A.
            if (nbOfElements > 1 || alwaysAddBrackets) {
                buffer.append("[");
            }
            int idx = 0;
            for (Jsonable object : collection) {
                buffer.append(object.toJsonString());
                // A Collection has no index, so idx counts elements to put a comma after each one
                // but the last.
                if (idx < nbOfElements - 1) {
                    buffer.append(",");
                }
                idx++;
            }
            if (nbOfElements > 1 || alwaysAddBrackets) {
                buffer.append("]");
            }
            return buffer.toString();
        }
    }

    public static String jsonStringCollectionStr(Collection<String> collection) throws JSONException {
        // Defaults to escape=true, so every string is passed through encodeForJSON.
        return jsonStringCollectionStr(collection, false, true);
    }

    public static String jsonStringCollectionStr(Collection<String> collection, boolean alwaysAddBrackets, boolean escape)
            throws JSONException {
        if (collection.isEmpty()) {
            if (alwaysAddBrackets) {
                return "[]";
            } else {
                return "{}";
            }
        } else {
            int nbOfElements = collection.size();
            StringBuffer buffer = new StringBuffer();
            if (nbOfElements > 1 || alwaysAddBrackets) {
                buffer.append("[");
            }
            int idx = 0;
            for (String str : collection) {
                // With escape on, characters are removed, not escaped: say "hi" becomes "say hi"
                // in quotes. With escape off, a null string is written as null inside quotes.
                if (escape) {
                    buffer.append("\"");
                    buffer.append(encodeForJSON(str));
                    buffer.append("\"");
                } else {
                    buffer.append("\"");
                    buffer.append(str);
                    buffer.append("\"");
                }
                if (idx < nbOfElements - 1) {
                    buffer.append(",");
                }
                idx++;
            }
            if (nbOfElements > 1 || alwaysAddBrackets) {
                buffer.append("]");
            }
            return buffer.toString();
        }
    }

    // Util methods to write a JSONArray of Jsonable objects in a JSONObject with the specified key.
    protected void writeList(JSONObject json, String key, List<? extends Jsonable> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        // Each element contributes its toJsonObject() value, so any hand-built toJsonString() is
        // not used here; an empty list writes an empty array.
        for (Jsonable jsonable : list) {
            // Puts the toJsonObject() result of each Jsonable into the array.
            jsonArray.put(jsonable.toJsonObject());
        }
        json.put(key, jsonArray);
    }

    // Util methods to write a JSONArray of Strings in a JSONObject with the specified key.
    protected void writeListStr(JSONObject json, String key, List<String> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (String str : list) {
            // Strings go in as they are, and org.json escapes them when the object is serialized.
            jsonArray.put(str);
        }
        json.put(key, jsonArray);
    }

    // Util method to write an encoded JSONArray of Strings in a JSONObject with the specified key.
    protected void writeListStrEncoded(JSONObject json, String key, List<String> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (String str : list) {
            // Each string is stripped by encodeForJSON before org.json escapes it, and a null
            // element becomes an empty string.
            jsonArray.put(encodeForJSON(str));
        }
        json.put(key, jsonArray);
    }

    protected static String encodeForJSON(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Strip the configured filtered characters, then control characters, quotes and backslashes.
            String filteredCharacters = CmmsApi.getCharacterFilter();
            if (filteredCharacters == null) {
                filteredCharacters = "";
            }
            for (int i = 0; i < filteredCharacters.length(); i++) {
                value = value.replaceAll("" + filteredCharacters.charAt(i), "");
            }
            // The last pattern, four backslashes in source, is the regex for one backslash; for
            // example a, tab, b, quote, c becomes abc.
            String encoded = value.replaceAll("\b", "")
                    .replaceAll("\t", "")
                    .replaceAll("\n", "")
                    .replaceAll("\f", "")
                    .replaceAll("\r", "")
                    .replaceAll("\"", "")
                    .replaceAll("\\\\", "");
            return encoded;
        } catch (Throwable throwable) {
            return "";
        }
    }
}
