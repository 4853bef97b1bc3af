/*
 * Holds one codec setting as a key from a fixed key set plus a string value. The key is stored as
 * the enum constant's name and converted back on read.
 */
package com.oblezo.android.pico.codecs;

public class CodecConfiguration
{

    String key;
    String value;

    public String getValue()
    {

        return value;
    }

    public CodecConfigurationKey getKey()
    {

        return CodecConfigurationKey.valueOf(key);
    }

    public void setValue(String value)
    {

        this.value = value;
    }

    public void setKey(CodecConfigurationKey key)
    {

        this.key = key.name();
    }

    /**
     * Matches on key alone, so list lookups such as indexOf find the entry for a key whatever its
     * value.
     */
    public boolean equals(Object obj)
    {

        if (obj instanceof CodecConfiguration)
        {
            CodecConfiguration codecEntry = (CodecConfiguration) obj;
            return codecEntry.getKey().name().equals(this.key);
        }
        return super.equals(obj);
    }

    public enum CodecConfigurationKey {

        maxFEClevel, minBitRate, rtpFeedback, voiceEnhancement, initialBitRate, fec, maxAverageBitrate, redundancyLevel
    }
}
