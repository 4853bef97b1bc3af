/*
 * Adds a map of attribute type to value on top of BaseJsonObject, read from and written to the
 * member named by attributesKey. Each entry travels as an Attribute object. On input the member
 * may hold one object or an array of them, but writeAttributes and attributesToJsonString always
 * emit an array.
 */
package com.rest.android.cmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonObjectWithAttributes extends BaseJsonObject {
    /**
     * Keyed by type, so a type repeated in the input keeps only its last value. HashMap iteration
     * order also makes the output order unpredictable.
     */
    protected final Map<String, String> attributes = new HashMap();
    protected final String attributesKey;

    public BaseJsonObjectWithAttributes (String attributesKey) {
        this.attributesKey = attributesKey;
    }

    /**
     * Adds to the existing map without clearing it, and does nothing when the key is absent. Any
     * present value that is not a JSONObject is cast to JSONArray.
     */
    protected void readAttributes(JSONObject object) throws JSONException {
        Object attribs = getObjectValue(object, attributesKey);

        if(attribs != null) {
            if(attribs instanceof JSONObject) {
                Attribute attribute = new Attribute((JSONObject) attribs);
                attributes.put(attribute.getType(), attribute.getValue());
            } else {
                JSONArray array = (JSONArray) attribs;
                for(int index = 0; index < array.length(); index++) {
                    JSONObject attributeJSON = array.getJSONObject(index);
                    Attribute attribute = new Attribute(attributeJSON);
                    attributes.put(attribute.getType(), attribute.getValue());
                }
            }
        }
    }

    protected void writeAttributes(JSONObject object) throws JSONException {
        JSONArray array = new JSONArray();

        for(String type: attributes.keySet()) {
            String value = attributes.get(type);
            Attribute a = new Attribute(type, value);
            array.put(a.toJsonObject());
        }

        object.put(attributesKey, array);
    }

    /**
     * Writes a leading comma, so the caller must already have written at least one member. It
     * writes nothing when the map is empty, whereas writeAttributes writes an empty array in that
     * case.
     */
    protected void attributesToJsonString(StringBuilder buffer) throws JSONException {
        if(!attributes.isEmpty()) {
            buffer.append(",\"");
            buffer.append(attributesKey);
            buffer.append("\":");

            List<Attribute> list = new ArrayList();
            for(String type: attributes.keySet()) {
                list.add(new Attribute(type, attributes.get(type)));
            }
            buffer.append(jsonCollectionStr(list, true));
        }
    }

    /**
     * A read-only view, so later changes to attributes still show through it.
     */
    Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(attributes);
    }
}
