package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * This header field is inserted by a registrar to push a service route onto Route set of the UAC
 * 
 *
 */
public class ServiceRoute extends SipAddress {


    
    /**
     * Default constructor
     */
    public ServiceRoute(){
        super("Service-Route");
    }


    
    /**
     * Constructs ServiceRoute from address
     * @param url Destination address
     * @throws SipException
     */
    public ServiceRoute( SipURL url) throws SipException{
        super("Service-Route");
        // The display name is always non-null, so code that reads it never has to check for null.
        nameAddress=new NameAddress("",url);
    }

    /**
     * Constructs ServiceRoute from diaplay name and url
     * @param displayName Display name
     * @param url Destination address
     * @throws SipException
     */
    public ServiceRoute(String displayName, SipURL url) throws SipException{
        super("Service-Route");
        if(displayName==null) displayName="";
        nameAddress=new NameAddress(displayName,url);
    }

    /**
     * Constructs ServiceRoute from nameAddress
     * @param nameAddress nameAddress address
     */
    public ServiceRoute(NameAddress nameAddress){
        super("Service-Route");
        // The caller's NameAddress is used as given when it already has a display name; otherwise
        // a new one is built with an empty name and the caller's object is left unchanged.
        if(nameAddress.getDisplayName()==null) nameAddress=new NameAddress("", nameAddress.getAddress());
        this.nameAddress=nameAddress;
    }

    /**
     * Constructs Service-Routs from string
     * @param body Body of header
     * @throws SipException
     */
    public ServiceRoute(String body) throws SipException{
        super("Service-Route");
        // parse() locks the header, so readOnly is reset afterwards to let a header built from a
        // string still be edited.
        parse(this,new ParseState(body));
        readOnly=false;//not lock
        // A parsed header can arrive without a display name; it is set to empty so all
        // constructors give the same form.
        if(nameAddress.getDisplayName()==null){
            nameAddress.setDisplayName("");
        }
    }


    
    public boolean equals(Object obj){
        if(!(obj instanceof ServiceRoute)) return false;
        ServiceRoute other=(ServiceRoute)obj;
        // Unlike the base hashCode, this compares nameAddress and throws NullPointerException when
        // this header has none, for example after the default constructor.
        if(!nameAddress.equals(other.nameAddress)) return false;
        if(!areParametersEquals(other)) return false;
        return true;
    }

    public int hashCode(){
        return 31*super.hashCode()+((nameAddress!=null)?nameAddress.hashCode():0);
     }

    
    public Object clone(){
        ServiceRoute c=(ServiceRoute)super.clone();
        c.nameAddress=(NameAddress)nameAddress.clone();
        return c;
    }


    public static ServiceRoute parse(ParseState ps) throws SipException{
        return parse(new ServiceRoute(),ps);
    }

    public static ServiceRoute parse(ServiceRoute header,ParseState ps) throws SipException{
        ps.skipHeader("Service-Route");
        // parseAddress fills the header it is given, so the cast to ServiceRoute holds.
        ServiceRoute rc=(ServiceRoute)parseAddress(header,ps);
        // Parsed headers come back locked; callers that need to edit one must clear readOnly, as
        // the String constructor does.
        rc.lock();
        return rc;
    }
}
