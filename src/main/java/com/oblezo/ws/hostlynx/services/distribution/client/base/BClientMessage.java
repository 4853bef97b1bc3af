/*
 * Models a control message for the client: a message type from a small enum plus a list of string
 * parameters. It is read from a JSONObject and written back to JSON in two forms. The nested
 * enum's fromBase converts ClientMessageBase type values into this enum by matching constants one
 * to one. Parsing reads the parameters before the type, so a bad type name fails only after the
 * array has been read.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.client.ClientMessageBase;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BClientMessage extends BaseJsonObject implements Jsonable, Serializable {
    public enum ClientMessageTypes {
        RELOAD_CONFIGURATION,
        SIGN_OFF,
        RESET_AND_LOGIN;

        /**
         * Each listed constant maps to the one with the same name. A null input, or any base
         * constant without a case here, returns null, so callers must handle a null result.
         */
        public static ClientMessageTypes fromBase(ClientMessageBase.ClientMessageBaseTypes value) {
            if(value == null) {
                return null;
            }

            switch (value) {
                case RELOAD_CONFIGURATION:
                    return ClientMessageTypes.RELOAD_CONFIGURATION;
                case SIGN_OFF:
                    return ClientMessageTypes.SIGN_OFF;
                case RESET_AND_LOGIN:
                    return ClientMessageTypes.RESET_AND_LOGIN;
                default:
                    return null;
            }
        }
    }

    private ClientMessageTypes messageType;
    private List<String> parameters;

    public BClientMessage() {}

    public BClientMessage(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = getJsonArrayValue(jsonObject, "parameters");
        // The list is created before the null check. A message parsed from JSON therefore always
        // has a non-null, possibly empty parameters list, while the no-argument constructor leaves
        // it null.
        this.parameters = new ArrayList<String>();
        if(jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                String param = jsonArray.getString(i);
                parameters.add(param);
            }
        }

        String messageTypeStr = getJsonStringValue(jsonObject, "messageType");
        // A null or empty string leaves messageType null. An unknown name makes valueOf throw
        // IllegalArgumentException.
        if(messageTypeStr != null && !messageTypeStr.equals("")) {
            this.messageType = ClientMessageTypes.valueOf(messageTypeStr);
        }
    }

    public ClientMessageTypes getMessageType() {
        return messageType;
    }

    public void setMessageType(ClientMessageTypes messageType) {
        this.messageType = messageType;
    }

    public List<String> getParameters() {
        return parameters;
    }

    public void setParameters(List<String> parameters) {
        this.parameters = parameters;
    }

    @Override
    public String toString() {
        return "ClientMessage{" +
                "messageType=" + messageType +
                ", parameters=" + parameters +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("messageType", this.messageType);
        // A null list is passed to put as null, which removes the key; otherwise the strings
        // become a JSON array in list order.
        jsonObject.put("parameters", this.parameters == null ? null : new JSONArray(this.parameters));
        return jsonObject;
    }

    /**
     * The parameters are wrapped in quotes, so here they form one JSON string built by
     * jsonStringCollectionStr, not the array that toJsonObject writes. Afterwards each "/" in the
     * whole text becomes "\/".
     */
    @Override
    public String toJsonString() throws JSONException {
        String res =  "{\"messageType\":\"" + this.messageType
                + "\",\"parameters\":\"" + jsonStringCollectionStr(this.parameters) + "\"}";
        return res.replace("/", "\\/");
    }
}
