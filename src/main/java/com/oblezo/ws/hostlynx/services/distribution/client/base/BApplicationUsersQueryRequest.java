/*
 * Builds a query request made of a country string and a list of BNativeAddressBookEntry, either
 * from Java values or from a JSONObject, and writes it back as JSON. The class keeps its own
 * entries list: setEntries copies the caller's elements into it, and getEntries hands out a
 * read-only view, so callers cannot alter it through the returned list.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BApplicationUsersQueryRequest extends BaseJsonObject implements Serializable, Jsonable {

	//-- Fields

	protected String country;

	protected List<BNativeAddressBookEntry> entries;

	//-- Constructors

	public BApplicationUsersQueryRequest(String countryCode, List<? extends BNativeAddressBookEntry> entries) {
		this.country = countryCode;

		// The list must exist before setEntries runs, because setEntries clears it first.
		this.entries = new ArrayList<>();
		setEntries(entries);
	}

	public BApplicationUsersQueryRequest(JSONObject jAppUserQuery) throws JSONException {
		//fields
		country = getJsonStringValue(jAppUserQuery, "country");
		Object objectEntries = getObjectValue(jAppUserQuery, "entries");
		// Without "entries", the list is left empty.
		entries = new ArrayList<BNativeAddressBookEntry>();
		if (objectEntries != null) {
			// A single object counts as a one-entry list; any other value is cast to JSONArray.
			if (objectEntries instanceof JSONObject) {
				final JSONObject jentry;
				jentry = (JSONObject) objectEntries;
				BNativeAddressBookEntry entry = new BNativeAddressBookEntry(jentry);
				entries.add(entry);
			} else {
				final JSONArray jaEntries;
				jaEntries = (JSONArray) objectEntries;
				for (int itr = 0; itr < jaEntries.length(); itr++) {
					JSONObject jentryObj = jaEntries.getJSONObject(itr);
					BNativeAddressBookEntry entry = new BNativeAddressBookEntry(jentryObj);
					entries.add(entry);
				}
			}
		}

	}

	/**
	 * Native to JSON object conversion
	 *
	 * @throws org.json.JSONException
	 */
	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject ret = null;
		ret = new JSONObject();
		// Stores the list object itself; the Object cast selects the put(String, Object) overload.
		ret.put("entries", (Object) entries);
		ret.put("country", country);
		return ret;
	}

	/**
	 * Native to JSON string conversion
	 *
	 * @throws org.json.JSONException
	 */
	@Override
	public String toJsonString() throws JSONException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		//-- Entries array
		sb.append("\"entries\":");
		sb.append("[");
		for (int itr = 0; itr < entries.size(); itr++) {
			BNativeAddressBookEntry entry = entries.get(itr);
			sb.append(entry.toJsonString());
			// Commas go between entries only: with three entries, one follows index 0 and one
			// follows index 1, and none follows the last.
			if (itr < entries.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("]");
		sb.append(",");
		sb.append("\"country\":").append("\"").append(country).append("\"");
		sb.append("}");
		return sb.toString();
	}

	//-- Getters & Setters

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public List<BNativeAddressBookEntry> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	public void setEntries(List<? extends BNativeAddressBookEntry> entries) {
		this.entries.clear();
		// A null or empty argument leaves the list empty rather than null.
		if (entries != null && !entries.isEmpty()) {
			this.entries.addAll(entries);
		}
	}
}
