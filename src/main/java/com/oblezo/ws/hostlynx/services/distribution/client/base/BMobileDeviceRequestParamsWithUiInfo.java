package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps mobile device request parameters together with UI information.
 */
public class BMobileDeviceRequestParamsWithUiInfo extends BaseJsonObject implements Jsonable, Serializable {


    /**
     * No constructor sets these fields, so all three start null until the setters are called.
     */
    private BMobileDeviceRequestParams mobileDeviceRequestParams;
    private BUiInfo uiInfo;
    private String authToken;

    /**
     * Gets the mdrp.
     *
     * @return the mdrp
     */
    public BMobileDeviceRequestParams getMdrp() {
        return mobileDeviceRequestParams;
    }

    /**
     * Sets the mdrp.
     *
     * @param mdrp the new mdrp
     */
    public void setMdrp(BMobileDeviceRequestParams mdrp) {
        this.mobileDeviceRequestParams = mdrp;
    }

    /**
     * Gets the UI.
     *
     * @return the UI
     */
    public BUiInfo getUi() {
        return uiInfo;
    }

    /**
     * Sets the UI.
     *
     * @param ui the new UI
     */
    public void setUi(BUiInfo ui) {
        this.uiInfo = ui;
    }

    public String getAt() {
        return authToken;
    }

    /**
     * Sets the authorizationToken.
     *
     * @param at the new authorization token
     */
    public void setAt(String at) {
        this.authToken = at;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("at", authToken);
        jsonObject.put("mdrp", mobileDeviceRequestParams == null ? null : new JSONObject(mobileDeviceRequestParams.toJsonString()));
        jsonObject.put("ui", uiInfo == null ? null : new JSONObject(uiInfo.toJsonString()));

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Both nested objects are dereferenced, so this throws NullPointerException unless setMdrp
        // and setUi were called first; the token is quoted, so a null one becomes the text null.
        String finalResult = "{\"at\":\"" + authToken + "\"," +
                "\"mdrp\":" + mobileDeviceRequestParams.toJsonString() + "," +
                "\"ui\":" + uiInfo.toJsonString() + "}";


        return finalResult;
    }
}
