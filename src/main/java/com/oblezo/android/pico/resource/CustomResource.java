/*
 * A Resources subclass whose string lookups first ask ResourceManager. A resource id is mapped to
 * a key, the key is looked up in the strings file and then among the R values, and only if both
 * give nothing does the superclass resolve the id. getString also unescapes some literal
 * sequences; getStringArray returns arrays unchanged.
 */
package com.oblezo.android.pico.resource;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class CustomResource extends Resources {
    public CustomResource(AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
    }

    @Override
    public String getString(int id) throws NotFoundException {
        //check if id is in List
        String key = ResourceManager.getInstance().getRStringKey(id);
        // Starting from an empty string means an id with no key goes straight to the superclass,
        // unless the id is negative.
        String value = "";
        if (key != null) {
            //look at strings file
            value = ResourceManager.getInstance().getStringValue(key);
            //if not found look at R.string
            if ((value == null) || value.equals("")) {
                value = ResourceManager.getInstance().getRStringValue(key);
            }
        }
        // A negative id never reaches the superclass. For example, if a key is found, the strings
        // file has nothing, and the R value is "A\\nB", the result is "A", a newline, then "B".
        if (((value != null) && !value.equals("")) || (id < 0)) {
            return replaceChars(value);
        }
        //value remain empty, look in default resource
        return super.getString(id);
    }

    private String replaceChars(String value) {
        return value.replace("\\n", "\n").replace("\\u2022", "\u2022").replace("\\u00A9", "\u00A9");
    }

    @Override
    public String[] getStringArray(int id) throws NotFoundException {
        // Uses the same lookup order as getString, but no character replacement is done on the
        // array items.
        String value[] = null;
        //check if id is in List
        String key = ResourceManager.getInstance().getRStringArrayKey(id);
        if (key != null) {
            //look at strings file
            value = ResourceManager.getInstance().getStringArrayValue(key);
            //if not found look at R.string
            if ((value == null) || value.equals("")) {
                value = ResourceManager.getInstance().getRStringArrayValue(key);
            }
        }
        if (((value != null) && !value.equals("")) || (id < 0)) {
            return value;
        }
        //value remain empty, look in default resource
        return super.getStringArray(id);
    }
}
