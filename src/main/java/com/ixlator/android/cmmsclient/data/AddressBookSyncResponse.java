package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AddressBookSyncResponse extends BaseJsonObject implements Jsonable {

    private final List<ApplicationUserAddressBookEntry> applicationUserEntries = new ArrayList<>();

    /**
     * Accepts a single object or an array under the key; a missing key leaves the list empty, and
     * any other type throws ClassCastException.
     */
    public AddressBookSyncResponse(JSONObject jsonObject) throws JSONException {

        Object applicationUserEntriesObject = getObjectValue(jsonObject, "applicationUserEntries");
        if(applicationUserEntriesObject != null) {
            if(applicationUserEntriesObject instanceof JSONObject) {
                JSONObject singleObject = (JSONObject)applicationUserEntriesObject;
                applicationUserEntries.add(new ApplicationUserAddressBookEntry(singleObject));
            } else {
                JSONArray jsonArray = (JSONArray)applicationUserEntriesObject;
                for(int i = 0; i<jsonArray.length(); i++) {
                    JSONObject singleObject = jsonArray.getJSONObject(i);
                    applicationUserEntries.add(new ApplicationUserAddressBookEntry(singleObject));
                }
            }
        }

    }


    public List<ApplicationUserAddressBookEntry> getApplicationUserEntries() {
        return Collections.unmodifiableList(applicationUserEntries);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        writeList(jsonObject, "applicationUserEntries", applicationUserEntries);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // An empty list is left out, so the result is then just {}.
        if(!applicationUserEntries.isEmpty()) {

            builder.append("\"applicationUserEntries\":");
            builder.append(jsonCollectionStr(applicationUserEntries, true));
        }
        builder.append("}");
        // Escaping "/" as "\/" keeps the output valid JSON for any slash in the text.
        return builder.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "AddressBookSyncResponse{" +
                "applicationUserEntries=" + applicationUserEntries +
                '}';
    }
}
