/*
 * Base for model objects that read their fields from an org.json JSONObject and write themselves
 * back out as JSON. Subclasses supply toJsonObject, and toJsonString turns that result into text.
 * The typed getters never throw. They return a fixed fallback when the object is null, the key is
 * absent or the conversion fails, so callers must treat the fallback as "missing". The static
 * helpers build JSON text by hand by joining each element's own toJsonString, while writeList
 * builds a real JSONArray instead.
 */
package com.rest.android.cmsclient.data;

import com.oblezo.mvutil.Log;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObject implements Jsonable {
    private final String TAG = "MV_JSON";

    public BaseJsonObject() {
    }

    /**
     * Uses the subclass's toJsonObject, so a subclass that overrides this method (as ErrorResponse
     * does) can produce text that differs from its toJsonObject.
     */
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    /**
     * Returns false both when the key is absent and when the value cannot be read as a boolean, so
     * a stored false cannot be told apart from a missing key.
     */
    protected boolean getJsonBooleanValue(JSONObject object, String key) {
        boolean value = false;

        if(object != null) {
            if(object.has(key)) {
                try {
                    value = object.getBoolean(key);
                } catch(JSONException e) {
                }
            }
        }

        return value;
    }

    /**
     * Null means the object was null, the key was absent, or getString threw.
     */
    protected String getJsonStringValue(JSONObject object, String key) {
        String value = null;

        if(object != null) {
            if(object.has(key)) {
                try {
                    value = object.getString(key);
                } catch(JSONException e) {
                }
            }
        }

        return value;
    }

    /**
     * The fallback is -1, so a real value of -1 cannot be told apart from a missing or
     * unconvertible one.
     */
    protected int getJsonIntValue(JSONObject object, String key) {
        int value = -1;

        if(object != null) {
            if(object.has(key)) {
                try {
                    value = object.getInt(key);
                } catch(JSONException e) {
                }
            }
        }

        return value;
    }

    /**
     * Same -1 fallback rule as getJsonIntValue.
     */
    protected long getJsonLongValue(JSONObject object, String key) {
        long value = -1;

        if(object != null) {
            if(object.has(key)) {
                try {
                    value = object.getLong(key);
                } catch(JSONException e) {
                }
            }
        }

        return value;
    }

    /**
     * Same -1 fallback rule, so -1.0 is ambiguous here too.
     */
    protected double getJsonDoubleValue(JSONObject object, String key) {
        double value = -1;

        if(object != null) {
            if(object.has(key)) {
                try {
                    value = object.getDouble(key);
                } catch(JSONException e) {
                }
            }
        }

        return value;
    }

    /**
     * Returns the bytes of the string value in the platform default charset; the text is not
     * decoded in any other way.
     */
    protected byte[] getJsonByteArrayValue(JSONObject object, String key) {
        byte[] value = null;

        if(object != null) {
            if(object.has(key)) {
                try {
                    value = object.getString(key).getBytes();
                } catch(JSONException e) {
                }
            }
        }

        return value;
    }
    /**
     * Returns the raw value of whatever type it is. A value that is neither JSONObject nor
     * JSONArray is still returned, only logged, because callers such as readAttributes expect one
     * of those two.
     */
    protected Object getObjectValue(JSONObject object, String key) {
        Object value = null;

        if(object != null) {
            if(object.has(key)) {
                try {
                    value = object.get(key);
                } catch(JSONException e) {
                }
            }
        }

        if(value != null && !(value instanceof JSONObject) && !(value instanceof JSONArray)) {
            Log.d(TAG, key + " is not a JSONObject nor a JSONArray, it's a " + value.getClass().getName());
        }

        return value;
    }

    /**
     * Unlike the scalar getters, this logs both a missing key and a value that is not an object
     * before returning null.
     */
    protected JSONObject getJsonObjectValue(JSONObject object, String key) {
        JSONObject value = null;

        if(object != null && object.has(key)) {
            try {
                value = object.getJSONObject(key);
            } catch(JSONException e) {
                Log.d(TAG, "Oops:\n " + e.getMessage());
            }
        } else {
            Log.d(TAG, "No JSON object with key " + key);
        }

        return value;
    }
    /**
     * Same behaviour as getJsonObjectValue, but for arrays.
     */
    protected JSONArray getJsonArrayValue(JSONObject object, String key) {
        JSONArray value = null;

        if(object != null && object.has(key)) {
            try {
                value = object.getJSONArray(key);
            } catch(JSONException e) {
                Log.d(TAG, "Oops:\n " + e.getMessage());
            }
        } else {
            Log.d(TAG, "No JSON array with key " + key);
        }

        return value;
    }

    /**
     * Escapes backslashes and double quotes for a hand-built JSON string value; null stays null.
     */
    protected static String escapeJson(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * With forceArray false, a single element is written bare, without brackets.
     */
    public static String jsonCollectionStr(Collection<? extends Jsonable> items) throws JSONException {
        return jsonCollectionStr(items, false);
    }

    /**
     * Example: items A and B give [A,B]; a single A gives A, or [A] with forceArray. An empty
     * collection gives {} (or [] with forceArray), so the shape of the result depends on the
     * count. A null collection throws NullPointerException at isEmpty.
     */
    public static String jsonCollectionStr(Collection<? extends Jsonable> items, boolean forceArray) throws JSONException {
        if(items.isEmpty()) {
            return forceArray ? "[]" : "{}";
        }

        final int size = items.size();
        StringBuffer buffer = new StringBuffer();
        if(size > 1 || forceArray) {
            buffer.append("[");
        }
        int i = 0;
        for(Jsonable item: items) {
            buffer.append(item.toJsonString());
            // A Collection has no index, so i counts the elements to put a comma after every one
            // except the last.
            if(i < size - 1) {
                buffer.append(",");
            }
            ++i;
        }
        if(size > 1 || forceArray) {
            buffer.append("]");
        }
        return buffer.toString();
    }

    public static String jsonStringCollectionStr(Collection<String> items) throws JSONException {
            return jsonStringCollectionStr(items, false, true);
    }
    /**
     * Each string is placed between quotes exactly as given. Example: a and b give ["a","b"]; a
     * single a gives "a" with no brackets unless forceArray is set; an empty collection gives {}
     * or [].
     */
    public static String jsonStringCollectionStr(Collection<String> items, boolean forceArray, boolean skipCommaAfterLastElement) throws JSONException {
        if(items.isEmpty()) {
            return forceArray ? "[]" : "{}";
        }

        final int size = items.size();
        StringBuffer buffer = new StringBuffer();
        if(size > 1 || forceArray) {
            buffer.append("[");
        }

        int i = 0;

        for(String item: items) {
            buffer.append("\"");
            buffer.append(item);
            buffer.append("\"");

            if(i < size - 1) {
                buffer.append(",");
            }

            ++i;
        }
        if(size > 1 || forceArray) {
            buffer.append("]");
        }
        return buffer.toString();
    }

    /**
     * Unlike jsonCollectionStr, this always produces an array, even for zero or one element. It
     * stores the array under key, replacing any earlier value there.
     */
    protected void writeList(JSONObject object, String key, List<? extends Jsonable> objects) throws JSONException {
        JSONArray array = new JSONArray();
        for(Jsonable jsonable: objects) {
            array.put(jsonable.toJsonObject());
        }
        object.put(key, array);
    }
}
