/*
 * Wraps a phone-validation reply: a request id plus a free-form attribute map that the base class
 * keeps under the key "attributes".
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneValidationResponse extends BaseJsonObjectWithAttributes implements Jsonable {

	private final String requestId;

	/**
	 * Names the attributes key before anything else, reads requestId, and then passes the same
	 * object to the inherited attribute reader.
	 */
	PhoneValidationResponse(JSONObject object) throws JSONException {
		super("attributes");
		requestId = getJsonStringValue(object, "requestId");
		readAttributes(object);
	}

	String getRequestId() {
		return requestId;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();

		object.put("requestId", requestId);
		writeAttributes(object);

		return object;
	}

	@Override
	public String toJsonString() throws JSONException {
		StringBuilder builder = new StringBuilder();
		builder.append("{");

		// requestId carries no trailing comma, and attributesToJsonString appends to the same
		// builder after it, before the closing brace.
		builder.append("\"requestId\":").append("\"").append(requestId).append("\"");
		attributesToJsonString(builder);

		builder.append("}");
		// Escapes every forward slash in the finished text as \/.
		return builder.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		return "PhoneValidationResponse{" +
				"requestId='" + requestId + '\'' +
				", " + attributesKey + '=' + attributes +
				'}';
	}
}
