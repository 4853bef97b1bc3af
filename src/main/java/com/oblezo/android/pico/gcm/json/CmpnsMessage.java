/*
 * Represents a message with a type, body, messageId and a list of name/value attributes, built
 * either by parsing JSON text or from explicit values. The parsing constructor reads fields
 * through the lenient BaseJsonObject readers, so missing fields become null, and fills the
 * attribute list from an optional array. toJsonString writes the JSON text by hand with its own
 * escaping rather than going through toJsonObject.
 */
package com.oblezo.android.pico.gcm.json;

import com.oblezo.android.pico.c2dm.Attribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmpnsMessage extends BaseJsonObject implements Serializable {

  private final String type;

  private final String body;

  private final String messageId;

  private List<Attribute> attributes;

  public CmpnsMessage(String json) throws JSONException {
    JSONObject jo = new JSONObject(json);
    this.type = getJsonStringValue(jo, "type");
    this.body = getJsonStringValue(jo, "body");
    this.messageId = getJsonStringValue(jo, "messageId");
    this.attributes = new ArrayList<Attribute>();
    JSONArray atts = getJsonArrayValue(jo, "attributes");
    if (atts != null) {
      for (int i = 0; i < atts.length(); i++) {
        // getJSONObject throws JSONException if an array entry isn't an object, and that aborts
        // construction.
        JSONObject att = atts.getJSONObject(i);
        Attribute a = new Attribute(att);
        this.attributes.add(a);
      }
    }
  }

  public CmpnsMessage(String type, String body, String messageId) {
    super();
    this.type = type;
    this.body = body;
    this.messageId = messageId;
    this.attributes = new ArrayList<Attribute>();
  }

  public String getType() {
    return type;
  }

  public String getMessageId() {
    return messageId;
  }

  public String getDisplayType() {
    return type == null ? "?" : "?";
  }

  public String getBody() {
    return body;
  }

  /**
   * Callers get a read-only view; changes go through addAttriubute or setAttribute.
   */
  public List<Attribute> getAttributes() {
    return Collections.unmodifiableList(this.attributes);
  }

  /**
   * A linear scan returns the value of the first attribute whose name matches, or null when none
   * does.
   */
  public String getAttribute(String key) {
    if (attributes == null || key == null || attributes.isEmpty()) {
      return null;
    }
    for (Attribute a : attributes) {
      if (a.getName().equals(key)) {
        return a.getValue();
      }
    }
    return null;
  }

  /**
   * Replaces the list itself, so later addAttriubute calls add to the list passed in.
   */
  public void setAttribute(List<Attribute> attributes) {
    this.attributes = attributes;
  }

  public void addAttriubute(String key, String value) {
    if (key != null && value != null) {
      this.attributes.add(new Attribute(key, value));
    }
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    JSONObject jo = new JSONObject();
    jo.put("type", type);
    jo.put("body", body);
    jo.put("messageId", messageId);
    jo.put("attributes", (Object) attributes);

    return jo;
  }

  @Override
  public String toJsonString() throws JSONException {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    sb.append("\"type\":\"");
    sb.append(escapeJson(type));
    sb.append("\",");
    sb.append("\"body\":\"");
    sb.append(escapeJson(body));
    sb.append("\",");
    sb.append("\"messageId\":\"");
    sb.append(escapeJson(messageId));
    sb.append("\"");
    // Attributes are left out entirely when the list is empty; otherwise they are always written
    // as an array, even for a single attribute.
    if (!attributes.isEmpty()) {
      sb.append(",\"attributes\":");
      sb.append(jsonCollectionStr(attributes, true));
    }
    sb.append("}");

    // Every slash in the output, including inside values, becomes \/, which JSON reads back as the
    // same character.
    return sb.toString().replace("/", "\\/");
  }

  private static String escapeJson(String s) {
    if (s == null) {
      return "null";
    }
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < 0x20) {
        out.append("\\u00").append(Character.forDigit(c >> 4, 16))
            .append(Character.forDigit(c & 0xF, 16));
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  @Override
  public String toString() {
    return "CmpnsMessage{" +
        "type='" + type + '\'' +
        ", body='" + body + '\'' +
        ", messageId='" + messageId + '\'' +
        ", attributes=" + attributes +
        '}';
  }
}
