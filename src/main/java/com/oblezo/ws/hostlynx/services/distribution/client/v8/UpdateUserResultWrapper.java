/*
 * Result of an update user call, read from a response whose keys are at, st, or and fr, and
 * written back out as JSON. The parsing constructor fills every field through its setters, while
 * the empty constructor leaves the strings and the reason null and the flag false. Both writers
 * use the full field names rather than the short keys, so their output does not have the shape the
 * constructor reads.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST-response object for updateUser call
 */
public class UpdateUserResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

	private String authorizationToken;
	private String serverToken;
	private boolean operationResult;
	private OperationFailureReasons failureReason;

	public UpdateUserResultWrapper(JSONObject jsonObject) {
		this.setAuthorizationToken(getJsonStringValue(jsonObject, "at"));
		this.setServerToken(getJsonStringValue(jsonObject, "st"));
		this.setOperationResult(getJsonBooleanValue(jsonObject, "or"));
		// An absent "fr" leaves the failure reason null; enum valueOf throws
		// IllegalArgumentException when it names no constant.
		String failureReasonValue = getJsonStringValue(jsonObject, "fr");
		this.setFailureReason(failureReasonValue == null ? null : OperationFailureReasons.valueOf(failureReasonValue));
	}

	public UpdateUserResultWrapper() {
	}

	public String getAuthorizationToken() {
		return authorizationToken;
	}

	public void setAuthorizationToken(String authorizationToken) {
		this.authorizationToken = authorizationToken;
	}

	public void setServerToken(String serverToken) {
		this.serverToken = serverToken;
	}

	public String getServerToken() {
		return serverToken;
	}

	/**
	 * @return true for a successful operation, false otherwise
	 */
	public boolean isOperationResult() {
		return operationResult;
	}

	public void setOperationResult(boolean operationResult) {
		this.operationResult = operationResult;
	}

	/**
	 * @return See OperationFailureReasons
	 * @see OperationFailureReasons
	 */
	public OperationFailureReasons getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(OperationFailureReasons failureReason) {
		this.failureReason = failureReason;
	}

	@Override
	public String toString() {
		return "UpdateUserResultWrapper{" +
				"operationResult=" + operationResult +
				", authorizationToken=" + authorizationToken +
				", serverToken=" + serverToken +
				", failureReason=" + failureReason +
				'}';
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("operationResult", this.operationResult);
		jsonObject.put("authorizationToken", this.authorizationToken);
		jsonObject.put("serverToken", this.serverToken);
		// The enum goes in as an object, and a null reason drops the key, because put removes keys
		// given null.
		jsonObject.put("failureReason", this.failureReason);
		return jsonObject;
	}

	@Override
	public String toJsonString() throws JSONException {
		// Every value is wrapped in quotes, so the flag is written as the string "true" or "false"
		// and an unset reason as the text "null".
		String json = "{" +
				"\"operationResult\":" + "\"" + this.operationResult + "\"," +
				"\"authorizationToken\":" + "\"" + this.authorizationToken + "\"," +
				"\"serverToken\":" + "\"" + this.serverToken + "\"," +
				"\"failureReason\":" + "\"" + this.failureReason + "\"" +
				'}';
		// Escapes each forward slash, so a token such as a/b is written as a\/b; JSON allows this
		// escape, and readers decode it back to a plain slash.
		return json.replace("/", "\\/");
	}
}
