/*
 * Plain mutable key/value holder for one fmtp parameter; no parsing or validation happens here.
 */
package com.oblezo.android.pico.codecs;

/**
 * One key=value parameter of a codec's SDP fmtp line; an empty key means the value stands alone.
 */
public class Fmtp
{

    /**
     * Package-private, so code in this package may set them directly as well as through the
     * setters.
     */
    String key;
    String value;

    public String getKey()
    {

        return key;
    }

    public void setKey(String key)
    {

        this.key = key;
    }

    public String getValue()
    {

        return value;
    }

    public void setValue(String value)
    {

        this.value = value;
    }
}
