/*
 * Represents one language entry with a code, a display name and a default flag, read from a JSON
 * object. code and name are read with getString, so if either is missing the constructor throws
 * JSONException and the enclosing response fails to parse. defaultLang is read through the
 * base-class helper.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainLanguageEntity extends BaseJsonObject implements Jsonable {
    private static final String TAG = "DomainLanguageEntity";
    private String code;
    private String name;
    private boolean defaultLang;



    public DomainLanguageEntity(JSONObject jsonObject) throws JSONException {
        // org.json's getString throws when the key is absent, unlike the tolerant helpers used for
        // defaultLang.
        code = jsonObject.getString("code");
        name = jsonObject.getString("name");
        defaultLang = getJsonBooleanValue(jsonObject, "defaultLang");
    }



    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getDefaultLang() {
        return defaultLang;
    }

    public void setDefaultLang(boolean defaultLang) {
        this.defaultLang = defaultLang;
    }


    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }


}
