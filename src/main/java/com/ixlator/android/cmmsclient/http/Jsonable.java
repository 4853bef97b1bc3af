/*
 * Lets request bodies be given as objects serialisable to JSON text.
 */
package com.ixlator.android.cmmsclient.http;

import org.json.JSONException;
import org.json.JSONObject;

public interface Jsonable {

	public String toJsonString() throws JSONException;

	public JSONObject toJsonObject() throws JSONException;

}
