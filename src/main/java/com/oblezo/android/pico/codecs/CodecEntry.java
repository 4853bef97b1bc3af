/*
 * Describes one codec for one network. setFromBCodec parses a server codec (name/rate text,
 * payload, packet time, fmtp parameters and a comma-separated configuration) and picks the SRTP
 * profile from CMS attributes; setFromLocal then fills fields that are still empty from another
 * entry. Enum-like fields are held as constant names and converted on read. Typed getters turn
 * configuration strings into numbers or flags, getFMTPAsString rebuilds the fmtp line, and
 * getSrtpCryptoSuites maps suite names to crypto suites. Entries are equal when mime, clock rate
 * and network match.
 */
package com.oblezo.android.pico.codecs;

import android.content.res.Resources;

import com.ixlator.android.cmmsclient.util.Log;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.codecs.CodecConfiguration.CodecConfigurationKey;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.sdp.util.CryptoAttr;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodecEntry
{

    private static final String TAG = "CodecEntry";
    /**
     * profile, type and network hold enum constant names; getType and getNetwork convert them with
     * valueOf and need a valid name, while getProfile returns null when profile is unset.
     */
    private String codecId, profile, type, codecname, mime, clockrate, network;
    /**
     * setFromLocal treats a payload or ptime that is null or -1 as unset.
     */
    private Integer priority, ptime, payload;
    private List<String> srtpCryptoSuiteArray;
    /**
     * Rebuilt on every getSrtpCryptoSuites call, either from srtpCryptoSuiteArray or from the app
     * resources.
     */
    private ArrayList<SRTP> srtpList = new ArrayList<SRTP>();
    private List<Fmtp> fmtp;
    private List<CustomProperties> codecCustomProperties;
    private List<CodecConfiguration> codecConfiguration;

    public CodecEntry()
    {
        //empty ctor
    }

    public void setPriority(Integer priority)
    {

        this.priority = priority;
    }

    /**
     * Fills only what this entry lacks: strings that are null or empty and integers that are null
     * or -1 take the other entry's value, and values already set are kept. For example, an entry
     * parsed with ptime -1 adopts the local entry's 20 while keeping its own payload.
     */
    public void setFromLocal(CodecEntry codecEntry)
    {
        this.codecId = this.codecId != null && !this.codecId.equals("") ? this.codecId : codecEntry.getCodecID();
        this.profile = this.profile != null && !this.profile.equals("") ? this.profile : codecEntry.getProfile().name();
        this.type = this.type != null && !this.type.equals("") ? this.type : codecEntry.getType().name();
        this.codecname = this.codecname != null && !this.codecname.equals("") ? this.codecname : codecEntry
                .getCodecName();
        this.network = this.network != null && !this.network.equals("") ? this.network : codecEntry.getNetwork().name();
        this.payload = this.payload != null && this.payload != -1 ? this.payload : codecEntry.getPayloadType();
        this.ptime = this.ptime != null && this.ptime != -1 ? this.ptime : codecEntry.getPtime();

        // If this entry has its own list, only entries whose value is null or empty take the value
        // of the equal entry in the local list. If it has none, it adopts the local list object
        // itself, which both entries then share.
        if (codecEntry.getCodecCustomProperties() != null)
        {
            if (this.codecCustomProperties != null)
            {
                for (CustomProperties customProperties : codecCustomProperties)
                {
                    int index = codecEntry.getCodecCustomProperties().indexOf(customProperties);
                    if (index != -1 && (customProperties.getValue() == null || customProperties.getValue().equals("")))
                    {
                        customProperties.setValue(codecEntry.getCodecCustomProperties().get(index).getValue());
                    }
                }
            }
            else
            {
                this.codecCustomProperties = codecEntry.getCodecCustomProperties();
            }
        }

        // Same merge for configuration; because CodecConfiguration equality is by key, a blank
        // value here is filled from the local entry with the same key.
        if (codecEntry.getCodecConfigurationRaw() != null)
        {
            if (this.codecConfiguration != null)
            {
                for (CodecConfiguration codecConfig : this.codecConfiguration)
                {
                    int index = codecEntry.getCodecConfigurationRaw().indexOf(codecConfig);
                    if (index != -1 && (codecConfig.getValue() == null || codecConfig.getValue().equals("")))
                    {
                        codecConfig.setValue(codecEntry.getCodecConfigurationRaw().get(index).getValue());
                    }
                }
            }
            else
            {
                this.codecConfiguration = codecEntry.getCodecConfigurationRaw();
            }
        }
    }

    /**
     * The codec text must contain a '/'. For example, 'SILK/16000' gives name and mime 'SILK' and
     * clock rate '16000', and on _WIFI the codec id 'SILK 16000 _WIFI'.
     */
    public void setFromBCodec(BCodec codec, NETWORK network)
    {
        String[] codecDetails = codec.getCdc().split("/");
        this.codecname = codecDetails[0];
        this.mime = codecname;
        this.clockrate = codecDetails[1];
        this.ptime = codec.getPtm();
        this.payload = codec.getPt();
        this.network = network.name();
        // The type is chosen from the mime, ignoring case: a name containing 'telephone-event' is
        // DTMF, one containing 'vp8' is VIDEO, and everything else is AUDIO.
        if (this.mime.toLowerCase().contains("telephone-event"))
        {
            type = CODEC_TYPE.DTMF.name();
        }
        else if (this.mime.toLowerCase().contains("vp8"))
        {
            type = CODEC_TYPE.VIDEO.name();
        }
        else
        {
            type = CODEC_TYPE.AUDIO.name();
        }
        this.codecId = this.mime + " " + this.clockrate + " " + this.network;

        if (codec.getPr() != null)
        {
            Log.d(TAG, "Fmtp params: " + codec.getPr());
            // Parameters are separated by ';' and each is split on '='. 'mode=30' becomes key
            // 'mode' with value '30', while '0-15' becomes an empty key with the whole part as
            // value, which getFMTPAsString writes back without '='. A part with more than one '='
            // is added with neither key nor value set.
            String[] fmtpParams = codec.getPr().trim().split(";");
            this.fmtp = new ArrayList<Fmtp>();
            if (fmtpParams != null)
            {
                for (int i = 0; i < fmtpParams.length; i++)
                {
                    Log.d(TAG, "Fmtp param " + i + " : " + fmtpParams[i]);
                    Fmtp fmtpEntry = new Fmtp();
                    String[] keyValueArr = fmtpParams[i].split("=");
                    Log.d(TAG, "Fmtp keyValueArr " + i + " : " + keyValueArr[0]);
                    if (keyValueArr.length == 1)
                    {
                        fmtpEntry.setKey("");
                        fmtpEntry.setValue(keyValueArr[0]);
                    }
                    else if (keyValueArr.length == 2)
                    {
                        Log.d(TAG, "Fmtp keyValueArr " + i + " : " + keyValueArr[1]);
                        fmtpEntry.setKey(keyValueArr[0]);
                        fmtpEntry.setValue(keyValueArr[1]);
                    }
                    this.fmtp.add(fmtpEntry);
                }
            }
        }
        // When the CMS attributes give no answer, the app's enable_srtp resource decides. A true
        // result sets the SAVP profile; otherwise the profile is left as it was.
        Boolean isSRTPEnabled = isSRTPEnabled();
        boolean isEnabled = false;
        if (isSRTPEnabled == null)
        {
            isEnabled = PicoUtils.getStringBoolean(R.string.enable_srtp);
        }
        else
        {
            isEnabled = isSRTPEnabled;
        }
        if (isEnabled)
        {
            profile = PROFILE.SAVP.name();
        }
        // Configuration values are positional: voiceEnhancement comes first, then, for codecs
        // named exactly 'SILK', an fec value that shifts every later key by one. For SILK,
        // 'true,1,32000,2,1,0,24000,8000' gives voiceEnhancement true, fec 1, maxAverageBitrate
        // 32000, maxFEClevel 2, redundancyLevel 1, rtpFeedback 0, initialBitRate 24000 and
        // minBitRate 8000.
        if (codec.getConfiguration() != null)
        {
            String[] codecConfigArr = codec.getConfiguration().split(",");
            int incrementor = 0;
            codecConfiguration = new ArrayList<CodecConfiguration>();

            addToCodecConfiguration(codecConfigArr, 0, CodecConfigurationKey.voiceEnhancement);
            if (this.codecname.equals("SILK"))
            {
                addToCodecConfiguration(codecConfigArr, 1, CodecConfigurationKey.fec);
                incrementor = 1;
            }
            addToCodecConfiguration(codecConfigArr, 1 + incrementor, CodecConfigurationKey.maxAverageBitrate);
            addToCodecConfiguration(codecConfigArr, 2 + incrementor, CodecConfigurationKey.maxFEClevel);
            addToCodecConfiguration(codecConfigArr, 3 + incrementor, CodecConfigurationKey.redundancyLevel);
            addToCodecConfiguration(codecConfigArr, 4 + incrementor, CodecConfigurationKey.rtpFeedback);
            addToCodecConfiguration(codecConfigArr, 5 + incrementor, CodecConfigurationKey.initialBitRate);
            addToCodecConfiguration(codecConfigArr, 6 + incrementor, CodecConfigurationKey.minBitRate);
        }
    }

    /**
     * Check whether SRTP is enabled from the CMS
     *
     * @return true if SRTP is enabled, false otherwise, or null in case we can't tell.
     */
    private Boolean isSRTPEnabled()
    {
        CmsAttributeWrapper instance = CmsAttributeWrapper.getInstance();
        Boolean legacyAttribute = instance.getBoolean(CmsCmmsAttribute.SRTP_ENABLED, true);
        // A missing or false legacy flag is overridden to true when SRTP_LEVEL is 1 or 2. The
        // result is null only when the flag is missing and the level is missing, unknown or 0; it
        // is false when the flag is false and the level does not enable SRTP.
        if (legacyAttribute == null || !legacyAttribute)
        {
            SrtpOptions srtpLevel = getSrtpLevel();

            if (srtpLevel != null && srtpLevel != SrtpOptions.NO_SRTP)
                legacyAttribute = true;
        }

        return legacyAttribute;
    }

    /**
     * Reads the SRTP_LEVEL attribute from the CMS.
     *
     * @return the SRTP level, or null in case the attribute is not found, or has
     *         an unexpected value.
     */
    private SrtpOptions getSrtpLevel()
    {
        CmsAttributeWrapper instance = CmsAttributeWrapper.getInstance();
        String legacyAttribute = instance.getString(CmsCmmsAttribute.SRTP_LEVEL);
        android.util.Log.d("BBB", "srtp = " + legacyAttribute);
        if (legacyAttribute == null)
            return null;

        // Only the exact texts '0', '1' and '2' are recognised; anything else, including text with
        // surrounding spaces, yields null.
        if (legacyAttribute.equals("0"))
            return SrtpOptions.NO_SRTP;

        if (legacyAttribute.equals("1"))
            return SrtpOptions.ONLY_SRTP;

        if (legacyAttribute.equals("2"))
            return SrtpOptions.SRTP_OUTGOING;

        return null;
    }

    /**
     * Adds nothing when the index is past the end of the array, so missing trailing values leave
     * their keys absent rather than empty.
     */
    private void addToCodecConfiguration(String[] arr, int index, CodecConfigurationKey key)
    {
        if (index < arr.length)
        {
            CodecConfiguration codecConfiguration = new CodecConfiguration();
            codecConfiguration.setKey(key);
            codecConfiguration.setValue(arr[index]);
            this.codecConfiguration.add(codecConfiguration);
        }
    }

    public PROFILE getProfile()
    {

        return profile != null ? PROFILE.valueOf(profile) : null;
    }

    public void setProfile(PROFILE profile)
    {

        this.profile = profile.name();
    }

    public CODEC_TYPE getType()
    {

        return CODEC_TYPE.valueOf(type);
    }

    public String getCodecID()
    {

        return codecId;
    }

    public String getCodecName()
    {

        return codecname;
    }

    public NETWORK getNetwork()
    {

        return NETWORK.valueOf(network);
    }

    public Integer getPriority()
    {

        return priority;
    }

    public String getMime()
    {

        return mime;
    }

    public Integer getPtime()
    {

        return ptime;
    }

    public String getRate()
    {

        return clockrate;
    }

    /**
     * Adds the channel count for Opus, so 'OPUS/48000' becomes 'OPUS/48000/2'; the match is
     * case-sensitive, so 'opus/48000' is returned unchanged.
     */
    public String getFullMime()
    {
        String mime = this.mime + "/" + this.clockrate;
        if (mime.equals("OPUS/48000"))
        {
            mime += "/2";
        }
        return mime;
    }

    public Integer getPayloadType()
    {

        return payload;
    }

    public List<Fmtp> getFMTP()
    {

        return fmtp;
    }

    public List<CustomProperties> getCodecCustomProperties()
    {

        return codecCustomProperties;
    }

    public List<CodecConfiguration> getCodecConfigurationRaw()
    {

        return codecConfiguration;
    }

    /**
     * Joins entries with ';', writing key=value, or only the value when the key is null, empty or
     * 'EMPTY'. The entries parsed from 'mode=30;0-15' give back 'mode=30;0-15', and the result is
     * null when no fmtp was parsed.
     */
    public String getFMTPAsString()
    {
        if (fmtp == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (Fmtp fmtpEntry : fmtp)
        {
            Log.d(TAG, "fmtpEntry key: " + fmtpEntry.getKey());
            Log.d(TAG, "fmtpEntry value: " + fmtpEntry.getValue());
            if (sb.length() > 0)
                sb.append(";");
            if (fmtpEntry.getKey() == null || fmtpEntry.getKey().equals("") || fmtpEntry.getKey().equals("EMPTY"))
            {
                if (fmtpEntry.getValue() != null)
                    sb.append(fmtpEntry.getValue());
            }
            else
            {
                sb.append(fmtpEntry.getKey());
                sb.append("=");
                sb.append(fmtpEntry.getValue());
            }
        }
        return sb.toString();
    }

    /**
     * Like the other numeric getters, returns -1 when the key is absent or its value is not an
     * integer.
     */
    public int getInitialBitrate()
    {

        return getCodecConfigurationAsIntegerByKey(CodecConfigurationKey.initialBitRate);

    }

    public int getMinBitrate()
    {

        return getCodecConfigurationAsIntegerByKey(CodecConfigurationKey.minBitRate);

    }

    public int getRedundancyLevel()
    {

        return getCodecConfigurationAsIntegerByKey(CodecConfigurationKey.redundancyLevel);

    }

    public int getMaxBitrate()
    {

        return getCodecConfigurationAsIntegerByKey(CodecConfigurationKey.maxAverageBitrate);

    }

    /**
     * True only when voiceEnhancement is 'true' in any letter case; a missing value or any other
     * text gives false.
     */
    public boolean getCodecControl()
    {

        return getCodecConfigurationAsBooleanByKey(CodecConfigurationKey.voiceEnhancement);

    }

    public int getMaxFecLevel()
    {

        return getCodecConfigurationAsIntegerByKey(CodecConfigurationKey.maxFEClevel);

    }

    /**
     * Returns TMMBR whenever the profile is neither AVP nor SAVP, which includes an unset profile,
     * and NONE for AVP or SAVP.
     */
    public RTP_FEEDBACK getRTPFeedback()
    {
        getCodecConfigurationAsIntegerByKey(CodecConfigurationKey.rtpFeedback);

        if (getProfile() != PROFILE.AVP && getProfile() != PROFILE.SAVP)
        {
            return RTP_FEEDBACK.TMMBR;
        }
        Log.d(TAG, "Codec feedback set to TMMBR but the profile is not AVPF or SAVPF, therefore feedback is disabled");
        return RTP_FEEDBACK.NONE;
    }

    private boolean getCodecConfigurationAsBooleanByKey(CodecConfigurationKey key)
    {

        try
        {
            return Boolean.parseBoolean(getCodecConfigurationByKey(key));
        }
        catch (Exception e)
        {
            Log.d(TAG, "Max fec level is not an integer");
        }
        return false;
    }

    /**
     * Integer.parseInt rejects a null value with NumberFormatException, so a missing key is caught
     * here and reported as -1, like any text that does not parse.
     */
    private int getCodecConfigurationAsIntegerByKey(CodecConfigurationKey key)
    {
        int tb = -1;
        try
        {
            tb = Integer.parseInt(getCodecConfigurationByKey(key));
        }
        catch (Exception e)
        {
            Log.d(TAG, "Max fec level is not an integer");
        }
        return tb;
    }

    /**
     * Returns the value of the first entry with the key, or null when there is no configuration or
     * no such entry.
     */
    private String getCodecConfigurationByKey(CodecConfigurationKey key)
    {

        if (codecConfiguration == null)
            return null;
        for (CodecConfiguration codecConfig : codecConfiguration)
        {
            if (key.equals(codecConfig.getKey()))
            {
                return codecConfig.getValue();
            }
        }
        return null;
    }

    /**
     * A key that appears more than once keeps the value of its last entry; the result is null, not
     * an empty map, when nothing was configured.
     */
    public Map<CodecConfigurationKey, String> getCodecConfigurationMap()
    {
        if (codecConfiguration == null)
            return null;
        Map<CodecConfigurationKey, String> codecConfigMap = new HashMap<CodecConfigurationKey, String>();
        for (CodecConfiguration codecConfig : codecConfiguration)
        {
            codecConfigMap.put(codecConfig.getKey(), codecConfig.getValue());
        }
        return codecConfigMap;
    }

    public enum PROFILE {
        AVP, AVPF, SAVP, SAVPF
    }

    /**
     * Builds the suite list afresh on each call. Explicit names must be SRTP constant names, while
     * resource names map 'AES_CM_128_HMAC_SHA1_32' to HMAC_32 and any other name to HMAC_80.
     * Returns null when the list ends up empty, and otherwise one crypto suite per entry in the
     * same order.
     */
    public CryptoAttr.Suite[] getSrtpCryptoSuites()
    {
        srtpList.clear();
        if (srtpCryptoSuiteArray != null)
        {
            for (String suite : srtpCryptoSuiteArray)
            {
                srtpList.add(SRTP.valueOf(suite));
            }
        }
        else
        {
            // Default suites come from the app resources
            Resources res = AndroidAdapter.getContext().getResources();
            String[] suites = res.getStringArray(R.array.srtp_crypto_suites);
            com.oblezo.mvutil.Log.d(TAG, "Suites length = : " + suites.length);
            for (int i = 0; i < suites.length; i++)
            {
                // CryptoAttr.Suite.valueOf throws for a name that is not a Suite constant, so
                // every resource entry must be one.
                com.oblezo.mvutil.Log.d(TAG, "newSuites = " + CryptoAttr.Suite.valueOf(suites[i]));
                if (suites[i].equals("AES_CM_128_HMAC_SHA1_32"))
                {
                    srtpList.add(SRTP.HMAC_32);
                }
                else
                {
                    srtpList.add(SRTP.HMAC_80);
                }
            }
        }

        srtpList = srtpList;

        if (srtpList.size() == 0)
            return null;

        CryptoAttr.Suite[] cryptoSuite = new CryptoAttr.Suite[srtpList.size()];
        for (int i = 0; i < srtpList.size(); i++)
        {
            switch (srtpList.get(i))
            {
                case HMAC_32:
                    cryptoSuite[i] = CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_32;
                    break;
                case HMAC_80:
                    cryptoSuite[i] = CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_80;
                    break;
            }
        }

        return cryptoSuite;
    }

    public enum RTP_FEEDBACK {
        NONE, RTCP, TMMBR
    }

    /**
     * getSrtpLevel maps the SRTP_LEVEL values '0', '1' and '2' to these constants in that order.
     */
    public enum SrtpOptions {
        NO_SRTP, ONLY_SRTP, SRTP_OUTGOING
    }

    public enum SRTP {
        HMAC_32, HMAC_80
    }

    /**
     * These constant names are stored in the network field and form the last part of the codec id.
     */
    public enum NETWORK {
        _3G, _WIFI, _GLOBAL
    }

    public enum CODEC_TYPE {
        AUDIO, VIDEO, DTMF
    }

    /**
     * True only when redundancyLevel parses to a positive integer; a missing, non-numeric or zero
     * level gives false.
     */
    public boolean isRedundancyCodecEnabled()
    {
        Map<CodecConfigurationKey, String> codecConfigMap = getCodecConfigurationMap();
        if (codecConfigMap != null)
        {
            int redundancyLevel = -1;
            try
            {
                redundancyLevel = Integer.parseInt(getCodecConfigurationMap().get(CodecConfigurationKey.redundancyLevel));
            }
            catch (Exception e)
            {
                Log.d(TAG, "redundancy level is not an integer: " + getCodecConfigurationMap().get(CodecConfigurationKey.redundancyLevel));
            }
            if (redundancyLevel > 0)
                return true;
        }
        return false;
    }

    /**
     * Equality ignores payload, ptime, parameters and configuration, so two entries with the same
     * mime, clock rate and network are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof CodecEntry)
        {
            CodecEntry codecEntry = (CodecEntry) obj;
            return codecEntry.getMime().equals(this.mime) && codecEntry.getRate().equals(this.clockrate) && codecEntry.getNetwork().name().equals(this.network);
        }
        else
            return super.equals(obj);
    }
}
