package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address book sync request
 */
class AddressBookSyncRequest extends BaseJsonObject implements Jsonable {

    private final List<RawAddressBookEntry> addedEntries = new ArrayList<>();
    private final List<RawAddressBookEntry> modifiedEntries = new ArrayList<>();
    private final List<RawAddressBookEntry> deletedEntries = new ArrayList<>();

    public AddressBookSyncRequest(List<RawAddressBookEntry> addedEntries,
                                  List<RawAddressBookEntry> modifiedEntries,
                                  List<RawAddressBookEntry> deletedEntries) {

        this.addedEntries.addAll(addedEntries);
        this.modifiedEntries.addAll(modifiedEntries);
        this.deletedEntries.addAll(deletedEntries);
    }

    /**
     * Each list key may hold one object or an array of them. A missing key leaves its list empty,
     * and any other value type fails the JSONArray cast with ClassCastException.
     */
    public AddressBookSyncRequest(JSONObject jsonObject) throws JSONException {

        Object addedEntriesObject = getObjectValue(jsonObject, "addedEntries");
        if(addedEntriesObject != null) {
            if(addedEntriesObject instanceof JSONObject) {
                JSONObject singleObject = (JSONObject)addedEntriesObject;
                addedEntries.add(new RawAddressBookEntry(singleObject));
            } else {
                // getJSONObject throws JSONException when an array item is not an object.
                JSONArray jsonArray = (JSONArray)addedEntriesObject;
                for(int i = 0; i<jsonArray.length(); i++) {
                    JSONObject singleObject = jsonArray.getJSONObject(i);
                    addedEntries.add(new RawAddressBookEntry(singleObject));
                }
            }
        }

        Object modifiedEntriesObject = getObjectValue(jsonObject, "modifiedEntries");
        if(modifiedEntriesObject != null) {
            if(modifiedEntriesObject instanceof JSONObject) {
                JSONObject singleObject = (JSONObject)modifiedEntriesObject;
                modifiedEntries.add(new RawAddressBookEntry(singleObject));
            } else {
                JSONArray jsonArray = (JSONArray)modifiedEntriesObject;
                for(int i = 0; i<jsonArray.length(); i++) {
                    JSONObject singleObject = jsonArray.getJSONObject(i);
                    modifiedEntries.add(new RawAddressBookEntry(singleObject));
                }
            }
        }

        Object deletedEntriesObject = getObjectValue(jsonObject, "deletedEntries");
        if(deletedEntriesObject != null) {
            if(deletedEntriesObject instanceof JSONObject) {
                JSONObject singleObject = (JSONObject)deletedEntriesObject;
                deletedEntries.add(new RawAddressBookEntry(singleObject));
            } else {
                JSONArray jsonArray = (JSONArray)deletedEntriesObject;
                for(int i = 0; i<jsonArray.length(); i++) {
                    JSONObject singleObject = jsonArray.getJSONObject(i);
                    deletedEntries.add(new RawAddressBookEntry(singleObject));
                }
            }
        }

    }


    public List<RawAddressBookEntry> getAddedEntries() {
        return Collections.unmodifiableList(addedEntries);
    }

    public List<RawAddressBookEntry> getModifiedEntries() {
        return Collections.unmodifiableList(modifiedEntries);
    }

    public List<RawAddressBookEntry> getDeletedEntries() {
        return Collections.unmodifiableList(deletedEntries);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {

        // Leaving out empty lists here depends on writeList, unlike toJsonString, which skips them
        // itself.
        JSONObject jsonObject = new JSONObject();
        writeList(jsonObject, "addedEntries", addedEntries);
        writeList(jsonObject, "modifiedEntries", modifiedEntries);
        writeList(jsonObject, "deletedEntries", deletedEntries);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder builder = new StringBuilder();

        builder.append("{");
        // Tracks whether a field has been written, so a comma goes only between fields. With only
        // deletedEntries set the result is {"deletedEntries":[...]}, and with all three empty it
        // is {}.
        boolean firstItem = true;
        if(!addedEntries.isEmpty()) {
            builder.append("\"addedEntries\":");
            builder.append(jsonCollectionStr(addedEntries, true));
            firstItem = false;
        }

        if(!modifiedEntries.isEmpty()) {
            if(!firstItem) {
                builder.append(",");
            }

            builder.append("\"modifiedEntries\":");
            builder.append(jsonCollectionStr(modifiedEntries, true));
            firstItem = false;
        }

        if(!deletedEntries.isEmpty()) {
            if(!firstItem) {
                builder.append(",");
            }

            builder.append("\"deletedEntries\":");
            builder.append(jsonCollectionStr(deletedEntries, true));
        }
        builder.append("}");

        // Escapes every "/" in the assembled text, which is still valid JSON, since "\/" decodes
        // to "/".
        return builder.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        return "AddressBookSyncRequest{" +
                "addedEntries=" + addedEntries +
                ", modifiedEntries=" + modifiedEntries +
                ", deletedEntries=" + deletedEntries +
                '}';
    }
}
