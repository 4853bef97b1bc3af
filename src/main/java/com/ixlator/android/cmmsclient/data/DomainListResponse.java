/*
 * Parses a domain list response: a requestId, base-class attributes, and "domains" given as either
 * one object or an array. An array is first sorted by priority, then each element becomes a
 * DomainListObject, so getDomainListObjects returns the domains in priority order. Both
 * serialisers write only requestId and attributes, not the domains.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObjectWithAttributes;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainListResponse  extends BaseJsonObjectWithAttributes implements Jsonable {

    private final String requestId;


    private List<DomainListObject> domainListObjects = new ArrayList();

    DomainListResponse(JSONObject jsonObject) throws JSONException {
        super("attributes");
        requestId =  getJsonStringValue(jsonObject, "requestId");
        readAttributes(jsonObject);
        Object obj = getObjectValue(jsonObject, "domains");
        if (obj != null) {
            if (obj instanceof JSONObject) {
                JSONObject domainsToAdd = (JSONObject) obj;
                domainListObjects.add(new DomainListObject(domainsToAdd));
            } else {
                // Sorting happens before the objects are built, so the list's order follows
                // priority.
                JSONArray jsonArray = sortJsonArrayByPriority((JSONArray)obj);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject domainsToAdd = jsonArray.getJSONObject(i);
                    domainListObjects.add(new DomainListObject(domainsToAdd));
                }
            }
        }
    }

    /**
     * Copies the elements into a list, sorts them by a priority read through a temporary
     * DomainListObject, and returns a new array in sorted order.
     */
    public static JSONArray sortJsonArrayByPriority(JSONArray jsArr) throws JSONException {
        List<JSONObject> jsValues = new ArrayList<JSONObject>();
        for (int i = 0; i < jsArr.length(); i++) {
            jsValues.add(jsArr.getJSONObject(i));
        }
        Collections.sort( jsValues, new Comparator<JSONObject>() {

            @Override
            public int compare(JSONObject a, JSONObject b) {
                String valA = null;
                String valB = null;

                try {
                    // Every comparison parses both objects again, including their attributes, so
                    // the sort repeats parsing work O(n log n) times.
                    valA = (new DomainListObject(a)).getDomainPriority();
                    valB = (new DomainListObject(b)).getDomainPriority();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

                // The comparison is on Strings, so order is lexicographic: "10" sorts before "2".
                // A missing priority counts as "1". Collections.sort is stable, so equal
                // priorities keep the server's order.
                return valA.compareTo(valB);
            }
        });
        return new JSONArray(jsValues);
    }

    String getRequestId() {
        return requestId;
    }

    public List<DomainListObject> getDomainListObjects() {
        // Returns the live list, not a copy.
        return domainListObjects;
    }


    @Override
    public JSONObject toJsonObject() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("requestId", requestId);
        writeAttributes(jsonObject);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder jsS = new StringBuilder();
        jsS.append("{");
        jsS.append("\"requestId\":\"");
        jsS.append(requestId);
        jsS.append("\"");
        // The base class appends the attributes to the same builder, after requestId.
        attributesToJsonString(jsS);
        jsS.append("}");
        String body = jsS.toString();
        // Escapes slashes as in the other responses, for example "a/b" becomes "a\/b".
        body = body.replace("/","\\/");

        return body;
    }

    @Override
    public String toString() {
        return "DomainListResponse{" +
                "requestId='" + requestId + '\'' +
                ", " + attributesKey + "=" + attributes +
                '}';
    }
}
