package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * This header field is inserted to convey the period of the session.
 * If this header field is present in INVITE message and 2xx response, 
 * the session timer MUST be turned on. 
 * Additionally, if "refresher" parameter is absent in Session-Expires header field, it is supposed as it is equal to "uac"
 * 
 *
 */
public class SessionExpires extends SipHeaderWithParam {

    /**
     * <code>Session-Expires</code> value
     */
    long seconds=-1;
    
    /**
     * Default constructor
     */
    public SessionExpires(){
        super("Session-Expires");
    }

    /**
     * Constructs <code>Session-Expires</code> from seconds
     * @param seconds number of seconds
     */
    public SessionExpires(long seconds){
        super("Session-Expires");
        this.seconds=seconds;
        
        // Headers built from values start locked, the same as parsed ones; the setters call
        // change() first.
        lock();
    }

    /**
     * Constructs <code>Session-Expires</code> from seconds and refresh mode (uac,uas)
     * @param seconds number of seconds
     * @param uas TRUE if refresher mode is "uas" or false if "uac"
     */
    public SessionExpires(long seconds, boolean uas){
        super("Session-Expires");
        this.seconds=seconds;
        setParameterWithoutCheck("refresher",uas?"uas":"uac");
        lock();
    }

    /**
     * Constructs <code>Session-Expires</code> from seconds and refresh mode (uac,uas)
     * @param seconds number of seconds
     * @param refresherUas TRUE if refresher mode is "uas" or false if "uac" 
     */
    public SessionExpires(long seconds, Boolean refresherUas){
        super("Session-Expires");
        this.seconds=seconds;
        // A null refresherUas leaves out the refresher parameter, which is read as "uac".
        if(refresherUas!=null) setParameterWithoutCheck("refresher",refresherUas?"uas":"uac");
        lock();
    }

    /**
     * Constructs <code>Session-Expires</code> header from body
     * @param body Body of header
     * @throws SipException
     */
    public SessionExpires(String body) throws SipException{
        super("Session-Expires");
        parse(this,new ParseState(body));
        // parse() locks the header; readOnly is reset so a header built from a string can still be
        // edited.
        readOnly=false;
    }


    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof SessionExpires)) return false;
        SessionExpires other = (SessionExpires) obj;
        if (seconds != other.seconds) return false;
        return areParametersEquals(other);
    }


    @Override
    public int hashCode() {
        // store 'seconds' as lowest 4 bytes
        return 29 * super.hashCode() + (int)seconds;
    }



    public void setSessionExpires(long seconds) throws SipException {
    	change();
    	this.seconds = seconds;
    }



    public long getSessionExpires() {
        return seconds;
    }


    
    

    public static SessionExpires parse(SipHeader h) throws SipException{
        return parse(new ParseState(h.getBody()));
    }

    public static SessionExpires parse(String body) throws SipException{
        return parse(new ParseState(body));
    }

    public static SessionExpires parse(ParseState ps) throws SipException{
        return parse(new SessionExpires(),ps);
    }

    public static SessionExpires parse(SessionExpires header,ParseState ps) throws SipException{
        //Session-Expires: 3600
        //x: 3200;refresher=uas
        ps.skipHeader("Session-Expires","x");
        ps.skipSpaces();
        String secondsStr;
        // The seconds value ends at the first ';' or at the end of input; ps.pos is left on the
        // ';' so parseParameters can read it.
        int indexOf=ps.indexOf(';');
        if(indexOf!=-1){
            secondsStr=ps.substring(ps.pos,indexOf);
            ps.pos=indexOf;
        }else{
            secondsStr=ps.substring(ps.pos);
            ps.pos=ps.length;
        }
        try{
            // Surrounding spaces are allowed, e.g. " 3600 " gives 3600; any other non-numeric
            // text, or a value too large for a long, raises SipException.
            header.seconds=Long.parseLong(secondsStr.trim());
        }catch(Throwable t){
            throw new SipException("Wrong Session-Expires body: "+ps.toDebugString());
        }
        header.parseParameters(ps,false);
        header.lock();
        return header;
    }

    /**
     * <code>refresher</code> parameter should be 'uas'
     * @return TRUE if has <code>refresher=uas</code> parameter
     */
    public boolean isRefresherUAS(){
        String value=getParameter("refresher");
        // Case is ignored, so "UAS" also counts; a missing parameter gives false.
        return "uas".equalsIgnoreCase(value);
    }

    /**
     * Setts refresh mode to "uas" or "uac"
     * @param uacOrUas TRUE - sets "uas", false sets "uac"
     * @throws SipException
     */
    public void setRefresher(boolean uacOrUas) throws SipException {
    	setParameter("refresher",uacOrUas?"uas":"uac");
    }

    /**
     * Removes <code>refresher</code> parameter
     * @throws SipException
     */
    public void removeRefresher() throws SipException{
    	removeParameter("refresher");
    }

    /**
     * Checks if <code>refresher</code> parameter presented
     * @return TRUE if <code>refresher</code> parameter presented
     */
    public boolean hasRefresher(){
        return hasParameter("refresher");
    }

    @Override
    public String generateBody() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(seconds);
        writeParameters(buffer);
        return buffer.toString();
    }
}
