/*
 * Holds a key string and a value string, given to the constructor and read back through getters.
 */
package com.oblezo.android.pico.codecs;

public class AudioConfiguration
{

    String key;
    String value;

    public String getValue()
    {

        return value;
    }

    public String getKey()
    {

        return key;
    }

    public AudioConfiguration(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
