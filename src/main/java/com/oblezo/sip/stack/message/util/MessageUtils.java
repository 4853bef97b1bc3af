/*
 * Static helpers that copy headers and body between SIP messages and add or remove single
 * Supported and Require option tokens. hasHeader and removeHeader compare headers with
 * SipHeader.equals. The Supported and Require helpers build a one-token header and pass it through
 * those two helpers, so a token is added only when it is absent and only its first match is
 * removed.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.Require;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.Supported;

import java.lang.reflect.Array;
import java.util.Set;

public abstract class MessageUtils {
    /**
     * Copy specified headers from one message to other.
     *
     * @param from
     * @param to
     * @param headers names of headers to be copied (Via,Allow etc.)
     *                If set to @code{null} all headers will be copied
     */
    public static void copyHeaders(SipMessage from, SipMessage to, Set<String> headers) throws SipException {
        // Every header name in the source is visited. For each kept name, all headers of that name
        // are passed to setHeaders in a single call.
        for(String name : (Set<String>) from.getHeadersMap().keySet()) {
            if(headers != null && !headers.contains(name)) continue;
            to.setHeaders(from.getHeaders(name));
        }
    }
    /**
     * Copy all headers except the specified ones from one message to other.
     *
     * @param from
     * @param to
     * @param headers names of headers not to be copied (Via,Allow etc.)
     *                If set to @code{null} all headers will be copied
     */
    public static void copyHeadersExclude(SipMessage from, SipMessage to, Set<String> headers) throws SipException {
        for(String name : (Set<String>) from.getHeadersMap().keySet()) {
            // Same walk as copyHeaders with the filter inverted: a null set excludes nothing.
            if(headers != null && headers.contains(name)) continue;
            to.setHeaders(from.getHeaders(name));
        }
    }
    public static void copyBody(SipMessage from, SipMessage to) throws SipException {
        // Body and Content-Type are copied independently; either is skipped when the source lacks
        // it, which leaves the target's value untouched.
        if(from.hasBody()) to.setBody(from.getBodyAsBytes());
        if(from.hasContentType()) to.setContentType(from.getContentType());
    }
    public static boolean hasHeader(SipHeader[] headers, SipHeader header) {
        for(int i=0; i<headers.length; i++) {
            if(header.equals(headers[i])) {
                return true;
            }
        }
        return false;
    }
    /**
     * Removes only the first element equal to header. When none matches, the same array instance
     * is returned; otherwise a new array one element shorter is returned.
     */
    public static SipHeader[] removeHeader(SipHeader[] headers, SipHeader header) {
        int len = headers.length;
        int ind = -1;
        for(int i=0; i<len; i++) {
            if(header.equals(headers[i])) {
                ind = i;
                break;
            }
        }
        if(ind == -1) return headers;
        // Array.newInstance keeps the runtime component type of the input, so an array from
        // getSupported stays a Supported[] and the casts in removeSupported and removeRequire
        // succeed.
        SipHeader[] na = (SipHeader[])Array.newInstance(headers.getClass().getComponentType(), len-1);
        System.arraycopy(headers, 0, na, 0, ind);
        // Example: with length 4 and a match at 1, element 0 is copied first, then elements 2 and
        // 3 move to positions 1 and 2.
        System.arraycopy(headers, ind+1, na, ind, len-ind-1);
        return na;
    }
    public static void removeSupported(SipMessage sipMessage,String supportedItem) throws SipException
    {
        SipHeader supported = new Supported(supportedItem);
        sipMessage.setSupported((Supported[])MessageUtils.removeHeader(sipMessage.getSupported(), supported));
    }

    public static void setSupported(SipMessage sipMessage,String supportedItem) throws SipException
    {
        SipHeader supported = new Supported(supportedItem);
        // The header is added only if no equal Supported header is present, so repeated calls do
        // not duplicate the token.
        if(!MessageUtils.hasHeader(sipMessage.getSupported(), supported))
            sipMessage.addHeader(supported,false);
    }

    public static void removeRequire(SipMessage sipMessage, String requireItem) throws SipException
    {
        SipHeader require = new Require(requireItem);
        sipMessage.setRequires((Require[])MessageUtils.removeHeader(sipMessage.getRequires(), require));
    }

    public static void setRequire(SipMessage sipMessage,String requireItem) throws SipException
    {
        SipHeader require = new Require(requireItem);
        if(!MessageUtils.hasHeader(sipMessage.getRequires(), require))
            sipMessage.addHeader(require,false);
    }

}
