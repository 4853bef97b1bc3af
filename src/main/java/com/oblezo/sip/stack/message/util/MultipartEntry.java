/*
 * Holds one part of a multipart body: its headers in order and its raw content bytes.
 * getHeadersAndBody serializes the part as Name: value lines, then a blank line, then the content.
 * parse reads headers from a byte slice through SipMessage.readNextHeader, records the
 * Content-Type, and takes every remaining byte as content.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.ContentType;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MultipartEntry {
    ArrayList<SipHeader> headers = new ArrayList<SipHeader>();
    byte[] body;
    /**
     * Set only by parse, from a header named exactly Content-Type; the constructors leave it null.
     */
    ContentType contentType;
    static final byte[] COLON_SPACE = ": ".getBytes();
    static final byte[] CR_LF = "\r\n".getBytes();
    public MultipartEntry() {}
    public MultipartEntry(byte[] body, SipHeader... headers) {
        this.body = body;
        for(SipHeader h : headers) this.headers.add(h);
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
    public byte[] getBody() {
        return body;
    }

    public void addHeader(SipHeader h) {
        headers.add(h);
    }

    public ContentType getContentType() {
        return contentType;
    }

    public ArrayList<SipHeader> getHeaders() {
        return headers;
    }


    public byte[] getHeadersAndBody() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            for(SipHeader h : headers) {
                b.write(h.getName().getBytes());
                b.write(COLON_SPACE);
                b.write(h.getBody().getBytes());
                b.write(CR_LF);
            }
            // This extra CRLF ends the header block, leaving an empty line before the content.
            b.write(CR_LF);
            b.write(getBody());
        }
        catch(IOException e) {
            return ("multipart entry generator:\n" + e.toString()).getBytes();
        }

        return b.toByteArray();
    }

    public void parse(byte[] data, int pos, int len) throws SipException {
        // Headers are cleared first, so reparsing replaces them instead of appending to them.
        headers.clear();
        // The stream is bounded to len bytes from pos, so reading stops at the part's end even
        // though data holds the whole body.
        ByteArrayInputStream b = new ByteArrayInputStream(data, pos, len);
        ByteBuffer bb = new ByteBuffer(1024);
        byte[] tmp = new byte[1];
        try {
            for(;;) {
                SipHeader h = SipMessage.readNextHeader(b, tmp, bb);
                if(h == null) break;
                if(h.getName().equals("Content-Type"))
                    contentType = new ContentType(h.getBody());
                headers.add(h);
            }

            // A part without Content-Type is rejected; like any other failure here, it is wrapped
            // in a SipException.
            if(contentType == null) throw new IOException("multipart entry parser: missed Content-Type");
            // Whatever readNextHeader left unread is the content. available() on a
            // ByteArrayInputStream gives the exact remaining count, so one read fills the array.
            body = new byte[b.available()];
            b.read(body);
        }
        catch(Throwable t) {
            throw new SipException("multipart entry parser", t);
        }
    }

}
