/*
 * Builds and interprets SDP offers and answers for audio and video RTP, using settings held in
 * static fields shared by every caller. buildOfferSdp turns local supported codecs and a list of
 * RTP profiles into one m= line per profile. buildAnswerSdp matches every offered payload type
 * against supported codecs filtered by that line's secure and feedback flags, and records matches
 * as UsingCodec objects. It then disables every line except the one chosen for audio and the one
 * chosen for video. checkOffer repeats the audio matching without building anything; useAnswerSdp
 * pairs an answer with its offer line by line to build the offerer's codec lists.
 */
package com.oblezo.sdp.util;

import com.oblezo.sdp.Attribute;
import com.oblezo.sdp.ConnectionInfo;
import com.oblezo.sdp.MediaAnnouncement;
import com.oblezo.sdp.MediaDescription;
import com.oblezo.sdp.Origin;
import com.oblezo.sdp.SDP;
import com.oblezo.sdp.SDPException;
import com.oblezo.sdp.TimeDescription;
import com.oblezo.sdp.util.CryptoAttr.KeyParam;
import com.oblezo.sdp.util.CryptoAttr.Suite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder; the private constructor stops instances, so every setting below is
 * process-wide and a change affects all later offers and answers.
 */
public class OfferAnswerUtil {

    /**
     * When true and the configured local mode is "inactive", buildOfferSdp and buildAnswerSdp
     * write port 0 on the accepted m= line instead of the real port; false by default.
     */
    static boolean useZeroPortHold;
    /**
     * When true, buildAnswerSdp copies the offer's own fmtp value into the answer for a G729 codec
     * whenever the offer has one, instead of the supported codec's fmtp; true by default.
     */
    static boolean buildAnswerG729FmtpWorkaround = true;

    /**
     * Audio profile order tried by buildAnswerSdp, after the previous profile, when picking the
     * single audio line to keep; earlier entries win, so secure profiles with feedback are
     * preferred over plain AVP.
     */
    static List<RtpProfile> preferredAudioProfiles = new ArrayList<RtpProfile>();
    /**
     * Same ordering, used for picking the single video line in an answer.
     */
    static List<RtpProfile> preferredVideoProfiles = new ArrayList<RtpProfile>();

    static {
        // Each media type gets the same four transports, from SAVPF down to AVP.
        preferredAudioProfiles.add(new RtpProfile("audio",
                "RTP/SAVPF"));
        preferredAudioProfiles.add(new RtpProfile("audio",
                "RTP/SAVP"));
        preferredAudioProfiles.add(new RtpProfile("audio",
                "RTP/AVPF"));
        preferredAudioProfiles.add(new RtpProfile("audio",
                "RTP/AVP"));
        preferredVideoProfiles.add(new RtpProfile("video",
                "RTP/SAVPF"));
        preferredVideoProfiles.add(new RtpProfile("video",
                "RTP/SAVP"));
        preferredVideoProfiles.add(new RtpProfile("video",
                "RTP/AVPF"));
        preferredVideoProfiles.add(new RtpProfile("video",
                "RTP/AVP"));

    }
    /**
     * User name written into the o= line of every offer and answer built here.
     */
    private static String originUserName = "mv";

    /**
     * Messages that print whole SDPs are built only inside isDebugEnabled checks, so that string
     * work runs only when debug is on.
     */
    public static final Logger log = LoggerFactory.getLogger("OfferAnswerUtil");

    private OfferAnswerUtil() {

    }

    public static boolean isZeroPortHold() {
        return useZeroPortHold;
    }

    public static void setZeroPortHold(boolean mode) {
        useZeroPortHold = mode;
    }

    public static void setBuildAnswerG729FmtpWorkaround(boolean workaround) {
        buildAnswerG729FmtpWorkaround = workaround;
    }

    /**
     * Stores the caller's list itself, so later edits to it change answer selection; it must stay
     * non-null because selectProfile iterates it on every buildAnswerSdp call.
     */
    public static void setPreferredAudioProfiles(List<RtpProfile> profiles) {
        preferredAudioProfiles = profiles;
    }

    /**
     * Same rule as the audio setter, for video line selection.
     */
    public static void setPreferredVideoProfiles(List<RtpProfile> profiles) {
        preferredVideoProfiles = profiles;
    }

    public static List<RtpProfile> getPreferredAudioProfiles() {
        return preferredAudioProfiles;
    }

    public static List<RtpProfile> getPreferredVideoProfiles() {
        return preferredVideoProfiles;
    }

    /**
     * Affects only SDPs built after the call.
     */
    public static void setOriginUserName(String name) {
        originUserName = name;
    }

    public static String getOriginUserName() {
        return originUserName;
    }

    /**
     * Maps payload numbers outside the fixed static list to a full name of the form NAME/rate or
     * NAME/rate/channels, which callers then split with getClockRate and getChannels. Example:
     * after addDynamicPayloadOverload(96, "OPUS/48000/2") an m= format 96 with no rtpmap resolves
     * to OPUS, 48000 Hz, 2 channels.
     */
    private static final Map<Integer, String> dynamicPayloadOverloadTable =
            new HashMap<Integer, String>();

    /**
     * A later call for the same number replaces the earlier name; numbers already in the fixed
     * switch, such as 0 or 8, are never looked up here, so they cannot be overridden.
     */
    public static void addDynamicPayloadOverload(int pt, String mime) {
        dynamicPayloadOverloadTable.put(new Integer(pt), mime);
    }

    /**
     * When true, an offer carries one crypto line per suite of its first codec, tagged 1, 2, 3 and
     * so on; when false only the first suite is offered, with tag 1.
     */
    static boolean offerAllCryptoSuits = true;

    public static void setOfferAllCryptoSuits(boolean all) {
        offerAllCryptoSuits = all;
    }

    public static boolean getOfferAllCryptoSuites() {
        return offerAllCryptoSuits;
    }

    //------------------ Utils ------------------

    /** Collects the media attributes prefixed with pt, except rtpmap, fmtp and crypto */
    public static List<Attribute> searchCodecAttr(MediaDescription md,
            String pt) {
        // Matching is on the value prefix, not the name, so an attribute "rtcp-fb" whose value is
        // "96 nack" yields ("rtcp-fb", "nack") for pt "96"; attributes with a null value are
        // skipped and session-level attributes are never looked at.
        List<Attribute> result = new ArrayList<Attribute>();
        // The trailing space keeps pt "9" from matching values that begin "96 ".
        String s = pt + " ";
        int count = md.getAttributesNumber();
        for (int i = 0; i < count; i++) {
            Attribute attr = md.getAttribute(i);
            String v = attr.getValue();
            if (v != null && v.startsWith(s)) {
                String an = attr.getName();
                if ("rtpmap".equals(an) || "fmtp".equals(an)
                        || "crypto".equals(an)) {
                    continue;
                }
                // Only the part after "pt " is kept, so the result can be re-prefixed with a
                // different payload number.
                String vv = v.substring(s.length());
                result.add(new Attribute(an, vv));
            }
        }
        return result;
    }

    /** Searches the media level first, then the session level */
    public static String searchAttr(MediaDescription md, SDP sdp,
            String name, String startValue) {
        // When startValue is null this prefix reads "null " but is never used, because the null
        // case returns the first attribute with the given name, whose value may itself be null.
        String pref = startValue + " ";
        int count = md.getAttributesNumber();
        for (int i = 0; i < count; i++) {
            Attribute attr = md.getAttribute(i);
            // Names compare case-insensitively, while the payload prefix below is compared
            // exactly; example: name "rtpmap", startValue "0" and value "0 PCMU/8000" give
            // "PCMU/8000".
            if (name.equalsIgnoreCase(attr.getName())) {
                String v = attr.getValue();
                if (startValue == null) {
                    return v;
                }
                if (v != null && v.startsWith(pref)) {
                    return v.substring(pref.length());
                }
            }
        }
        // A null session lets callers such as getPTime search the media level alone.
        if (sdp == null) {
            return null;
        }

        count = sdp.getAttributesNumber();
        for (int i = 0; i < count; i++) {
            Attribute attr = sdp.getAttribute(i);
            if (name.equalsIgnoreCase(attr.getName())) {
                String v = attr.getValue();
                if (startValue == null) {
                    return v;
                }
                if (v != null && v.startsWith(pref)) {
                    return v.substring(pref.length());
                }
            }
        }
        return null;
    }

    /**
     * Returns the first direction attribute name, media level before session level, or null when
     * neither has one; canSend and canReceive read null as sendrecv. sdp must be non-null.
     */
    static String searchSendRecvAttr(MediaDescription md,
            SDP sdp) {
        int count = md.getAttributesNumber();
        for (int i = 0; i < count; i++) {
            Attribute attr = md.getAttribute(i);
            if (isSendRecvValue(attr.getName())) {
                return attr.getName();
            }
        }

        count = sdp.getAttributesNumber();
        for (int i = 0; i < count; i++) {
            Attribute attr = sdp.getAttribute(i);
            if (isSendRecvValue(attr.getName())) {
                return attr.getName();
            }
        }
        return null;
    }

    /**
     * Only the text before the first '/' is compared, or before the first ';' when there is no
     * '/', so "g.729a/8000" yields "G729" and "PCMU;x" yields "PCMU". A null name throws
     * NullPointerException.
     */
    public static String getStandardMimeName(String name) {
        int ind = name.indexOf('/');
        if (ind == -1) {
            ind = name.indexOf(';');
        }
        if (ind != -1) {
            name = name.substring(0, ind);
        }

        if ("OPUS".equalsIgnoreCase(name)) {
            return "OPUS";
        } else if ("PCMU".equalsIgnoreCase(name)) {
            return "PCMU";
        } else if ("PCMA".equalsIgnoreCase(name)) {
            return "PCMA";
        } else if ("GSM".equalsIgnoreCase(name)) {
            return "GSM";
        } else if ("G729".equalsIgnoreCase(name)
                || "G.729".equalsIgnoreCase(name)
                || "G729a".equalsIgnoreCase(name)
                || "G.729a".equalsIgnoreCase(name)
                || "G729b".equalsIgnoreCase(name)
                || "G.729b".equalsIgnoreCase(name)
                || "G729ab".equalsIgnoreCase(name)
                || "G.729ab".equalsIgnoreCase(name)) {
            return "G729";
        } else if ("G726-16".equalsIgnoreCase(name)) {
            return "G726-16";
        } else if ("G726-24".equalsIgnoreCase(name)) {
            return "G726-24";
        } else if ("G726-32".equalsIgnoreCase(name)) {
            return "G726-32";
        } else if ("G726-40".equalsIgnoreCase(name)) {
            return "G726-40";
        } else if ("G723".equalsIgnoreCase(name)) {
            return "G723";
        } else if ("G722".equalsIgnoreCase(name)) {
            return "G722";
        } else if ("SPEEX".equalsIgnoreCase(name)) {
            return "SPEEX";
        } else if ("ILBC".equalsIgnoreCase(name)) {
            return "ILBC";
        } else if ("LPC".equalsIgnoreCase(name)) {
            return "LPC";
        } else if ("L16".equalsIgnoreCase(name)) {
            return "L16";
        } else if ("H261".equalsIgnoreCase(name)) {
            return "H261";
        } else if ("H263".equalsIgnoreCase(name)) {
            return "H263";
        } else if ("H263-1998".equalsIgnoreCase(name)) {
            return "H263-1998";
        } else if ("H263-2000".equalsIgnoreCase(name)) {
            return "H263-2000";
        } else if ("TELEPHONE-EVENT".equalsIgnoreCase(name)) {
            // telephone-event is the one name returned in lower case; the callers that compare it
            // use equalsIgnoreCase.
            return "telephone-event";
        } else if ("FRF-DIALED-DIGIT".equalsIgnoreCase(name)) {
            return "FRF-DIALED-DIGIT";
        } else if ("ISAC".equalsIgnoreCase(name)) {
            return "ISAC";
        } else if ("IPCMWB".equalsIgnoreCase(name)) {
            return "IPCMWB";
        } else if ("VP8".equalsIgnoreCase(name)) {
            return "VP8";
        } else if ("H264".equalsIgnoreCase(name)) {
            return "H264";
        } else if ("SILK_NB".equalsIgnoreCase(name)) {
            return "SILK_NB";
        } else if ("SILK_WB".equalsIgnoreCase(name)) {
            return "SILK_WB";
        } else {
            // Unlisted names come back upper-cased, so the result is never null for a non-null
            // input: "red/8000" gives "RED".
            return name.toUpperCase();
        }
    }

    /**
     * Reads the number between the first '/' and the next '/' or ';': "opus/48000/2" gives 48000,
     * "PCMU" gives 0, and non-numeric text also gives 0.
     */
    public static int getClockRate(String name) {
        int ind1 = name.indexOf('/');
        if (ind1 == -1) {
            return 0;
        }

        int ind2 = name.indexOf('/', ind1 + 1);
        if (ind2 == -1) {
            ind2 = name.indexOf(';', ind1 + 1);
        }
        if (ind2 == -1) {
            ind2 = name.length();
        }
        try {
            return Integer.parseInt(name.substring(ind1 + 1, ind2));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Reads everything after the second '/', defaulting to 1: "opus/48000/2" gives 2, "PCMU/8000"
     * gives 1, and "X/8000/2;y" fails to parse and also gives 1.
     */
    public static int getChannels(String name) {
        int ind1 = name.indexOf('/');
        if (ind1 == -1) {
            return 1;
        }
        int ind2 = name.indexOf('/', ind1 + 1);
        if (ind2 == -1) {
            return 1;
        }
        try {
            return Integer.parseInt(name.substring(ind2 + 1));
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    /**
     * Media-level c= overrides session-level c=; the result is null when neither is present.
     */
    static ConnectionInfo getConnectionInfo(MediaDescription md, SDP sdp) {
        ConnectionInfo ci = md.getConnectionInfo();
        if (ci == null) {
            ci = sdp.getConnectionInfo();
        }
        return ci;
    }

    /**
     * The rtpmap text is split once into name, rate and channels so every candidate is compared
     * against the same values.
     */
    public static SupportedCodec searchSupportedCodec(
            List<SupportedCodec> supportedCodecs, String nameIeRtpMap,
            String fmtp, boolean crypto, boolean avpf) {
        String name = getStandardMimeName(nameIeRtpMap);
        int clockRate = getClockRate(nameIeRtpMap);
        int channels = getChannels(nameIeRtpMap);
        SupportedCodec result = null;
        // A candidate must match name (ignoring case), clock rate, channels and the crypto and
        // AVPF flags. An exact fmtp match, null equal to null, overwrites any earlier pick, while
        // a codec marked optional-fmtp is taken only if nothing is picked yet. With supported
        // [G729 optional with no fmtp, G729 fmtp "annexb=no"] and offer fmtp "annexb=no", the
        // optional one is picked and then replaced by the exact one; with offer fmtp "annexb=yes"
        // the optional one stays.
        for (SupportedCodec sup : supportedCodecs) {
            if (sup.getMime().equalsIgnoreCase(name)
                    && sup.getClockRate() == clockRate
                    && sup.getChannels() == channels
                    && sup.isCrypto() == crypto
                    && sup.isAvpf() == avpf
                    && (strEquals(sup.getFmtp(), fmtp)
                    || (result == null && sup.isOptionalFmtp()))) {
                result = sup;
            }
        }
        return result;
    }

    /**
     * Non-numeric payload text yields null rather than an exception.
     */
    static String getDefaultFullMimeNameByStrPt(String spt) {
        int pt;
        try {
            pt = Integer.parseInt(spt);
        } catch (NumberFormatException ex) {
            return null;
        }
        return getDefaultFullMimeNameByPt(pt);
    }

    /**
     * Fixed static payload numbers are checked first; only a number missing from the switch falls
     * through to the overload table, and null is returned when neither knows it, which makes the
     * callers skip that format.
     */
    static String getDefaultFullMimeNameByPt(int pt) {
        String result;
        switch (pt) {
            case 0:
                result = "PCMU/8000";
                break;
            case 8:
                result = "PCMA/8000";
                break;
            case 3:
                result = "GSM/8000";
                break;
            case 4:
                result = "G723/8000";
                break;
            case 2:
                result = "G726-32/8000";
                break;
            case 5:
                result = "DVI4/8000";
                break;
            case 7:
                result = "LPC/8000";
                break;
            case 9:
                result = "G722/8000";
                break;
            case 11:
                result = "L16/8000";
                break;
            case 18:
                result = "G729/8000";
                break;
            case 31:
                result = "H261/90000";
                break;
            case 34:
                result = "H263/90000";
                break;
            default:
                result = null;
        }
        if (result == null) {
            result = dynamicPayloadOverloadTable.get(new Integer(pt));
        }
        return result;
    }

    /**
     * Lookup is upper-cased and needs the rate: "pcmu/8000" gives 0, but "PCMU" alone gives -1, as
     * does null.
     */
    static int getPtByMimeName(String name) {
        if (name == null) {
            return -1;
        }
        name = name.toUpperCase();
        if (mimeToPt.containsKey(name)) {
            return mimeToPt.get(name);
        } else {
            return -1;
        }
    }
    /**
     * Reverse lookup keyed by upper-cased "NAME/rate". Its entries do not fully mirror the forward
     * table, for example telephone-event and pt 101.
     */
    private static final Map<String, Integer> mimeToPt =
            new HashMap<String, Integer>();

    static {
        // Keys are stored upper-case because getPtByMimeName upper-cases its argument before the
        // lookup.
        mimeToPt.put("PCMU/8000", new Integer(0));
        mimeToPt.put("PCMA/8000", new Integer(8));
        mimeToPt.put("GSM/8000", new Integer(3));
        mimeToPt.put("G723/8000", new Integer(4));
        mimeToPt.put("G726-32/8000", new Integer(2));
        mimeToPt.put("DVI4/8000", new Integer(5));
        mimeToPt.put("LPC/8000", new Integer(7));
        mimeToPt.put("G722/8000", new Integer(9));
        mimeToPt.put("L16/8000", new Integer(11));
        mimeToPt.put("G729/8000", new Integer(18));
        mimeToPt.put("H261/90000", new Integer(31));
        mimeToPt.put("H263/90000", new Integer(34));
        mimeToPt.put("TELEPHONE-EVENT/8000", new Integer(101));
    }

    //--------------- send recv mode -------------

    static boolean canSend(String mode) {
        // A missing direction attribute (null) counts as sendrecv, so null allows both sending and
        // receiving.
        return mode == null
                || "sendrecv".equals(mode)
                || "sendonly".equals(mode);
    }

    static boolean canReceive(String mode) {
        return mode == null
                || "sendrecv".equals(mode)
                || "recvonly".equals(mode);
    }

    /**
     * Comparison is case-sensitive, so only these exact lower-case spellings count as direction
     * attributes.
     */
    static boolean isSendRecvValue(String name) {
        return "sendrecv".equals(name)
                || "sendonly".equals(name)
                || "recvonly".equals(name)
                || "inactive".equals(name);
    }

    static void checkSendRecvMode(String mode) throws SDPException {
        // null is allowed and means no direction attribute; any other spelling, such as
        // "SendRecv", is rejected.
        if (mode != null && !isSendRecvValue(mode)) {
            String m = "Illegal mode:" + mode
                    + " (Enable only: null,sendrecv,sendonly,recvonly,inactive)";
            throw new SDPException(m);
        }
    }

    static String getAnswerSideSendRecvMode(String offerMode, String localMode) {
        // The answerer receives only if the offerer can send and the local mode can receive, and
        // sends in the mirror case; example: offer "sendonly" with local null gives receive true,
        // send false, so "recvonly".
        boolean offerSend = canSend(offerMode);
        boolean offerRcv = canReceive(offerMode);
        boolean localSend = canSend(localMode);
        boolean localRcv = canReceive(localMode);
        return getSendRecvMode(offerSend && localRcv, localSend && offerRcv);
    }

    static String getOfferSideSendRecvMode(String offerMode, String answerMode) {
        // Seen from the offerer: it receives when it allows receiving and the answer allows
        // sending. Example: offer null with answer "recvonly" gives receive false, send true, so
        // "sendonly".
        boolean localSend = canSend(offerMode);
        boolean localRcv = canReceive(offerMode);
        boolean answerSend = canSend(answerMode);
        boolean answerRcv = canReceive(answerMode);
        return getSendRecvMode(localRcv && answerSend,
                localSend && answerRcv);
    }

    //----------------- build offer sdp --------------

    private static final List<SupportedCodec> emptySupported;


    static {
        // Shared read-only empty list used as the starting value where no codecs apply; it is
        // never passed as the target of getFilteredSupportedCodec, since adding to it would throw
        // UnsupportedOperationException.
        emptySupported = Collections.unmodifiableList(
                new ArrayList<SupportedCodec>());
    }

    static List<SupportedCodec> getFilteredSupportedCodec(
            List<SupportedCodec> codecs, List<SupportedCodec> filtered,
            RtpProfile profile) {
        // A null target starts a fresh list; a non-null one is appended to, which lets
        // buildOfferSdp put audio codecs first and DTMF codecs after them in one list.
        if (filtered == null) {
            filtered = new ArrayList<SupportedCodec>();
        }
        boolean secure = profile.isSecure();
        boolean avpf = profile.isAvpf();
        // Keeps the input order and compares only the secure and AVPF flags, not the media type,
        // so the caller decides which codec list fits the profile.
        for (SupportedCodec sup : codecs) {
            if (secure == sup.isCrypto()
                    && avpf == sup.isAvpf()) {
                filtered.add(sup);
            }
        }
        return filtered;
    }

    /**
     * Builds a new offer; throws SDPException when every codec list is empty, when no profiles are
     * given, or when either direction mode is not one of the accepted values.
     */
    public static SDP buildOfferSdp(String mediaMainHost,
            List<RtpProfile> usingSdpProfiles,
            List<SupportedCodec> audioCodecs, List<SupportedCodec> dtmfCodecs,
            int audioPort, String audioSendRecv,
            List<SupportedCodec> videoCodecs,
            int videoPort, String videoSendRecv,
            long sessionId, long sessionVersion, boolean ipv6)
            throws SDPException {
        if (log.isDebugEnabled()) {
            String shortSupportedProfiles = RtpProfile.toString(
                    usingSdpProfiles);
            String cc = String.valueOf(audioCodecs);
            String dd = String.valueOf(dtmfCodecs);
            String vv = String.valueOf(videoCodecs);
            log.debug("\n------- buildOfferSdp -------\n"
                    + "Host=" + mediaMainHost + " Id=" + sessionId
                    + " Ver=" + sessionVersion + " IPv6=" + ipv6 + "\n"
                    + "Profiles=" + shortSupportedProfiles + "\n"
                    + "Audio SupCodecs:" + cc + " SupDtmf:" + dd + "\n"
                    + "Port=" + audioPort + " SendRecv=" + audioSendRecv + "\n"
                    + "Video SupCodecs:" + vv + "\n"
                    + "Port=" + videoPort + " SendRecv=" + videoSendRecv + "\n");
        }

        // A null video list counts as empty, while the audio and DTMF lists must be non-null
        // because their sizes are read directly.
        if (videoCodecs == null) {
            videoCodecs = emptySupported;
        }

        // Throws only when all three lists are empty; one non-empty list is enough to build an
        // offer even if no profile can use it.
        if (audioCodecs.size() == 0
                && dtmfCodecs.size() == 0
                && videoCodecs.size() == 0) {
            throw new SDPException("Supported codecs don't set");
        }
        if (usingSdpProfiles == null || usingSdpProfiles.isEmpty()) {
            throw new SDPException("Profiles don't set");
        }
        // Both modes are validated before any SDP object is built.
        checkSendRecvMode(audioSendRecv);
        checkSendRecvMode(videoSendRecv);

        SDP sdp = new SDP();
        sdp.setProtocolVersion(0);
        Origin origin = new Origin(originUserName, sessionId, sessionVersion,
                ipv6 ? "IP6" : "IP4", mediaMainHost);
        sdp.setOrigin(origin);
        sdp.setSessionName("-");
        sdp.setConnectionInfo(new ConnectionInfo(mediaMainHost,
                ipv6 ? "IP6" : "IP4"));
        sdp.addTimeDescription(new TimeDescription(0, 0));
        // One m= line per profile, in the given order; unknown profiles keep an empty codec list.
        for (RtpProfile p : usingSdpProfiles) {
            List<SupportedCodec> supportedCodecs = new ArrayList<SupportedCodec>();
            MediaDescription md;
            String sendRecv = null;
            if (p.isKnown()) {
                if (p.isAudio()) {
                    // The inner call fills the fresh list with audio codecs matching the profile's
                    // flags and the outer call appends matching DTMF codecs, so DTMF payloads
                    // follow the audio ones on the m= line.
                    supportedCodecs = getFilteredSupportedCodec(dtmfCodecs,
                            getFilteredSupportedCodec(
                            audioCodecs, supportedCodecs, p), p);
                    sendRecv = audioSendRecv;
                } else if (p.isVideo()) {
                    supportedCodecs = getFilteredSupportedCodec(videoCodecs,
                            supportedCodecs, p);
                    sendRecv = videoSendRecv;
                }
            }
            // A disabled profile, or one with no matching codecs, still gets an m= line so
            // positions stay aligned with the answer, but with port 0, the single format 19 and no
            // attributes.
            if (!p.isEnabled()) {
                supportedCodecs.isEmpty();
                MediaAnnouncement ma2 = new MediaAnnouncement(p.getMediaType(),
                        0, p.getMediaTransport());
                md = new MediaDescription(ma2);
                ma2.addFormat("19");
            } else if (supportedCodecs.isEmpty()) {
                MediaAnnouncement ma2 = new MediaAnnouncement(p.getMediaType(),
                        0, p.getMediaTransport());
                md = new MediaDescription(ma2);
                ma2.addFormat("19");
            } else {
                // Video profiles use the video port; zero-port hold replaces either port with 0
                // when the line's mode is "inactive", while the direction attribute is still
                // written.
                int port = p.isAudio() ? audioPort : videoPort;
                if (useZeroPortHold && "inactive".equals(sendRecv)) {
                    port = 0;
                }
                MediaAnnouncement ma2 = new MediaAnnouncement(p.getMediaType(),
                        port, p.getMediaTransport());
                md = new MediaDescription(ma2);
                // A null mode writes no direction attribute, which the other side reads as
                // sendrecv.
                if (sendRecv != null) {
                    md.addAttribute(new Attribute(sendRecv));
                }
                for (SupportedCodec sup : supportedCodecs) {
                    // Each codec adds its preferred payload number to the m= line, then an rtpmap
                    // whose channel part appears only when it is not 1: pt 111, "opus", 48000, 2
                    // channels gives "111 opus/48000/2", and pt 0, "PCMU", 8000, mono gives "0
                    // PCMU/8000".
                    ma2.addFormat(Integer.toString(sup.getPreferredPt()));
                    {
                        String v = "" + sup.getPreferredPt()
                                + " " + sup.getMime()
                                + "/" + sup.getClockRate()
                                + (sup.getChannels() == 1
                                        ? "" : "/" + sup.getChannels());
                        md.addAttribute(new Attribute("rtpmap", v));
                    }
                    if (sup.getFmtp() != null) {
                        String v = "" + sup.getPreferredPt() + " " + sup.getFmtp();
                        md.addAttribute(new Attribute("fmtp", v));
                    }
                    // Extra per-codec attributes are written as "pt value" under their own names,
                    // the form searchCodecAttr later strips back off.
                    for (Attribute attr : sup.getAttributes()) {
                        String v = sup.getPreferredPt() + " " + attr.getValue();
                        md.addAttribute(new Attribute(attr.getName(), v));
                    }
                }
                // Crypto lines come from the first filtered codec only, all with its one key and
                // tags counting from 1 in suite order; with offerAllCryptoSuits false only tag 1
                // is written.
                if (p.isSecure()) {
                    SupportedCodec sup = supportedCodecs.get(0);
                    Suite[] suits = sup.getCryptoSuites();
                    String key = sup.getCryptoKey();
                    for (int tag = 0; tag < suits.length; tag++) {
                        String v = new CryptoAttr(tag + 1, suits[tag],
                                new KeyParam("inline", key)).toString();
                        md.addAttribute("crypto", v);
                        if (!offerAllCryptoSuits) {
                            break;
                        }
                    }
                }
            }
            // Disabled and rejected lines are added too, so the offer has exactly one m= line per
            // profile.
            sdp.addMediaDescription(md);
        }
        if (log.isDebugEnabled()) {
            log.debug(" Offer Sdp:\n\n" + sdp.toString() + "\n");
        }
        return sdp;
    }

    //--------------- check offer -----------------

    public static boolean checkOffer(SDP offerSdp, boolean ipv6,
            List<SupportedCodec> audioCodecs)
            throws SDPException {
        // Returns true as soon as one offered audio line with a known profile and the same IP
        // version as ipv6 has a payload matching a filtered audio codec; video lines never match
        // here because no video codecs are passed, and DTMF codecs are not tried.
        int countMedia = offerSdp.getMediaDescriptionNumber();
        for (int n = 0; n < countMedia; n++) {
            MediaDescription offerMd = offerSdp.getMediaDescription(n);
            MediaAnnouncement offerMa = offerMd.getMediaAnnouncement();
            MediaAnnouncement answerMa = new MediaAnnouncement();
            MediaDescription md2 = new MediaDescription(answerMa);

            String mt = offerMa.getMediaType();
            String transport = offerMa.getTransport();
            answerMa.setMediaType(mt);
            answerMa.setTransport(transport);
            RtpProfile p = new RtpProfile(mt, transport,
                    offerMa.getPort() != 0);
            List<SupportedCodec> supportedCodecs = emptySupported;

            // IP version is read from the line's own c= or the session c=; one of them must exist.
            boolean offerIpv6 = getConnectionInfo(offerMd, offerSdp)
                    .getAddressType().equals("IP6");
            if (p.isKnown() && p.isAudio()) {
                supportedCodecs = getFilteredSupportedCodec(audioCodecs, null, p);
            }
            boolean valid = true;

            // These three rejection tests are the same ones buildAnswerSdp applies before matching
            // codecs.
            if (!p.isKnown()) {
                valid = false;
            } else if (supportedCodecs.isEmpty()) {
                valid = false;
            } else if (ipv6 != offerIpv6) {
                valid = false;
            }
            if (!valid) {
            } else {
                boolean p_secure = p.isSecure();
                boolean p_avpf = p.isAvpf();

                for (int i = 0; i < offerMa.getFormatsNumber(); i++) {
                    String pt = offerMa.getFormat(i);

                    String nameIeRtpMap = searchAttr(offerMd, offerSdp, "rtpmap", pt);
                    String fmtp = searchAttr(offerMd, offerSdp, "fmtp", pt);
                    // Payloads without an rtpmap fall back to the static table and then the
                    // overload table; a payload neither knows is skipped.
                    if (nameIeRtpMap == null) {
                        nameIeRtpMap = getDefaultFullMimeNameByStrPt(pt);
                    }
                    if (nameIeRtpMap == null) {
                        continue;
                    }

                    SupportedCodec sup = searchSupportedCodec(supportedCodecs,
                            nameIeRtpMap, fmtp, p_secure, p_avpf);
                    if (sup != null) {
                        return true;
                    }

                }
            }
        }
        return false;
    }

    //------------------ build answer SDP -------------

    public static boolean buildAnswerSdp(SDP offerSdp, String mediaMainHost,
            List<SupportedCodec> audioCodecs, List<SupportedCodec> dtmfCodecs,
            int audioPort, String audioSendRecv, RtpProfile audioPrevProfile,
            List<SupportedCodec> videoCodecs, int videoPort,
            String videoSendRecv, RtpProfile videoPrevProfile,
            long sessionId, long sessionVersion, boolean ipv6, SDP answerSdp,
            List<RtpProfile> outputProfiles,
            List outUsingIxlaTor, List outUsingDtmfCodecs,
            List outUsingVideoCodecs) throws SDPException {

        // Fills the caller's answerSdp and output lists from an offer and returns whether any
        // audio or video codec was agreed; the previous profiles, when non-null, are preferred
        // when choosing which audio and video line to keep.
        if (log.isDebugEnabled()) {
            String oo = String.valueOf(offerSdp);
            String cc = String.valueOf(audioCodecs);
            String dd = String.valueOf(dtmfCodecs);
            String pp = String.valueOf(audioPrevProfile);
            String vv = String.valueOf(videoCodecs);
            String vp = String.valueOf(videoPrevProfile);
            log.debug("\n------- buildAnswerSdp -------\n"
                    + "OfferSdp:\n" + oo + "\n"
                    + "Host=" + mediaMainHost + " Id=" + sessionId
                    + " Ver=" + sessionVersion + " IPv6=" + ipv6 + "\n"
                    + "Audio SupCodecs:" + cc + " SupDtmf:" + dd + "\n"
                    + "Port=" + audioPort + " SendRecv=" + audioSendRecv
                    + " PrevProfile=" + pp + "\n"
                    + "Video SupCodecs:" + vv + "\n"
                    + "Port=" + videoPort + " SendRecv=" + videoSendRecv
                    + " PrevProfile=" + vp + "\n");
        }
        // As in buildOfferSdp, a null video list counts as empty while the audio and DTMF lists
        // must be non-null.
        if (videoCodecs == null) {
            videoCodecs = emptySupported;
        }

        if (audioCodecs.size() == 0
                && dtmfCodecs.size() == 0
                && videoCodecs.size() == 0) {
            throw new SDPException("Supported codecs don't set");
        }

        checkSendRecvMode(audioSendRecv);
        checkSendRecvMode(videoSendRecv);

        // The audio and DTMF output lists must be non-null and are emptied, so after the call they
        // hold only this offer's matches; null video or profile lists are replaced by local ones
        // whose contents the caller never sees.
        outUsingIxlaTor.clear();
        outUsingDtmfCodecs.clear();

        if (outUsingVideoCodecs != null) {
            outUsingVideoCodecs.clear();
        } else {
            outUsingVideoCodecs = new ArrayList();
        }

        if (outputProfiles != null) {
            outputProfiles.clear();
        } else {
            outputProfiles = new ArrayList<RtpProfile>();
        }

        // answerSdp is the caller's object, reused by clearing it and filling in the same session
        // lines buildOfferSdp writes.
        answerSdp.clear();

        answerSdp.setProtocolVersion(0);

        Origin origin = new Origin(originUserName,
                sessionId, sessionVersion, ipv6 ? "IP6" : "IP4", mediaMainHost);
        answerSdp.setOrigin(origin);
        answerSdp.setSessionName("-");
        answerSdp.setConnectionInfo(new ConnectionInfo(mediaMainHost,
                ipv6 ? "IP6" : "IP4"));
        answerSdp.addTimeDescription(new TimeDescription(0, 0));

        int countMedia = offerSdp.getMediaDescriptionNumber();

        if (log.isDebugEnabled()) {
            log.debug("--- build answer sdp ---");
        }
        // One answer m= line per offered line, in order, which useAnswerSdp on the other side
        // checks; each ends either rejected with port 0 and format 19 or accepted.
        for (int i = 0; i < countMedia; i++) {
            MediaDescription offerMd = offerSdp.getMediaDescription(i);
            MediaAnnouncement offerMa = offerMd.getMediaAnnouncement();
            MediaAnnouncement answerMa = new MediaAnnouncement();
            MediaDescription md2 = new MediaDescription(answerMa);

            String mt = offerMa.getMediaType();
            String transport = offerMa.getTransport();
            answerMa.setMediaType(mt);
            answerMa.setTransport(transport);
            // The profile starts enabled only if the offer's port is non-zero; a disabled offered
            // line gets myPort 0 even when it is otherwise accepted.
            RtpProfile p = new RtpProfile(mt, transport,
                    offerMa.getPort() != 0);
            List<SupportedCodec> supportedCodecs = emptySupported;
            List<SupportedCodec> supportedDtmfCodecs = emptySupported;
            List usingCodecs = null;
            List addingDtmfCodesTo = null;
            String sendRecv = null;

            int myPort = 0;
            int otherPort = 0;
            ConnectionInfo ci = getConnectionInfo(offerMd, offerSdp);
            boolean offerIpv6 = ci.getAddressType().equals("IP6");

            // Video lines get no DTMF list, so the DTMF fallback below never runs for them; any
            // other media type keeps both lists empty and is rejected below.
            if (p.isKnown() && p.isAudio()) {
                supportedCodecs = getFilteredSupportedCodec(audioCodecs,
                        null, p);
                supportedDtmfCodecs = getFilteredSupportedCodec(dtmfCodecs,
                        null, p);
                myPort = p.isEnabled() ? audioPort : 0;
                sendRecv = audioSendRecv;
                usingCodecs = outUsingIxlaTor;
                addingDtmfCodesTo = outUsingDtmfCodecs;
            } else if (p.isKnown() && p.isVideo()) {
                supportedCodecs = getFilteredSupportedCodec(videoCodecs, null, p);
                myPort = p.isEnabled() ? videoPort : 0;
                sendRecv = videoSendRecv;
                usingCodecs = outUsingVideoCodecs;
            }
            // Rejections in order: unknown profile, no supported codec with the line's flags, then
            // an IP4/IP6 mismatch with the local side; each gets port 0 and the single format 19.
            if (!p.isKnown()) {
                answerMa.setPort(0);
                answerMa.addFormat("19");
                if (log.isDebugEnabled()) {
                    log.debug("m#" + i + " " + offerMa.toString()
                            + " (unknown) => " + answerMa.toString());
                }
            } else if (supportedCodecs.isEmpty()) {
                answerMa.setPort(0);
                answerMa.addFormat("19");
                if (log.isDebugEnabled()) {
                    log.debug("m#" + i + " " + offerMa.toString()
                            + " (no sup.codecs) => " + answerMa.toString());
                }
            } else if (ipv6 != offerIpv6) {
                answerMa.setPort(0);
                answerMa.addFormat("19");
                if (log.isDebugEnabled()) {
                    log.debug("m#" + i + " " + offerMa.toString()
                            + " (mismatch IP6/IP4) => " + answerMa.toString());
                }
            } else {
                boolean p_secure = p.isSecure();
                boolean p_avpf = p.isAvpf();

                String otherHost = ci.getAddress();
                String offerMode = searchSendRecvAttr(offerMd, offerSdp);
                // An unspecified address or a zero offered port counts as a hold, forcing the
                // offer mode to "inactive", and getAnswerSideSendRecvMode then always yields
                // "inactive".
                if ("0.0.0.0".equals(otherHost) || "::".equals(otherHost)
                        || offerMa.getPort() == 0) {
                    offerMode = "inactive";
                }
                // Zero-port hold follows the configured local mode, not the negotiated one.
                if (useZeroPortHold && "inactive".equals(sendRecv)) {
                    myPort = 0;
                }
                // Offer ptime is read from the media level only; when positive it overrides each
                // codec's own ptime, and a non-numeric value aborts with SDPException.
                int offerPtime = getPTime(offerMd);
                String answerMode = getAnswerSideSendRecvMode(offerMode, sendRecv);
                // A null mode means sendrecv and adds no attribute.
                if (answerMode != null) {
                    md2.addAttribute(new Attribute(answerMode));
                }
                boolean answerSend = canSend(answerMode);
                boolean answerRcv = canReceive(answerMode);

                boolean added = false;
                // the last found crypto pair is kept for the whole media
                CryptoAttr offerCa = null;
                CryptoAttr answerCa = null;
                // Walks the offer's payloads in offer order, echoing each accepted one with the
                // offer's own number and rtpmap text, so the answer keeps the offerer's numbering
                // and preference order.
                for (int j = 0; j < offerMa.getFormatsNumber(); j++) {
                    boolean dtmfMode = false;
                    String pt = offerMa.getFormat(j);

                    String nameIeRtpMap = searchAttr(offerMd, offerSdp, "rtpmap", pt);
                    String fmtp = searchAttr(offerMd, offerSdp, "fmtp", pt);
                    if (nameIeRtpMap == null) {
                        nameIeRtpMap = getDefaultFullMimeNameByStrPt(pt);
                    }
                    if (nameIeRtpMap == null) {
                        continue;
                    }
                    SupportedCodec sup = searchSupportedCodec(
                            supportedCodecs, nameIeRtpMap, fmtp, p_secure, p_avpf);
                    // DTMF codecs are tried only when no regular codec matched; dtmfMode later
                    // routes the match into the DTMF output list.
                    if (sup == null && supportedDtmfCodecs.size() > 0) {
                        sup = searchSupportedCodec(supportedDtmfCodecs, nameIeRtpMap, fmtp, p_secure, p_avpf);
                        dtmfMode = true;
                    }
                    if (sup == null) {
                        continue;
                    }

                    // On a secure line a matched codec is kept only if
                    // searchFirstSupportedOfferCrypto finds an offer crypto line for one of its
                    // suites; the answer crypto reuses that line's tag and suite with the codec's
                    // own key, otherwise a warning is logged and the codec skipped.
                    if (sup != null && p_secure) {
                        offerCa = searchFirstSupportedOfferCrypto(offerMd, sup);
                        if (offerCa == null) {
                            log.warn("#m" + i + ": No offer crypto for " + sup.toShortString());
                            sup = null;
                        } else {
                            answerCa = new CryptoAttr();
                            answerCa.setTag(offerCa.getTag());
                            answerCa.setSuite(offerCa.getSuite());
                            {
                                String key = sup.getCryptoKey();
                                answerCa.setKeyParam(new KeyParam("inline", key));
                            }
                        }
                    }
                    if (sup == null) {
                        continue;
                    }

                    // Marks that at least one codec was accepted for this line.
                    added = true;
                    answerMa.addFormat(pt);
                    if (nameIeRtpMap != null) {
                        String v = pt + " " + nameIeRtpMap;
                        md2.addAttribute(new Attribute("rtpmap", v));
                    }
                    // With the workaround on, a G729 codec answers with the offer's fmtp text;
                    // otherwise the supported codec's fmtp is written, and nothing when it is
                    // null.
                    if (buildAnswerG729FmtpWorkaround
                            && sup.getMime().equalsIgnoreCase(
                            "G729")
                            && fmtp != null) {
                        String v = pt + " " + fmtp;
                        md2.addAttribute(new Attribute("fmtp", v));
                    } else if (sup.getFmtp() != null) {
                        String v = pt + " " + sup.getFmtp();
                        md2.addAttribute(new Attribute("fmtp", v));
                    }
                    for (Attribute attr : sup.getAttributes()) {
                        String v = pt + " " + attr.getValue();
                        md2.addAttribute(attr.getName(), v);
                    }

                    // The remote port is the offer's port, the same for every codec of the line.
                    otherPort = offerMa.getPort();

                    // A non-numeric payload that has an rtpmap reaches here and aborts the whole
                    // answer with SDPException.
                    int otherPt;
                    try {
                        otherPt = Integer.parseInt(pt);
                    } catch (NumberFormatException ex) {
                        throw new SDPException("wrong pt=" + pt);
                    }

                    int channels = sup.getChannels();
                    String usingFmtp = sup.getFmtp();

                    // DTMF matches go to the DTMF list and all others to the line's audio or video
                    // list; the target is non-null here because only audio and video lines get
                    // this far.
                    List target = dtmfMode ? addingDtmfCodesTo : usingCodecs;
                    int ptime = offerPtime > 0 ? offerPtime : sup.getPTime();
                    // The offer's payload number fills both payload positions, the main host and
                    // chosen port are the local end, the offer's address and port the remote end,
                    // and the supported fmtp and offered fmtp are kept side by side.
                    UsingCodec usingCodec = new UsingCodec(
                            sup.getMime(), sup.getClockRate(),
                            channels, otherPt, otherPt,
                            mediaMainHost, myPort, otherHost, otherPort, 0, ptime,
                            answerRcv, answerSend, usingFmtp, fmtp);
                    // Local attributes are the codec's configured ones; remote ones are the
                    // offer's pt-prefixed attributes with the prefix removed.
                    usingCodec.setLocalAttributes(sup.getAttributes());
                    usingCodec.setRemoteAttributes(searchCodecAttr(offerMd, pt));
                    usingCodec.setAvpf(p_avpf);
                    // Crypto is attached only when a pair was found; the answer's own attribute
                    // goes first, the offer's second.
                    if (answerCa != null) {
                        usingCodec.setCrypto(answerCa, offerCa);
                    }
                    target.add(usingCodec);

                }
                // If nothing matched, the line is rejected and its attributes, including any
                // direction line already added, are removed.
                if (!added) {
                    answerMa.setPort(0);
                    answerMa.addFormat("19");
                    md2.removeAllAttributes();
                    if (log.isDebugEnabled()) {
                        log.debug("m#" + i + " " + offerMa.toString()
                                + " (no common codecs) => " + answerMa.toString());
                    }
                } else {
                    // The port is set only now, so a line stays at port 0 until a codec is
                    // accepted; one crypto line is written per m= line, after all rtpmap and fmtp
                    // lines.
                    answerMa.setPort(myPort);
                    if (answerCa != null) {
                        String v = answerCa.toString();
                        md2.addAttribute("crypto", v);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("m#" + i + " " + offerMa.toString()
                                + " (success) => " + answerMa.toString());
                    }
                }
            }
            // The enabled flag is rewritten from the answer port, so outputProfiles reports what
            // the answer actually accepts.
            p.setEnabled(answerMa.getPort() != 0);
            outputProfiles.add(p);
            answerSdp.addMediaDescription(md2);
        }
        // Selection runs over the finished answer, so lines whose first format is 19 can never be
        // chosen.
        int prefAudioIndex = selectProfile(answerSdp,
                audioPrevProfile, preferredAudioProfiles);
        int prefVideoIndex = selectProfile(answerSdp,
                videoPrevProfile, preferredVideoProfiles);

        // Every line other than the two chosen ones is turned into a rejected line with port 0,
        // format 19 and no attributes, and its profile is marked disabled; a -1 index chooses
        // nothing, so every line of that kind is disabled.
        for (int j = 0; j < countMedia; j++) {
            RtpProfile rp = outputProfiles.get(j);
            if (j == prefAudioIndex || j == prefVideoIndex) {
            } else {
                MediaDescription md = answerSdp.getMediaDescription(j);
                MediaAnnouncement ma = md.getMediaAnnouncement();
                if (log.isDebugEnabled()) {
                    if (ma.getFormatsNumber() > 0) {
                        String first_pt = ma.getFormat(0);
                        if (!"19".equals(first_pt)) {
                            log.debug("Disable no selected: m#" + j);
                        }
                    }
                }
                ma.setPort(0);
                ma.clearFormats();
                ma.addFormat("19");
                md.removeAllAttributes();
                rp.setEnabled(false);
            }
        }
        RtpProfile prefAudioProfile = null;
        RtpProfile prefVideoProfile = null;
        // The using-codec lists still hold matches from every accepted line, so those whose crypto
        // or AVPF flag differs from the chosen profile are dropped; lists are left as they are
        // when no line of that kind was chosen.
        if (prefAudioIndex != -1) {
            prefAudioProfile = outputProfiles.get(prefAudioIndex);
            filterUsingCodecs(outUsingIxlaTor, prefAudioProfile);
            filterUsingCodecs(outUsingDtmfCodecs, prefAudioProfile);
        }
        if (prefVideoIndex != -1) {
            prefVideoProfile = outputProfiles.get(prefVideoIndex);
            filterUsingCodecs(outUsingVideoCodecs, prefVideoProfile);
        }
        // Success counts audio and video codecs but not DTMF, and is measured before inactive
        // codecs are removed, so lists holding only inactive codecs still return true.
        boolean success = outUsingIxlaTor.size() + outUsingVideoCodecs.size() > 0;
        removeInactiveCodecs(outUsingIxlaTor);
        removeInactiveCodecs(outUsingDtmfCodecs);
        removeInactiveCodecs(outUsingVideoCodecs);

        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("AnswerSdp:");
            sb.append("\n\n").append(answerSdp);

            sb.append("\nProfiles: ").append(RtpProfile.toString(outputProfiles,
                    prefAudioProfile, prefVideoProfile));
            if (success) {
                sb.append(" (Exists common codecs)");
            } else {
                sb.append(" (No common codecs !)");
            }
            sb.append("\nUsingAudioCodecs:").append(outUsingIxlaTor);
            sb.append("\nUsingDtmfCodecs:").append(outUsingDtmfCodecs);
            sb.append("\nUsingVideoCodecs:").append(outUsingVideoCodecs);

            sb.append("\n");
            log.debug(sb.toString());
        }

        return success;
    }

    /**
     * Four passes, stopping at the first hit: the previous profile on a line with a non-zero port,
     * each preferred profile in order with a non-zero port, then the same two without the port
     * rule. Example: no previous profile and an answer with accepted RTP/AVP and RTP/SAVP lines,
     * both with ports; pass two tries SAVPF, finds none, then picks the SAVP line.
     */
    private static int selectProfile(SDP answerSdp,
            RtpProfile prefProfile, List<RtpProfile> profiles)
            throws SDPException {
        int selectIndex;
        if ((prefProfile != null) && ((selectIndex = selectProfile(answerSdp,
                prefProfile, true)) != -1)) {
            return selectIndex;
        }
        for (RtpProfile rp : profiles) {
            if ((selectIndex = selectProfile(answerSdp, rp, true)) != -1) {
                return selectIndex;
            }
        }
        if ((prefProfile != null) && ((selectIndex = selectProfile(answerSdp,
                prefProfile, false)) != -1)) {
            return selectIndex;
        }
        for (RtpProfile rp : profiles) {
            if ((selectIndex = selectProfile(answerSdp, rp, false)) != -1) {
                return selectIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the first line whose media type and transport equal the profile's, ignoring case,
     * skipping lines whose first format is 19 and, when needPort is set, lines with port 0; a line
     * with no formats at all is still selectable; -1 when none fits.
     */
    private static int selectProfile(SDP answerSdp,
            RtpProfile profile, boolean needPort) throws SDPException {
        int count = answerSdp.getMediaDescriptionNumber();
        String mt = profile.getMediaType();
        String transport = profile.getMediaTransport();
        for (int i = 0; i < count; i++) {
            MediaDescription md = answerSdp.getMediaDescription(i);
            MediaAnnouncement ma = md.getMediaAnnouncement();
            if (needPort && ma.getPort() == 0) {
            } else if (ma.getMediaType().equalsIgnoreCase(mt)
                    && ma.getTransport().equalsIgnoreCase(transport)) {
                if (ma.getFormatsNumber() > 0) {
                    String first_pt = ma.getFormat(0);
                    if ("19".equals(first_pt)) {
                        ma = null;
                    }
                }
                if (ma != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void filterUsingCodecs(List codecs, RtpProfile prefProfile) {
        boolean secure = prefProfile.isSecure();
        boolean avpf = prefProfile.isAvpf();
        // Walks backwards so removing by index never skips the element that slides into the
        // removed slot.
        for (int i = codecs.size() - 1; i >= 0; i--) {
            UsingCodec usingCodec = (UsingCodec) codecs.get(i);
            if (usingCodec.isCrypto() != secure
                    || usingCodec.isAvpf() != avpf) {
                codecs.remove(i);
            }
        }
    }

    /**
     * Returns the first known, enabled profile whose audio flag equals audio, so false matches any
     * known non-audio profile such as video; null when none.
     */
    public static RtpProfile getEnabledProfile(boolean audio,
            List<RtpProfile> profiles) {
        for (RtpProfile rp : profiles) {
            if (rp.isKnown() && rp.isAudio() == audio && rp.isEnabled()) {
                return rp;
            }
        }
        return null;
    }

    /**
     * Called only for secure profiles; a codec with a null suite array throws
     * IllegalArgumentException.
     */
    private static CryptoAttr searchFirstSupportedOfferCrypto(
            MediaDescription md, SupportedCodec sup) {
        Suite[] mySuites = sup.getCryptoSuites();
        if ((mySuites == null)) {
            throw new IllegalArgumentException("codec must be Crypto in the case !");
        }
        int count2 = md.getAttributesNumber();
        // Only media-level crypto lines are scanned, in order; a line whose key parameter has a
        // non-zero mkiLength is passed over, a line that fails to parse is ignored, and the first
        // whose suite is one of the codec's suites, compared by identity, is returned.
        for (int i2 = 0; i2 < count2; i2++) {
            Attribute attr = md.getAttribute(i2);
            if (attr.getName().equalsIgnoreCase("crypto")) {
                try {
                    CryptoAttr offerCa = new CryptoAttr(attr.getValue());

                    if (offerCa.getKeyParam().mkiLength != 0) {
                    } else {
                        for (Suite s : mySuites) {
                            if (s == offerCa.getSuite()) {
                                return offerCa;
                            }
                        }
                    }
                } catch (Throwable ex1) {
                }
            }
        }
        return null;
    }

    /**
     * A null list is ignored, so callers may pass optional lists directly.
     */
    private static void removeInactiveCodecs(List usingCodecs) {
        if (usingCodecs == null) {
            return;
        }
        Iterator it = usingCodecs.iterator();
        while (it.hasNext()) {
            UsingCodec uc = (UsingCodec) it.next();
            if (uc.isInactive()) {
                it.remove();
            }
        }
    }

    /**
     * Only the media level is searched; a missing ptime gives 0, which callers read as not set,
     * and a non-numeric one throws SDPException.
     */
    private static int getPTime(MediaDescription md) throws SDPException {
        String value = searchAttr(md, null, "ptime", null);
        if (value == null) {
            return 0;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new SDPException("wrong ptime value" + value);
        }
    }

    //------------ use answer sdp -----------------

    public static boolean useAnswerSdp(SDP offerSdp, SDP answerSdp,
            List<RtpProfile> outputProfiles, List codecToCa, List inputCodecs,
            List otherUsingCodecs) throws SDPException {
        // Offerer side: checks the answer against the offer it answers and fills the audio
        // (codecToCa), DTMF (inputCodecs) and video (otherUsingCodecs) lists, returning whether
        // any audio or video codec was agreed.
        if (log.isDebugEnabled()) {
            String oo = String.valueOf(offerSdp);
            String aa = "\nAnswerSdp:\n\n" + answerSdp;
            log.debug("\n------- useAnswerSdp -------\n"
                    + "OfferSdp:\n\n" + oo + aa + "\n");
        }
        // Unlike buildAnswerSdp, outputProfiles here gets entries only for answer lines with a
        // non-zero port, so its indexes need not match m= line positions; a null list is replaced
        // by a local one.
        if (outputProfiles != null) {
            outputProfiles.clear();
        } else {
            outputProfiles = new ArrayList<RtpProfile>();
        }
        // The audio and DTMF lists must be non-null and are emptied; a null video list is replaced
        // by a local one the caller never sees.
        codecToCa.clear();
        inputCodecs.clear();

        if (otherUsingCodecs != null) {
            otherUsingCodecs.clear();

        } else {
            otherUsingCodecs = new ArrayList();
        }

        int offerCount = offerSdp.getMediaDescriptionNumber();
        int answerCount = answerSdp.getMediaDescriptionNumber();

        // Answers are paired with offers by position, so a different line count aborts before
        // anything is filled in.
        if (offerCount != answerCount) {
            String msg = "Offer and answer SDP have different number of 'm=' ("
                    + offerCount + " vs " + answerCount + ")";
            throw new SDPException(msg);
        }

        if (log.isDebugEnabled()) {
            log.debug("--- offer vs answer sdp ---");
        }

        for (int i = 0; i < offerCount; i++) {

            // Sizes before this line are kept so the debug output can list only the codecs this
            // line added.
            int count0 = codecToCa.size();
            int dtmfCount0 = inputCodecs.size();
            int videoCount0 = otherUsingCodecs.size();

            MediaDescription offerMd = offerSdp.getMediaDescription(i);
            MediaDescription answerMd = answerSdp.getMediaDescription(i);
            MediaAnnouncement offerMa = offerMd.getMediaAnnouncement();
            MediaAnnouncement answerMa = answerMd.getMediaAnnouncement();

            String omt = offerMa.getMediaType();
            String ot = offerMa.getTransport();
            RtpProfile offerProfile = new RtpProfile(omt, ot,
                    offerMa.getPort() != 0);
            String amt = answerMa.getMediaType();
            String at = answerMa.getTransport();
            RtpProfile answerProfile = new RtpProfile(amt, at,
                    answerMa.getPort() != 0);
            // Both profiles are built from media type, transport and whether the port is non-zero;
            // if RtpProfile.equals finds them different, the mismatch is logged and the call
            // aborts.
            if (!offerProfile.equals(answerProfile)) {
                String msg = "Offer and answer SDP have different m#" + i
                        + " offer:" + offerProfile.toShortString()
                        + " answer:" + answerProfile.toShortString();
                log.error(msg);
                throw new SDPException(msg);
            }

            // A rejected answer line contributes no codecs and no profile entry.
            if (answerMa.getPort() == 0) {
                log.warn("skip answer m with port=0");
            } else {

                // Answer direction is looked up once per line, media level first.
                String answerMode = searchSendRecvAttr(answerMd, answerSdp);
                int count = answerMa.getFormatsNumber();
                for (int j = 0; j < count; j++) {

                    String pt = answerMa.getFormat(j);
                    // Format 19 on an accepted line is skipped rather than matched.
                    if (pt.equals("19")) {
                        continue;
                    }
                    String nameIeRtpMap = searchAttr(answerMd, answerSdp, "rtpmap", pt);
                    if (nameIeRtpMap == null) {
                        nameIeRtpMap = getDefaultFullMimeNameByStrPt(pt);
                    }

                    if (nameIeRtpMap == null) {
                        continue;
                    }

                    String fmtp = searchAttr(answerMd, answerSdp, "fmtp", pt);

                    // Names are standardized so "pcmu" in the answer and "PCMU" in the offer
                    // compare equal.
                    String mime = getStandardMimeName(nameIeRtpMap);

                    if (mime == null) {
                        log.warn("skip unknown mime name:" + nameIeRtpMap
                                + " (for pt=" + pt + ")");
                        continue;
                    }

                    int rate = getClockRate(nameIeRtpMap);
                    int channels = getChannels(nameIeRtpMap);

                    // The answer's fmtp is saved because fmtp is reused below for each offer
                    // candidate.
                    String answerFmtp = fmtp;

                    int offerCount2 = offerMa.getFormatsNumber();
                    String offerPt = null;
                    // the first match is taken unless a later one has the same fmtp
                    for (int k = 0; k < offerCount2; k++) {
                        // A candidate must match name, rate and channels. Example: offer 96 and 97
                        // both H264/90000 with fmtp "packetization-mode=0" and
                        // "packetization-mode=1", answer fmtp "packetization-mode=1": 96 is taken
                        // first, then 97 replaces it because its fmtp matches.
                        String candidate = offerMa.getFormat(k);
                        String candidateIeRtpMap = searchAttr(offerMd,
                                offerSdp, "rtpmap", candidate);
                        if (candidateIeRtpMap == null) {
                            candidateIeRtpMap = getDefaultFullMimeNameByStrPt(candidate);
                        }
                        if (candidateIeRtpMap == null) {
                            continue;
                        }
                        fmtp = searchAttr(offerMd, offerSdp, "fmtp", candidate);
                        String canidateMime = getStandardMimeName(candidateIeRtpMap);
                        if (canidateMime == null) {
                            continue;
                        } else if (!canidateMime.equalsIgnoreCase(mime)) {
                            continue;
                        }
                        if (getClockRate(candidateIeRtpMap) != rate) {
                            continue;
                        }
                        if (getChannels(candidateIeRtpMap) != channels) {
                            continue;
                        }
                        if (strEquals(fmtp, answerFmtp) || offerPt == null) {
                            offerPt = candidate;
                        }
                    }

                    // Offer direction is read the same way as the answer's and is overridden below
                    // when the offer's address or port means hold.
                    String offerMode = searchSendRecvAttr(offerMd, offerSdp);

                    // The fmtp attached to the chosen offer payload becomes the local fmtp of the
                    // codec.
                    String offerFmtp = searchAttr(offerMd, offerSdp, "fmtp", offerPt);

                    // Both sides need c= data at media or session level; either missing aborts
                    // with SDPException.
                    ConnectionInfo ci = getConnectionInfo(offerMd, offerSdp);
                    if (ci == null) {
                        throw new SDPException("no c=... in offer sdp");
                    }
                    ConnectionInfo ci2 = getConnectionInfo(answerMd, answerSdp);
                    if (ci2 == null) {
                        throw new SDPException("no c=... in answer sdp");
                    }

                    String otherAddr = ci.getAddress();

                    // Either side with an unspecified address or port 0 is forced to "inactive",
                    // which makes the combined mode "inactive" too.
                    if ("0.0.0.0".equals(otherAddr) || "::".equals(otherAddr)
                            || offerMa.getPort() == 0) {
                        offerMode = "inactive";
                    }
                    String otherAddr2 = ci2.getAddress();
                    if ("0.0.0.0".equals(otherAddr2) || "::".equals(otherAddr2)
                            || answerMa.getPort() == 0) {
                        answerMode = "inactive";
                    }

                    String mode = getOfferSideSendRecvMode(offerMode, answerMode);

                    boolean canReceive = canReceive(mode);
                    boolean canSend = canSend(mode);

                    int answerPt;
                    try {
                        answerPt = Integer.parseInt(pt);
                    } catch (NumberFormatException ex) {
                        throw new SDPException("Not number pt in answer sdp:" + pt);
                    }

                    // When no offer payload matched the answer's name, rate and channels, offerPt
                    // is null, Integer.parseInt throws NumberFormatException, and the whole call
                    // aborts here with SDPException.
                    int offerPt2;
                    try {
                        offerPt2 = Integer.parseInt(offerPt);
                    } catch (NumberFormatException ex) {
                        throw new SDPException("Not number pt in offer sdp:" + offerPt);
                    }

                    CryptoAttr offerCa = null;
                    CryptoAttr answerCa = null;
                    // The first crypto line of the answer line decides the pairing, and the offer
                    // crypto line with the same tag is its partner; parse failures are logged and
                    // leave a side null.
                    if (offerProfile.isSecure()) {
                        try {
                            for (int k = 0, m = answerMd.getAttributesNumber(); k < m; k++) {
                                Attribute attr = answerMd.getAttribute(k);
                                if ("crypto".equalsIgnoreCase(attr.getName())) {
                                    String value = attr.getValue();
                                    answerCa = new CryptoAttr(value);
                                    break;
                                }
                            }
                            if (answerCa != null) {

                                for (int k = 0, m = offerMd.getAttributesNumber(); k < m; k++) {
                                    Attribute attr = offerMd.getAttribute(k);
                                    if ("crypto".equalsIgnoreCase(attr.getName())) {
                                        String value = attr.getValue();
                                        CryptoAttr tmp = new CryptoAttr(value);
                                        if (tmp.getTag() == answerCa.getTag()) {
                                            offerCa = tmp;
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Throwable ex1) {
                            log.error("finding answer crypto attribute", ex1);
                        }
                        // As on the answering side, a secure codec without both crypto lines
                        // is not used.
                        if (offerCa == null || answerCa == null) {
                            continue;
                        }
                    }
                    // ptime comes from the answer line, 0 when absent.
                    int ptime = getPTime(answerMd);

                    // Despite the variable names, the offer's address and port fill the positions
                    // where buildAnswerSdp puts its own local end, and the answer's fill the
                    // remote ones; payload numbers, fmtp values, crypto pair and attributes follow
                    // the same offer-first order, so from the offerer's side the local values are
                    // the offer's.
                    String otherHost = ci.getAddress();
                    int otherPort = offerMa.getPort();
                    String myHost = ci2.getAddress();
                    int myPort = answerMa.getPort();
                    UsingCodec uc1 = new UsingCodec(mime, rate, channels,
                            offerPt2, answerPt,
                            otherHost, otherPort, myHost, myPort, 0, ptime,
                            canReceive, canSend, offerFmtp, answerFmtp);
                    // Crypto is set only on a secure profile, where both sides were found above.
                    if (offerCa != null && answerCa != null) {
                        uc1.setCrypto(offerCa, answerCa);
                    }
                    uc1.setAvpf(offerProfile.isAvpf());
                    uc1.setLocalAttributes(searchCodecAttr(offerMd, offerPt));
                    uc1.setRemoteAttributes(searchCodecAttr(answerMd, pt));

                    // DTMF names go to the DTMF list, other audio to the audio list, video to the
                    // video list; codecs of any other media type are dropped.
                    if (offerProfile.isAudio()) {
                        if (mime.equalsIgnoreCase("TELEPHONE-EVENT")
                                || mime.equalsIgnoreCase("FRF-DIALED-DIGIT")) {
                            inputCodecs.add(uc1);
                        } else {
                            codecToCa.add(uc1);
                        }
                    } else if (offerProfile.isVideo()) {
                        otherUsingCodecs.add(uc1);
                    }
                }

                // Accepted lines are recorded as enabled.
                RtpProfile p1 = new RtpProfile(offerProfile);
                p1.setEnabled(true);
                outputProfiles.add(new RtpProfile(p1));

                if (log.isDebugEnabled()) {
                    String offerSt = offerMa.toString();
                    String answerSt = answerMa.toString();
                    String usingSt = showAddedCodecs(
                            count0, codecToCa,
                            dtmfCount0, inputCodecs,
                            videoCount0, otherUsingCodecs);
                    log.debug("m#" + i + " " + offerSt + " vs " + answerSt
                            + " => " + usingSt);
                }
            }
        }

        // As on the answering side, success ignores DTMF and is measured before inactive codecs
        // are removed.
        boolean success = codecToCa.size() != 0 || otherUsingCodecs.size() != 0;
        removeInactiveCodecs(codecToCa);
        removeInactiveCodecs(inputCodecs);
        removeInactiveCodecs(otherUsingCodecs);

        if (log.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("\nProfiles: ").append(RtpProfile.toString(outputProfiles,
                    getEnabledProfile(true, outputProfiles),
                    getEnabledProfile(false, outputProfiles)));
            if (success) {
                sb.append(" (Exists common codecs)");
            } else {
                sb.append(" (No common codecs !)");
            }
            sb.append("\nUsingAudioCodecs:").append(codecToCa);
            sb.append("\nUsingDtmfCodecs:").append(inputCodecs);
            sb.append("\nUsingVideoCodecs:").append(otherUsingCodecs);
            sb.append("\n");
            log.debug(sb.toString());
        }
        return success;
    }

    /**
     * Joins the payloads added to all three lists; "nothing" when this line added none.
     */
    private static String showAddedCodecs(int nn1, List codecToCa, int nn2,
            List inputCodecs, int nn3, List otherUsingCodecs) {
        StringBuilder sb = new StringBuilder();
        sb.append(showAddedCodecs(nn1, codecToCa));
        sb.append(showAddedCodecs(nn2, inputCodecs));
        sb.append(showAddedCodecs(nn3, otherUsingCodecs));
        if (sb.length() == 0) {
            return "nothing";
        } else {
            return sb.toString();
        }
    }

    /**
     * Lists entries from index n on, as the send number alone when both payload numbers agree or
     * "send:receive" otherwise, for example "0 101:96 ".
     */
    private static String showAddedCodecs(int n, List list) {
        StringBuilder sb1 = new StringBuilder();
        for (int i = n; i < list.size(); i++) {
            UsingCodec uc = (UsingCodec) list.get(i);
            int otherPt = uc.getSendPt();
            int myPt1 = uc.getReceivePt();
            if (otherPt == myPt1) {
                sb1.append(otherPt).append(' ');
            } else {
                sb1.append(otherPt).append(':').append(myPt1).append(' ');
            }
        }
        return sb1.toString();
    }

    /**
     * Fills in the send ptime only on codecs that have none (0); codecs with a set value keep it.
     */
    public static void setUsingCodecSendPTime(List codecs, int ptime) {

        Iterator it = codecs.iterator();
        while (it.hasNext()) {
            UsingCodec uc = (UsingCodec) it.next();
            if (uc.getSendPTime() != 0) {
                continue;
            }
            uc.setSendPTime(ptime);
        }
    }

    /**
     * Matches a negotiated codec back to a supported one by its flags, name, rate and local fmtp.
     */
    private static int supportedCodecIndex(List<SupportedCodec> list,
            UsingCodec uc) {
        return supportedCodecIndex(list,
                uc.isAvpf(), uc.isCrypto(),
                uc.getMime(), uc.getClockRate(),
                uc.getLocalFmtp());
    }

    private static int supportedCodecIndex(List<SupportedCodec> list,
            boolean avpf, boolean crypto, String mime, int rate, String fmtp) {
        // Two passes: the first needs an equal fmtp (null equals null, ignoring case), the second
        // drops the fmtp test, so an exact fmtp match wins over an earlier codec with a different
        // one; channels are never compared.
        int count = list.size();
        for (int i = 0; i < count; i++) {
            SupportedCodec sc = list.get(i);
            if (sc.isAvpf() != avpf
                    || sc.isCrypto() != crypto) {
            } else if (!sc.getMime().equalsIgnoreCase(mime)) {
            } else if (sc.getClockRate() != rate) {
            } else if (!strEquals(sc.getFmtp(), fmtp)) {
            } else {
                return i;
            }
        }
        count = list.size();
        for (int i = 0; i < count; i++) {
            SupportedCodec sc = list.get(i);
            if (sc.isAvpf() != avpf
                    || sc.isCrypto() != crypto) {
            } else if (!sc.getMime().equalsIgnoreCase(mime)) {
            } else if (sc.getClockRate() != rate) {
            } else {
                return i;
            }
        }
        return -1;
    }

    public static void setUsingCodecSendPTimeBySupportedCodec(
            List<UsingCodec> usingCodecs, List<SupportedCodec> supportedCodecs,
            boolean overwrite) {
        // Either list null makes this a no-op.
        if ((usingCodecs == null) || (supportedCodecs == null)) {
            return;
        }
        Iterator<UsingCodec> it = usingCodecs.iterator();
        while (it.hasNext()) {
            UsingCodec uc = it.next();
            // With overwrite false a positive send ptime is kept; codecs with no supported match
            // keep their value too.
            if (uc.getSendPTime() > 0 && !overwrite) {
                continue;
            }
            int ind = supportedCodecIndex(supportedCodecs, uc);
            if (ind == -1) {
                continue;
            }
            uc.setSendPTime(supportedCodecs.get(ind).getPTime());
        }
    }

    /**
     * Every codec in the list gets the same host and port, replacing earlier values; a null list
     * is ignored.
     */
    public static void setLocalAddress(List<UsingCodec> usingCodecs, String host, int port) {
        if (usingCodecs == null) {
            return;
        }
        Iterator it = usingCodecs.iterator();
        while (it.hasNext()) {
            UsingCodec uc = (UsingCodec) it.next();
            uc.setLocalHost(host);
            uc.setLocalPort(port);
        }
    }

    /**
     * Handles null and ignores case: two nulls are equal, while a null and a non-null never are,
     * e.g. ("A", null) is false.
     */
    static boolean strEquals(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        } else if (s1 == null) {
            return false;
        } else {
            return s1.equalsIgnoreCase(s2);
        }
    }

    /**
     * Rebuilds supported in place. Example: supported [PCMU, PCMA, G729] and answer codecs [G729
     * send pt 18, PCMA send pt 8] give [G729, PCMA, PCMU], with preferred payloads 18 and 8 set on
     * the moved entries.
     */
    public static void reorderSupportedCodec(List<SupportedCodec> supported,
            List<UsingCodec> answerCodecs) {
        if ((answerCodecs == null) || (supported == null)) {
            return;
        }
        List<SupportedCodec> other = new ArrayList<SupportedCodec>(supported);
        supported.clear();
        for (UsingCodec uc : answerCodecs) {
            // Each supported codec is removed from other once used, so only one answer codec can
            // claim it; unmatched answer codecs are skipped.
            int ind_other = supportedCodecIndex(other, uc);
            if (ind_other == -1) {
                continue;
            }
            SupportedCodec sup = other.get(ind_other);
            other.remove(ind_other);
            // Adopting the negotiated payload number makes buildOfferSdp reuse it in the next
            // offer.
            sup.setPreferredPt(uc.getSendPt());
            supported.add(sup);
        }
        // Codecs the answer did not use keep their old relative order at the end.
        supported.addAll(other);
    }

    public static void reorderSupportedCrypto(List<SupportedCodec> supported,
            List<UsingCodec> answerCodecs) {
        // The remote suite of the first crypto codec in the answer becomes the top suite;
        // answerCodecs must be non-null, and nothing changes when no codec has crypto.
        Suite topSuite = null;
        for (UsingCodec uc : answerCodecs) {
            if (uc.isCrypto()) {
                topSuite = uc.getCryptoRemote().getSuite();
                break;
            }
        }
        if (topSuite == null) {
            return;
        }
        // Every crypto codec gets that suite moved to the front, so its next offer lists it with
        // tag 1.
        for (SupportedCodec sup : supported) {
            if (sup.isCrypto()) {
                sup.updateCryptoSuites(reorderSuite(sup.getCryptoSuites(),
                        topSuite));
            }
        }
    }

    private static Suite[] reorderSuite(Suite[] all, Suite suite) {
        if (all == null) {
            throw new IllegalArgumentException("suites is null");
        }
        // Keeps the array length: the chosen suite goes first and the others follow in order
        // without it. [A, B, C] with B gives [B, A, C]; with a suite D not in the array the last
        // entry is dropped, giving [D, A, B].
        int j = 1;
        Suite[] result = new Suite[all.length];
        result[0] = suite;
        for (int i = 0; i < all.length && j < all.length; i++) {
            if (all[i] == suite) {
            } else {
                result[j] = all[i];
                j++;
            }
        }
        return result;
    }

    public static String getSendRecvMode(boolean localRcv,
            boolean localSend) {

        // Both directions allowed returns null, so no attribute is written for sendrecv; neither
        // allowed gives "inactive".
        if (localRcv) {
            if (localSend) {
                return null;
            } else {
                return "recvonly";
            }
        } else {
            if (localSend) {
                return "sendonly";
            } else {
                return "inactive";
            }
        }
    }
}
