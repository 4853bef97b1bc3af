/*
 * Key/value entry whose identity is its key alone, so collection lookups find it by key whatever
 * its value.
 */
package com.oblezo.android.pico.codecs;

/**
 * A named custom property of a codec.
 */
public class CustomProperties
{

    /**
     * Package-private with no setter, so only code in this package assigns the key.
     */
    String key;
    String value;

    public String getValue()
    {

        return value;
    }

    public void setValue(String value)
    {

        this.value = value;
    }

    /**
     * Two entries are equal when their keys match; values are ignored, which lets indexOf find the
     * entry for the same key.
     */
    public boolean equals(Object obj)
    {

        if (obj instanceof CustomProperties)
        {
            CustomProperties other = (CustomProperties) obj;
            return other.key == null ? this.key == null : other.key.equals(this.key);
        }
        // Any other type falls back to Object identity, which is false here.
        return super.equals(obj);
    }

    public int hashCode()
    {

        // Consistent with equals: equal keys give equal hashes, and a null key hashes to 0.
        return key == null ? 0 : key.hashCode();
    }
}
