/*
 * Parses the value of an SDP crypto attribute (tag, suite, one or more key params and optional
 * session params) into a mutable object, and writes it back out as attribute text or as a debug
 * string. The text constructor splits the line on whitespace and hands each ';'-separated key
 * param to the nested key-param parser. It then reads the session params in any order, and the
 * setters apply the same KDR and WSH range checks the parser uses. Unset numbers are kept as -1
 * and unset references as null, and both writers and both equals methods rely on this.
 */
package com.oblezo.sdp.util;

import com.oblezo.mvutil.base64.Base64DecoderStream;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDP Crypto Attribute support
 */
public class CryptoAttr
{
    /**
     * Shared by both equals methods to trace in the debug log which field made a comparison fail.
     */
    private final static Logger log = LoggerFactory.getLogger("CryptoAttr");


    /**
     * Suites recognized by name. Any other suite name in parsed text maps to UNKNOWN_SUITE instead
     * of failing, and toString then writes that constant's name.
     */
    public static enum Suite
    {
        AES_CM_128_HMAC_SHA1_80,
        AES_CM_128_HMAC_SHA1_32,
        F8_128_HMAC_SHA1_80,
        UNKNOWN_SUITE
    }

    /**
     * One key param of the form method:key-salt, with an optional lifetime and an optional MKI,
     * each after a '|'. lifetime holds the exponent n of 2^n and is -1 when absent. mkiValue is -1
     * when no MKI was given, and mkiLength then stays 0 unless set.
     */
    public static class KeyParam
    {
        private static final String TAG = "KeyParam";
        final static String INLINE = "inline";
        String                 method;
        String                 keySalt;
        int                    lifetime   = -1;
        long                   mkiValue   = -1;
        int                    mkiLength  = 0;

        public KeyParam()
        {
        }

        /**
         * Example: "inline:KEY|2^20|1:4" gives method "inline", keySalt "KEY", lifetime 20,
         * mkiValue 1 and mkiLength 4.
         */
        public KeyParam(String keyParam)
        {
            int separatorIndex = keyParam.indexOf(':');
            if (separatorIndex == -1)
            {
                throw new IllegalArgumentException("keyParam: cannot find ':' in " + keyParam);

            }

            // The method is everything before the first ':'. Any later colons stay in the rest,
            // where an MKI token needs them.
            method = keyParam.substring(0, separatorIndex);

            keyParam = keyParam.substring(separatorIndex + 1);
            StringTokenizer st = new StringTokenizer(keyParam, "|");
            int nTokens = st.countTokens();
            // Only key-salt, lifetime and MKI may follow, so more than three '|' pieces are
            // rejected. Empty pieces, as in "||", are skipped by StringTokenizer and are not
            // counted.
            if (nTokens > 3)
            {
                throw new IllegalArgumentException("keyParam: too much tokens (" + nTokens + ") in " + keyParam);
            }

            // The first piece is always taken as the key-salt; it is neither checked nor decoded
            // here.
            keySalt = st.nextToken();

            while (st.hasMoreTokens())
            {
                String token = st.nextToken();

                // "2^" is tested before ':', so a token holding both is read as a lifetime.
                int lifeTimeIndex = token.indexOf("2^");
                int mkiIndex = token.indexOf(':');

                // the lifetime is "2^n" or a plain decimal number above zero (RFC 4568)
                if (lifeTimeIndex != -1 || token.matches("0*[1-9][0-9]*"))
                {
                    // A second lifetime is rejected rather than overwriting the first.
                    if (lifetime != -1)
                    {
                        throw new IllegalArgumentException("keyParam: lifetime duplicated in " + keyParam);
                    }

                    String lifetimeValue = token.substring(lifeTimeIndex + 2);
                    // For "2^20" the text after "2^" is parsed as the exponent 20. For the decimal
                    // 1048576, numberOfLeadingZeros gives 43 and 63 - 43 = 20. For 1000 it gives
                    // 54, so lifetime becomes 9 (512). A decimal too large for a long, or an
                    // exponent that is not an int, lands in the catch.
                    try
                    {
                        // a decimal lifetime is kept as its exponent, rounded down if not a power of two
                        lifetime = lifeTimeIndex != -1 ? Integer.parseInt(lifetimeValue)
                                : 63 - Long.numberOfLeadingZeros(Long.parseLong(token));
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new IllegalArgumentException("keyParam: wrong lifetime in " + keyParam);
                    }
                }
                else if (mkiIndex != -1)
                {
                    if (mkiValue != -1)
                    {
                        throw new IllegalArgumentException("keyParam: mki value duplicated in " + keyParam);
                    }

                    // "1:4" splits at its first ':' into value 1 and length 4; a non-numeric side
                    // fails with its own message.
                    String mkiValueInToken = token.substring(0, mkiIndex);
                    String mkiLengthInToken = token.substring(mkiIndex + 1);

                    try
                    {
                        mkiValue = Long.parseLong(mkiValueInToken);
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new IllegalArgumentException("keyParam: wrong mki value in " + keyParam);
                    }

                    try
                    {
                        mkiLength = Integer.parseInt(mkiLengthInToken);
                    }
                    catch (NumberFormatException ex)
                    {
                        throw new IllegalArgumentException("keyParam: wrong mki length in " + keyParam);
                    }
                }
                else
                {
                    // Any token that is neither a lifetime nor holds a ':' fails here, including
                    // "0", because the decimal pattern needs a nonzero digit.
                    throw new IllegalArgumentException("keyParam: unknown token: " + token + " in " + keyParam);
                }
            }
        }

        /**
         * Leaves lifetime and MKI unset.
         */
        public KeyParam(String method, String keySalt)
        {
            this.method = method;
            this.keySalt = keySalt;
        }

        /**
         * Method and key-salt are compared case-insensitively through strEquals, and the numbers
         * are compared exactly. The log line calls toString on both objects, which throws
         * IllegalStateException when either lacks a method or key-salt.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof KeyParam))
            {
                return false;
            }

            log.debug("Compare " + toString() + " with " + obj.toString());

            KeyParam b = (KeyParam) obj;

            if (!strEquals(method, b.method))
            {
                log.debug("No equals methods");
                return false;
            }

            if (!strEquals(keySalt, b.keySalt))
            {
                log.debug("No equals salts");
                return false;
            }

            log.debug("salts are equals: " + keySalt + " vs " + b.keySalt);

            if (lifetime != b.lifetime)
            {
                log.debug("No equals lifetime");
                return false;
            }

            if (mkiValue != b.mkiValue)
            {
                log.debug("No equals mkiValue");
                return false;
            }

            if (mkiLength != b.mkiLength)
            {
                log.debug("No equals mki length");
                return false;
            }

            log.debug("key params are equals");
            return true;
        }

        public void setMethod(String value)
        {
            method = value;
        }

        public void setKeySalt(String value)
        {
            keySalt = value;
        }

        public void setLifetime(int value)
        {
            lifetime = value;
        }

        public void setMki(long value, int length)
        {
            mkiValue = value;
            mkiLength = length;
        }

        public String getMethod()
        {
            return method;
        }

        public String getKeySalt()
        {
            return keySalt;
        }

        /**
         * Decodes the key-salt text as base64; returns null while no key-salt is set.
         */
        public byte[] getKeySaltBytes()
        {
            if (keySalt == null)
            {
                return null;
            }

            return Base64DecoderStream.decode(keySalt.getBytes());
        }

        public int getLifetime()
        {
            return lifetime;
        }

        /**
         * Turns the stored exponent into the packet count: lifetime 20 gives 1048576, and unset
         * gives 0.
         */
        public long getLifetimeValue()
        {
            if (lifetime == -1)
            {
                return 0;
            }
            else
            {
                return 1L << lifetime;
            }
        }

        public long getMkiValue()
        {
            return mkiValue;
        }

        public int getMkiLength()
        {
            return mkiLength;
        }

        /**
         * Requires method and key-salt. The lifetime is always written as 2^n, so a parsed decimal
         * 1000 comes back as "|2^9".
         */
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();

            if (method == null)
            {
                throw new IllegalStateException("keyParam - method is not set");
            }

            if (keySalt == null)
            {
                throw new IllegalStateException("keyParam - key & salt is not set");
            }

            sb.append(method);
            sb.append(':');
            sb.append(keySalt);

            if (lifetime != -1)
            {
                sb.append("|2^");
                sb.append(lifetime);
            }

            if (mkiValue != -1)
            {
                sb.append('|');
                sb.append(mkiValue);
                sb.append(':');
                sb.append(mkiLength);
            }

            return sb.toString();
        }

        /**
         * Same preconditions as toString, but labels each field and shows "not set" for an absent
         * lifetime or MKI.
         */
        public String toDebug()
        {
            StringBuilder sb = new StringBuilder();

            if (method == null)
            {
                throw new IllegalStateException("keyParam - method is not set");
            }

            if (keySalt == null)
            {
                throw new IllegalStateException("keyParam - key & salt is not set");
            }

            return sb.append("key-param:")
                    .append(" method=").append(method)
                    .append(" key-salt=").append(keySalt)
                    .append(" lifetime=").append(lifetime == -1 ? "not set" : Integer.toString(lifetime))
                    .append(" mki=").append(mkiValue == -1 ? "not set" : (" value=" + mkiValue + " length=" + mkiLength))
                    .toString();
        }
    }

    /**
     * The parser uppercases the value before valueOf, so it must then match one of these names
     * exactly.
     */
    public static enum FecOrder
    {
        FEC_SRTP,
        SRTP_FEC
    }

    /**
     * -1 means unset, and toString refuses to write the attribute until a tag is set.
     */
    private int                tag           = -1;
    private Suite              suite;
    /**
     * Kept in text order; equals compares the lists position by position.
     */
    private List<KeyParam>     keyParams     = new ArrayList<KeyParam>();
    /**
     * Exponent of the key derivation rate: -1 when absent, otherwise 0 to 24 as enforced by
     * setKdr.
     */
    private int                kdr           = -1;
    /**
     * Either -1 for absent or at least 64, as enforced by setWsh.
     */
    private int                wsh           = -1;
    private boolean            unencrypted_srtp;
    private boolean            unencrypted_srtcp;
    private boolean            unauthenticated_srtp;
    /**
     * Null when no FEC_ORDER was given; toString then leaves it out.
     */
    private FecOrder           fecOrder;
    private List<KeyParam>     fecKeyParams  = new ArrayList<KeyParam>();

    public CryptoAttr()
    {
    }

    /**
     * A null key leaves the list empty, so toString throws until a key param is added.
     */
    public CryptoAttr(int tag, Suite suite, KeyParam key)
    {
        this.setTag(tag);
        this.setSuite(suite);

        if (key != null)
        {
            this.setKeyParam(key);
        }
    }

    // a=crypto: <tag> <crypto-suite> <key-params> [<session-params>]
    public CryptoAttr(String attrText)
    {
        // The default delimiters split on whitespace. The first three tokens are positional, and
        // everything after them is a session param.
        StringTokenizer st = new StringTokenizer(attrText);

        int nTokens = st.countTokens();
        if (nTokens < 3)
        {
            throw new IllegalArgumentException("must be at least 3 tokens: <tag> <suite> <key-params>, nTokens=" + nTokens);
        }

        String currentToken = st.nextToken();

        try
        {
            tag = Integer.parseInt(currentToken);
        }
        catch (NumberFormatException ex)
        {
            throw new IllegalArgumentException("tag must be integer, not: " + currentToken);
        }

        currentToken = st.nextToken();
        // Suite names match ignoring case; anything else becomes UNKNOWN_SUITE.
        if ("AES_CM_128_HMAC_SHA1_80".equalsIgnoreCase(currentToken))
        {
            suite = Suite.AES_CM_128_HMAC_SHA1_80;
        }
        else if ("AES_CM_128_HMAC_SHA1_32".equalsIgnoreCase(currentToken))
        {
            suite = Suite.AES_CM_128_HMAC_SHA1_32;
        }
        else if ("F8_128_HMAC_SHA1_80".equalsIgnoreCase(currentToken))
        {
            suite = Suite.F8_128_HMAC_SHA1_80;
        }
        else
        {
            suite = Suite.UNKNOWN_SUITE;
        }

        currentToken = st.nextToken();
        // Several key params may be joined by ';'. A parse error in any one of them propagates as
        // IllegalArgumentException and aborts the whole attribute.
        StringTokenizer keyParamsSt = new StringTokenizer(currentToken, ";");
        while (keyParamsSt.hasMoreTokens())
        {
            String keyParamText = keyParamsSt.nextToken();

            addKeyParam(new KeyParam(keyParamText));
        }

        // Session params may come in any order. Unrecognized ones are skipped silently. A repeated
        // flag stays true, and a repeated KDR, WSH or FEC_ORDER keeps the last value.
        while (st.hasMoreTokens())
        {
            currentToken = st.nextToken();
            String currentUpCaseToken = currentToken.toUpperCase();
            if ("UNENCRYPTED_SRTP".equals(currentUpCaseToken))
            {
                unencrypted_srtp = true;
            }
            else if ("UNENCRYPTED_SRTCP".equals(currentUpCaseToken))
            {
                unencrypted_srtcp = true;
            }
            else if ("UNAUTHENTICATED_SRTP".equals(currentUpCaseToken))
            {
                unauthenticated_srtp = true;
            }
            else if (currentUpCaseToken.startsWith("KDR="))
            {
                // The value comes from the original token and goes through setKdr, so KDR=3 is
                // kept and KDR=25 is rejected.
                String value = currentToken.substring(4);
                int kdr = -1;
                try
                {
                    kdr = Integer.parseInt(value);
                }
                catch (NumberFormatException ex)
                {
                    throw new IllegalArgumentException("wrong value of KDR=");
                }

                setKdr(kdr);
            }
            else if (currentUpCaseToken.startsWith("FEC_ORDER="))
            {
                // Taken from the uppercased token, so "fec_order=srtp_fec" is accepted. Any
                // failure of valueOf is reported as IllegalArgumentException.
                String value = currentUpCaseToken.substring(10);
                try
                {
                    fecOrder = FecOrder.valueOf(value);
                }
                catch (Throwable ex)
                {
                    throw new IllegalArgumentException("wrong value of FEC_ORDER");
                }
            }
            else if (currentUpCaseToken.startsWith("WSH="))
            {
                // Checked by setWsh, so WSH=64 is kept and WSH=32 is rejected.
                String value = currentToken.substring(4);
                int wsh = -1;
                try
                {
                    wsh = Integer.parseInt(value);
                }
                catch (NumberFormatException ex)
                {
                    throw new IllegalArgumentException("wrong value of WSH=");
                }

                setWsh(wsh);
            }
            else if (currentUpCaseToken.startsWith("FEC_KEY="))
            {
                // Cut from the original token, not the uppercased one, so the case of each
                // key-salt is preserved.
                String fecKeyParamsText = currentToken.substring(8);
                StringTokenizer fecKeyParamSt = new StringTokenizer(fecKeyParamsText, ";");
                while (fecKeyParamSt.hasMoreTokens())
                {
                    String fecKeyParamText = fecKeyParamSt.nextToken();
                    addFecKeyParam(new KeyParam(fecKeyParamText));
                }
            }
        }
    }

    public int getTag()
    {
        return tag;
    }

    public void setTag(int t)
    {
        this.tag = t;
    }

    public Suite getSuite()
    {
        return suite;
    }

    public void setSuite(Suite s)
    {
        this.suite = s;
    }

    /**
     * Compares every field, including the flags and the FEC settings. Building the first log
     * message calls toString on both objects, which throws IllegalStateException if either lacks a
     * tag, a suite or a key param.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof  CryptoAttr))
        {
            return false;
        }

        log.debug("Compare: " + toString() + "\nwith: " + obj.toString());

        CryptoAttr b = (CryptoAttr) obj;

        if (this.tag != b.tag)
        {
            log.debug("Not equals tags");
            return false;
        }
        else
        {
            log.debug("Tags are equals");
        }

        if (suite != b.suite)
        {
            log.debug("Not equals suite");
            return false;
        }
        else
        {
            log.debug("suite are equals");
        }

        // List.equals applies KeyParam.equals pair by pair in order, so the same key params in
        // another order compare unequal.
        if ( ! keyParams.equals(b.keyParams))
        {
            log.debug("Not equals key param array");
            return false;
        }
        else
        {
            log.debug("key params arrays are equals, size=" + keyParams.size());
        }

        if (kdr != b.kdr)
        {
            log.debug("Not equals kdr");
            return false;
        }

        if (wsh != b.wsh)
        {
            log.debug("Not equals WSH");
            return false;
        }

        if (unencrypted_srtp != b.unencrypted_srtp)
        {
            log.debug("Not equals unecrypted_srtp");
            return false;
        }

        if (unencrypted_srtcp != b.unencrypted_srtcp)
        {
            log.debug("Not equals unecrypted_srtcp");
            return false;
        }

        if (unauthenticated_srtp != b.unauthenticated_srtp)
        {
            log.debug("Not equals unauthenticated srtp");
            return false;
        }

        if (fecOrder != b.fecOrder)
        {
            log.debug("Not equals fec order");
            return false;
        }

        if ( ! fecKeyParams.equals(b.fecKeyParams))
        {
            log.debug("Not equals fec key param array");
            return false;
        }
        else
        {
            log.debug("fec key params arrays are equals, size=" + fecKeyParams.size());
        }

        return true;
    }

    /**
     * Replaces only the key-salt of the first key param. With none present it adds a new one with
     * no method, and toString then throws until a method is set.
     */
    public void updateKeyAndSalt(String keyAndSalt)
    {
        boolean isNew = keyParams.isEmpty();
        KeyParam kp = isNew ? new KeyParam() : keyParams.get(0);
        kp.setKeySalt(keyAndSalt);
        if (isNew)
        {
            addKeyParam(kp);
        }
    }

    /**
     * Drops every existing key param before adding this one.
     */
    public void setKeyParam(KeyParam kp)
    {
        keyParams.clear();
        addKeyParam(kp);
    }

    public boolean hasKeyParam()
    {
        return keyParams.size() > 0;
    }

    public void addKeyParam(KeyParam kp)
    {
        keyParams.add(kp);
    }

    /**
     * Returns the internal list itself, so callers that modify it change this attribute.
     */
    public List<KeyParam> getKeyParams()
    {
        return keyParams;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty; check hasKeyParam first.
     */
    public KeyParam getKeyParam()
    {
        return keyParams.get(0);
    }

    public int getKdr()
    {
        return kdr;
    }

    /**
     * Unset and 0 both give 1. Otherwise the value is 2^kdr, for example kdr 3 gives 8 and the
     * maximum of 24 gives 16777216.
     */
    public long getKdrValue()
    {
        if ((kdr == -1) || (kdr == 0))
        {
            return 1;
        }
        else
        {
            // 2^^kdr
            return 1L << kdr;
        }
    }

    /**
     * -1 is allowed so that KDR can be cleared back to unset.
     */
    public void setKdr(int value)
    {
        if ((value < -1) || (value > 24))
        {
            throw new IllegalArgumentException("wrong kdr=" + value);
        }
        this.kdr = value;
    }

    public int getWsh()
    {
        return wsh;
    }

    /**
     * -1 clears WSH; any other value below 64 is rejected.
     */
    public void setWsh(int value)
    {
        if ((value != -1) && (value < 64))
        {
            throw new IllegalArgumentException("wsh must be >= 64");
        }
        this.wsh = value;
    }

    public boolean getUnencryptedSrtp()
    {
        return unencrypted_srtp;
    }

    public void setUnencryptedSrtp(boolean v)
    {
        this.unencrypted_srtp = v;
    }

    public boolean getUnencryptedSrtcp()
    {
        return unencrypted_srtcp;
    }

    public void setUnencryptedSrtcp(boolean v)
    {
        this.unencrypted_srtcp = v;
    }

    public boolean getUnauthenticatedSrtp()
    {
        return unauthenticated_srtp;
    }

    public void setUnauthenticatedSrtp(boolean v)
    {
        this.unauthenticated_srtp = v;
    }

    public FecOrder getFecOrder()
    {
        return fecOrder;
    }

    public void setFecOrder(FecOrder value)
    {
        fecOrder = value;
    }

    public void addFecKeyParam(KeyParam kp)
    {
        fecKeyParams.add(kp);
    }

    public List<KeyParam> getFecKeyParams()
    {
        return fecKeyParams;
    }

    /**
     * Writes in a fixed order: tag, suite, ';'-joined key params, KDR, WSH, the flags, FEC_ORDER
     * and FEC_KEY. For example: "1 AES_CM_128_HMAC_SHA1_80 inline:KEY|2^20 KDR=3". The parser
     * accepts this order, so the output can be read back.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        if (tag == -1)
        {
            throw new IllegalStateException("tag is not set");
        }

        sb.append(tag);
        sb.append(' ');

        if (suite == null)
        {
            throw new IllegalStateException("suite is not set");
        }

        sb.append(suite.name());
        sb.append(' ');

        int size = keyParams.size();

        if (size == 0)
        {
            throw new IllegalStateException("key params is not set");
        }

        for (int i = 0; i < size; i++)
        {
            if (i != 0)
            {
                sb.append(';');
            }

            sb.append(keyParams.get(i).toString());
        }

        if (kdr != -1)
        {
            sb.append(" KDR=");
            sb.append(kdr);
        }

        if (wsh != -1)
        {
            sb.append(" WSH=");
            sb.append(wsh);
        }

        if (unencrypted_srtp)
        {
            sb.append(" UNENCRYPTED_SRTP");
        }

        if (unencrypted_srtcp)
        {
            sb.append(" UNENCRYPTED_SRTCP");
        }

        if (unauthenticated_srtp)
        {
            sb.append(" UNAUTHENTICATED_SRTP");
        }

        if (fecOrder != null)
        {
            sb.append(" FEC_ORDER=");
            sb.append(fecOrder.name());
        }

        int nFecKeyParams = fecKeyParams.size();
        if (nFecKeyParams > 0)
        {
            sb.append(" FEC_KEY=");

            for (int i = 0; i < nFecKeyParams; i++)
            {
                if (i != 0)
                {
                    sb.append(';');
                }

                sb.append(fecKeyParams.get(i).toString());
            }
        }

        return sb.toString();
    }


    /**
     * Same preconditions as toString. Each key param is written on its own line through
     * KeyParam.toDebug, while FEC key params keep their attribute form.
     */
    public String toDebug()
    {
        StringBuilder sb = new StringBuilder();

        if (tag == -1)
        {
            throw new IllegalStateException("tag is not set");
        }

        sb.append("tag=");
        sb.append(tag);

        if (suite == null)
        {
            throw new IllegalStateException("suite is not set");
        }

        sb.append(" suite=");
        sb.append(suite.name());

        int size = keyParams.size();

        if (size == 0)
        {
            throw new IllegalStateException("key params is not set");
        }

        for (int i = 0; i < size; i++)
        {
            sb.append("\n" + keyParams.get(i).toDebug());
        }

        if (kdr != -1)
        {
            sb.append(" KDR=");
            sb.append(kdr);
        }

        if (wsh != -1)
        {
            sb.append(" WSH=");
            sb.append(wsh);
        }

        if (unencrypted_srtp)
        {
            sb.append(" UNENCRYPTED_SRTP");
        }

        if (unencrypted_srtcp)
        {
            sb.append(" UNENCRYPTED_SRTCP");
        }

        if (unauthenticated_srtp)
        {
            sb.append(" UNAUTHENTICATED_SRTP");
        }

        if (fecOrder != null)
        {
            sb.append(" FEC_ORDER=");
            sb.append(fecOrder.name());
        }

        int nFecKeyParams = fecKeyParams.size();
        if (nFecKeyParams > 0)
        {
            sb.append(" FEC_KEY=");

            for (int i = 0; i < nFecKeyParams; i++)
            {
                if (i != 0)
                {
                    sb.append(';');
                }

                sb.append(fecKeyParams.get(i).toString());
            }
        }

        return sb.toString();
    }

    /**
     * Two nulls are equal and one null is not. Otherwise the comparison ignores case, so key-salts
     * that differ only in letter case count as equal.
     */
    private static boolean strEquals(String a, String b)
    {
        if ((a == null) && (b == null))
        {
            return true;
        }
        else if ((a == null) || (b == null))
        {
            return false;
        }
        else
        {
            return a.equalsIgnoreCase(b);
        }
    }

    /**
     * Parses two attributes whose texts differ only in one key-salt character and prints whether
     * they compare equal; with debug logging on, the trace shows which field decided.
     */
    public static void main(String[] args) throws Exception
    {
        CryptoAttr a = new CryptoAttr("2 F8_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyajA7fQp9CnVubGVz");
        CryptoAttr b = new CryptoAttr("2 F8_128_HMAC_SHA1_80 inline:WVNfX19zZW1jdGwgKCkgewkyMjA7fQp9CnVubGVz");

        boolean eq = a.equals(b);

        System.out.println((eq ? "equals" : "not equals"));
    }
}
