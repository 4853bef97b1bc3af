package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Date;

/**
 * Date header field.
 *
 */
public class SipDate extends SipHeader {

   

    
    
    Date date;
    
    /**
     * Default constructor
     */
    public SipDate(){
        super("Date");
    }

    /**
     * Constructs <code>Date</code> header from body
     * @param body Body of header
     * @throws SipException
     */

    public SipDate(String body) throws SipException{
        super("Date");
        parse(this,new ParseState(body));
        // parse() locks the header; readOnly is reset so a header built from a string can still be
        // edited.
        readOnly=false;
    }

    /**
     * Constructs Date from Date
     * @param date Date
     */
    public SipDate(Date date){
        super("Date");
        this.date=date;
    }



    
    

    public static SipDate parse(String s) throws SipException{
        return parse(new ParseState(s));
    }
    public static SipDate parse(ParseState ps) throws SipException{
        return parse(new SipDate(),ps);
    }

    public static SipDate parse(SipDate date, ParseState ps) throws SipException{
        ps.skipHeader("Date");
        ps.skipSpaces();
        try{
            // Everything after the header name is read as the date, to the end of the input.
            date.date=dateFormat.parse(ps.substring(ps.pos).trim());
            
        }catch(Throwable t){
            throw new SipException("wrong data:"+ps.toDebugString());
        }
        date.lock();
        return date;
    }


    @Override
    public String generateBody() {
        // Throws when date was never set, for example after the default constructor.
        return dateFormat.format(this.date);
        
    }

    @Override
    public boolean equals(Object o) {
        if ( !(o instanceof SipDate) ) return false;
        SipDate other = (SipDate)o;
        // Throws NullPointerException when this header has no date.
        return date.equals(other.date);
    }

    @Override
    public int hashCode() {
        return (date != null) ? date.hashCode() : 0;
    }

    /**
     * @return the date
     */
    public Date getDate() {
        return date;
    }

    /**
     * @param date the date to set
     * @throws SipException 
     */
    public void setDate(Date date) throws SipException {
        change();
        this.date = date;
    }
    /**
     * @param date the date to set
     * @throws SipException 
     */
    public void setDate(String date) throws SipException {
        change();
        try{
            // change() runs first, so a locked header fails before any parsing; a date that cannot
            // be parsed raises SipException and leaves the old value.
            this.date = dateFormat.parse(date);
        }catch(Throwable t){
            throw new SipException("wrong date:"+date);
        }
    }

}
