/*
 * Represents a To header as a SipAddress, which holds a NameAddress and a parameter map, with
 * "tag" as the parameter that has its own accessors. Instances are built from parts, copied from a
 * From header, or parsed from text. Parsing accepts the full name "To" or the compact "t". It
 * hands the address and parameter grammar to the inherited parseAddress and then locks the result.
 * The tag methods only read and write the "tag" entry through the inherited parameter methods.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

/** To  */
public class To extends SipAddress
        {
        /** Constructor (always unlock) */
        public To()
                {super("To");};

        /**
         * Constructor. Parse formated headers.
         * @throws NullPointerException 
         * @throws SipException 
         */
        public To(String text) throws SipException
                {
                super("To");
                // readOnly is cleared after parse, whose last step is lock(), so a To built from
                // text can still be edited.
                parse(this,new ParseState(text));
                readOnly=false;
                };
                
        /** Constructor. */
        public To(SipURL url) throws SipException
                {super("To");nameAddress=new NameAddress(url);};
        /** Constructor. */
        public To(String displayName,SipURL url) throws SipException
                {super("To");nameAddress=new NameAddress(displayName,url);};
        /** Constructor. */
        public To(String displayName,SipURL url,String toTag)
                {
                super("To");
                nameAddress=new NameAddress(displayName,url);
                // This constructor declares no SipException. It stores the tag through
                // setParameterWithoutCheck rather than setTag, which does declare one.
                setParameterWithoutCheck("tag",toTag);
                };        
        /** Constructor. */
        public To(NameAddress address)
                {super("To"); nameAddress=address;};
                
        /** Constructor. */
        public To(NameAddress address,Map<String, String> parameters)
                {this(address);this.parameters=parameters;};
                        
        /** Constructor. Copies address and parameters of the From header. */
        public To(From from)
                {
                super("To");
                // The address is cloned so that the new To does not share a NameAddress object
                // with the From it was copied from.
                nameAddress=(NameAddress)from.nameAddress.clone();
                parameters=from.getParametersClone();
                };

        /** Compares address and parameters. */
        public boolean equals(Object other)
                {
                if (! (other instanceof To)) return(false);
                To otherTo=(To)other;
                // Only the address and the parameters are compared. Two To headers with the same
                // address but different tags are not equal.
                if (! nameAddress.equals(otherTo.nameAddress)) return(false);
                if (! areParametersEquals(otherTo)) return(false);
                return(true);
                };
        /**
         * Mixes the inherited hash with the address hash and uses 0 when no address is set.
         */
        public int hashCode()
                {return(29*super.hashCode()+(nameAddress!=null ? nameAddress.hashCode() : 0));}

        /** Make copy of object, infected by SipHeader lock/unlock. */
        public Object clone()
                {
                To to=(To)super.clone();
                // super.clone leaves the copy pointing at the same NameAddress, so the address is
                // cloned again here to keep the two headers independent.
                to.nameAddress=(NameAddress)nameAddress.clone();
                return(to);
                };

        /**
         * Returns the value of the "tag" parameter from the inherited parameter map.
         */
        public String getTag()
                {return(getParameter("tag"));};
        public boolean hasTag()
                {return(hasParameter("tag"));};

        public void setTag(String value) throws SipException
                {
                setParameter("tag",value);
                }
        public void removeTag() throws SipException
                {
                removeParameter("tag");
                };
        /**
         * Re-parses the body of a generic header as a To.
         */
        public static To parse(SipHeader sh) throws SipException
                {return parse(new ParseState(sh.getBody()));};
        public static To parse(String text) throws SipException
                {return(parse(new ParseState(text)));};
        public static To parse(ParseState state) throws SipException
                {return(parse(new To(),state));};
        public static To parse(To to,ParseState state) throws SipException
                {
                // Both the full header name and the compact "t" form are accepted.
                state.skipHeader("To","t");
                // The object that parseAddress returns is the one that gets locked and returned.
                to=(To)parseAddress(to,state);
                to.lock();
                return(to);
                };
        };
