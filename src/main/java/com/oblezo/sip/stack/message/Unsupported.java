/*
 * Holds one option tag taken from an Unsupported header. Parsing skips the header name and spaces
 * and returns null when nothing is left. Otherwise it takes the text up to the first space, tab or
 * comma as the tag. It leaves the parse position at that delimiter after skipping spaces, so a
 * comma is not consumed. generateBody writes the tag alone, and setOptionTag calls change() before
 * writing.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** структура заголовка Unsupported. */
public class Unsupported extends SipHeader
        {
        /** Имя unsupported опции. */
        String optionTag;

        /** Constructor. (always unlock) */
        public Unsupported()
                {super("Unsupported");};

        /**
         * Constructor. Parse formated headers.
         * @throws NullPointerException 
         * @throws SipException 
         */
        public Unsupported(String text) throws SipException
                {
                super("Unsupported");
                parse(this,new ParseState(text));
                // readOnly is cleared after parse, so a header made from text can be edited,
                // unlike the result of the static parse.
                readOnly=false;
                };

        /**
         * Characters that end an option tag. The comma lets a body such as "100rel, timer" yield
         * just the first tag.
         */
        static final char[] SPACE_TAB_COMA={' ','\t',','};

        public String getOptionTag()
                {return(optionTag);};
        public void setOptionTag(String optionTag) throws SipException
                {
                change();
                this.optionTag=optionTag;
                };

        public static Unsupported parse(SipHeader sh) throws SipException
                {return parse(new ParseState(sh.getBody()));};
        public static Unsupported parse(String text) throws SipException
                {return(parse(new ParseState(text)));};
        public static Unsupported parse(ParseState state) throws SipException
                {return(parse(new Unsupported(),state));};
        public static Unsupported parse(Unsupported unsupported,ParseState state) throws SipException
                {
                state.skipHeader("Unsupported");
                state.skipSpaces();
                // An empty body gives null rather than a header with no tag.
                if (state.isEOL()) return(null);
                int end=state.indexFirstOf(SPACE_TAB_COMA);
                if (end==-1)
                        {
                        unsupported.optionTag=state.substring(state.pos);
                        // With no delimiter the rest of the text is the tag, and the position
                        // moves to the end.
                        state.pos=state.length();
                        }
                else    {
                        unsupported.optionTag=state.substring(state.pos,end);
                        // The position stays on the delimiter. For "100rel, timer" the tag is
                        // "100rel", and after the space skip the state still rests on the comma.
                        state.pos=end;
                        };
                state.skipSpaces();
                unsupported.lock();
                return(unsupported);
                }

        public String generateBody()
                {return(optionTag);};
        public boolean equals(Object o)
                {
                if (! (o instanceof Unsupported)) return(false);
                Unsupported unsupported=(Unsupported)o;
                // Tags are compared with String.equals, so the comparison is case-sensitive.
                return optionTag.equals(unsupported.optionTag);
                };
        public int hashCode()
                {return(optionTag!=null ? optionTag.hashCode() : 0);};
        };
