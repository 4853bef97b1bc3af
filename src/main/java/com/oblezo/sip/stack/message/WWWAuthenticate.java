/*
 * Wraps an authentication Challenge as a WWW-Authenticate header. Body generation, equality,
 * hashing and cloning are all handed to the challenge. parse skips the header name only when no
 * scheme is passed. This lets one ParseState be read repeatedly for comma-separated challenges,
 * with each call given the previous scheme. convert turns a stored header value into
 * WWWAuthenticate objects. The value may be a single WWWAuthenticate, a raw SipHeader or an
 * ArrayList of these, and convert produces a list when one body holds several challenges.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.auth.Challenge;

/**
 * WWW-Authenticate
 */
public class WWWAuthenticate extends SipHeader
        {
        /** Authentication scheme. */
        Challenge challenge;

        /** Constructor. (always unlock) */
        public WWWAuthenticate()
                {
                super("WWW-Authenticate");
                };

        /** Constructor. */
        public WWWAuthenticate(Challenge challenge)
                {
                super("WWW-Authenticate");
                // The challenge is stored as given, and this constructor does not lock.
                this.challenge=challenge;
                };

        /**
         * Constructor. Parse formated headers.
         * @throws NullPointerException 
         * @throws SipException 
         */
        public WWWAuthenticate(String text) throws SipException
                {
                super("WWW-Authenticate");
                // A null scheme makes parse skip the header name first.
                parse(this,new ParseState(text),null);
                readOnly=false;
                };

        public Challenge getChallenge()
                {return challenge;};
        public void setChallenge(Challenge challenge)
                {this.challenge=challenge;};
        /**
         * Hands off to the challenge, so a challenge must already be set.
         */
        public String getScheme()
                {return challenge.getScheme();}

        /** Parse WWWAuthenticate. */
        public static WWWAuthenticate parse(ParseState state,String scheme) throws SipException
                {
                return(parse(new WWWAuthenticate(),state,scheme));
                };

        public static WWWAuthenticate parse(WWWAuthenticate wwwauthenticate,ParseState state,String scheme) throws SipException
                {
                state.skipSpaces();
                // Returns null once nothing is left. The loops in convert rely on this to stop.
                if (state.isEOL()) return(null);
                // The header name is skipped only on the first read. Later reads pass the previous
                // scheme and start right after a comma.
                if (scheme==null) state.skipHeader("WWW-Authenticate");
                // The parsed header is returned without a lock() call.
                wwwauthenticate.challenge=Challenge.parse(state,scheme);
                return wwwauthenticate;
                }

                public String generateBody()
                        {return(challenge.generateBody());};
                public boolean equals(Object obj)
                        {
                        if ((obj==null)||(!(obj instanceof WWWAuthenticate))) return(false);
                        WWWAuthenticate wwwauthenticate=(WWWAuthenticate)obj;
                        return challenge.equals(wwwauthenticate.challenge);
                        };

        public int hashCode()
                {return(challenge!=null ? challenge.hashCode() : 0);};
        public Object clone()
                {
                WWWAuthenticate wwwauthenticate=(WWWAuthenticate)super.clone();
                // The challenge is cloned so the copy does not share it with the original.
                wwwauthenticate.challenge=(Challenge)challenge.clone();
                return (wwwauthenticate);
                };

        /** 
         * Преобразует obj в WWWAuthenticate или в список WWWAuthenticate, в зависимости от количества типов
         * аутентификации.
         * Если на входе уже целевое значение return(obj).
         * @throws NullPointerException 
         * @throws SipException 
         */
        static Object convert(Object obj) throws SipException
                {
                // null passes through unchanged.
                if (obj==null) return(null);
                if (obj instanceof WWWAuthenticate)
                        {
                        return(obj);
                        }
                else    
                if (obj instanceof SipHeader)
                        {
                        // A raw header's body is parsed again, one challenge per comma-separated
                        // segment.
                        ParseState parser=new ParseState(((SipHeader)obj).getBody());
                        String scheme=null; 
                        Object result=null;
                        // Each pass reads one challenge and continues only while a comma follows.
                        // One challenge is returned as a single object. A second turns the result
                        // into an ArrayList holding both, and later ones are appended, so three
                        // challenges give a list of three.
                        do      {
                                WWWAuthenticate auth=WWWAuthenticate.parse(parser,scheme);
                                if (auth==null) break;
                                // The scheme just read is passed to the next parse call.
                                scheme=auth.getScheme();
                                if (result==null)
                                	{
                                        result=auth;
                                	}
                                else    {
                                        if (result instanceof java.util.ArrayList<?>)
                                                {
                                                @SuppressWarnings("unchecked")
												java.util.ArrayList<Object> array=(java.util.ArrayList<Object>)result;
                                                array.add(auth);
                                                }
                                        else    {
                                                java.util.ArrayList<Object> array=new java.util.ArrayList<Object>();
                                                array.add(result);
                                                array.add(auth);
                                                result=array;
                                                };
                                        };
                                }
                        while (parser.skipChar(','));
                        // The result is null for an empty body, one WWWAuthenticate for a single
                        // challenge, or an ArrayList for several.
                        return(result);
                        }
                else    {
                        // Any other non-null input is taken to be an ArrayList of headers. It is
                        // rewritten in place and returned.
                        @SuppressWarnings("unchecked")
						java.util.ArrayList<Object> array=(java.util.ArrayList<Object>)obj;
                        int i;
                        
                        for (i=0;i<array.size();i++)
                                {
                                Object item=array.get(i);
                                // Items that are already WWWAuthenticate are left as they are.
                                if (! (item instanceof WWWAuthenticate))
                                        {
                                        ParseState parser=new ParseState(((SipHeader)item).getBody());
                                        // обработать первую
                                        WWWAuthenticate auth=parse(parser,null);
                                        // An item with an empty body is removed, and i is
                                        // decremented so that the item shifted into slot i is not
                                        // skipped.
                                        if (auth==null) {array.remove(i--); continue;}
                                        String scheme=auth.getScheme();
                                        // The raw header is replaced in place by its first
                                        // challenge.
                                        array.set(i,auth);
                                        // далее проверить наличие ',', как будто это несколько заголовков
                                        while (parser.skipChar(','))
                                                {
                                                // если далее встречается ',', то далее ждем данные
                                                auth=WWWAuthenticate.parse(parser,scheme);
                                                if (auth==null)	break;
                                                scheme=auth.getScheme();
                                                // Later challenges are inserted right after it, and
                                                // i advances past each one. For example, [raw "x,
                                                // y", B] becomes [x, y, B].
                                                i++;
                                                // добавим в список второй и последующие
                                                array.add(i,auth);
                                                };
                                        };
                                };
                        // The same list object is returned after being changed in place.
                        return(obj);
                        }
                };
        };
