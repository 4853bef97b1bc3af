/*
 * Holds a social-network connect response: a target URL, a done URL and a social type, all read
 * from JSON in the constructor. The object cannot be changed after it is built, and it can be
 * written back either as a JSONObject or as hand-built JSON text.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

class ConnectSocialNetworkResponse extends BaseJsonObject implements Jsonable{



    ConnectSocialNetworkResponse(JSONObject jsonObject) throws JSONException{
        targetUrl =  getJsonStringValue(jsonObject, "targetUrl");
        doneUrl = getJsonStringValue(jsonObject, "doneUrl");
        // Only socialType is trimmed of surrounding whitespace; both URLs are kept exactly as
        // read.
        socialType =  getJsonStringValue(jsonObject, "socialType").trim();
    }

    private final String targetUrl;
    private final String doneUrl;
    private final String socialType;

    String getTargetUrl() {
        return targetUrl;
    }
    String getDoneUrl() {
        return doneUrl;
    }

    String getSocialType() {
        return socialType;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("targetUrl", targetUrl);
        jsonObject.put("doneUrl", doneUrl);
        jsonObject.put("socialType", socialType);
        return jsonObject;
    }

    @Override
    public String toJsonString() {
        // The JSON text is built by concatenation, so a null field comes out as the quoted word
        // "null".
        String body = "{" +
                "\"targetUrl\": \"" + targetUrl + "\"," +
                "\"doneUrl\": \"" + doneUrl + "\"," +
                "\"socialType\": \"" + socialType + "\"" +
                "}";
        // Every "/" becomes "\/", for example "a/b" becomes "a\/b"; JSON readers decode it back to
        // the same slash.
        body = body.replace("/","\\/");
        return body;
    }

    @Override
    public String toString() {
        return "SocialNetworkLandingPage{" +
                "targetUrl='" + targetUrl + '\'' +
                ", doneUrl='" + doneUrl + '\'' +
                ", socialType='" + socialType + '\'' +
                '}';
    }
}
