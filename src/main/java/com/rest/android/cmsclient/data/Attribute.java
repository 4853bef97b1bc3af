/*
 * Holds one immutable type/value string pair, built either directly or from a JSONObject with
 * "type" and "value" keys, and writes it back out as a JSONObject via toJsonObject or as
 * hand-built JSON text via toJsonString.
 */
package com.rest.android.cmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

class Attribute extends BaseJsonObject implements Jsonable {
	private final String type;
	private final String value;
	
	Attribute(String type, String value) {
		this.type = type;
		this.value = value;
	}

	Attribute(JSONObject json) throws JSONException {
		this.type = getJsonStringValue(json, "type");
		this.value = getJsonStringValue(json, "value");
	}
	
	String getType() {
		return type;
	}

	String getValue() {
		return value;
	}
	
	@Override
	public String toString() {
		return "Attribute{" + "type='" + type + '\'' + ", value='" + value
				+ '\'' + '}';
	}
	
	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
    	json.put("type",this.type);
    	json.put("value", this.value);
    	return json;
	}

	@Override
	public String toJsonString() throws JSONException {
		// The text is assembled by hand with type before value, then every '/' in it becomes '\/',
		// so type "a/b" with value "c" gives {"type":"a\/b","value":"c"}.
		String jsonString = "{\"type\":\"" + this.type + "\",\"value\":\"" + this.value + "\"}";

		// Escape the '/' characters
		jsonString = jsonString.replace("/", "\\/");
		return jsonString;
	}

}
