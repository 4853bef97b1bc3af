/*
 * Immutable name/value pair that converts to and from JSON with the keys name and value, so the
 * JSON constructor can read back what toJsonObject writes.
 */
package com.oblezo.android.pico.c2dm;

import com.oblezo.android.pico.gcm.json.BaseJsonObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One name/value attribute of a push message.
 */
public class Attribute extends BaseJsonObject implements Serializable {

  private final String name;

  private final String value;

  public Attribute(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public Attribute(JSONObject json) {
    this.name = getJsonStringValue(json, "name");
    this.value = getJsonStringValue(json, "value");
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    JSONObject jo = new JSONObject();
    // org.json drops a key whose value is null, so a null field is left out of the object.
    jo.put("name", name);
    jo.put("value", value);
    return jo;
  }

  @Override
  public String toString() {
    // For example, name "a" and value "b" print as a=b.
    return name + "=" + value;
  }
}
