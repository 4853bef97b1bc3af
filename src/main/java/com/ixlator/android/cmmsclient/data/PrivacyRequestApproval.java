/*
 * Carries a single string value for a privacy request approval, parsed from JSON or built
 * directly, and writes it back under the key "value".
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class PrivacyRequestApproval extends BaseJsonObject implements Jsonable {

	private final String value;

	PrivacyRequestApproval(JSONObject object) throws JSONException {
		value = getJsonStringValue(object, "value");
	}

	PrivacyRequestApproval(String value) {
		this.value = value;
	}

	String getValue() {
		return value;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();
		object.put("value", value);

		return object;
	}

	@Override
	public String toJsonString() throws JSONException {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		// The value is appended as it is and a null value appears as the quoted text "null". The
		// slash replacement below is the only change made to the text.
		builder.append("\"value\": \"").append(value).append("\"");
		builder.append("}");
		return builder.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		return "PrivacyRequestApproval{" +
				"value='" + value + '\'' +
				'}';
	}
}
