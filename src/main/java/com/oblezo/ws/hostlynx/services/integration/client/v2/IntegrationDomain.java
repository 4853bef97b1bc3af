/*
 * One domain entry with a domain name, country code and country name, read from a JSON object by
 * the constructor. It is written back either as a JSONObject or as hand-built JSON text. Both
 * outputs use the same three keys the constructor reads, so toJsonObject output parses back into
 * the same values.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationDomain extends BaseJsonObject implements Jsonable, Serializable {
    private String domainName;
    private String countryCode;
    private String countryName;

    /**
     * This is the only constructor and needs a JSON object; how missing keys turn out depends on
     * getJsonStringValue.
     */
    public  IntegrationDomain(JSONObject jso) {
        domainName = getJsonStringValue(jso, "domainName");
        countryCode = getJsonStringValue(jso, "countryCode");
        countryName = getJsonStringValue(jso, "countryName");
    }


    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put("domainName", domainName);
        jso.put("countryCode", countryCode);
        jso.put("countryName", countryName);
        return jso;
    }

    /**
     * Every value is wrapped in quotes, and a null field becomes the text "null"; slashes are then
     * turned into \/, so domainName a/b is written as "a\/b".
     */
    @Override
    public String toJsonString() throws JSONException {
        String j = "{\"domainName\":\"" + domainName + "\"," +
                "\"countryCode\":\"" + countryCode + "\"," +
                "\"countryName\":\"" + countryName + "\"" +
                "}";

        j = j.replace("/", "\\/");
        return j;
    }

    @Override
    public String toString() {
        return "IntegrationDomain{" +
                "domainName=" + domainName +
                ", countryCode=" + countryCode +
                ", countryName=" + countryName +
                '}';
    }
}
