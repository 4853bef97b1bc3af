/*
 * Represents a SIP request by adding a method name and a request URL to SipMessage and building
 * the request start line from them. Both setters call change() first, and getStartLine needs both
 * fields set. clone gives the copy its own URL object, and serialization is left entirely to
 * SipMessage.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SipRequest extends SipMessage implements Externalizable{

    
	private static final long serialVersionUID = 5210790539952728731L;

	/**
	 * Common method names; setMethod accepts any string, and getStartLine writes it unchanged.
	 */
	public static final String METHOD_ACK = "ACK";

    public static final String METHOD_BYE = "BYE";

    public static final String METHOD_CANCEL = "CANCEL";

    public static final String METHOD_INFO = "INFO";

    public static final String METHOD_INVITE = "INVITE";

    public static final String METHOD_MESSAGE = "MESSAGE";

    public static final String METHOD_NOTIFY = "NOTIFY";

    public static final String METHOD_OPTIONS = "OPTIONS";

    public static final String METHOD_PRACK = "PRACK";

    public static final String METHOD_PUBLISH = "PUBLISH";

    public static final String METHOD_REFER = "REFER";

    public static final String METHOD_REGISTER = "REGISTER";

    public static final String METHOD_SUBSCRIBE = "SUBSCRIBE";

    public static final String METHOD_UPDATE = "UPDATE";

    private String method;

    private SipURL requestURL;


    public SipRequest() {
        // Sets the inherited flag that marks this message as a request.
        isRequest = true;
    }

    public final String getMethod() {
        return method;
    }

    public final void setMethod(String method) throws SipException {
        change();
        this.method = method;
    }

    public final boolean hasRequestURL() {
        return requestURL != null;
    }

    
    public final SipURL getRequestURL() {
        return requestURL;
    }

    public final void setRequestURL(SipURL requestURL) throws SipException {
        change();
        this.requestURL = requestURL;
    }

    
    public final String getStartLine() throws SipException {
        String method = getMethod();
        SipURL requestURL = getRequestURL();

        // Both parts are required; for method INVITE and a URL whose toString gives sip:bob@host,
        // the result is INVITE sip:bob@host SIP/2.0.
        if (method == null){
            throw new SipException("Can't build SipRequest with undefined method");
        }
        if (requestURL == null){
            throw new SipException("Can't build SipRequest with undefined request URL");
        }

        return method + " " + requestURL + " SIP/2.0";
    }

    
    /**
     * With false, returns only the method. With true, builds a one-line log form with the method,
     * URL, Call-ID, CSeq number and the Via from getVia(true); any Throwable while building it is
     * printed and null is returned.
     */
    public final String toShortString(boolean inCaseOfRequest) {
        try {
            if (!inCaseOfRequest){
                return getMethod();
            }
            StringBuilder res = new StringBuilder();
            res.append("/request:");
            res.append(getMethod());
            res.append(' ');
            res.append(getRequestURL());
            res.append(" CallId: ");
            res.append(getCallId());
            res.append(" CSeq: ");
            res.append(getCSeq().getSequenceNumber());
            res.append(' ');
            Via via = getVia(true);
            if(via==null){
                res.append(" Via: null");
            }else{
                res.append(via.toString());                
            }                
            res.append('/');
            return res.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    @Override
    public Object clone(){
        SipRequest c = (SipRequest)super.clone();
        // Gives the clone its own SipURL from requestURL.clone(), so changing one request's URL
        // object doesn't change the other's.
        c.requestURL = (SipURL)requestURL.clone();
        return c;
    }

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Delegates to SipMessage; no SipRequest field is read or written here.
		super.readExternal(in);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
	}
}
