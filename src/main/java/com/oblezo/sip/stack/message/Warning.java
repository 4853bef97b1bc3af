/*
 * Holds a Warning header as a numeric code, an agent token and quoted text. Parsing reads the code
 * up to the first space or tab and requires it to be in 0..999. It then reads the agent up to the
 * next space or tab, and the text between a leading quote and the first later quote that has no
 * backslash before it. The text is kept without its outer quotes, and any backslashes stay in it.
 * generateBody writes "code agent \"text\"" back without adding escapes. Setters call change(),
 * while the three-argument constructor and parse lock.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** структура заголовка Warning */
public class Warning extends SipHeader
        {
        /** код ошибки. */
        int code=-1;
        
        /** агент, по ошибке. */
        String agent;
        
        /** представление ошибки. */
        String text;

        /** Constructor. (by default header unlock) */
        public Warning()
                {super("Warning");};

        /** Constructor. (header always lock) */
        public Warning(int code,String agent,String text)
                {
                super("Warning");
                this.code=code;this.agent=agent;this.text=text;
                // Locked once all three values are set.
                lock();
                };

        /**
         * Constructor. Parse formated headers.
         * @throws NullPointerException 
         * @throws SipException 
         */
        public Warning(String text) throws SipException
                {
                super("Warning");
                parse(this,new ParseState(text));
                // readOnly is cleared after parse, so a Warning built from text can be edited.
                readOnly=false;
                };

        static final char[] SPACE_TAB={' ','\t'};

        public int getCode()
                {return(code);};
        public String getAgent()
                {return(agent);};
        public String getText()
                {return(text);};
                
        public void setCode(int code) throws SipException
                {
                change();
                this.code=code;
                };
        public void setAgent(String agent) throws SipException
                {
                change();
                this.agent=agent;
                };
        public void setText(String text) throws SipException
                {
                change();
                this.text=text;
                };
                
        public static Warning parse(String text) throws SipException
                {return(parse(new ParseState(text)));};
        public static Warning parse(ParseState state) throws SipException
                {return(parse(new Warning(),state));};
        public static Warning parse(Warning w,ParseState state) throws SipException
                {
                state.skipHeader("Warning");
                state.skipSpaces();
                if (state.isEOL()) return(null);
                
                // A code with nothing after it is rejected, because whitespace must follow the
                // code.
                int n=state.indexFirstOf(SPACE_TAB);
                if (n==-1) throw new SipException("'Warning' can't find space after digit code, "+state.toDebugString());
                String s=state.substring(state.pos,n).trim();
                state.pos=n+1;
                try     {
                        w.code=Integer.parseInt(s);
                        }
                catch (NumberFormatException e)
                        {throw new SipException("'warning' expected number, "+state.toDebugString());};
                // Codes outside 0..999 are rejected. For example, "1000" parses as a number but
                // fails here.
                if ((w.code<0)||(w.code>999))
                        throw new SipException("warning code must be in range 0..999, not: "+w.code);

                // Going back to the delimiter and skipping spaces moves past all whitespace
                // between the code and the agent, not just one character.
                state.pos=n; state.skipSpaces();
                n=state.indexFirstOf(SPACE_TAB);
                // The agent must also be followed by whitespace, so a body ending after the agent
                // is rejected.
                if (n==-1) throw new SipException("'warning' no SP after code,"+state.toDebugString());
                w.agent=state.substring(state.pos,n);
                state.pos=n+1;
                state.skipSpaces();

                // The text must start with a quote right after the whitespace that follows the
                // agent.
                if (! state.isChar('"'))
                        throw new SipException("'warning' can't find the first \", "+state.toDebugString());
                // text starts after the opening quote; escaped quotes are skipped
                int start=state.pos;
                int from=state.pos+1;
                while (true)
                        {
                        n=state.indexOf('"',from);
                        if (n==-1)
                                throw new SipException("'warning' can't find the second \", "+state.toDebugString());
                        // A quote preceded by a backslash is treated as part of the text. For the
                        // quoted text say \"hi\" followed by a closing quote, the loop passes both
                        // escaped quotes and stops at the last one.
                        if (state.charAt(n-1)!='\\')
                                        {
                                        // The stored text leaves out the outer quotes but keeps
                                        // backslashes, so the example above is stored as say
                                        // \"hi\".
                                        w.text=state.substring(start+1,n);
                                        state.pos=n+1; state.skipSpaces();
                                        w.lock();
                                        return(w);
                                        };
                        from=n+1;
                        }
                };
                                        
        public String generateBody()
                {return(Integer.toString(code)+" "+agent+" \""+text+"\"");};
        public boolean equals(Object obj)
                {
                if (! (obj instanceof Warning)) return(false);
                Warning w=(Warning)obj;
                // All three values must match exactly, and string comparison is case-sensitive.
                return((code==w.code)&&agent.equals(w.agent)&&text.equals(w.text));
                };
        /**
         * Combines the code with the agent and text hashes, using 0 for a null string.
         */
        public int hashCode()
                {return(29*(code*29+(agent!=null ? agent.hashCode() : 0))+(text!=null ? text.hashCode() : 0));};
        };
