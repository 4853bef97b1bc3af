package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Data structure to keep and compare supported codec capabilities of peer
 * with my own supported codec capabilities.
 * It contains more information then MediaDescription or RTPMap
 * because this detailed information helps to compare codecs
 */
public class SupportedCodec {
    /** the specification of the format (codec MIME subtype name) */
    String mime;
    /** clock rate of the format */
    int clockRate;
    /** number of audio channels, 1 by default */
    int channels;
    /** &lt;payload type&gt; to be used in RTPMap, SDP */
    int preferredPt;

    /** optional media length (in ms.) per packet */
    int ptime;
    /** optional content of fmtp attribute */
    String fmtp;
    /** true if fmtp is optional, false if it is required */
    boolean isOptionalFmtp = true;

    /** other attributes of codec (e.g. 'rtpmap': 'xxxxx') */
    List<Attribute> attributes = new ArrayList<Attribute>();

    boolean isAvpf;
    /** non-null if this codec is secured */
    Crypto cryptoExt;

    /**
     * clone copy constructor
     */
    public SupportedCodec(SupportedCodec from) {
        this.mime = from.mime;
        this.clockRate = from.clockRate;
        this.channels = from.channels;
        this.preferredPt = from.preferredPt;

        this.ptime = from.ptime;
        this.fmtp = from.fmtp;
        this.isOptionalFmtp = from.isOptionalFmtp;
        // The attribute list is copied but the Attribute objects are shared with the source codec.
        this.attributes = new ArrayList<Attribute>(from.attributes);

        // Crypto settings are deep-copied so that updating a key or suites on the clone does not
        // touch the source.
        this.isAvpf = from.isAvpf();
        if (from.isCrypto()) {
            this.cryptoExt = new Crypto(from.cryptoExt);
        }
    }

    /**
     * Constructor
     *
     * @param mime (optional pts. prefix is omitted)  e.g. "pcmu"
     * @param clockRate  e.g. 8000
     * @param channels  1 (if omitted), 2 - if present e.g. "3" in "opus/48000/3" mime string
     * @param preferredPt payload type - if value is cannot be determined use 0
     */
    public SupportedCodec(String mime, int clockRate, int channels, int preferredPt) {
        this.mime = mime;
        this.clockRate = clockRate;
        this.channels = channels;
        this.preferredPt = preferredPt;
    }

    /**
     * Constructor
     *
     * @param fullMime  e.g. "VP8/90000"
     * @param preferredPt payload type - if value is cannot be determined use 0
     */
    public SupportedCodec(String fullMime, int preferredPt) {
        // The full mime is split into name, clock rate and channels, e.g. "opus/48000/2" gives
        // "opus", 48000 and 2.
        this(
            OfferAnswerUtil.getStandardMimeName(fullMime),
            OfferAnswerUtil.getClockRate(fullMime),
            OfferAnswerUtil.getChannels(fullMime),
            preferredPt
        );

        // A null name or zero clock rate means the full mime could not be parsed, so the codec is
        // rejected here.
        if ((this.mime == null) || (this.clockRate == 0)) {
            throw new IllegalArgumentException("wrong full mime:" + fullMime);
        }
    }

    public String toShortString() {
        // The channel count is shown only when it is not 1, e.g. "opus/48000/2" but "PCMU/8000".
        return mime + "/" + clockRate + (channels != 1 ? "/" + channels : "");
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(mime);
        builder.append('/');
        builder.append(clockRate);

        if (channels != 1) {
            builder.append('/');
            builder.append(channels);
        }

        // preferred payload type
        builder.append(" <");
        builder.append(preferredPt);
        builder.append("> ");

        // crypto codec
        if (isCrypto()) {
            // The transport printed is derived from the crypto and AVPF flags, not stored
            // separately.
            builder.append(isAvpf ? "RTP/SAVPF" : "RTP/SAVP");
        }

        // plain codec
        else {
            builder.append(isAvpf ? "RTP/AVPF" : "RTP/AVP");
        }

        if (fmtp != null) {
            if (isOptionalFmtp) {
                builder.append(" fmtp: ");
            }
            else {
                // mandatory!
                builder.append(" fmtp(m): ");
            }
            builder.append(fmtp);
        }

        // print format attributes
        for (Attribute attr : attributes) {
            builder.append(' ');
            builder.append(attr.getName());
            builder.append(':');
            builder.append(attr.getValue());
        }

        if (ptime != 0) {
            builder.append(" ptime=");
            builder.append(ptime);
        }

        return builder.toString();
    }

    public String getMime() {
        return mime;
    }

    public int getClockRate() {
        return clockRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getPreferredPt() {
        return preferredPt;
    }

    public int getPTime() {
        return ptime;
    }

    /** optional fmtp SDP attribute value */
    public String getFmtp() {
        return fmtp;
    }

    /**
     * "optional" is frequently used in SDP offers so that answerer can select
     * advanced (but optional) codec parameters that only it is able to support
     */
    public boolean isOptionalFmtp() {
        return isOptionalFmtp;
    }

    public int getAttributesNumber() {
        return attributes.size();
    }

    public Attribute getAttribute(int index) {
        return attributes.get(index);
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public boolean isAvpf() {
        return isAvpf;
    }

    public boolean isCrypto() {
        return cryptoExt != null;
    }



    public void setMime(String mime) {
        // The given name is normalized, so mime always holds the standard form used by equals and
        // hashCode.
        this.mime = OfferAnswerUtil.getStandardMimeName(mime);
    }

    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setPreferredPt(int preferredPt) {
        this.preferredPt = preferredPt;
    }

    public void setPTime(int ptime) {
        this.ptime = ptime;
    }

    public void setFmtp(String fmtp) {
        this.fmtp = fmtp;
    }

    public void setOptionalFmtp(boolean isOptionalFmtp) {
        this.isOptionalFmtp = isOptionalFmtp;
    }

    public void addAttribute(String name, String value) {
        addAttribute(new Attribute(name, value));
    }

    public void addAttribute(Attribute attribute) {
        this.attributes.add(attribute);
    }

    /**
     * Removes every attribute with this exact, case-sensitive name, not only the first one; name
     * must not be null.
     */
    public void removeAttribute(String name) {
        Iterator<Attribute> iter = this.attributes.iterator();
        while (iter.hasNext()) {
            Attribute attr = iter.next();
            if (name.equals(attr.getName())) {
                iter.remove();
            }
        }
    }

    public void removeAllAttributes() {
        this.attributes.clear();
    }

    public void setAvpf(boolean isAvpf) {
        this.isAvpf = isAvpf;
    }

    public void setCrypto() {
        setCrypto(null, null);
    }


    /**
     * Full codec mime for use in rtpmap attribute
     *
     * @return e.g. "opus/48000/2"
     */
    public String getFullMimeName() {
        StringBuilder builder = new StringBuilder();
        builder.append(mime);
        builder.append('/');
        builder.append(clockRate);
        // Unlike toShortString, channels of 0 or 1 are both left out here, so "PCMU/8000" is never
        // given a channel suffix.
        if (channels > 1) {
            builder.append('/');
            builder.append(channels);
        }
        return builder.toString();
    }

    /**
     * Parse full codec specification string
     *
     * @param fullMime mime specification (pts name prefix can be omitted)
     */
    public void setFullMime(String fullMime) {
        // All three fields are replaced together from one string; unlike the two-argument
        // constructor, an unparsable value is not rejected here.
        this.mime = OfferAnswerUtil.getStandardMimeName(fullMime);
        this.clockRate = OfferAnswerUtil.getClockRate(fullMime);
        this.channels = OfferAnswerUtil.getChannels(fullMime);
    }


    /**
     * Fmtp and its optional flag are not compared, and crypto only by presence, so codecs
     * differing in key or suites are still equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SupportedCodec that = (SupportedCodec) o;
        if (!OfferAnswerUtil.strEquals(this.mime, that.mime)) {
            return false;
        }

        if (this.clockRate != that.clockRate) {
            return false;
        }

        if (this.channels != that.channels) {
            return false;
        }

        if (this.preferredPt != that.preferredPt) {
            return false;
        }

        if (this.ptime != that.ptime) {
            return false;
        }

        if (this.isCrypto() != that.isCrypto()) {
            return false;
        }

        if (this.isAvpf != that.isAvpf) {
            return false;
        }

        // 'attributes' are for serialization and shall be compared customly

        return true;
    }

    /**
     * Uses the same fields as equals, so equal codecs always hash alike; the crypto and AVPF terms
     * give the four flag combinations different offsets.
     */
    @Override
    public int hashCode() {
        int result = mime != null ? mime.hashCode() : 0;
        result = 31 * result + clockRate;
        result = 31 * result + channels;
        result = 31 * result + preferredPt;
        result = 31 * result + ptime;
        result = 17 * result + (isCrypto() ? 1 : 0) + (isAvpf ? 4 : 2);

        // 'attributes' are for serialization and shall be compared customly
        return result;
    }


    /**
     * Switch to secure transport, SDES implementation
     *
     * @param key base 64 encoded key + salt, or null to default one
     * @param suites array of suites, or null to default supported suites
     */
    public void setCrypto(String key, CryptoAttr.Suite[] suites) {
        // Any earlier crypto settings are replaced, not merged.
        cryptoExt = new Crypto(key, suites);
    }

    /**
     * Only valid after crypto has been enabled; otherwise IllegalStateException is thrown.
     */
    public void updateCryptoKey(String key) {
        if (!isCrypto()) {
            throw new IllegalStateException("extension must be Crypto");
        }

        cryptoExt.key = key;
    }

    /**
     * The array is stored as given, not copied, so later changes to it by the caller are seen
     * here.
     */
    public void updateCryptoSuites(CryptoAttr.Suite[] suites) {
        if (!isCrypto()) {
            throw new IllegalStateException("extension must be Crypto");
        }

        cryptoExt.suites = suites;
    }

    /**
     * Returns null for a plain codec rather than throwing.
     */
    public String getCryptoKey() {
        if (!isCrypto()) {
            return null;
        }

        return cryptoExt.key;
    }

    public CryptoAttr.Suite[] getCryptoSuites() {
        if (!isCrypto()) {
            return null;
        }

        return cryptoExt.suites;
    }


    public static class Crypto {
        String key;
        CryptoAttr.Suite[] suites;

        /**
         * A null key or null suite list falls back to the defaults set below, so a Crypto never
         * holds null for either.
         */
        Crypto(String key, CryptoAttr.Suite[] suites) {
            if (key == null) {
                key = "xxxxxx";
            }

            if (suites == null) {
                suites = new CryptoAttr.Suite[] { CryptoAttr.Suite.AES_CM_128_HMAC_SHA1_32 };
            }

            this.key = key;
            this.suites = suites;
        }

        /**
         * Copies the suite array so the two Crypto objects can change suites independently.
         */
        Crypto(Crypto from) {
            this.key = from.key;
            this.suites = new CryptoAttr.Suite[from.suites.length];
            System.arraycopy(from.suites, 0, this.suites, 0, this.suites.length);
        }
    }

}
