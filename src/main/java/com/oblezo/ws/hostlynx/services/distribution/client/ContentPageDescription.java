/*
 * Builds a content page request for the CMS. The same two fields can be written either as an
 * org.json object or as a JSON string built by hand.
 */
package com.oblezo.ws.hostlynx.services.distribution.client;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the CMS for one content page: the page type and the version the client already holds (-1
 * when it holds none, so the page is always returned).
 */
public class ContentPageDescription extends BaseJsonObject implements Jsonable, Serializable {

	/**
	 * Written by enum name in both JSON forms.
	 */
	private DistributionEnums.ContentPageType type;
	/**
	 * A Long, so the version can be left unset; it then stays null.
	 */
	private Long version;

	public ContentPageDescription() {
	}

	public DistributionEnums.ContentPageType getType() {
		return type;
	}

	public void setType(DistributionEnums.ContentPageType type) {
		this.type = type;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "ContentPageDescription{" +
				"type=" + type +
				", version=" + version +
				'}';
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		// The enum is stored as an object, and org.json writes it out by its name.
		json.put("type", type);
		// With org.json, putting null removes the key, so an unset version is left out of this
		// object.
		json.put("version", version);
		return json;
	}

	@Override
	public String toJsonString() throws JSONException {
		// Quotes both values as strings and writes null as the text null. For example, HELP with
		// version 3 gives {"type":"HELP","version":"3"}.
		return "{\"type\":\"" + type + "\",\"version\":\"" + version + "\"}";
	}
}
