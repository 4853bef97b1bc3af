/*
 * Provides lenient typed readers for org.json objects, plus helpers that join Jsonable items or
 * strings into JSON-like text, as a base for message classes. Each reader first checks for a null
 * object and a missing key, then converts the value. It falls back to a fixed default when the key
 * is absent or conversion throws, so callers cannot tell the two cases apart. toJsonString builds
 * on the subclass's toJsonObject.
 */
package com.oblezo.android.pico.gcm.json;

import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.mvutil.Log;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObject implements Jsonable {

  private static final String TAG = "MV_JSON";

  @Override
  public String toJsonString() throws JSONException {
    return toJsonObject().toString();
  }

  /**
   * Returns false when the object is null, the key is absent or the value can't be read as a
   * boolean.
   */
  protected static boolean getJsonBooleanValue(JSONObject json, String name) {
    boolean value = false;

    if (json != null && json.has(name)) {
      try {
        value = json.getBoolean(name);
      } catch (JSONException jsone) {
      }
    }

    return value;
  }

  protected static String getJsonStringValue(JSONObject json, String name) {
    String value = null;

    if (json != null && json.has(name)) {
      try {
        value = json.getString(name);
      } catch (JSONException jsone) {
      }
    }

    return value;
  }

  /**
   * Yields -1 for a null object, a missing key or an unconvertible value, so a stored -1 reads the
   * same as no value; the long and double readers use -1 and -1.0 the same way.
   */
  protected static int getJsonIntValue(JSONObject json, String name) {
    int i = -1;

    if (json != null && json.has(name)) {
      try {
        i = json.getInt(name);
      } catch (JSONException jsone) {
      }
    }

    return i;
  }

  protected static long getJsonLongValue(JSONObject json, String name) {
    long val = -1;

    if (json != null && json.has(name)) {
      try {
        val = json.getLong(name);
      } catch (JSONException jsone) {
      }
    }

    return val;
  }

  protected static double getJsonDoubleValue(JSONObject json, String name) {
    double value = -1.0;

    if (json != null && json.has(name)) {
      try {
        value = json.getDouble(name);
      } catch (JSONException jsone) {
      }
    }

    return value;
  }

  protected static byte[] getJsonByteArrayValue(JSONObject json, String name) {
    byte[] value = null;

    if (json != null && json.has(name)) {
      try {
        String s = json.getString(name);
        // Converts with the platform default charset, as String.getBytes() with no argument does.
        value = s.getBytes();
      } catch (JSONException jsone) {
      }
    }

    return value;
  }

  protected static Object getObjectValue(JSONObject json, String name) {
    Object value = null;

    if (json != null && json.has(name)) {
      try {
        value = json.get(name);
      } catch (JSONException jsone) {
      }
    }

    return value;
  }

  protected static JSONObject getJsonObjectValue(JSONObject json, String name) {
    JSONObject value = null;
    if (json != null && json.has(name)) {
      try {
        value = json.getJSONObject(name);
      } catch (JSONException jsone) {
        Log.d(TAG, "Oops", jsone);
      }
    }

    return value;
  }

  /**
   * Unlike the other readers this is an instance method, and it logs both a failed read and an
   * absent key before returning null.
   */
  protected JSONArray getJsonArrayValue(JSONObject json, String name) {
    JSONArray value = null;

    if (json != null && json.has(name)) {
      try {
        value = json.getJSONArray(name);
      } catch (JSONException jsone) {
        Log.d(TAG, "Oops", jsone);
      }
    } else {
      Log.d(TAG, "No JSON array with key " + name);
    }

    return value;
  }

  public static String jsonCollectionStr(Collection<? extends Jsonable> col) throws JSONException {
    return jsonCollectionStr(col, false);
  }

  /**
   * Empty input gives "[]" or "{}". Otherwise brackets wrap the output only for two or more items
   * or when useSquareBrackets is set, so one item with the flag off yields its bare JSON, e.g.
   * {"a":1}, while two yield [x,y].
   */
  public static String jsonCollectionStr(Collection<? extends Jsonable> col, boolean useSquareBrackets) throws JSONException {
    if (col.isEmpty()) {
      return useSquareBrackets ? "[]" : "{}";
    }

    int size = col.size();

    StringBuffer buff = new StringBuffer();

    if (size > 1 || useSquareBrackets) {
      buff.append("[");
    }

    int index = 0;

    for (Jsonable j : col) {
      buff.append(j.toJsonString());
      // Index counts items so that a comma follows each one but the last: for size 3, commas go
      // after index 0 and 1.
      if (index < size - 1) {
        buff.append(",");
      }

      index++;
    }

    if (size > 1 || useSquareBrackets) {
      buff.append("]");
    }

    return buff.toString();
  }

  public static String jsonStringCollectionStr(Collection<String> col)
      throws JSONException {
    return jsonStringCollectionStr(col, false);
  }

  public static String jsonStringCollectionStr(Collection<String> col,
                                               boolean useSquareBrackets)
      throws JSONException {
    if (col.isEmpty()) {
      return useSquareBrackets ? "[]" : "{}";
    }

    int size = col.size();

    StringBuffer buff = new StringBuffer();

    if (size > 1 || useSquareBrackets) {
      buff.append("[");
    }

    int index = 0;

    // Strings are appended unchanged, with no quoting or escaping, under the same bracket and
    // comma rules as the Jsonable variant.
    for (String j : col) {
      buff.append(j);
      if (index < size - 1) {
        buff.append(",");
      }

      index++;
    }

    if (size > 1 || useSquareBrackets) {
      buff.append("]");
    }

    return buff.toString();
  }
}
