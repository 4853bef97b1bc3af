/*
 * Builds the JSON body of an SMS send: the request parameters as a nested object, plus the text
 * and destination. All three fields must be set through setters before serializing; there are no
 * getters.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of the REST sendSms call: the device request parameters, which authorize the call, and
 * the text with its destination.
 */
public class BSendSmsRequest extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * Must be non-null before toJsonObject is called, because it is dereferenced there.
     */
    private BMobileDeviceRequestParams requestParameters;
    private String message;
    private String to;

    public BSendSmsRequest() {
    }

    public void setRequestParameters(BMobileDeviceRequestParams requestParameters) {
        this.requestParameters = requestParameters;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTo(String to) {
        this.to = to;
    }

    @Override
    public String toString() {
        return "SendSmsRequest{" +
                "requestParameters=" + requestParameters +
                ", message='" + message + '\'' +
                ", to='" + to + '\'' +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // Parses the parameters' own JSON string back into an object, so they nest as a JSON
        // object and not as a quoted string.
        json.put("requestParameters", new JSONObject(requestParameters.toJsonString()));
        // A null message or destination is left out of the object, because org.json's put removes
        // a key when given null.
        json.put("message", message);
        json.put("to", to);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Delegates to toJsonObject, so both forms always have the same content.
        return toJsonObject().toString();
    }
}
