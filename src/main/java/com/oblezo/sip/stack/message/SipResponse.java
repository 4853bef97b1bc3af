/*
 * Models a SIP response as a SipMessage marked as not being a request, adding a status code and a
 * reason phrase. The setters call change() before writing. getStartLine turns the pair into the
 * status line and checks the code's range, and getReasonPhrase supplies a standard phrase for a
 * code. Serialization is left entirely to SipMessage.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SipResponse extends SipMessage implements Externalizable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0, so getStartLine throws until a code from 100 to 699 has been set.
     */
    private int statusCode;

    private String reasonPhrase;

    public SipResponse() {
        // isRequest lives in SipMessage; setting it to false here is what marks every instance as
        // a response.
        isRequest = false;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final void setStatusCode(int statusCode) throws SipException {
        // change() runs before the field is written, so a failing change() leaves the old code in
        // place.
        change();
        this.statusCode = statusCode;
    }

    public final String getReasonPhrase() {
        return reasonPhrase;
    }

    public final void setReasonPhrase(String reasonPhrase) throws SipException {
        change();
        this.reasonPhrase = reasonPhrase;
    }

    public final boolean isStatusCode1xx() {
        // The class checks are half-open ranges: for example, 100 and 199 count as 1xx, while 200
        // does not.
        return statusCode >= 100 && statusCode < 200;
    }

    public final boolean isStatusCode18x() {
        // Covers 180 to 189 only; for example, 183 is true and 199 is false.
        return statusCode >= 180 && statusCode < 190;
    }

    public final boolean isStatusCode2xx() {
        return statusCode >= 200 && statusCode < 300;
    }

    public final boolean isStatusCode3xx() {
        return statusCode >= 300 && statusCode < 400;
    }

    /**
     * The reason phrase RFC 3261 (and its extensions) gives for a status code; codes it does not
     * name get the phrase of their class.
     */
    public static String getReasonPhrase(int code) {
        // Exact codes are looked up first; a code not listed falls through to the class switch
        // below.
        switch (code) {
        case 100: return "Trying";
        case 180: return "Ringing";
        case 181: return "Call Is Being Forwarded";
        case 182: return "Queued";
        case 183: return "Session Progress";
        case 199: return "Early Dialog Terminated";
        case 200: return "OK";
        case 202: return "Accepted";
        case 204: return "No Notification";
        case 300: return "Multiple Choices";
        case 301: return "Moved Permanently";
        case 302: return "Moved Temporarily";
        case 305: return "Use Proxy";
        case 380: return "Alternative Service";
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 402: return "Payment Required";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 406: return "Not Acceptable";
        case 407: return "Proxy Authentication Required";
        case 408: return "Request Timeout";
        case 410: return "Gone";
        case 412: return "Conditional Request Failed";
        case 413: return "Request Entity Too Large";
        case 414: return "Request-URI Too Long";
        case 415: return "Unsupported Media Type";
        case 416: return "Unsupported URI Scheme";
        case 420: return "Bad Extension";
        case 421: return "Extension Required";
        case 422: return "Session Interval Too Small";
        case 423: return "Interval Too Brief";
        case 480: return "Temporarily Unavailable";
        case 481: return "Call/Transaction Does Not Exist";
        case 482: return "Loop Detected";
        case 483: return "Too Many Hops";
        case 484: return "Address Incomplete";
        case 485: return "Ambiguous";
        case 486: return "Busy Here";
        case 487: return "Request Terminated";
        case 488: return "Not Acceptable Here";
        case 489: return "Bad Event";
        case 491: return "Request Pending";
        case 493: return "Undecipherable";
        case 500: return "Server Internal Error";
        case 501: return "Not Implemented";
        case 502: return "Bad Gateway";
        case 503: return "Service Unavailable";
        case 504: return "Server Time-out";
        case 505: return "Version Not Supported";
        case 513: return "Message Too Large";
        case 580: return "Precondition Failure";
        case 600: return "Busy Everywhere";
        case 603: return "Decline";
        case 604: return "Does Not Exist Anywhere";
        case 606: return "Not Acceptable";
        }
        // Integer division picks the class. For example, 499 is not listed and 499/100 is 4, so it
        // gets "Bad Request"; 99, 700 and negative codes reach no case and get "".
        switch (code / 100) {
        case 1: return "Trying";
        case 2: return "OK";
        case 3: return "Multiple Choices";
        case 4: return "Bad Request";
        case 5: return "Server Internal Error";
        case 6: return "Busy Everywhere";
        }
        return "";
    }

    /**
     * The status code must be set; a missing reason phrase is printed empty.
     */
    public final String getStartLine() throws SipException {
        // The range check runs before any text is built. For example, 486 with "Busy Here" gives
        // "SIP/2.0 486 Busy Here", while 0 or 700 throws.
        if (statusCode < 100 || statusCode > 699) {
            throw new SipException("Can't build SipResponse with status code " + statusCode);
        }
        return "SIP/2.0 " + statusCode + " " + (reasonPhrase != null ? reasonPhrase : "");
    }

    /**
     * Any failure while building the text, such as a missing CSeq, is printed and null is
     * returned.
     */
    public final String toShortString(boolean inCaseOfRequest) {
        try {
            // With false, only the code is returned, for example "486", and nothing else is read
            // from the message.
            if (!inCaseOfRequest) {
                return Integer.toString(statusCode);
            }
            StringBuilder res = new StringBuilder();
            res.append("/response:");
            res.append(statusCode);
            res.append(' ');
            // StringBuilder prints a null reason phrase as "null". A full result looks like
            // "/response:486 Busy Here CallId: x CSeq: 1 INVITE/".
            res.append(reasonPhrase);
            res.append(" CallId: ");
            res.append(getCallId());
            res.append(" CSeq: ");
            CSeq cseq = getCSeq();
            res.append(cseq.getSequenceNumber());
            res.append(' ');
            res.append(cseq.getMethod());
            res.append('/');
            return res.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Nothing beyond SipMessage's own state is read or written here.
        super.readExternal(in);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
    }
}
