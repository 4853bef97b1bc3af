/*
 * Describes a network resource allocated to the client: its type, IP address, port, protocol and
 * an expiration value, plus extra attributes the base class keeps under "attributes". It is built
 * only from JSON and can be written back as a JSONObject or as a hand-built string.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class ResourceAllocation extends BaseJsonObjectWithAttributes implements Jsonable {

	private final String resourceType;
	private final String ip;
	private final int port;
	private final long allocationExpiration;
	private final String protocol;


	/**
	 * Names the attributes key first, reads the five fixed fields, then hands the same object to
	 * the inherited attribute reader.
	 */
	ResourceAllocation(JSONObject object) throws JSONException {
		super("attributes");

		resourceType = getJsonStringValue(object, "resourceType");
		ip = getJsonStringValue(object, "ip");
		port = getJsonIntValue(object, "port");
		// Stored as read through getJsonLongValue, with no conversion.
		allocationExpiration = getJsonLongValue(object, "allocationExpiration");
		protocol = getJsonStringValue(object,"protocol");
		readAttributes(object);
	}

	String getResourceType() {
		return resourceType;
	}

	String getIp() {
		return ip;
	}

	int getPort() {
		return port;
	}

	long getAllocationExpiration() {
		return allocationExpiration;
	}

	String getProtocol() {
		return protocol;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();

		object.put("resourceType", resourceType);
		object.put("ip", ip);
		object.put("port", port); // int
		object.put("allocationExpiration", allocationExpiration);// long
		object.put("protocol", protocol);
		writeAttributes(object);

		return object;
	}

	@Override
	public String toJsonString() throws JSONException {
		StringBuilder builder = new StringBuilder();
		builder.append("{");

		// In this string form port and allocationExpiration are quoted and go out as JSON strings,
		// while toJsonObject writes them as numbers.
		builder.append("\"resourceType\":").append("\"").append(resourceType).append("\",");
		builder.append("\"ip\":").append("\"").append(ip).append("\",");
		builder.append("\"port\":").append("\"").append(port).append("\"").append(",");
		builder.append("\"allocationExpiration\":").append("\"").append(allocationExpiration).append("\",");
		// protocol carries no trailing comma, and the attributes are appended after it, before the
		// closing brace.
		builder.append("\"protocol\":").append("\"").append(protocol).append("\"");

		attributesToJsonString(builder);

		builder.append("}");
		return builder.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		return "ResourceAllocation{" +
				"resourceType=" + resourceType +
				", ip='" + ip + '\'' +
				", port=" + port +
				", allocationExpiration=" + allocationExpiration +
				", protocol='" + protocol + '\'' +
				", " + attributesKey + '=' + attributes +
				'}';
	}
}
