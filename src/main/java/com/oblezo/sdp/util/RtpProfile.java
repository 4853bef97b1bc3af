/*
 * Classifies an SDP media type and transport pair into flags at construction: audio or video,
 * secure (SAVP), AVPF feedback, and whether both parts were recognised. Equality and hashing
 * ignore letter case and look only at the two strings, so the enabled flag never affects lookups
 * in collections. Static helpers print lists of profiles and deep-copy them through the copy
 * constructor.
 */
package com.oblezo.sdp.util;

import java.util.ArrayList;
import java.util.List;

/**
 * RTP profile is combination of media type (audio or video) and
 * media transport (whether it is plain RTP or secured SRTP, if it supports AVPF e.t.c.)
 */
public class RtpProfile {
    String mediaType;
    String mediaTransport;

    boolean audio;
    boolean video;
    boolean known;
    boolean secure;
    boolean avpf;

    boolean enabled;

    public RtpProfile(String mediaType, String mediaTransport) {
        this(mediaType, mediaTransport, true);
    }

    public RtpProfile(String mediaType, String mediaTransport, boolean enabled) {
        this.mediaType = mediaType;
        this.mediaTransport = mediaTransport;

        if ("audio".equalsIgnoreCase(mediaType)) {
            audio = true;
        }

        if ("video".equalsIgnoreCase(mediaType)) {
            video = true;
        }

        // Set from the media type first; the transport switch below can only clear it, never set
        // it.
        known = audio || video;

        // Matching is case-insensitive, so "rtp/savpf" counts as secure with AVPF. Any other
        // transport, e.g. "UDP/TLS/RTP/SAVPF", takes the default branch: known becomes false even
        // for "audio", and secure and avpf stay false.
        switch (mediaTransport.toUpperCase()) {
        case "RTP/AVP":
            secure = false;
            avpf = false;
            break;

        case "RTP/AVPF":
            secure = false;
            avpf = true;
            break;

        case "RTP/SAVP":
            secure = true;
            avpf = false;
            break;

        case "RTP/SAVPF":
            secure = true;
            avpf = true;
            break;

        default:
            known = false;
        }

        this.enabled = enabled;
    }

    /**
     * Copies every field, including enabled, so the copy can be toggled without touching the
     * source.
     */
    public RtpProfile(RtpProfile from) {
        mediaType = from.mediaType;
        mediaTransport = from.mediaTransport;

        audio = from.audio;
        video = from.video;
        known = from.known;
        secure = from.secure;
        avpf = from.avpf;
        enabled = from.enabled;
    }


    public boolean isKnown() {
        return known;
    }

    public boolean isVideo() {
        return video;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isSecure() {
        return secure;
    }

    public boolean isAvpf() {
        return avpf;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMediaType() {
        return mediaType;
    }

    public String getMediaTransport() {
        return mediaTransport;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }



    @Override
    public String toString() {
        // The suffix shows the enabled state, e.g. "audio RTP/AVP (+)" or "video RTP/SAVPF (-)".
        return mediaType + ' ' + mediaTransport + (enabled ? " (+)" : " (-)");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RtpProfile)) {
            return false;
        }

        RtpProfile that = (RtpProfile) o;
        // Only the two strings are compared, so "AUDIO rtp/avp" equals "audio RTP/AVP" whatever
        // their enabled flags are.
        return this.mediaType.equalsIgnoreCase(that.mediaType) &&
            this.mediaTransport.equalsIgnoreCase(that.mediaTransport);
    }

    @Override
    public int hashCode() {
        return 31 * foldedHash(mediaType) + foldedHash(mediaTransport);
    }

    /**
     * Folds each character through upper then lower case, the same folding equalsIgnoreCase uses.
     * This keeps profiles that are equal under equals on the same hash code, e.g. "Audio" and
     * "aUDIO".
     */
    private static int foldedHash(String s) {
        int h = 0;
        for (int i = 0, n = s.length() ; i < n ; i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }



    public String toShortString() {
        return mediaType + ' ' + mediaTransport;
    }

    public static String toString(List<RtpProfile> profiles) {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int i = 0, n = profiles.size() ; i < n ; i++) {
            if (i != 0) {
                builder.append(',');
            }

            RtpProfile profile = profiles.get(i);
            builder.append(profile.toString());
        }
        builder.append(']');
        return builder.toString();
    }

    public static String toString(List<RtpProfile> profiles, RtpProfile p1, RtpProfile p2) {
        StringBuilder builder = new StringBuilder();
        builder.append('[');
        for (int i = 0, n = profiles.size() ; i < n ; i++) {
            if (i != 0) {
                builder.append(',');
            }

            RtpProfile profile = profiles.get(i);
            // Marks entries by identity, not equals, so only those exact instances get angle
            // brackets, e.g. "[audio RTP/AVP (+),<video RTP/AVPF (-)>]".
            if (profile == p1 || profile == p2) {
                builder.append('<');
            }
            builder.append(profile.toString());
            if (profile == p1 || profile == p2) {
                builder.append('>');
            }
        }
        builder.append(']');
        return builder.toString();
    }



    /**
     * Copies each profile into a new ArrayList, so later setEnabled calls on the copies leave the
     * input list's profiles unchanged.
     */
    public static List<RtpProfile> cloneProfiles(List<RtpProfile> profiles) {
        ArrayList<RtpProfile> result = new ArrayList<>();
        for (RtpProfile profile: profiles) {
            result.add(new RtpProfile(profile));
        }

        return result;
    }

}
