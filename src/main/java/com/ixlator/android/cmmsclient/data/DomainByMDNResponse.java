/*
 * Holds the domain name returned for an MDN lookup, together with the attribute list that the base
 * class reads from the "attributes" key.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainByMDNResponse extends BaseJsonObjectWithAttributes implements Jsonable {

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    DomainByMDNResponse(JSONObject jsonObject) throws JSONException {
        // The attributes key must be passed to the base class before readAttributes runs, because
        // readAttributes uses it.
        super("attributes");
        domainName = getJsonStringValue(jsonObject, "domainName");
        readAttributes(jsonObject);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("domainName", domainName);
        // toJsonObject includes the attributes, while toJsonString below writes only domainName.
        writeAttributes(jsonObject);
        return  jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        String body = "{" +
                "\"domainName\":\"" + domainName + "\"" +
                "}";
        // The slash escaping turns "a/b" into "a\/b".
        body = body.replace("/","\\/");
        return body;
    }

    @Override
    public String toString() {
        return "DomainByMDNResponse{" +
                "domainName='" + domainName + '\'' +
                '}';
    }
}
