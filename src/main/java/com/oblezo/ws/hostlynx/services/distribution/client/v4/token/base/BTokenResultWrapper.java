/*
 * JSON-backed token reply with four short-named fields, read in full from a JSONObject but written
 * back with only at. The JSONObject constructor pulls at, af, or and fr through BaseJsonObject
 * helpers, then turns the fr text into an enum.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public class BTokenResultWrapper extends BaseJsonObject implements Jsonable {

    private String at;

    private int af;

    private boolean or;

    private OperationFailureReasons fr;

    public BTokenResultWrapper() {

    }

    public BTokenResultWrapper(final String at) {
        this.at = at;
    }

    public BTokenResultWrapper(final JSONObject jsonObject) {
        at = getJsonStringValue(jsonObject, "at");
        af = getJsonIntValue(jsonObject, "af");
        or = getJsonBooleanValue(jsonObject, "or");
        final String frValue = getJsonStringValue(jsonObject, "fr");
        // An absent or empty fr becomes null; any other text goes to Enum.valueOf, which throws
        // IllegalArgumentException when it names no OperationFailureReasons constant and so fails
        // the whole constructor.
        fr = (frValue == null || frValue.isEmpty()) ? null : OperationFailureReasons.valueOf(frValue);
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public int getAf() {
        return af;
    }

    public void setAf(int af) {
        this.af = af;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }

    @Override
    public String toString() {
        return "TokenResultWrapper{" +
            "authorizationToken='" + at + '\'' +
            ", authorizationField=" + af +
            ", operationResult=" + or +
            ", failureReason=" + fr +
            '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("at", at);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Built by hand: at "a/b" first yields {"at":"a/b"}, and the slash replace turns it into
        // {"at":"a\/b"}; a null at gives {"at":"null"} here, unlike toJsonObject.
        String json = "{\"at\":\"" + at + "\"}";
        json = json.replace("/", "\\/");
        return json;
    }
}
