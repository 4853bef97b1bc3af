package com.ixlator.android.cmmsclient.http;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One type/value pair. Its hand-built JSON string inserts both fields between quotes, with backslashes and double quotes escaped.
 * A null field becomes the text null inside quotes, because Java string concatenation turns null
 * into "null".
 */
public class Attribute extends BaseJsonObject implements Jsonable {
    private final String type;
    private final String value;

    Attribute(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /**
     * A missing or non-string field is stored as null rather than throwing.
     */
    Attribute(JSONObject jsonObject) throws JSONException {
        type = getJsonStringValue(jsonObject, "type");
        value = getJsonStringValue(jsonObject, "value");
    }

    /**
     * Fields with no modifier are visible only inside this package.
     */
    String getType() {
        return type;
    }

    String getValue() {
        return value;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("value", value);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Forward slashes are escaped in the output.
        return ("{" +
                "\"type\":\"" +
                escape(type) +
                "\"," +
                "\"value\":\"" +
                escape(value) +
                "\"" +
                "}").replace("/", "\\/");
    }

    private static String escape(String text) {
        return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Override
    public String toString() {
        return "Attribute{" +
                "type='" + type + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
