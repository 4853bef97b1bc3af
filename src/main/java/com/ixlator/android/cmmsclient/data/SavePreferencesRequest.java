/*
 * Carries a list of ServiceDefinition preferences to save, built from a Java list or parsed from
 * JSON, and serialized back through the base-class collection helpers.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SavePreferencesRequest extends BaseJsonObject implements Jsonable {

	private final List<ServiceDefinition> preferences = new ArrayList<>();


	/**
	 * Copies the given list, so the caller's later changes are not seen. The list must not be
	 * null, because ArrayList.addAll throws NullPointerException on null.
	 */
	SavePreferencesRequest(List<ServiceDefinition> preferences) {
		this.preferences.addAll(preferences);
	}

	SavePreferencesRequest(JSONObject object) throws JSONException {
		// The "preferences" value may be a single object or an array. One object becomes a
		// one-element list, an array is read in order, and a missing value leaves the list empty.
		Object tempObject = getObjectValue(object, "preferences");

		if (tempObject != null) {
			if (tempObject instanceof JSONObject) {
				JSONObject temp = (JSONObject) tempObject;
				preferences.add(new ServiceDefinition(temp));
			} else {
				// Any other non-null value type fails this cast with ClassCastException.
				JSONArray items = (JSONArray) tempObject;

				for (int i = 0; i < items.length(); ++i) {
					JSONObject temp = items.getJSONObject(i);
					preferences.add(new ServiceDefinition(temp));
				}
			}
		}
	}

	List<ServiceDefinition> getPreferences() {
		return Collections.unmodifiableList(preferences);
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();
		writeList(object, "preferences", preferences);
		return object;
	}

	@Override
	public String toJsonString() throws JSONException {
		StringBuilder builder = new StringBuilder();
		builder.append("{");

		// An empty list produces {} with no preferences key at all.
		if (!preferences.isEmpty()) {
			builder.append("\"preferences\":");
			builder.append(jsonCollectionStr(preferences, true));
		}

		builder.append("}");
		return builder.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		return "SavePreferencesRequest, " +
				"preferences=" + preferences + '}';
	}
}
