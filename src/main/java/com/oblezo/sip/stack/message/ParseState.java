package com.oblezo.sip.stack.message;

/**
 * Holds the sip string on which to do the stream parsing with methods like
 * indexOf, length and charAt. pos is the current parse index (0,1,2..).
 */
public class ParseState {

    private String data;   //string on which the parser operations happen
    /**
     * Fixed at construction because data never changes.
     */
    public int length;   //length of data
    /**
     * Callers read and move this directly, for example to leave it on a delimiter.
     */
    public int pos;	     //index of parser on the data (0,1,2..)

    /**
     * constructor
     */
    public ParseState(String str) {
        this.data = str;
        this.length = str.length();
        this.pos = 0;
    }

    /**
     * returns true if position is not end of line
     */
    public boolean isNotEOL() {
        return pos < length;
    }

    /**
     * returns true if position is end of line
     */
    public boolean isEOL() {
        return pos >= length;
    }

    /**
     * returns the length of the data
     */
    public int length() {
        return length;
    }

    /**
     * returns the character at parse pos
     */
    public char curChar() {
        // Callers check isNotEOL first. At the end of data, charAt throws
        // StringIndexOutOfBoundsException.
        return data.charAt(pos);
    }

    /**
     * returns the character at given index
     */
    public char charAt(int index) {
        return data.charAt(index);
    }

    /**
     * skip spaces and tabs from this position.
     */
    public void skipSpaces() {
        while (pos < length) {
            char c = data.charAt(pos);
            if (c == ' ' || c == '\t') {
                pos++;
            } else {
                break;
            }
        }
    }

    /**
     * skip the given word if it starts at the current position; returns true
     * if it was skipped. The match is case insensitive.
     */
    public boolean skipWord(String word) {
        // Searches the rest of the data, but only a match exactly at pos is skipped.
        int found = indexOfIgnoreCase(word);
        if (found == pos) {
            pos += word.length();
            return true;
        }
        //did not skip
        return false;
    }

    /**
     * skip char c if it is next char; returns true if it was skipped.
     */
    public boolean skipChar(char c) {
        if (pos >= length) {
            return false;
        }
        if (data.charAt(pos) != c) {
            //did not skip
            return false;
        }
        pos++;
        return true;
    }

    public boolean skipHeader(String hname) {
        // Kept so pos can roll back when the name or colon is absent.
        int old = pos;
        int idx = indexOfIgnoreCase(hname);
        if (idx == pos) {
            // Spaces may sit between the name and ':'. For example, "Min-SE : 90" leaves pos on
            // '9'.
            pos += hname.length();
            skipSpaces();
            if (data.charAt(pos) != ':') {
                pos = old; //rollback
                return false;
            } else {
                pos++;
                skipSpaces();
            }
        } else {
            //rollback
            pos = old;
            //really not there
            return false;
        }
        return true;
    }

    public boolean skipHeader(String hname, String cHname) {
        // Tries the full name first, then the compact form.
        return skipHeader(hname) ? true : skipHeader(cHname);
    }

    /**
     * calls data.indexOf(ch, pos) and returns the absolute index.
     */
    public int indexOf(char ch) {
        return indexOf(ch, pos);
    }

    /**
     * calls data.indexOf(ch, innerPos) and returns result. innerPos is
     * asbolute.
     */
    public int indexOf(char ch, int innerPos) {
        // innerPos is absolute, not relative to pos.
        return data.indexOf(ch, innerPos);
    }

    /**
     * last occurance index
     */
    public int lastIndexOf(char ch) {
        // Searches all of data and ignores pos.
        return data.lastIndexOf(ch);
    }

    /**
     * last occurance index
     */
    public int lastIndexOf(char ch, int last) {
        return data.lastIndexOf(ch, last);
    }

    /**
     * much like indexOf(str) but does case insensitive match this is hardly
     * optimum.
     */
    public int indexOfIgnoreCase(String str) {
        return indexOfIgnoreCase(str, pos);
    }

    /**
     * much like indexOf(str) but does case insensitive match this is hardly
     * optimum.
     */
    public int indexOfIgnoreCase(String str, int start) {
        // str must be non-empty, because charAt(0) is read.
        int strLength = str.length();
        char firstChar = Character.toLowerCase(str.charAt(0));
        for (int i = start; i < length; i++) {
            if (Character.toLowerCase(data.charAt(i)) != firstChar) {
                continue;
            }
            boolean matches = true;
            int k;
            for (k = 1; k < strLength; k++) {
                int ndx = i + k;
                if (ndx >= length) {
                    // A candidate that runs past the end means no later start can fit either.
                    return -1;
                }
                if (Character.toLowerCase(str.charAt(k))
                        != Character.toLowerCase(data.charAt(ndx))) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                return i;
            }
        }
        return -1;
    }

    /**
     * return index of first occurance of one of the characters in the array
     * starting from parser pos. It returns -1 in case of failure.
     */
    public int indexFirstOf(char[] chars) {
        // Checks each position against every delimiter, so the earliest hit wins whatever the
        // array order.
        for (int i = this.pos; i < length; i++) {
            char c = data.charAt(i);
            for (int k = 0; k < chars.length; k++) {
                if (c == chars[k]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * returns true if the current char at pos is ch.
     */
    public boolean isChar(char ch) {
        if (pos >= length) {
            return false;
        }
        return (data.charAt(pos) == ch);
    }
    static final char[] TOKEN_DELIMITERS = new char[]{' ', '\t', ',', ';'};

    /**
     * scan a sip style token (no quotes are removed) delimited by space, tab,
     * comma or semicolon. If no delimiter is found the rest of the string is
     * returned.
     */
    public String readToken() {
        // pos is left on the delimiter, not past it. An empty token results when pos already sits
        // on one.
        int endOfToken = indexFirstOf(TOKEN_DELIMITERS);
        String result;
        if (endOfToken == -1) {
            result = data.substring(pos);
            pos = length;
        } else {
            result = data.substring(pos, endOfToken);
            pos = endOfToken;
        }
        return result;
    }

    /**
     * get a string inside quotes. The current char must be a double quote("),
     * otherwise "" is returned. Stops at the next double quote(") not escaped
     * with a backslash (\); if none is hit the rest of the string is returned.
     */
    public String readString() {
        // pos must be inside data.
        if (data.charAt(pos) != '"') {
            return "";
        }
        int start = pos + 1;
        int next = start;
        while (true) {
            next = data.indexOf('"', next);
            if (next == -1) {
                //non doubleQuotedValue
                pos = length;
                // With no closing quote, the rest is returned and pos moves to the end.
                return substring(start);
            } else if (data.charAt(next - 1) != '\\') {
                pos = next + 1;
                return substring(start, next);
            } else {
                next++;
            }
        }
    }

    /**
     * prints the entire sip string on which the parse happens.
     */
    public String toString() {
        return data;
    }

    /**
     * the string with the parse pos marked
     */
    public String toDebugString() {
        // The parse position is shown as "<@>".
        return data.substring(0, pos) + "<@>" + data.substring(pos);
    }

    /**
     * redirect to data.subsring();
     */
    public String substring(int start) {
        return data.substring(start);
    }

    /**
     * redirect to data.subsring();
     */
    public String substring(int start, int end) {
        return data.substring(start, end);
    }
}
