/*
 * Carries one content page change (type, version and content) and converts it between JSON and
 * Java: the JSONObject constructor reads it, and toJsonObject or toJsonString writes it.
 */
package com.oblezo.ws.hostlynx.services.distribution.client;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentPageUpdate extends BaseJsonObject implements Jsonable, Serializable {

	private DistributionEnums.ContentPageType type;
	private Long version;
	private String content;

	public ContentPageUpdate(DistributionEnums.ContentPageType type, Long version, String content) {
		this.type = type;
		this.version = version;
		this.content = content;
	}

	/**
	 * Leaves every field null for the setters to fill.
	 */
	public ContentPageUpdate() {
	}

	public ContentPageUpdate(JSONObject juser) {
		// valueOf needs the exact constant name and throws IllegalArgumentException for any other
		// string.
		type = DistributionEnums.ContentPageType.valueOf(getJsonStringValue(juser, "type"));
		version = getJsonLongValue(juser, "version");
		content = getJsonStringValue(juser, "content");
	}

	public DistributionEnums.ContentPageType getType() {
		return type;
	}

	public void setType(DistributionEnums.ContentPageType type) {
		this.type = type;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String toString() {
		return "ContentPageUpdate{" +
				"type=" + type +
				", version=" + version +
				", content='" + content + '\'' +
				'}';
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json's put removes the key when the value is null, so null fields are missing here,
		// while toJsonString writes them as the quoted text null.
		json.put("type", type);
		json.put("version", version);
		json.put("content", content);
		return json;
	}

	@Override
	public String toJsonString() throws JSONException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"type\":").append("\"").append(type).append("\"");
		sb.append(",");
		// The version is written as a quoted string, so 5 comes out as "5" rather than as a
		// number.
		sb.append("\"version\":").append("\"").append(version).append("\"");
		sb.append(",");
		sb.append("\"content\":").append("\"").append(escapeJson(content)).append("\"");
		sb.append("}");
		// Slashes are escaped here; quotes and backslashes in content are escaped above.
		return sb.toString().replace("/", "\\/");
	}
}
