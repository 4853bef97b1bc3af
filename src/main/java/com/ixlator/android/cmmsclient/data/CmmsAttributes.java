/*
 * Collects name and value pairs in insertion order and turns the whole object into JSON with Gson.
 */
package com.ixlator.android.cmmsclient.data;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class CmmsAttributes {

    List<CmmsAttribute> attributes = new ArrayList<CmmsAttribute>();

    public void addAttribute(String name, String value) {
        attributes.add(new CmmsAttribute(name, value));
    }

    public String toJson() {
        Gson gson = new Gson();
        // Gson uses the field names as keys, so one pair a, b gives
        // {"attributes":[{"name":"a","value":"b"}]}.
        return gson.toJson(this);
    }

}
