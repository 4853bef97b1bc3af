/*
 * Captures, during a SAX parse, the text and optionally one attribute of the first element whose
 * path ends with the given sequence of local names. The caller keeps one shared path list: on each
 * start tag it calls pushCurrentPath and then startElement, it forwards characters, and on each
 * end tag it calls endElement and popCurrentPath.
 */
package com.oblezo.miniphone;

import java.util.List;

import org.xml.sax.Attributes;

class SaxElementPath {
    private final String [] lookforPath;
    private StringBuffer sb;
    private boolean inField;
    private String attrQName;
    private String attrValue;
    
    SaxElementPath(String [] path) {
        lookforPath = path;
    }
    
    SaxElementPath(String [] path, String attrQName) {
        lookforPath = path;
        this.attrQName = attrQName;
    }
    
    /**
     * A namespace prefix is dropped before pushing, so "pidf:status" is stored as "status".
     */
    static void pushCurrentPath(List<String> path, String qname) {
        int ind = qname.lastIndexOf(':');
        String constructed = ind == -1 ? qname : qname.substring(ind + 1);
        path.add(constructed);
    }
    
    static void popCurrentPath(List<String> path) {
        int size = path.size();
        if (size > 0)
            path.remove(--size);
    }
    
    /**
     * Text is kept only while inField is set. endElement clears it on any end tag, so text after a
     * nested child closes is not collected.
     */
    public void characters(char[] ch, int start, int length) {
        if (inField) {
            sb.append(ch, start, length);
        }
    }
    
    public void endElement() {
        inField = false;
    }
    
    public String getAttr() {
        return attrValue;
    }
    
    public String getValue() {
        return sb != null ? sb.toString() : null;
    }
    
    public boolean isFound() {
        return sb != null;
    }
    
    /**
     * Compares lookforPath against the tail of the path, last entry first. For example,
     * {"tuple","status"} against [presence, tuple, status] checks status and then tuple, and
     * matches. Only the first match creates the buffer and reads the attribute.
     */
    public void startElement(List<String> path, Attributes atts) {
        int pathLength = lookforPath.length;
        int size = path.size();
        if (pathLength > size)
            return;
        
        //otherwise, last parts of paths may match
        for (int i = pathLength - 1, j = size - 1; i >= 0; i--, j--)
            if (!lookforPath[i].equals(path.get(j))) {
            return;
            }
        
        if (sb != null) //only first occurrence needed
            return;
        sb = new StringBuffer();
        inField = true;
        if (attrQName != null)
            attrValue = atts.getValue(attrQName);
    }
    
}
