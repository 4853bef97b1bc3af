/*
 * Identifies a dialog by Call-ID and two tags, built either from explicit values or from a
 * message's From and To headers, with direction deciding which tag is local. Missing tags are
 * stored as empty strings, so equals, hashCode and toString never see null tags; the get and has
 * methods turn empty back into null or false. When allowed, an incoming request without a local
 * tag gets a pseudo tag derived from its Request-URI, which keys a table entry but is hidden from
 * getLocalTag and hasLocalTag.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.util.Map;
import java.util.Set;

/**
 * Dialog identifier: Call-ID plus local and remote tags.<br>
 * For an incoming request or an outgoing response the local tag is To.tag
 * and the remote tag is From.tag; otherwise the other way round.
 */
public class DialogId {
    String callId;
    String localTag;
    String remoteTag;
    boolean localTagIsToTag; // флаг true означает что в поле localTag значение To.tag сообщения
    /**
     * True when localTag holds a tag made by createPseudoLocalTag rather than one taken from the
     * message.
     */
    boolean localTagIsPseudo;
    /**
     * Lazily computed cache; zero means not yet computed.
     */
    int hashCode;

    private DialogId() {
    }

    public DialogId(String callId, String localTag, String remoteTag, boolean localTagIsToTag) {
        this.callId = callId;
        // Null tags become empty strings; callId is stored as given.
        if (remoteTag == null) remoteTag = "";
        if (localTag == null) localTag = "";
        this.remoteTag = remoteTag;
        this.localTag = localTag;
        this.localTagIsToTag = localTagIsToTag;
        this.localTagIsPseudo = false;
    }

    public DialogId(SipMessage msg, boolean isIncoming) throws SipException {
        this(msg, isIncoming, false);
    }

    public DialogId(SipMessage msg, boolean isIncoming, boolean isPseudoTagAllowed) throws SipException {
        this.callId = msg.getCallId();

        if ((isIncoming && msg.isRequest()) || (!isIncoming && msg.isResponse())) {
            this.localTag = msg.getTo().getTag();
            this.remoteTag = msg.getFrom().getTag();
            this.localTagIsToTag = true;
        } else {
            this.localTag = msg.getFrom().getTag();
            this.remoteTag = msg.getTo().getTag();
            this.localTagIsToTag = false;
        }

        if (this.localTag == null) {
            // Only incoming requests may get a pseudo tag; in every other case a missing local tag
            // becomes empty.
            if (isPseudoTagAllowed && isIncoming && msg.isRequest()) {
                this.localTag = createPseudoLocalTag((SipRequest) msg);
                this.localTagIsPseudo = true;
            } else {
                this.localTag = "";
            }
        }

        if (this.remoteTag == null) {
            this.remoteTag = "";
        }
    }

    /**
     * Returns this id with the To-tag side emptied, or null when that tag is already absent; an id
     * whose To tag is a pseudo tag also gives null, because hasLocalTag is false for it.
     */
    public DialogId getWithoutToTag() {
        if (localTagIsToTag) {
            return hasLocalTag() ? new DialogId(callId, null, remoteTag, true) : null;
        } else {
            return hasRemoteTag() ? new DialogId(callId, localTag, null, false) : null;
        }
    }

    public String getCallId() {
        return callId;
    }

    public boolean localTagIsToTag() {
        return localTagIsToTag;
    }

    public String getLocalTag() {
        // Hides pseudo tags; getRawLocalTag still returns them.
        return localTagIsPseudo ? null : getRawLocalTag();
    }

    public String getRawLocalTag() {
        return localTag.length() != 0 ? localTag : null;
    }

    public String getRemoteTag() {
        return remoteTag.length() != 0 ? remoteTag : null;
    }

    public boolean hasLocalTag() {
        return !localTagIsPseudo && localTag.length() != 0;
    }

    public boolean hasRemoteTag() {
        return remoteTag.length() != 0;
    }


    /**
     * Builds '=' then the optional user and ':', the host, the optional ':' and port, then each
     * URI parameter as ';name' or ';name=value'. For sip:user@host:5060;transport=udp this gives
     * "=user:host:5060;transport=udp". Parameter order follows the map's iteration order.
     */
    public static String createPseudoLocalTag(SipRequest req) throws SipException {
        // собираем pseudo tag из Request-URI
        StringBuilder b = new StringBuilder();
        b.append('=');
        SipURL reqURL = req.getRequestURL();
        if (reqURL.hasUserName()) {
            b.append(reqURL.getUserName());
            b.append(':');
        }
        b.append(reqURL.getHost());
        if (reqURL.hasPort()) {
            b.append(':');
            b.append(reqURL.getPort());
        }

        Map params = reqURL.getParameters();
        if (params != null) {
            for (Map.Entry me : (Set<Map.Entry>) params.entrySet()) {
                b.append(';');
                b.append(me.getKey());
                String val = (String) me.getValue();
                if (val != null && val.length() > 0) {
                    b.append('=');
                    b.append(val);
                }
            }
        }
        return b.toString();
    }


    @Override
    public int hashCode() {
        if (hashCode == 0)
            hashCode = callId.hashCode() + localTag.hashCode() * 17 + remoteTag.hashCode() * 101;
        return hashCode;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the Call-ID and both tags; the to-tag and pseudo flags take no part,
        // matching hashCode.
        if (o != null && o instanceof DialogId) {
            DialogId did = (DialogId) o;
            if (!this.callId.equals(did.callId))
                return false;
            if (!this.localTag.equals(did.localTag))
                return false;
            if (!this.remoteTag.equals(did.remoteTag))
                return false;
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Fields joined with '#', e.g. "c1#lt#rt"; an empty tag leaves two separators side by
        // side.
        return new StringBuffer().append(callId).append('#').append(localTag).append('#').append(remoteTag).toString();
    }

    public String toDebugString() {
        return new StringBuffer()
                .append("call-id:").append(callId).append(localTagIsToTag ? " local(to) tag:" : " local tag:").append(localTag)
                .append(" remote tag: ").append(remoteTag).toString();
    }

}
