/*
 * Maintains History-Info headers on SIP requests. The next index is derived from the highest index
 * present, either appended as a child or incremented as a sibling, and new segments are built from
 * the Request-URI's user and host, with the histinfo option added to Supported when missing.
 * Reasons and a numeric "cause" parameter are attached to a segment from a RedirectionCause.
 * Lookups consider only segments that carry the session-id parameter and order them with
 * compareIndexes, which compares dotted indexes part by part.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.HistoryInfo;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Reason;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.message.Supported;

import java.util.ArrayList;
import java.util.List;

public abstract class HistoryInfoUtils {

    public static final String REDIRECTION = "Redirection";

    /**
     * Name of the History-Info parameter holding the session id; only segments carrying it are
     * searched by the finders below.
     */
    private static final String HI_SAS_ID = "sipapplicationsessionid";

    /**
     * Parameter holding a RedirectionCause's redirection code as a decimal string, read back by
     * hasForwardingCause.
     */
    private static final String CAUSE = "cause";

    private HistoryInfoUtils() {

    }

    /**
     * No History-Info headers give "1". Otherwise the highest index is extended: for "1.2", a new
     * branch gives "1.3" and a non-branch gives the child "1.2.1".
     */
    public static String findNextIndex(SipRequest request, boolean newBranch)
            throws SipException {
        HistoryInfo lastSegment = findLastSegment(request);
        String res;
        if (lastSegment == null) {
            res = "1";
        } else {
            res = lastSegment.getIndex();
            if (newBranch) {
                res = incrementIndex(res);
            } else {
                res += ".1";
            }

        }
        return res;
    }

    public static void addSegment(SipRequest request, String sessionId,
            String index) throws SipException {
        // histinfo is added to Supported only when it is absent, so repeated calls do not add it
        // twice.
        if (!Supported.hasOption(request.getSupported(), "histinfo")) {
            request.addHeader(new Supported("histinfo"), false);
        }
        // The index is taken as given; findNextIndex is the method here that computes one.
        request.addHeader(getNewSegment(request, sessionId, index), false);
    }

    public static HistoryInfo getNewSegment(SipRequest request, String sessionId,
            String index) throws SipException {
        HistoryInfo historyInfo = new HistoryInfo();
        historyInfo.setIndex(index);

        // Only the user name and host of the Request-URI are copied into the new segment's URL; no
        // other URL part is carried over.
        SipURL sipURL = new SipURL();
        SipURL currentRequestURL = request.getRequestURL();
        sipURL.setUserName(currentRequestURL.getUserName());
        sipURL.setHost(currentRequestURL.getHost());
        NameAddress centralHistoryInfoHeaderNameAddress = new NameAddress(
                sipURL);
        historyInfo.setNameAddress(centralHistoryInfoHeaderNameAddress);

        if (sessionId != null) {
            historyInfo.setParameter(HI_SAS_ID, sessionId);
        }
        return historyInfo;
    }

    /**
     * Only the part after the last dot is incremented, as a number: "1.9" becomes "1.10" and "3"
     * becomes "4". A non-numeric last part, such as "1.x", raises SipException.
     */
    public static String incrementIndex(String index) throws SipException {
        String newIndex;
        int lastIndexOfDot = index.lastIndexOf(".");
        if (lastIndexOfDot != -1) {
            String relevantPart = index.substring(lastIndexOfDot + 1);
            try {
                Integer i = Integer.valueOf(relevantPart);
                newIndex = index.substring(0, lastIndexOfDot + 1)
                        + String.valueOf(i + 1);
            } catch (NumberFormatException e) {
                throw new SipException("Illegal value for History-Info suffix: "
                        + index + ". Expected a number.");
            }
        } else {
            try {
                Integer i = Integer.valueOf(index);
                newIndex = String.valueOf(i + 1);
            } catch (NumberFormatException e) {
                throw new SipException("Illegal value for History-Info suffix: "
                        + index + ". Expected a number.");
            }
        }
        return newIndex;
    }

    /**
     * Indexes are compared part by part as numbers, so "1.10" ranks above "1.9"; the largest by
     * that ordering counts as the last one.
     */
    public static HistoryInfo findLastSegment(SipRequest request)
            throws SipException {
        HistoryInfo[] historyInfos = request.getHistoryInfos();
        if (historyInfos.length == 0) {
            return null;
        }
        // A later header replaces the current one only when its index is strictly greater, so
        // among equal indexes the first in header order wins.
        HistoryInfo temp = historyInfos[0];
        for (int i = 1; i < historyInfos.length; i++) {
            HistoryInfo header = historyInfos[i];
            if (compareIndexes(header.getIndex(), temp.getIndex()) > 0) {
                temp = header;
            }
        }
        return temp;
    }

    /**
     * Each part is compared by length first and then by characters, which orders plain digit
     * strings numerically: "10" beats "9". When all shared parts are equal, the index with more
     * parts is larger, so "1.1" > "1". Only the sign of the result matters.
     */
    private static int compareIndexes(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int k = 0; k < Math.min(pa.length, pb.length); k++) {
            int c = pa[k].length() != pb[k].length() ? pa[k].length()
                    - pb[k].length() : pa[k].compareTo(pb[k]);
            if (c != 0) {
                return c;
            }
        }
        return pa.length - pb.length;
    }

    public static void setReasonOnLastSegment(SipRequest request,
            String reasonText, RedirectionCause redirectionCause,
            String assertedIdentity) throws SipException {
        // Needs at least one History-Info header on the request, since the last segment is what
        // gets the reason.
        setReasonOnSegment(reasonText, redirectionCause, assertedIdentity,
                findLastSegment(request));
    }

    public static void setReasonOnSegment(String reasonText,
            RedirectionCause redirectionCause, String assertedIdentity,
            HistoryInfo historyInfo) throws SipException {
        // Without reason text, the Reason carries the cause's SIP code and text; FORWARD_BUSY, for
        // example, gives 486 and "Forward busy". With reason text, the Reason carries that text,
        // the redirection code (3 for FORWARD_BUSY) and the cause's text.
        historyInfo
                .setReason(reasonText == null ? new Reason(redirectionCause
                        .getSipCode(), redirectionCause.toString()) : new Reason(
                        reasonText, redirectionCause.getRedirectionCode(),
                        redirectionCause.toString()));
        // Stores the redirection code, for example "3" for FORWARD_BUSY, which hasForwardingCause
        // later parses back into a RedirectionCause.
        historyInfo.setParameter(CAUSE, String.valueOf(redirectionCause
                .getRedirectionCode()));
        if (assertedIdentity != null) {
            historyInfo.setParameter("assertedIdentity", assertedIdentity);
        }
    }

    public static String findSipApplicationSessionId(SipRequest request)
            throws SipException {
        // The session id is read from the segment with the smallest index among those carrying it.
        HistoryInfo oldest = findOldestHistoryInfo(request);
        if (oldest == null) {
            return null;
        }
        return oldest.getParameter(HI_SAS_ID);
    }

    public static String findNewestCallForwardedApplicationSessionId(
            SipRequest request) throws SipException {
        // Returns null when no segment has both a session id and a forwarding cause.
        HistoryInfo latestInForwardingIndex = findNewestCallForwardedHistoryInfo(request);
        if (latestInForwardingIndex == null) {
            return null;
        }
        return latestInForwardingIndex.getParameter(HI_SAS_ID);
    }

    /**
     * Only segments carrying the session-id parameter are considered. Oldest means the smallest
     * index, compared part by part as numbers.
     */
    public static HistoryInfo findOldestHistoryInfo(SipRequest request)
            throws SipException {
        List<HistoryInfo> list = collectHistoryInfos(request);
        if (list == null) {
            return null;
        }
        // collectHistoryInfos returns either null or a non-empty list, so index 0 exists here.
        // Among equal indexes, the first in list order is kept.
        HistoryInfo oldest = list.get(0);
        for (int i = 1; i < list.size(); i++) {
            HistoryInfo historyInfo = list.get(i);
            if (compareIndexes(historyInfo.getIndex(), oldest.getIndex()) < 0) {
                oldest = historyInfo;
            }
        }
        return oldest;
    }

    public static HistoryInfo findNewestCallForwardedHistoryInfo(
            SipRequest request) throws SipException {
        List<HistoryInfo> list = collectHistoryInfos(request);
        if (list == null) {
            return null;
        }
        // In the first pass, the first segment in list order that has a forwarding cause becomes
        // the candidate. The second pass continues from that position and replaces the candidate
        // with any later forwarding segment that has a higher index. For example, indexes 1 (cause
        // 5), 1.1 (no cause) and 1.1.1 (cause 3) give 1.1.1.
        HistoryInfo latestInForwardingIndex = null;
        int i = 0;
        for (; i < list.size(); ++i) {
            latestInForwardingIndex = list.get(i);
            if (hasForwardingCause(latestInForwardingIndex)) {
                break;
            }
        }
        // No entry with a forwarding cause was found
        if (i >= list.size()) {
            return null;
        }
        // The scan restarts at the candidate itself, which cannot replace itself because the
        // comparison is strict.
        for (; i < list.size(); ++i) {
            HistoryInfo historyInfo = list.get(i);
            if (compareIndexes(historyInfo.getIndex(),
                    latestInForwardingIndex.getIndex()) > 0) {
                if (hasForwardingCause(historyInfo)) {
                    latestInForwardingIndex = historyInfo;
                }
            }
        }
        return latestInForwardingIndex;
    }

    /**
     * Returns null rather than an empty list, both when there are no History-Info headers and when
     * none carries the session id.
     */
    private static List<HistoryInfo> collectHistoryInfos(SipRequest request)
            throws SipException {
        HistoryInfo[] historyInfos = request.getHistoryInfos();
        if (historyInfos.length == 0) {
            return null;
        }
        List<HistoryInfo> list = new ArrayList<HistoryInfo>();
        for (HistoryInfo historyInfo : historyInfos) {
            if (historyInfo.hasParameter(HI_SAS_ID)) {
                list.add(historyInfo);
            }
        }
        if (list.isEmpty()) {
            return null;
        }
        return list;
    }

    private static boolean hasForwardingCause(HistoryInfo h) {
        boolean hasCause = h.hasParameter(CAUSE);
        if (!hasCause) {
            return false;
        }
        // The cause value must be an integer from 1 to 9. Any other value throws
        // NumberFormatException or IllegalArgumentException, which propagates out of the finders.
        RedirectionCause cause = RedirectionCause.fromRedirectionCode(Integer
                .valueOf(h.getParameter(CAUSE)));
        return cause.isForwarding();
    }

    /**
     * Each cause pairs a redirection code from 1 to 9, which is stored in the cause parameter,
     * with a SIP status code used in Reason when no reason text is given, and a display text
     * returned by toString.
     */
    public enum RedirectionCause {
        NORMAL_REDIRECTION(1, 1, "Normal redirection"),
        FORWARD_UNAVAILABLE(2, 404, "Forward unavailable"),
        FORWARD_BUSY(3, 486, "Forward busy"),
        FORWARD_NO_REPLY(4, 408, "Forward no reply"),
        FORWARD_UNCONDITIONAL(5, 302, "Forward unconditional"),
        DEFLECTION_IMMEDIATE(6, 480, "Deflection immediate"),
        DEFLECTION_ALERTING(7, 487, "Deflection alerting"),
        HUNTING(8, 8, "Hunting"),
        MOBILE_NOT_REACHABLE(9, 503, "Mobile not reachable");

        private final String text;

        private final int redirectionCode;

        private final int sipCode;

        RedirectionCause(int redirectionCode, int sipCode, String text) {
            this.text = text;
            this.redirectionCode = redirectionCode;
            this.sipCode = sipCode;
        }

        @Override
        public String toString() {
            return text;
        }

        public int getSipCode() {
            return sipCode;
        }

        public int getRedirectionCode() {
            return redirectionCode;
        }

        /**
         * Inverse of getRedirectionCode; any code outside 1 to 9 throws.
         */
        public static RedirectionCause fromRedirectionCode(int redirectionCode) {
            switch (redirectionCode) {
            case 1:
                return NORMAL_REDIRECTION;
            case 2:
                return FORWARD_UNAVAILABLE;
            case 3:
                return FORWARD_BUSY;
            case 4:
                return FORWARD_NO_REPLY;
            case 5:
                return FORWARD_UNCONDITIONAL;
            case 6:
                return DEFLECTION_IMMEDIATE;
            case 7:
                return DEFLECTION_ALERTING;
            case 8:
                return HUNTING;
            case 9:
                return MOBILE_NOT_REACHABLE;
            default:
                throw new IllegalArgumentException("Unknown redirection code "
                        + redirectionCode);
            }
        }

        /**
         * Only the four FORWARD_* causes count as forwarding; the deflection, normal redirection,
         * hunting and mobile-not-reachable causes do not.
         */
        public boolean isForwarding() {
            return this == FORWARD_UNAVAILABLE || this == FORWARD_BUSY
                    || this == FORWARD_NO_REPLY
                    || this == FORWARD_UNCONDITIONAL;
        }
    }
}
