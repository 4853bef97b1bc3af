/*
 * Builds and parses a multipart body framed by a boundary string. The constructor precomputes two
 * markers: the opening boundary with leading dashes, and the inner boundary, which also carries
 * the preceding CRLF. That CRLF therefore belongs to the boundary rather than to an entry's
 * content. getBody writes the entries in order and closes with the inner boundary plus dashes.
 * parse clears the list and refills it from bytes, handing each entry's slice to
 * MultipartEntry.parse.
 */
package com.oblezo.sip.stack.message.util;

import com.oblezo.sip.stack.SipException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MultipartBody {
    static final byte[] CRLF = "\r\n".getBytes();
    static final byte[] DASHES = "--".getBytes();
    /**
     * Entries are kept in insertion order. getEntries returns this live list, so a caller's
     * changes affect what getBody writes.
     */
    List<MultipartEntry> entires = new ArrayList<MultipartEntry>();
    byte[] delimiter;
    byte[] startDelimiter;

    public MultipartBody(String delimiter, MultipartEntry... entries) {
        this.delimiter = ("\r\n--" + delimiter).getBytes();
        this.startDelimiter = ("--" + delimiter).getBytes();
        for(MultipartEntry e : entries) entires.add(e);
    }
    public void add(MultipartEntry e) {
        entires.add(e);
    }
    public List<MultipartEntry> getEntries() {
        return entires;
    }
    public byte[] getBody() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        boolean first = true;
        try {
            for(MultipartEntry e : entires) {
                if(first) {
                    b.write(startDelimiter);
                    first = false;
                }
                else b.write(delimiter);
                b.write(CRLF);
                b.write(e.getHeadersAndBody());
            }
            b.write(delimiter);
            b.write(DASHES);
        }
        catch(IOException e) {
            return e.toString().getBytes();
        }

        return b.toByteArray();
    }


    public void parse(byte[] body) throws SipException {
        entires.clear();
        int ind = indexOf(body, startDelimiter, 0);
        if(ind == -1)
            throw new SipException("multipart: no delimeter: '" + new String(delimiter)+"'");
        else {
            boolean first = true;
            // The loop runs while a CRLF follows the boundary just found; the first boundary is
            // the shorter opening form. Trace with boundary X and input --X\r\nA\r\n--X--: the
            // opening marker is found at 0 and CRLF at 3, so content starts at 5. The inner marker
            // is found at 6, giving a one-byte entry, and dashes at 6+5=11 end the parse.
            while(startsWith(body, CRLF, ind + (first?startDelimiter.length:delimiter.length) )) {
                int entryStart = ind + (first?startDelimiter.length:delimiter.length) + CRLF.length;
                ind = indexOf(body, delimiter, entryStart);
                if(ind == -1) 
                    throw new SipException("multipart: no end delimeter: '" + new String(delimiter)+"'");
                MultipartEntry e = new MultipartEntry();
                e.parse(body, entryStart, ind-entryStart);
                entires.add(e);
                if(startsWith(body, DASHES, ind + delimiter.length)) return;
                first = false;
            }
            // Reached when a boundary is followed by neither CRLF nor the closing dashes.
            throw new SipException("multipart: no CRLF after delimeter");

        }
    }
    public static boolean startsWith(byte[] body, byte[] b, int pos) {
        // True only when the match found from pos starts exactly at pos; a later match or no match
        // gives false.
        return indexOf(body, b, pos) == pos;
    }
    public static int indexOf(byte[] body, byte[] b, int start) {
        // The upper bound keeps i+j inside body, so a pattern longer than the bytes left after
        // start yields -1 without any out-of-range read.
        main: for(int i=start; i<(body.length-b.length+1); i++) {
            for(int j=0; j<b.length; j++) {
                if(body[i+j] != b[j]) continue main;
            }
            return i;
        }
        return -1;
    }


    public static void main(String[] args) throws Throwable {
        // Parses a sample two-part body and prints the regenerated bytes, exercising parse and
        // getBody together.
        MultipartBody m = new MultipartBody("emergency call");
        byte[] in = "--emergency call\r\nContent-Type: application/sdp\r\n\r\nv=0\r\no=mv 16530624 12383981 IN IP4 172.30.241.142\r\ns=-\r\nc=IN IP4 172.30.241.142\r\nt=0 0\r\nm=audio 17444 RTP/SAVP 18 101\r\na=rtpmap:18 G729/8000\r\na=fmtp:18 annexb=no\r\na=rtpmap:101 telephone-event/8000\r\na=fmtp:101 0-15\r\na=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:veUM0KJ2OyMvGDXiVgsOVYwA2sQ13SOKXhZ9iYY6\r\n\r\n--emergency call\r\nContent-Type: application/pidf+xml\r\nContent-ID: <locationkey@example.com>\r\n\r\n<?xml version=\"1.0\" encoding=\"UTF-8\"?><presence xmlns=\"urn:ietf:params:xml:ns:pidf\" xmlns:dm=\"urn:ietf:params:xml:ns:pidf:data-model\" xmlns:gp=\"urn:ietf:params:xml:ns:pidf:geopriv10\" xmlns:cl=\"urn:ietf:params:xml:ns:pidf:geopriv10:civicAddr\" xmlns:gml=\"http://www.opengis.net/gml\" entity=\"pres:point2d@example.com\"> <tuple id=\"point2d\"> <status> <gp:geopriv> <gp:location-info> <gml:Point srsName=\"urn:ogc:def:crs:EPSG::4326\"> <gml:pos>32.8232538 34.9905089</gml:pos> </gml:Point> </gp:location-info> <gp:usage-rules/> <gp:method>Cell</gp:method> </gp:geopriv> </status> </tuple> </presence>\r\n--emergency call--".getBytes();
        m.parse(in);
        System.out.println(new String(m.getBody()));
        
    }


}
