/*
 * Models a Via header as protocol version, transport, host and an optional port. Parameters such
 * as branch, maddr, received, rport and ttl are kept in the inherited parameter map. parse walks
 * "SIP / version / transport host[:port]", allowing spaces around the slashes and a bracketed IPv6
 * host, and then hands the rest to parseParameters and locks the result. A port of -1 means no
 * port was given. getPort then gives 5061 for TLS and 5060 otherwise, while equals and hashCode
 * always treat -1 as 5060. generateBody writes the same layout back.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * структура заголовка Via.
 */
public class Via extends SipHeaderWithParam
        {
        /** версия (по умол. "2.0"). */
        String protocolVersion = DEFAULT_VERSION;

        /** транспорт (по умол. "UDP") */
        String transport = DEFAULT_TRANSPORT;
        
        /** Узел местонахождения клиента SIP. */
        String host = null;
        
        /** Номер порта (-1 если не задан). */
        int port = -1;

        
        /** Constructor (always unlock) */
        public Via()
                {super("Via");}

        /**
         * Constructor. Parse formated headers.
         * @throws NullPointerException 
         * @throws SipException 
         */
        public Via(String text) throws SipException
                {
                super("Via");
                parse(this,new ParseState(text));
                // readOnly is cleared after parse, so a Via built from text can be edited.
                readOnly=false;
                };

        /** Constructor. */
        public Via(String transport,String host,int port)
                {super("Via");this.transport=transport;this.host=host;this.port=port;}


        private static final String DEFAULT_VERSION="2.0";
        private static final String DEFAULT_TRANSPORT="UDP";
        private static final char[] SPACE_TAB={' ','\t'};

        /**
         * A host ends at whitespace, at ':' before a port, at ';' before parameters, at ',' before
         * another value, or at '('.
         */
        private static final char[] HOST_END_DELIMITERS={' ','\t',':',';',',','('};
        /**
         * The port ends at the same characters as the host, except ':', which has already been
         * used.
         */
        private static final char[] PORT_END_DELIMITERS={' ','\t',';',',','('};

        public String getProtocolVersion()
                {return(protocolVersion);};
        public String getTransport()
                {return(transport);};
        public String getHost()
                {return(host);};

        /**
         * Any port at or below zero counts as unset. For example, transport "tls" with port -1
         * gives 5061, because the TLS check ignores case.
         */
        public int getPort()
                {return((port>0) ? port : getDefaultPort());};
        /**
         * True when no port is set or when the set port equals the transport's default. For
         * example, UDP with port 5060 is true and UDP with 5070 is false.
         */
        public boolean isDefaultPort()
                {return((port<=0) || (port==getDefaultPort()));};
        /**
         * Only TLS, in any letter case, maps to 5061. Every other transport, including null, maps
         * to 5060.
         */
        public int getDefaultPort()
                {
                if ("TLS".equalsIgnoreCase(transport))
                        return(5061);
                else    
                        return(5060);
                };
        public String getBranch()
                {return(getParameter("branch"));}
        public String getMAddr()
                {return(getParameter("maddr"));}
        public String getReceived()
                {return(getParameter("received"));}
        /**
         * True only when rport is present with a null or empty value. setRPort() with no argument
         * stores exactly this form.
         */
        public boolean hasRPortWithoutValue()
                {
                if (! hasParameter("rport")) return(false);
                String value=getParameter("rport");
                if ((value==null)||(value.length()==0)) return(true);
                return(false);
                };
        /**
         * Gives -1 when rport is absent, has no value, or is not an integer. Parse failures are
         * swallowed.
         */
        public int getRPort()
                {
                String value=getParameter("rport");
                if ((value==null)||(value.length()==0)) return(-1);
                int result=-1;
                try     {
                        result=Integer.parseInt(value);
                        }
                catch (Throwable ignored)
                        {};
                return(result);
                };
        /**
         * Gives -1 when ttl is absent or cannot be parsed. An empty value also ends at -1, because
         * parseInt throws on it.
         */
        public int getTTL()
                {
                String value=getParameter("ttl");
                if (value==null) return(-1);
                int result=-1;
                try     {
                        result=Integer.parseInt(value);
                        }
                catch (Throwable ignored)
                        {};
                return(result);
                };
                
        /**
         * Uses the same "greater than zero" rule as getPort, so port 0 reads as no port.
         */
        public boolean hasPort()
                {return(port>0);};
        public boolean hasBranch()
                {return(hasParameter("branch"));};
        public boolean hasMAddr()
                {return(hasParameter("maddr"));};
        public boolean hasReceived()
                {return(hasParameter("received"));};
        public boolean hasRPort()
                {return(hasParameter("rport"));};
        public boolean hasTTL()
                {return(hasParameter("ttl"));};

        public void setProtocolVersion(String protocolVersion) throws SipException
                {
                change();
                this.protocolVersion=protocolVersion;
                }
        public void setTransport(String transport) throws SipException
                {
                change();
                this.transport=transport;
                }
        public void setHost(String host) throws SipException
                {
                change();
                this.host=host;
                }
        public void setPort(int port) throws SipException
                {
                change();
                this.port=port;
                }
        public void setBranch(String value) throws SipException
                {setParameter("branch",value);}
        public void setMAddr(String value) throws SipException
                {setParameter("maddr",value);}
        public void setReceived(String value) throws SipException
                {setParameter("received",value);}
        public void setRPort(int value) throws SipException
                {setParameter("rport",Integer.toString(value));}
        /**
         * Stores rport with a null value, which hasRPortWithoutValue reports as true and getRPort
         * reports as -1.
         */
        public void setRPort() throws SipException
                {setParameter("rport",null);}
        public void setTTL(int value) throws SipException
                {setParameter("ttl",Integer.toString(value));}

        /**
         * Sets -1, the value that getPort, generateBody and equals all treat as no port.
         */
        public void removePort() throws SipException
                {
                change();
                port=-1;
                };
        public void removeBranch() throws SipException
                {removeParameter("branch");}
        public void removeMAddr() throws SipException
                {removeParameter("maddr");}
        public void removeReceived() throws SipException
                {removeParameter("received");}
        public void removeTTL() throws SipException
                {removeParameter("ttl");}

        public boolean equals(Object other)
                {
                if (! (other instanceof Via)) return(false);
                Via otherVia=(Via)other;
                if (! protocolVersion.equals(otherVia.protocolVersion)) return(false);
                if (! transport.equals(otherVia.transport)) return(false);
                if (host!=null ? (!host.equals(otherVia.host)) : (otherVia.host!=null)) return(false);
                // -1 is taken as 5060 whatever the transport, so "UDP host" equals "UDP
                // host:5060". Host, version and transport are compared case-sensitively.
                int p1=(port!=-1) ? port : 5060;
                int p2=(otherVia.port!=-1) ? otherVia.port : 5060;
                if (p1!=p2) return(false);
                if (! areParametersEquals(otherVia)) return(false);
                return(true);
                };
        public int hashCode()
                {
                int result=super.hashCode();
                result=29*result+protocolVersion.hashCode();
                result=29*result+transport.hashCode();
                result=29*result+((host!=null) ? host.hashCode() : 0);
                // The port is hashed with -1 taken as 5060, as in equals, so equal Vias hash alike.
                result=29*result+((port!=-1) ? port : 5060);
                return(result);
                };

        public static Via parse(SipHeader sh) throws SipException
                {return parse(new ParseState(sh.getBody()));};
        public static Via parse(String text) throws SipException
                {return(parse(new ParseState(text)));};
        public static Via parse(ParseState state) throws SipException
                {return(parse(new Via(),state));};

        /** Parse via header. */
        public static Via parse(Via via,ParseState state) throws SipException
                {
                // Accepts the full name "Via" or the compact "v". An empty body returns null.
                state.skipHeader("Via","v");
                if (state.isEOL()) return(null);
        
                // SIP
                int n=state.indexOfIgnoreCase("SIP");
                // "SIP" is searched for anywhere after the current position, ignoring case, and
                // the position then moves past its three letters.
                if (n==-1) throw new SipException("Bad Via: expected 'SIP', not:"+state);
                n+=3; state.pos=n; state.skipSpaces();
                // SIP/
                n=state.indexOf('/');
                if (n==-1) throw new SipException("Bad Via: search 1st slash after SIP, "+state);
                // Spaces are skipped after each part, so "SIP / 2.0 / UDP host" parses the same as
                // "SIP/2.0/UDP host".
                n++; state.pos=n; state.skipSpaces();
                // SIP/2.0/
                n=state.indexOf('/');
                if (n==-1) throw new SipException("Bad Via: search 2nd slash after SIP, "+state);
               	// The version is the text between the two slashes, trimmed.
               	via.protocolVersion=state.substring(state.pos,n).trim();
                n++; state.pos=n; state.skipSpaces();
                // SIP/2.0/XXX_
                n=state.indexFirstOf(SPACE_TAB);
                // The transport must be followed by a space or tab. A body that stops right after
                // the transport is rejected.
                if (n==-1) throw new SipException("BAD Via: after 'SIP/2.0/XXX must be space or tab, "+state);
                via.transport=state.substring(state.pos,n).trim();
                n++; state.pos=n; state.skipSpaces();

                // read host. ipv6 aka ]
                n=state.isChar('[') ? state.indexOf(']') : -1;
                // With '[' and a matching ']', n moves past the bracket, so the host keeps both
                // brackets, for example "[::1]" from "[::1]:5060". Without a closing bracket, the
                // ordinary delimiter search is used instead.
                if (n!=-1)
                	// we find ], so ipv6 and host ends after this
                	n++;
                else  
                	{
                	// we not find ipv6, so host until : or other end delimiter
                	n=state.indexFirstOf(HOST_END_DELIMITERS);
                	// A delimiter at the current position means an empty host, as in "SIP/2.0/UDP
                	// :5060", which is rejected.
                	if (n==state.pos) throw new SipException("Bad Via: can't get host, "+state);
                	};
                // Only the delimiter search can return -1 here. The host is then the whole
                // remainder, and the position moves to the end.
                if (n==-1)
                        {
                        via.host=state.substring(state.pos);
                        state.pos=state.length();
                        }
                else    {
                        via.host=state.substring(state.pos,n);
                        state.pos=n;
                        };
                        
                // maybe ':' and port
                if (state.isChar(':'))
                        {
                        // The colon is consumed. A colon at the very end leaves port at -1.
                        state.pos++;
                        if (!state.isEOL())
                                {
                                n=state.indexFirstOf(PORT_END_DELIMITERS);
                                String s=null;
                                if (n==-1)
                                        {s=state.substring(state.pos);state.pos=state.length();}
                                else    {s=state.substring(state.pos,n);state.pos=n;};
                                try     {
                                        // For "host:5070;branch=x" the port is 5070 and the
                                        // position is left on ';' for parameter parsing.
                                        via.port=Integer.parseInt(s);
                                        }
                                catch (NumberFormatException e)
                                        {throw new SipException("Bad Via: wrong port format "+s);}
                                };
                        };
                        
                // Parameters are read from the current position, which is on a delimiter or at the
                // end.
                via.parseParameters(state,false);
                via.lock();
                return(via);
                };

        public String generateBody()
                {
                StringBuilder buffer = new StringBuilder();
                buffer.append("SIP/");
                buffer.append(protocolVersion);
                buffer.append('/');
                buffer.append(transport);
                buffer.append(' ');
                buffer.append(host);
                // Only -1 suppresses the port, so a port of 0 would still be written as ":0".
                if (port!=-1)
                        {buffer.append(':');buffer.append(port);}
                writeParameters(buffer);
                // trim removes any leading or trailing whitespace from the assembled text.
                return(buffer.toString().trim());
                };
        };
