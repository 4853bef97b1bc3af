/*
 * Names one service type together with a string attribute map, and serves as the element type of
 * the preferences list. It can be built from a type and a map or from JSON, with the attributes
 * kept by the base class under "attributes".
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ServiceDefinition extends BaseJsonObjectWithAttributes implements Jsonable {

	private final String serviceType;

	ServiceDefinition(String serviceType, Map<String, String> attributes) {
		super("attributes");
		this.serviceType = serviceType;
		// Copies the entries into the inherited map, so later changes to the caller's map are not
		// seen.
		this.attributes.putAll(attributes);
	}

	ServiceDefinition(JSONObject object) throws JSONException {
		super("attributes");
		serviceType = getJsonStringValue(object, "serviceType");
		readAttributes(object);
	}

	String getServiceType() {
		return serviceType;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();

		object.put("serviceType", serviceType);
		writeAttributes(object);

		return object;
	}

	@Override
	public String toJsonString() throws JSONException {
		StringBuilder builder = new StringBuilder();
		builder.append("{");

		// serviceType carries no trailing comma, and the attributes are appended after it, before
		// the closing brace.
		builder.append("\"serviceType\":").append("\"").append(serviceType).append("\"");
		attributesToJsonString(builder);

		builder.append("}");
		// Escapes every forward slash in the finished text as \/.
		return builder.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		return "ServiceDefinition{" +
				"serviceType='" + serviceType + '\'' +
				", " + attributesKey + '=' + attributes +
				'}';
	}
}
