/*
 * Holds a Timestamp header as a float time and an optional delay, where -1 marks a value as not
 * set. Parsing splits the body at the first space or tab, reading the time before it and the delay
 * from the rest, and it rejects negative numbers. generateBody writes the same shape back and
 * leaves out the delay while it is negative. Setters call the inherited change() before each
 * write, and any SipException they declare comes from that call. The static parse ends with
 * lock().
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * структура заголовка Timestamp
 */
public class TimeStamp extends SipHeader
        {
        /** -1, если не задано. */
        float time = -1;
        /** -1, если не задано. */
        float delay = -1;

        /**
         * Constructor.
         * (всегда SipHeader unlock)
         */
        public TimeStamp()
                {
                // Both values stay at -1 here, so this instance is the empty target that
                // parse(ParseState) fills.
                super("Timestamp");
                };

        /**
         * Constructor.
         * (всегда SipHeader lock)
         */
        public TimeStamp(float time)
                {
                super("Timestamp");
                this.time=time;
                // The header is locked only after time is assigned, so the constructor itself
                // never goes through change().
                lock();
                };

        /**
         * Constructor.
         * (всегда SipHeader lock)
         */
        public TimeStamp(float time,float delay)
                {
                super("Timestamp");
                this.time=time;
                this.delay=delay;
                lock();
                };

        /**
         * Constructor. Parse formated headers.
         * @throws NullPointerException 
         * @throws SipException 
         */
        public TimeStamp(String text) throws SipException
                {
                super("Timestamp");
                // parse fills this same instance and ends with lock(). readOnly is then cleared,
                // so a header built from text stays editable, while one returned by the static
                // parse keeps the state that lock() left.
                parse(this,new ParseState(text));
                readOnly=false;
                };

        /**
         * Only a space or a tab separates time from delay. A comma is not treated as a delimiter
         * here.
         */
        static final char[] SPACE_TAB={' ','\t'};

        public float getDelay()
                {return(delay);};
        /**
         * A delay counts as present only when it is non-negative. The default, removeDelay and any
         * negative value passed to setDelay all make this false.
         */
        public boolean hasDelay()
                {return(delay>=0);};
                
        public void setTimeStamp(float t) throws SipException
                {
                change();
                time=t;
                };
        public void setDelay(float d) throws SipException
                {
                change();
                delay=d;
                };
        public void removeDelay() throws SipException
                {
                change();
                delay=-1;
                };
                
        public float getTimeStamp()
                {return(time);};
                
        public static TimeStamp parse(String text) throws SipException
                {
                return(parse(new ParseState(text)));
                };
        public static TimeStamp parse(ParseState state) throws SipException
                {return(parse(new TimeStamp(),state));};
        public static TimeStamp parse(TimeStamp stamp,ParseState state) throws SipException
                {
                state.skipHeader("Timestamp");
                state.skipSpaces();
                // n is used as an end index for substring, so it is a position in the same string
                // as state.pos. It is -1 when the body holds only a time.
                int n=state.indexFirstOf(SPACE_TAB);
                String s;
                if (n==-1)
                        s=state.substring(state.pos);                        
                else    
                        s=state.substring(state.pos,n);
                try     {
                        stamp.time=Float.parseFloat(s);
                        // A negative time is turned into a NumberFormatException so that the
                        // single catch reports it the same way as unparsable text. For example,
                        // "-1" is rejected.
                        if (stamp.time<0) throw new NumberFormatException();
                        }
                catch (NumberFormatException e)
                        {throw new SipException("wrong time '"+s+"' in timestamp:"+state);};
                
                if (n!=-1)
                        {
                        // One delimiter character is skipped, and everything after it is the
                        // delay. Float.parseFloat ignores leading and trailing whitespace, so
                        // "12.5  0.3" still gives delay 0.3.
                        state.pos=n+1;
                        try     {
                                stamp.delay=Float.parseFloat(state.substring(state.pos));
                                if (stamp.delay<0) throw new NumberFormatException();
                                }
                        catch (NumberFormatException e)
                                {throw(new SipException("wring delay in timestamp: "+state.toDebugString()));};
                        };
                stamp.lock();
                return(stamp);
                };
        /**
         * With time 12.5 and delay -1 the body is "12.5". With delay 0.3 it is "12.5 0.3".
         */
        public String generateBody()
                {return(Float.toString(time)+(delay<0 ? "" : " "+Float.toString(delay)));};
                
        public boolean equals(Object obj)
                {
                if (! (obj instanceof TimeStamp)) return(false);
                TimeStamp stamp=(TimeStamp)obj;
                // Both values must match exactly as floats. Two headers with no delay are equal
                // when their times match, because both delays are -1.
                return((time==stamp.time)&&(delay==stamp.delay));
                };        
        /**
         * Combines the raw bit patterns of both floats, so headers that equals accepts hash alike
         * for ordinary values.
         */
        public int hashCode()
                {return(29*Float.floatToIntBits(time)+Float.floatToIntBits(delay));};
        };
