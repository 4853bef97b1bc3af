/*
 * Stores the result of an activation call: a success flag, a failure reason and several token and
 * key strings, set through setters. toJsonObject and toJsonString both write the same six fields
 * under matching keys. There is no constructor that reads these fields from JSON.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BActivateResultWrapperV3 extends BaseJsonObject implements Serializable,Jsonable {

	//-- Fields

	private String authorizationToken;
	private String serverToken;
	private String uniqueUserIdentifier;
	/**
	 * Stays false unless setOperationResult changes it.
	 */
	private boolean operationResult;
	private OperationFailureReasons failureReason;
	private String encryptionKey;

	//-- Getters & Setters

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

	public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
		this.uniqueUserIdentifier = uniqueUserIdentifier;
	}

	public String getUniqueUserIdentifier() {
		return uniqueUserIdentifier;
	}


	public boolean isOperationResult() {
		return operationResult;
	}

	public void setOperationResult(boolean operationResult) {
		this.operationResult = operationResult;
	}

	public OperationFailureReasons getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(OperationFailureReasons failureReason) {
		this.failureReason = failureReason;
	}

	//-- Overrides


	@Override
	public String toString() {
		// The text includes every field in full, the tokens and encryptionKey among them.
		return "ActivateResultWrapperV2{" +
				"operationResult=" + operationResult +
				", uniqueUserIdentifier=" + uniqueUserIdentifier +
				", authorizationToken=" + authorizationToken +
				", serverToken=" + serverToken +
				", failureReason=" + failureReason +
				", encryptionKey=" + encryptionKey +
				'}';
	}


	public void setEncryptionKey(String encryptionKey) {
		this.encryptionKey = encryptionKey;
	}

	public String getEncryptionKey() {
		return encryptionKey;
	}
	/**
	 * Native to JSON object conversion
	 *
	 * @throws org.json.JSONException
	 */
	@Override public JSONObject toJsonObject() throws JSONException {
		JSONObject ret = null;

		ret = new JSONObject();
		// A null value makes org.json's put drop the key, so unset strings and failureReason are
		// left out, while the operationResult boolean is written in every case.
		ret.put("operationResult", operationResult);
		ret.put("uniqueUserIdentifier", uniqueUserIdentifier);
		ret.put("encryptionKey", encryptionKey);
		ret.put("authorizationToken", authorizationToken);
		ret.put("serverToken", serverToken);
		ret.put("failureReason", failureReason);

		return ret;
	}

	/**
	 * Native to JSON string conversion
	 *
	 * @throws org.json.JSONException
	 */
	@Override public String toJsonString() throws JSONException {
		String ret = null;
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		// Values are all quoted, booleans too: operationResult is written as "true" or "false", a
		// null field as "null", and failureReason as its toString text.
		sb.append("\"operationResult\":").append("\"").append(operationResult).append("\"");
		sb.append(",");
		sb.append("\"uniqueUserIdentifier\":").append("\"").append(uniqueUserIdentifier).append("\"");
		sb.append(",");
		sb.append("\"encryptionKey\":").append("\"").append(encryptionKey).append("\"");
		sb.append(",");
		sb.append("\"authorizationToken\":").append("\"").append(authorizationToken).append("\"");
		sb.append(",");
		sb.append("\"serverToken\":").append("\"").append(serverToken).append("\"");
		sb.append(",");
		sb.append("\"failureReason\":").append("\"").append(failureReason).append("\"");
		sb.append("}");
		ret = sb.toString();
		// Applies to the full assembled text, keys included; each / becomes \/, which a JSON
		// parser reads back as /.
		return ret.replace("/", "\\/");
	}
}
