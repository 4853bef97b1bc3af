/*
 * Bundles a device request, an application users query and a viral distribution flag into one
 * request and converts it to and from JSON. The JSON constructor reads the keys appRequest, params
 * and triggerViralDistribution, while both writers emit triggerViralDistribution,
 * applicationUsersQueryRequest and requestParameters, so the nested key names written differ from
 * those read.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BQueryApplicationUsersRequestParams extends BaseJsonObject implements Jsonable, Serializable {

    private boolean triggerViralDistribution;
    private BMobileDeviceRequestParams requestParameters;
    private BApplicationUsersQueryRequest applicationUsersQueryRequest;

    /**
     * Keeps references to the given objects as passed, without copying them.
     */
    public BQueryApplicationUsersRequestParams(BMobileDeviceRequestParams requestParameters, BApplicationUsersQueryRequest applicationUsersQueryRequest, boolean triggerViralDistribution) {
        super();
        this.triggerViralDistribution = triggerViralDistribution;
        this.requestParameters = requestParameters;
        this.applicationUsersQueryRequest = applicationUsersQueryRequest;
    }

    public BQueryApplicationUsersRequestParams(JSONObject jsonObject) throws JSONException {
        Object applicationRequestObject = getObjectValue(jsonObject, "appRequest");
        // Only a JSONObject value is parsed into a query request; any other value leaves the field
        // null.
        if (applicationRequestObject != null && applicationRequestObject instanceof JSONObject){
            JSONObject appRequestJsonObject = (JSONObject) applicationRequestObject;
            this.applicationUsersQueryRequest = new BApplicationUsersQueryRequest(appRequestJsonObject);
        }
        Object paramsObject = getObjectValue(jsonObject, "params");
        if (paramsObject != null && paramsObject instanceof JSONObject){
            JSONObject paramsJsonObject = (JSONObject) paramsObject;
            // This can throw JSONException when the nested params have no mdi object, and its
            // Enum.valueOf calls fail on cnt or nt names with no matching constant.
            this.requestParameters = new BMobileDeviceRequestParams(paramsJsonObject);
        }
        this.triggerViralDistribution = getJsonBooleanValue(jsonObject, "triggerViralDistribution");
    }

    @Override
    public String toString() {
        return getClass() +
                " {triggerViralDistribution='" + triggerViralDistribution +
                '\'' + ", applicationUsersQueryRequest='" + applicationUsersQueryRequest +
                '\'' + ", requestParameters='" + requestParameters +
                '\'' +
                '}';
    }


    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("triggerViralDistribution", triggerViralDistribution);
        // Each nested object is serialized with its own toJsonString and reparsed into a
        // JSONObject; a null nested object is stored as null.
        jsonObject.put("applicationUsersQueryRequest", applicationUsersQueryRequest == null ? null : new JSONObject(applicationUsersQueryRequest.toJsonString()));
        jsonObject.put("requestParameters", requestParameters == null ? null : new JSONObject(requestParameters.toJsonString()));

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // The flag is written quoted, so true becomes "true", while the nested objects are
        // embedded as raw JSON text.
        String finalResult = "{\"triggerViralDistribution\":\"" + triggerViralDistribution + "\"," +
                "\"applicationUsersQueryRequest\":" + applicationUsersQueryRequest.toJsonString() + "," +
                "\"requestParameters\":" + requestParameters.toJsonString() + "}";
        return finalResult;

    }
}
