package com.ixlator.android.cmmsclient.data;

/**
 * A name and value pair of strings, stored as given with no checks.
 */
public class CmmsAttribute {
    String name;
    String value;

    public CmmsAttribute(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
