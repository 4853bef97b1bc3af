/*
 * Adds a map of attribute types to values on top of the JSON base, stored under a key that each
 * subclass passes to the constructor. readAttributes accepts either one attribute object or an
 * array of them. writeAttributes always writes an array through org.json, and
 * attributesToJsonString appends hand-built text after other fields.
 */
package com.ixlator.android.cmmsclient.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObjectWithAttributes extends BaseJsonObject {
    protected final String attributesKey;
    /**
     * Keyed by attribute type, so a later attribute with the same type replaces an earlier one,
     * and HashMap leaves output order unspecified.
     */
    protected final Map<String, String> attributes = new HashMap<>();

    public BaseJsonObjectWithAttributes(String attributesKey) {
        this.attributesKey = attributesKey;
    }

    protected void readAttributes(JSONObject json) throws JSONException {
        // A missing key or a scalar value gives null here, which leaves the map unchanged.
        Object object = getObjectValue(json, attributesKey);
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject attrObject = (JSONObject) object;
                Attribute attribute = new Attribute(attrObject);
                attributes.put(attribute.getType(), attribute.getValue());
            } else {
                JSONArray attrArray = (JSONArray) object;
                for (int i = 0; i < attrArray.length(); i++) {
                    // getJSONObject throws if an element is not an object; elements read before it
                    // stay in the map.
                    JSONObject attrObject = attrArray.getJSONObject(i);
                    Attribute attribute = new Attribute(attrObject);
                    attributes.put(attribute.getType(), attribute.getValue());
                }
            }
        }
    }

    protected void writeAttributes(JSONObject json) throws JSONException {
        JSONArray attributesArray = new JSONArray();
        for (String type : attributes.keySet()) {
            String value = attributes.get(type);
            Attribute attribute = new Attribute(type, value);
            attributesArray.put(attribute.toJsonObject());
        }
        // An empty array is written even when there are no attributes.
        json.put(attributesKey, attributesArray);
    }

    protected void attributesToJsonString(StringBuilder stringBuilder) throws JSONException {
        // Nothing is written when the map is empty. Otherwise the text starts with a comma, so it
        // must follow at least one field inside an open object: key k with type a and value 1 adds
        // ,"k":[{"type":"a","value":"1"}].
        if (!attributes.isEmpty()) {
            stringBuilder.append(",\"");
            stringBuilder.append(attributesKey);
            stringBuilder.append("\":");
            List<Attribute> lst = new ArrayList<>();
            for (String type : attributes.keySet()) {
                lst.add(new Attribute(type, attributes.get(type)));
            }
            // Forcing brackets keeps a single attribute as a one-element array.
            stringBuilder.append(jsonCollectionStr(lst, true));
        }
    }

    public Map<String, String> getAttributes() {
        // Callers get a read-only view that still reflects later changes made by readAttributes.
        return Collections.unmodifiableMap(attributes);
    }
}
