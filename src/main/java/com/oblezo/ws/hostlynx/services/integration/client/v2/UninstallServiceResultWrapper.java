/*
 * Turns the JSON result of an uninstall operation into a serializable object and writes it back
 * out, either as a JSONObject or as a hand-built JSON string. It holds two tokens, a success flag
 * and an optional failure reason. The constructor is the parsing path, and the setters let callers
 * adjust fields afterwards. The string output writes a missing reason as the text "null", and the
 * constructor reads that text back as no reason, so the two stay compatible.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UninstallServiceResultWrapper extends BaseJsonObject implements Jsonable, Serializable
{
	private String authorizationToken;
	private String serverToken;
	private OperationFailureReasons failureReason;
	private boolean operationResult;
	
	public UninstallServiceResultWrapper(JSONObject jsonObject)
	{
		authorizationToken = getJsonStringValue(jsonObject,"authorizationToken");
		serverToken = getJsonStringValue(jsonObject,"serverToken");
		operationResult = getJsonBooleanValue(jsonObject,"operationResult");
		String failureReasonString = getJsonStringValue(jsonObject, "failureReason");
		// An absent or empty failureReason, or the text null, leaves the field null. Any other value
		// must match an OperationFailureReasons constant exactly, or valueOf throws
		// IllegalArgumentException out of the constructor.
		if(failureReasonString != null &&  !failureReasonString.equals("") && !failureReasonString.equals("null"))
			failureReason = OperationFailureReasons.valueOf(failureReasonString);
	}
	
	public String getAuthorizationToken()
	{
		return authorizationToken;
	}
	public void setAuthorizationToken(String authorizationToken)
	{
		this.authorizationToken = authorizationToken;
	}
	public String getServerToken()
	{
		return serverToken;
	}
	public void setServerToken(String serverToken)
	{
		this.serverToken = serverToken;
	}
	public boolean isOperationResult()
	{
		return operationResult;
	}
	public void setOperationResult(boolean operationResult)
	{
		this.operationResult = operationResult;
	}
	public OperationFailureReasons getFailureReason()
	{
		return failureReason;
	}
	public void setFailureReason(OperationFailureReasons failureReason)
	{
		this.failureReason = failureReason;
	}
	@Override
	public String toString()
	{
		return "UninstallServiceResultWrapper{" +
				"operationResult=" + operationResult +
				", authorizationToken=" + authorizationToken +
				", serverToken=" + serverToken +
				", failureReason=" + failureReason +
				'}';
	}
	
	@Override
	public JSONObject toJsonObject() throws JSONException
	{		
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("operationResult", operationResult);
		jsonObject.put("authorizationToken", authorizationToken);
		jsonObject.put("serverToken", serverToken);
		// With org.json, putting a null value removes the key, so a null failureReason or null
		// token is left out of the object rather than stored as JSON null.
		jsonObject.put("failureReason", failureReason);		
		return jsonObject;
	}
	
	@Override
	public String toJsonString() throws JSONException
	{
		// Every value is quoted, including the boolean, and null fields print as "null". For
		// example, success with no reason gives
		// {"operationResult":"true",...,"failureReason":"null"}.
		String jsonString = "{" + "\"operationResult\":\"" + operationResult	+		
				"\",\"authorizationToken\":\"" + authorizationToken +                                         		
				"\",\"serverToken\":\"" + serverToken +
				"\",\"failureReason\":\""	+ failureReason + "\"}";
		// Every forward slash becomes \/, which JSON parsers read back as a plain slash, so a
		// token a/b is written as a\/b.
		jsonString = jsonString.replace("/", "\\/");
		return jsonString;
	}
	

}
