/*
 * Request body that groups device request parameters, user data and an authorization token, and
 * writes them as JSON under the short keys at, mdrp and ud. The accessors use the same short names
 * as those keys. Each nested value is serialized through its own toJsonString, so this class
 * supplies only the outer wrapper.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileDeviceRequestParamsWithUserData extends BaseJsonObject implements Jsonable, Serializable {
	private BMobileDeviceRequestParams mobileDeviceRequestParams;
	private UserData userData;
	private String authorizationToken;

	public BMobileDeviceRequestParams getMdrp() {
		return mobileDeviceRequestParams;
	}

	public void setMdrp(BMobileDeviceRequestParams mobileDeviceRequestParams) {
		this.mobileDeviceRequestParams = mobileDeviceRequestParams;
	}

	public UserData getUd() {
		return userData;
	}

	public void setUd(UserData userData) {
		this.userData = userData;
	}

	public String getAt() {
        return authorizationToken;
    }

    public void setAt(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// JSONObject.put with a null value removes the key, so an unset token is left out of the
		// object rather than stored as null.
		jsonObject.put("at", this.authorizationToken);
		// Nested objects are put as JSON objects parsed from their own toJsonString.
		jsonObject.put("mdrp", this.mobileDeviceRequestParams == null ? null : new JSONObject(this.mobileDeviceRequestParams.toJsonString()));
		jsonObject.put("ud", this.userData == null ? null : new JSONObject(this.userData.toJsonString()));
		return jsonObject;
	}

	@Override
	public String toJsonString() throws JSONException {
		// Unlike toJsonObject, this needs both nested objects to be set, because each one's
		// toJsonString is called directly; a null token is written as the quoted text null.
		return "{" +
				"\"at\":" + "\"" + this.authorizationToken + "\"," +
				"\"mdrp\":" + this.mobileDeviceRequestParams.toJsonString() + "," +
				"\"ud\":" + this.userData.toJsonString() +
				'}';
	}
}
