/*
 * Models one domain entry. Name, id and priority come from top-level fields; country name, country
 * code and visibility come from typed entries under "attributes", each holding a "type" and a
 * "value". Missing top-level fields are tolerated: name and id stay null, and priority falls back
 * to "1". Priority is kept as a String, and DomainListResponse sorts on it.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainListObject extends BaseJsonObject implements Jsonable {

    private String domainName;
    private String domainId;
    private String domainPriority;
    private String countryName;
    private String countryCode;

    /**
     * Stays false unless a visibility attribute sets it.
     */
    private boolean visible;

    public  DomainListObject() {}

    /**
     * There is no priority parameter, so domainPriority stays null for objects built with this
     * constructor.
     */
    public  DomainListObject(String domainName, String domainId, String countryName, String countryCode, boolean visible) {
        this.domainName = domainName;
        this.domainId = domainId;
        this.domainPriority = domainPriority;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.visible = visible;
    }

    public DomainListObject(JSONObject jsonObject) throws JSONException {
        // Each field is read in its own try, so a missing key leaves only that field unset instead
        // of stopping the parse.
        try {this.domainName = jsonObject.getString("domainName");} catch (Exception ex) {}
        try {this.domainId = jsonObject.getString("domainId");} catch (Exception ex) {}
        // A missing priority defaults to "1", which also sets the sort order in
        // DomainListResponse.
        try {this.domainPriority = jsonObject.getString("priority");} catch (Exception ex) { this.domainPriority = "1"; }



        Object objFilters = getObjectValue(jsonObject, "attributes");
        if (objFilters != null) {
            JSONArray jsArray;
            // "attributes" may be a single entry object or an array of entries.
            if (objFilters instanceof JSONObject) {
                updateValueByType((JSONObject)objFilters);
            } else {
                jsArray = (JSONArray) objFilters;
                for (int i = 0; i < jsArray.length(); i++) {
                    JSONObject json = jsArray.getJSONObject(i);
                    updateValueByType(json);
                }
            }
        }
    }

    private void updateValueByType(JSONObject jsonObject){
        String type;
        String value;
        try {
            type = jsonObject.getString("type");
            value = jsonObject.getString("value");
        } catch (JSONException e) {
            // An entry without a "type" or "value" is skipped.
            return;
        }
        // Unknown types map to OTHER, which matches no case, so nothing changes.
        switch (DomainListType.findValue(type)){

            case TYPE_COUNTRY_NAME: this.countryName = value; break;
            case TYPE_COUNTRY_CODE: this.countryCode = value; break;
            // The comparison ignores case, so "TRUE" gives true and "yes" gives false.
            case TYPE_CLIENT_VISIBLE: this.visible = (value == null || value.toLowerCase().equals("true")); break;
        }
    }


    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setdomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getDomainPriority() {
        return domainPriority;
    }

    public void setDomainPriority(String domainPriority) {
        this.domainPriority = domainPriority;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }


    /**
     * Maps attribute type strings to the fields they fill; each match ignores case.
     */
    private enum DomainListType {
        TYPE_COUNTRY_NAME("com.ixlator.domain.country.name"),
        TYPE_COUNTRY_CODE("com.ixlator.domain.country.code"),
        TYPE_CLIENT_VISIBLE("com.ixlator.domain.client.visible"),
        /**
         * OTHER is the fallback for unmatched types; an empty type string also matches it
         * directly.
         */
        OTHER("")
        ;

        private final String value;
        DomainListType(String value) {
            this.value = value;
        }
        public String getValue() {
            return value;
        }
        public static DomainListType findValue(String str){
            DomainListType[] vals = values();
            for (DomainListType val : vals) {
                if (val.value.toLowerCase().equals(str.toLowerCase())) return val;
            }
            return OTHER;
        }
    }
}
