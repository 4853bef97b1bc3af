/*
 * Reads a domain-languages response into two lists: plain language strings from "domainLanguages"
 * and DomainLanguageEntity objects from "languages". Only the string list is written back by
 * toJsonObject and toJsonString. The constructor sets the attributes key but does not call
 * readAttributes.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainLanguagesResponse extends BaseJsonObjectWithAttributes implements Jsonable{

    private static final String TAG = "DomainLanguagesResponse";

    private List<String> domainLanguages = new ArrayList();

    private List<DomainLanguageEntity> domainLanguageEntities = new ArrayList();



    public List<String> getDomainLanguages() {
        // Returns the live list, so changes made by a caller affect this response; the setter
        // replaces the list outright.
        return domainLanguages;
    }

    public void setDomainLanguages(List<String> domainLanguages) {
        this.domainLanguages = domainLanguages;
    }

    public List<DomainLanguageEntity> getDomainLanguageEntities() {
        return domainLanguageEntities;
    }

    DomainLanguagesResponse(JSONObject jsonObject) throws JSONException {
        super("attributes");
        // Logs the whole raw response at debug level.
        Log.d(TAG, "response  = " + jsonObject.toString());

        Object obj = getJsonArrayValue(jsonObject, "domainLanguages");
        // If the key is absent, domainLanguages stays empty.
        if (obj != null) {
            JSONArray listArr = (JSONArray) obj;
            for(int i=0; i<listArr.length(); i++) {
                String item = listArr.getString(i);
                domainLanguages.add(item);
            }
        }

        JSONArray jsonArray = getJsonArrayValue(jsonObject, "languages");


        if ( jsonArray!= null) {
            if (((Object) jsonArray) instanceof JSONObject) {
                JSONObject domainLanguageEntitiesToAdd = (JSONObject) (Object) jsonArray;
                domainLanguageEntities.add(new DomainLanguageEntity(domainLanguageEntitiesToAdd));
            } else {
                // Each array element must be a JSON object, otherwise getJSONObject throws and
                // parsing stops.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject domainLanguageEntitiesToAdd = jsonArray.getJSONObject(i);
                    domainLanguageEntities.add(new DomainLanguageEntity(domainLanguageEntitiesToAdd));
                }
            }
        }

    }


    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        writeListStrEncoded(jsonObject, "domainLanguages", domainLanguages);
        return  jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder jsS = new StringBuilder();
        jsS.append("{");

        // With no languages the result is just "{}".
        if (!domainLanguages.isEmpty()) {
            jsS.append("\"domainLanguages\":");
            jsS.append(jsonStringCollectionStr(domainLanguages, true, true));
        }

        jsS.append("}");
        String body = jsS.toString();
        body = body.replace("/","\\/");

        return body;
    }

    @Override
    public String toString() {
        return "DomainLanguagesResponse" +
                ", domainLanguages=" + domainLanguages +
                '}';
    }
}
