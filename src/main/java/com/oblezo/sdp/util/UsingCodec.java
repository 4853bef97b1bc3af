/*
 * Holds one negotiated codec as seen from one side of a media channel: format name, clock rate,
 * channel count, receive and send payload numbers, local and remote endpoints, direction flags,
 * fmtp strings, extra attribute lists, an optional local/remote CryptoAttr pair and an AVPF flag.
 * The constructor and setters fill in the plain values, while crypto and attribute lists are added
 * afterwards. toShortString, getFullMimeName and toString render the state as text, and toString
 * picks the RTP profile from the crypto and AVPF state. equals, equalsWithoutPTime and
 * equalsWithoutSendRecv compare two instances field by field, strings ignoring case, and hashCode
 * mixes only the numeric and boolean state.
 */
package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Information about codec uses in one side of channel. Contains functions to
 * serialize information to string.
 */
public class UsingCodec {

    /**
     * Used only by equalsImpl, which logs both codecs and the first mismatching field at debug
     * level.
     */
    private static final Logger log = LoggerFactory.getLogger("UsingCodec");

    /**
     * Pairs the local and remote CryptoAttr; its presence on cryptoExt, not the values inside, is
     * what marks the codec as using crypto.
     */
    static public class Crypto {
        public CryptoAttr local;
        public CryptoAttr remote;
    }

    String mime;
    int clockRate;
    int channels;
    /**
     * receivePt and sendPt may differ; the text forms print one number when they match and
     * "receive,send" when they do not.
     */
    int receivePt;
    int sendPt;
    String localHost;
    int localPort;
    String remoteHost;
    int remotePort;
    /**
     * A value of 0 for either ptime makes toString leave it out.
     */
    int receivePTime;
    int sendPTime;
    boolean receive;
    boolean send;
    /**
     * Null fmtp strings are left out of toString and match each other in the comparisons.
     */
    String localFmtp;
    String remoteFmtp;
    /**
     * Both lists start empty rather than null, because toString and the count and index getters
     * call them without a null check.
     */
    List<Attribute> localAttributes = new ArrayList<Attribute>();
    List<Attribute> remoteAttributes = new ArrayList<Attribute>();

    /**
     * Null until setCrypto is called; isCrypto and both crypto getters test this field alone.
     */
    Crypto cryptoExt;
    boolean isAvpf;

    /**
     * Null-safe, case-insensitive match: two nulls match, and a null against a non-null fails in
     * either order, since equalsIgnoreCase returns false for a null argument.
     */
    private static boolean strEquals(String str1, String str2) {
        if (str1 == null && str2 == null)
            return true;
        if (str1 == null)
            return false;
        return str1.equalsIgnoreCase(str2);
    }

    /**
     * Crypto and the attribute lists are not parameters, so a new instance has no crypto, AVP
     * profile and empty attribute lists until the setters are called.
     */
    public UsingCodec(String mime, int clockRate, int channels, int receivePt,
                      int sendPt, String localHost, int localPort, String remoteHost, int remotePort,
                      int receivePTime, int sendPTime, boolean receive, boolean send,
                      String localFmtp, String remoteFmtp) {

        this.mime = mime;
        this.clockRate = clockRate;
        this.channels = channels;
        this.receivePt = receivePt;
        this.sendPt = sendPt;
        this.localHost = localHost;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.receivePTime = receivePTime;
        this.sendPTime = sendPTime;
        this.receive = receive;
        this.send = send;
        this.localFmtp = localFmtp;
        this.remoteFmtp = remoteFmtp;
    }

    /**
     * For "opus", 48000, 2 channels and payload 111 both ways this gives "opus/48000/2 (111) ";
     * with receive 96 and send 97 it gives "opus/48000/2 (96,97) ". The trailing space is part of
     * the result.
     */
    public String toShortString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mime);
        sb.append('/');
        sb.append(clockRate);
        // A channel count of 0 or 1 is not printed, so mono codecs read as "name/rate".
        if (channels > 1) {
            sb.append('/');
            sb.append(channels);
        }
        sb.append(" (");
        if (receivePt == sendPt)
            sb.append(receivePt);
        else {
            sb.append(receivePt);
            sb.append(',');
            sb.append(sendPt);
        }
        sb.append(") ");

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mime);
        sb.append('/');
        sb.append(clockRate);
        if (channels > 1) {
            sb.append('/');
            sb.append(channels);
        }
        sb.append(" (");
        if (receivePt == sendPt)
            sb.append(receivePt);
        else {
            sb.append(receivePt);
            sb.append(',');
            sb.append(sendPt);
        }
        sb.append(") ");

        // Crypto plus AVPF gives RTP/SAVPF, crypto alone RTP/SAVP, AVPF alone RTP/AVPF, neither
        // RTP/AVP.
        if (isCrypto())
            if (isAvpf)
                sb.append("RTP/SAVPF");
            else
                sb.append("RTP/SAVP");
        else if (isAvpf)
            sb.append("RTP/AVPF");
        else
            sb.append("RTP/AVP");

        sb.append(' ');
        sb.append(localHost);
        sb.append(':');
        sb.append(localPort);
        sb.append(' ');
        sb.append(remoteHost);
        sb.append(':');
        sb.append(remotePort);
        // The direction text is added only when this helper returns non-null for the receive/send
        // pair.
        String sendRecv = OfferAnswerUtil.getSendRecvMode(receive, send);
        if (sendRecv != null) {
            sb.append(' ');
            sb.append(sendRecv);
        }
        if (receivePTime != 0) {
            sb.append(" rcvptime=");
            sb.append(receivePTime);
        }
        if (sendPTime != 0) {
            sb.append(" sndptime=");
            sb.append(sendPTime);
        }
        if (localFmtp != null) {
            sb.append(" local fmtp=");
            sb.append(localFmtp);
        }
        if (remoteFmtp != null) {
            sb.append(" remote fmtp=");
            sb.append(remoteFmtp);
        }
        // Attributes are joined with single spaces after one label, with no separator before the
        // first one.
        if (!localAttributes.isEmpty()) {
            sb.append(" local attr=");
            boolean isFirst = true;
            for (Attribute i : localAttributes) {
                if (isFirst)
                    isFirst = false;
                else
                    sb.append(' ');

                sb.append(i.toString());
            }
        }

        if (!remoteAttributes.isEmpty()) {
            sb.append(" remote attr=");
            boolean isFirst = true;
            for (Attribute i : remoteAttributes) {
                if (isFirst)
                    isFirst = false;
                else
                    sb.append(' ');

                sb.append(i.toString());
            }
        }
        // The crypto pair is printed through the CryptoAttr string form, and a null member prints
        // as "null".
        if (isCrypto()) {
            sb.append(" Crypto");
            sb.append(" local=");
            sb.append(getCryptoLocal());
            sb.append(" remote=");
            sb.append(getCryptoRemote());
        }
        return sb.toString();
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    /**
     * Return something like "opus/48000/2"
     *
     * @return mime/clockRate/channels
     */
    public String getFullMimeName() {
        // Builds the same prefix as toShortString without the payload numbers, for example
        // "PCMU/8000" when channels is 1.
        StringBuffer sb = new StringBuffer();
        sb.append(mime);
        sb.append('/');
        sb.append(clockRate);
        if (channels > 1) {
            sb.append('/');
            sb.append(channels);
        }

        return sb.toString();
    }

    /**
     * Value is true when session have no send or recievers, localHost or
     * remoteHost is 0.0.0.0 or ::, or localPort or remotePort is zero.
     *
     * @return true if session isn't usable
     */
    public boolean isInactive() {
        // With both direction flags false the codec is inactive regardless of address and port.
        if (!receive && !send)
            return true;
        if ("0.0.0.0".equals(localHost) || "::".equals(localHost)
                || "0.0.0.0".equals(remoteHost) || "::".equals(remoteHost))
            return true;
        return localPort == 0 || remotePort == 0;
    }

    public int getClockRate() {
        return clockRate;
    }

    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getReceivePt() {
        return receivePt;
    }

    public void setReceivePt(int receivePt) {
        this.receivePt = receivePt;
    }

    public int getSendPt() {
        return sendPt;
    }

    public void setSendPt(int sendPt) {
        this.sendPt = sendPt;
    }

    public String getLocalHost() {
        return localHost;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public int getReceivePTime() {
        return receivePTime;
    }

    public void setReceivePTime(int receivePTime) {
        this.receivePTime = receivePTime;
    }

    public int getSendPTime() {
        return sendPTime;
    }

    public void setSendPTime(int sendPTime) {
        this.sendPTime = sendPTime;
    }

    public boolean getReceive() {
        return receive;
    }

    public void setReceive(boolean receive) {
        this.receive = receive;
    }

    public boolean getSend() {
        return send;
    }

    public void setSend(boolean send) {
        this.send = send;
    }

    public String getLocalFmtp() {
        return localFmtp;
    }

    public void setLocalFmtp(String localFmtp) {
        this.localFmtp = localFmtp;
    }

    public String getRemoteFmtp() {
        return remoteFmtp;
    }

    public void setRemoteFmtp(String remoteFmtp) {
        this.remoteFmtp = remoteFmtp;
    }

    /**
     * Add attribute to list of attributes to local side
     *
     * @param attr attribute for add to list
     */
    public void addLocalAttribute(Attribute attr) {
        // Appends to whatever list is current, which after setLocalAttributes is the caller's own
        // list.
        localAttributes.add(attr);
    }

    /**
     * Add attribute to list of attributes to remote side
     *
     * @param attr attribute for add to list
     */
    public void addRemoteAttribute(Attribute attr) {
        remoteAttributes.add(attr);
    }

    /**
     * Sets all attributes to local side (replases)
     *
     * @param attributes list contains attributes to local side
     */
    public void setLocalAttributes(List<Attribute> attributes) {
        // Stores the given list itself, so later changes by either the caller or addLocalAttribute
        // are seen by both; it must not be null.
        localAttributes = attributes;
    }

    /**
     * Sets all attributes to remote side (replases)
     *
     * @param attributes list contains attributes to remote side
     */
    public void setRemoteAttributes(List<Attribute> attributes) {
        // Same sharing as setLocalAttributes, for the remote side.
        remoteAttributes = attributes;
    }

    public int getLocalAttributesNumber() {
        return localAttributes.size();
    }

    public int getRemoteAttributesNumber() {
        return remoteAttributes.size();
    }

    public Attribute getLocalAttribute(int i) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getLocalAttributesNumber() -
        // 1.
        return localAttributes.get(i);
    }

    public Attribute getRemoteAttribute(int i) {
        return remoteAttributes.get(i);
    }

    public boolean isCrypto() {
        return cryptoExt != null;
    }

    public boolean isAvpf() {
        return isAvpf;
    }

    public void setAvpf(boolean avpf) {
        this.isAvpf = avpf;
    }

    public CryptoAttr getCryptoLocal() {
        // Returns null when setCrypto has not been called, so callers must check for null.
        if (!isCrypto())
            return null;

        return cryptoExt.local;
    }

    public CryptoAttr getCryptoRemote() {
        if (!isCrypto())
            return null;

        return cryptoExt.remote;
    }

    public void setCrypto(CryptoAttr local, CryptoAttr remote) {
        // Replaces any earlier pair with a new holder; isCrypto becomes true even if both
        // arguments are null.
        cryptoExt = new Crypto();
        cryptoExt.local = local;
        cryptoExt.remote = remote;
    }

    /**
     * hashCode uses only numeric and flag fields that this method compares, so instances that are
     * equal under this method give equal hash codes.
     */
    @Override
    public boolean equals(Object o) {
        // Includes ptime and direction flags, so this is the strictest of the three comparisons.
        return equalsImpl(o, true);
    }

    @Override
    public int hashCode() {
        // Uses the usual multiply-by-31 chain with int overflow wrapping; the string fields are
        // left out.
        int result = clockRate;
        result = 31 * result + channels;
        result = 31 * result + receivePt;
        result = 31 * result + sendPt;
        result = 31 * result + localPort;
        result = 31 * result + remotePort;
        result = 31 * result + receivePTime;
        result = 31 * result + sendPTime;
        result = 31 * result + (receive ? 1 : 0);
        result = 31 * result + (send ? 1 : 0);
        result = 31 * result + (isCrypto() ? 1 : 0);
        result = 31 * result + (isAvpf ? 1 : 0);
        return result;
    }

    /**
     * Comparing without checking of PTime
     *
     * @see UsingCodec#equals(Object)
     */
    public boolean equalsWithoutPTime(Object o) {
        // Two codecs differing only in ptime compare equal here.
        return equalsImpl(o, false);
    }

    /**
     * Implementation of equals
     */
    public boolean equalsImpl(Object o, boolean isPTimeCh) {
        // Also rejects null, because instanceof is false for null.
        if (!(o instanceof UsingCodec))
            return false;

        // Both toString calls run before the log level is checked, so every comparison builds the
        // two strings.
        log.debug("Compare: " + this.toString() + "\nwith: " + o.toString());

        UsingCodec oo = (UsingCodec) o;
        // Checks run in a fixed order and the first mismatch returns false after logging which
        // field failed; attribute lists are never compared.
        if (!strEquals(mime, oo.mime)) {
            log.debug("No equals mime");
            return false;
        }
        if (clockRate != oo.clockRate) {
            log.debug("No equals clockRate");
            return false;
        }
        if (channels != oo.channels) {
            log.debug("No equals channels");
            return false;
        }
        if (receivePt != oo.receivePt) {
            log.debug("No equals receive pt");
            return false;
        }
        if (sendPt != oo.sendPt) {
            log.debug("No equals send pt");
            return false;
        }
        if (!strEquals(localHost, oo.localHost)) {
            log.debug("No equals local hosts");
            return false;
        }
        if (localPort != oo.localPort) {
            log.debug("No equals local ports");
            return false;
        }
        if (!strEquals(remoteHost, oo.remoteHost)) {
            log.debug("No equals remote hosts");
            return false;
        }
        if (remotePort != oo.remotePort) {
            log.debug("No equals remote ports");
            return false;
        }

        // When false, receivePTime and sendPTime are skipped and every other check still runs.
        if (isPTimeCh) {
            if (receivePTime != oo.receivePTime) {
                log.debug("No equals receive ptime");
                return false;
            }
            if (sendPTime != oo.sendPTime) {
                log.debug("No equals send ptime");
                return false;
            }
        } else
            log.debug("PTime are ignored");

        if (receive != oo.receive) {
            log.debug("No equals receive");
            return false;
        }
        if (send != oo.send) {
            log.debug("No equals send");
            return false;
        }
        if (!strEquals(localFmtp, oo.localFmtp)) {
            log.debug("No equals local fmtp");
            return false;
        }
        if (!strEquals(remoteFmtp, oo.remoteFmtp)) {
            log.debug("No equals remote fmtp");
            return false;
        }

        // A codec with crypto never equals one without, whatever their other fields.
        if (isCrypto() != oo.isCrypto()) {
            log.debug("Not equals: both codecs must have or not have crypto");
            return false;
        }

        if (isCrypto()) {
            CryptoAttr l1 = getCryptoLocal();
            CryptoAttr r1 = getCryptoRemote();
            CryptoAttr l2 = oo.getCryptoLocal();
            CryptoAttr r2 = oo.getCryptoRemote();

            // When both have crypto, any null CryptoAttr on either side makes the result false
            // before any CryptoAttr.equals call.
            if (l1 == null || r1 == null || l2 == null || r2 == null) {
                log.debug("No equals existed local/remote crypto");
                return false;
            }

            // Local is compared with local and remote with remote; crossing the pair does not
            // count as a match.
            if (!l1.equals(l2)) {
                log.debug("No equals local crypto");
                return false;
            }
            if (!r1.equals(r2)) {
                log.debug("No equals remote crypto");
                return false;
            }

        }

        // Checked last, so a profile difference is reported only when all other fields match.
        if (isAvpf != oo.isAvpf) {
            log.debug("NO equals profile AVP/AVFP");
            return false;
        }

        log.debug("Using codecs are equals");
        return true;
    }

    /**
     * Compare codecs without attributes "send" and "recv"
     */
    public boolean equalsWithoutSendRecv(Object o) {
        // Repeats the checks of equals in the same order, including both ptimes, but skips receive
        // and send and logs nothing.
        if (!(o instanceof UsingCodec))
            return false;

        UsingCodec oo = (UsingCodec) o;
        if (!strEquals(mime, oo.mime))
            return false;
        if (clockRate != oo.clockRate)
            return false;
        if (channels != oo.channels)
            return false;
        if (receivePt != oo.receivePt)
            return false;
        if (sendPt != oo.sendPt)
            return false;
        if (!strEquals(localHost, oo.localHost))
            return false;
        if (localPort != oo.localPort)
            return false;
        if (!strEquals(remoteHost, oo.remoteHost))
            return false;
        if (remotePort != oo.remotePort)
            return false;

        // Unlike equalsWithoutPTime, ptime is still compared here.
        if (receivePTime != oo.receivePTime)
            return false;
        if (sendPTime != oo.sendPTime)
            return false;
        if (!strEquals(localFmtp, oo.localFmtp))
            return false;
        if (!strEquals(remoteFmtp, oo.remoteFmtp))
            return false;

        // The crypto rules match equalsImpl: both or neither must have crypto, and no member may
        // be null.
        if (isCrypto() != oo.isCrypto())
            return false;

        if (isCrypto()) {
            CryptoAttr l1 = getCryptoLocal();
            CryptoAttr r1 = getCryptoRemote();
            CryptoAttr l2 = oo.getCryptoLocal();
            CryptoAttr r2 = oo.getCryptoRemote();

            if (l1 == null || r1 == null || l2 == null || r2 == null)
                return false;

            if (!l1.equals(l2))
                return false;
            if (!r1.equals(r2))
                return false;
        }

        // Attribute lists are not compared here either, so codecs differing only in their extra
        // attributes and direction flags compare equal.
        if (isAvpf != oo.isAvpf)
            return false;

        return true;
    }
}
