/*
 * Declares how an object turns itself into a JSON object or into JSON text; either may fail with
 * JSONException.
 */
package com.rest.android.cmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that can be written as JSON for a REST request or response body.
 */
public interface Jsonable {

    JSONObject toJsonObject() throws JSONException;

    String toJsonString() throws JSONException;
}
