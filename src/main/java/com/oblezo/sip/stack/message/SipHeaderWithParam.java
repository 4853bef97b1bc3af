/*
 * Stores, compares, parses and writes the ;name=value parameters that follow a SIP header value,
 * as the base for headers such as addresses and Session-Expires. The map stays null until a
 * parameter is added, so readers check for null and ensureParametersNotNull creates a TreeMap on
 * first write. Public setters call change() first, while setParameterWithoutCheck skips it for
 * headers still being built. Subclasses parse their own value, call parseParameters on the same
 * ParseState, and call writeParameters after writing their value in generateBody.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.Map;
import java.util.TreeMap;

public class SipHeaderWithParam extends SipHeader {

    /**
     * Stored in place of null values; writeParameters writes a parameter with an empty value as a
     * bare name, e.g. ;lr.
     */
    private static final String emptyString = "";

    /**
     * Null means no parameters. When this class creates the map it is a TreeMap, so the parameters
     * it writes come out sorted by name.
     */
    protected Map<String, String> parameters;

    protected SipHeaderWithParam(String name){
        super(name);
    }
    
    @Override
    public Object clone() {
        // Replaces the map with a separate TreeMap copy so that later changes to the clone's
        // parameters don't reach this header's map.
        SipHeaderWithParam sipHeaderWithParam = (SipHeaderWithParam) super.clone();
        sipHeaderWithParam.parameters = getParametersClone();
        return sipHeaderWithParam;
    }

    private void ensureParametersNotNull() {
        if (parameters == null) {
            parameters = new TreeMap<String, String>();
        }
    }


    /**
     * Uses only the parameters; subclasses such as SessionExpires mix their own value into this
     * result.
     */
    public int hashCode() {
        return (parameters != null) ? parameters.hashCode() : 0;
    }
    
    public String getParameter(String name) {
        return parameters != null ? parameters.get(name) : null;
    }

    public String getParameterWithoutQuotes(String name) {
        String value = getParameter(name);
        // Strips one pair of surrounding double quotes, e.g. "text/plain" becomes text/plain; a
        // value without both quotes is returned as stored.
        if (value != null && value.startsWith("\"") && value.endsWith("\""))
            value = value.substring(1, value.length() - 1);
        return value;
    }


    public boolean hasParameter(String name) {
        return (parameters != null) ? parameters.containsKey(name) : false;
    }

    public final void setParameter(String name, String value)throws SipException {
        // change() runs before the map is touched, so if it throws, nothing is created or
        // overwritten. A null value is stored as the empty string and later written as just ;name.
        change();
        ensureParametersNotNull();
        if(value==null) value = emptyString;
        parameters.put(name, value);
    }

   
    /**
     * Skips change(), so it works before the header is locked, as the SessionExpires constructors
     * use it before lock(); a null value is stored as is.
     */
    protected void setParameterWithoutCheck(String name, String value) {
        ensureParametersNotNull();
        parameters.put(name, value);
    }
    
    public void removeParameter(String name) throws SipException {
        change();
        if (parameters != null) parameters.remove(name); 
    }

    public void removeAllParameters() throws SipException {
        change();
        // Drops the map rather than clearing it, so getParameters then returns null and this
        // header compares equal only to headers whose map is also null, not to one with an empty
        // map.
        this.parameters=null;
    }
    
    public void addParameters(Map<String, String> paramMap) throws SipException{
        change();
        // change() has already run, so even a null or empty map needs a writable header; existing
        // names are overwritten and null values become the empty string.
        if(paramMap==null || paramMap.isEmpty()) return;
        ensureParametersNotNull();
        for (Map.Entry<String, String> stringStringEntry : paramMap.entrySet()) {
            String s_prop = stringStringEntry.getKey();
            String s_val = stringStringEntry.getValue();
            if (s_val == null) s_val = emptyString;
            parameters.put(s_prop, s_val);
        }
    }
    
    public Map<String, String> getParameters() {
        // Returns the live map, not a copy, so edits made through it don't go through change();
        // may be null.
        return parameters;
    }

    public Map<String, String> getParametersClone() {
        // copy into a new TreeMap so that parameters held in any Map implementation can be cloned
        return (parameters != null) ? new TreeMap<String, String>(parameters) : null;
    }

    protected boolean areParametersEquals(SipHeaderWithParam other) {
        return areParametersEquals(this.parameters, other.parameters);
    }
    
    /**
     * A null map equals only a null map, so null and an empty map differ. Entries match by key,
     * and a null value matches only a present key with a null value, e.g. {lr=null} equals
     * {lr=null} but not {lr=""}.
     */
    static boolean areParametersEquals(Map<String, String> parameters1, Map<String, String> parameters2) {
        if (parameters1 == null) return parameters2 == null ? true : false;
        if (parameters2 == null) return false;
        if (parameters1.size() != parameters2.size()) return false;
        for (Map.Entry<String, String> entry : parameters1.entrySet()) {
            String name = entry.getKey();
            String value1 = entry.getValue();
            if (value1 != null) {
                String value2 = parameters2.get(name);
                if (!value1.equals(value2)) return false;
            } else if (parameters2.containsKey(name)) {
                String value2 = parameters2.get(name);
                if (value2 != null) return false;
            } else {
                return false;
            }
        }
        return true;
    }
    /**
     * 
     * @param ps parse state positioned at the parameters
     * @param stripQuoter - if true strips the quotes from parameters values, for example: pref="text/plain" stored as pref=text/plain in the map
     * @throws SipException
     */
    protected void parseParameters(ParseState ps, boolean stripQuoter) throws SipException {
        // Each pass reads one ;name[=value] pair and stops at the first character that isn't ';',
        // leaving ps there for the caller. For ;Transport=UDP;LR the map gets transport=UDP and lr
        // with an empty value: names are lowercased, values keep their case, and a repeated name
        // keeps its last value.
        while (ps.isNotEOL()) {
            ps.skipSpaces();
            if (ps.isChar(';')) {
                ensureParametersNotNull();
                ps.pos++;
                ps.skipSpaces();
                String name;
                String value = emptyString;
                int indexOfEquals=ps.indexFirstOf(PARAMETER_DELIMITERS);
                // A delimiter right at the current position means an empty name, as in ;=x, which
                // is rejected.
                if (indexOfEquals == ps.pos) {
                    throw new SipException("bad parameter name:"+ps.toDebugString());                
                }else if (indexOfEquals!=-1){
                    name=ps.substring(ps.pos,indexOfEquals);
                }else{
                    name=ps.substring(ps.pos);
                }
                ps.pos=(indexOfEquals!=-1)?indexOfEquals:ps.length();
                ps.skipSpaces();
                if (ps.isChar('=')) {
                    ps.pos++;
                    ps.skipSpaces();
                    int indexOfDelimiters;
                    // A quoted value runs to the next double quote and keeps both quotes, so
                    // delimiters inside it don't end the value; an unclosed quote throws.
                    if (ps.isChar('"')) {
                        indexOfDelimiters = ps.indexOf('"', ps.pos + 1);
                        if (indexOfDelimiters == -1) {
                            throw new SipException("Can't find close '\"' :"+ps.toDebugString());
                        }
                        indexOfDelimiters++;   
                        value=ps.substring(ps.pos,indexOfDelimiters);
                        ps.pos=indexOfDelimiters;
                    } else {
                        indexOfDelimiters = ps.indexFirstOf(DELIMITERS);
                        value=(indexOfDelimiters!=-1)?ps.substring(ps.pos,indexOfDelimiters):ps.substring(ps.pos);
                        ps.pos=(indexOfDelimiters!=-1)?indexOfDelimiters:ps.length();
                    }
                }
                // The length check keeps a value that is a single quote character from being cut
                // into an invalid range.
                if (stripQuoter && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1){
                    value=value.substring(1,value.length()-1);
                }    
                parameters.put(name.toLowerCase(),value);
            } else {
                break;
            }
        }
    }
    
    /**
     * Reads comma-separated name=value pairs, e.g. realm="x", nonce="y", into outParams. It stops
     * when no comma follows a value, or when the next word is digest, basic or pgp; then ps is
     * rewound to that word so the caller can read the next scheme from there. A name not followed
     * by '=' throws.
     */
    public static void parseAuthenticationParameters(Map<String, String> outParams, ParseState ps) throws SipException {
        while (ps.pos < ps.length()) {
            ps.skipSpaces();
            // Read the parameter name up to a space or '='
            int start = ps.pos;
            int len = 0;
            while (start + len < ps.length()) {
                char c = ps.curChar();
                if (c == ' ' || c == '\t' || c == '=')
                    break;
                ++len;
                ++ps.pos;
            }
            String name = ps.substring(start, ps.pos);
            if (name.equalsIgnoreCase("digest") || name.equalsIgnoreCase("basic") || name.equalsIgnoreCase("pgp")) {
                ps.pos = start;
                break;
            }
            ps.skipSpaces();
            if (ps.indexOf('=') != ps.pos) {
                throw new SipException("No '=' after " + name + ":" + ps.toString());
            }
            ps.pos++;
            ps.skipSpaces();
            String value;
            if (ps.curChar() == '\"') {
                value = ps.readString();
            } else
                value = ps.readToken();
            // Names are lowercased for lookup; a repeated name overwrites the earlier value.
            outParams.put(name.toLowerCase(), value);
            ps.skipSpaces();
            if (!ps.skipChar(','))
                break;
        }
    }

    /**
     * Writes each entry as ;name=value, or as ;name when the value is null or empty, in the map's
     * iteration order; nothing is written when the map is null.
     */
    protected void writeParameters(StringBuilder buffer) {
        if (parameters == null) return;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            buffer.append(';');
            buffer.append(name);
            if (value != null && value.length() > 0) {
                buffer.append('=');
                buffer.append(value);
            }
        }
    }

}
