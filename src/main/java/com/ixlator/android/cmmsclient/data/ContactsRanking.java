/*
 * Parses the "applicationUserRankings" value into a list of SingleUserRanking, accepting either a
 * single object or an array. Callers get a read-only view of the list. Both serialisers write the
 * list back under the same key.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ContactsRanking extends BaseJsonObject implements Jsonable {

    private final List<SingleUserRanking> applicationUserRankings = new ArrayList<SingleUserRanking>();

    ContactsRanking(JSONObject jsonObject) throws JSONException{

        Object obj = getObjectValue(jsonObject, "applicationUserRankings");

        // If the key is absent, the list stays empty.
        if (obj != null) {
            // A lone object is stored as a one-element list, so callers see the same shape as for
            // an array.
            if (obj instanceof JSONObject) {
                JSONObject jsonObjectToAdd = (JSONObject)obj;
                applicationUserRankings.add(new SingleUserRanking(jsonObjectToAdd));
            } else {
                // Any value that is not a JSONObject is cast to JSONArray; a value of another type
                // throws ClassCastException.
                JSONArray jsonArray = (JSONArray)obj;
                for (int i=0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectToAdd = jsonArray.getJSONObject(i);
                    applicationUserRankings.add(new SingleUserRanking(jsonObjectToAdd));
                }
            }
        }
    }

    public List<SingleUserRanking> getApplicationUserRankings() {
        // The view cannot be changed through this reference but still reflects the backing list.
        return Collections.unmodifiableList(applicationUserRankings);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        writeList(jsonObject, "applicationUserRankings", applicationUserRankings);

        return  jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder jsS = new StringBuilder();
        jsS.append("{");
        // An empty list leaves the key out entirely, so the result is "{}".
        if (!applicationUserRankings.isEmpty()) {
            jsS.append("\"applicationUserRankings\":");
            jsS.append(jsonCollectionStr(applicationUserRankings, true));
        }
        jsS.append("}");
        String body = jsS.toString();
        // Slashes are escaped the same way as in the other response classes, for example "x/y"
        // becomes "x\/y".
        body = body.replace("/","\\/");
        return body;
    }

    @Override
    public String toString() {
        return "ContactsRanking{" +
                "applicationUserRankings=" + applicationUserRankings +
                '}';
    }
}
