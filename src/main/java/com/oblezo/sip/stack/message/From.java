/*
 * Models the From header as a SipAddress: a NameAddress plus parameters such as tag. parse skips
 * the header name in its long or short form, reads the address through parseAddress and locks the
 * result. equals, hashCode and clone all work on that same pair of address and parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;

/** From  */
public class From extends SipAddress
        {
        /** Constructor (always unlock) */
        public From()
                {super("From");};

        /** Constructor. */
        public From(NameAddress address)
                {super("From"); nameAddress=address;};

        /** Constructor. */
        public From(NameAddress address,Map<String, String> parameters)
                {this(address);this.parameters=parameters;};

        /** Compares address and parameters. */
        public boolean equals(Object other)
                {
                // Both the address and the parameters must match; any object that is not a From,
                // null included, is unequal.
                if (! (other instanceof From)) return(false);
                From otherFrom=(From)other;
                if (! nameAddress.equals(otherFrom.nameAddress)) return(false);
                if (! areParametersEquals(otherFrom)) return(false);
                return(true);
                };
        /**
         * Combines 29 times the parent's hash with the address's hash, using 0 when nameAddress is
         * null.
         */
        public int hashCode()
                {return(29*super.hashCode()+(nameAddress!=null ? nameAddress.hashCode() : 0));}

        /** Make copy of object, infected by SipHeader lock/unlock. */
        public Object clone()
                {
                From from=(From)super.clone();
                // The copy is given its own clone of the address, in place of whatever
                // super.clone() left in the field.
                from.nameAddress=(NameAddress)nameAddress.clone();
                return(from);
                };

        public String getTag()
                {return(getParameter("tag"));};

        public void setTag(String value) throws SipException
                {
                setParameter("tag",value);
                }
        public static From parse(ParseState state) throws SipException
                {return(parse(new From(),state));};
        /**
         * Takes an existing From so a caller can fill a prepared object; the header name must come
         * first, then the address with its parameters.
         */
        public static From parse(From from,ParseState state) throws SipException
                {
                // The long name "From" and the short form "f" are both taken.
                state.skipHeader("From","f");
                from=(From)parseAddress(from,state);
                from.lock();
                return(from);
                };
        };
