package com.oblezo.sip.stack.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblezo.sip.stack.SipException;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * SIP messages parsed from text and printed back; malformed text refused with
 * SipException.
 */
public class MessageParseTest {

    /** A resource of sip/ with its lines ended by CRLF, as on the wire. */
    static String wire(String name) throws Exception {
        try (InputStream in = MessageParseTest.class.getResourceAsStream("/sip/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\n", "\r\n");
        }
    }

    static SipMessage parse(String text) throws Exception {
        return SipMessage.parse(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Headers other than the ones printed in a fixed order come out in map order: compare as a set. */
    static void assertPrinted(String expected, String actual) {
        List<String> e = Arrays.asList(expected.split("\r\n", -1));
        List<String> a = Arrays.asList(actual.split("\r\n", -1));
        assertEquals(e.size(), a.size());
        int fixedHead = 9; // start line, Via x2, To, From, Call-ID, CSeq, Contact, Route
        int fixedTail = 5; // Content-Type, Content-Length, empty line, body
        assertEquals(e.subList(0, fixedHead), a.subList(0, fixedHead));
        assertEquals(e.subList(e.size() - fixedTail, e.size()), a.subList(a.size() - fixedTail, a.size()));
        assertEquals(new java.util.TreeSet<String>(e.subList(fixedHead, e.size() - fixedTail)),
                new java.util.TreeSet<String>(a.subList(fixedHead, a.size() - fixedTail)));
    }

    @Test
    public void requestParsedAndPrinted() throws Exception {
        SipRequest r = (SipRequest) parse(wire("invite.txt"));

        assertEquals("INVITE", r.getMethod());
        assertEquals("biloxi.example.com", r.getRequestURL().getHost());
        // compact names, one line with two Vias, a folded line with two Routes, two Supported lines
        assertEquals(2, r.getVias().length);
        assertEquals(5060, r.getVias()[1].getPort());
        assertEquals("p2.example.com", r.getRoutes()[1].getNameAddress().getAddress().getHost());
        assertEquals(2, r.getSupported().length);
        assertEquals(3, r.getAllows().length);
        assertEquals("1928301774", r.getFrom().getTag());
        assertEquals("\"Alice A.\"", r.getFrom().getNameAddress().getDisplayName());
        assertEquals(60, r.getContact(true).getExpires());
        assertEquals(314159, r.getCSeq().getSequenceNumber());
        assertEquals("5", r.getEvent(true).getParameter("id"));
        assertEquals("a", r.getReplaces().getToTag());
        assertEquals("application/sdp", r.getContentType().getBody());
        assertEquals("hello world", r.getHeader("x-custom", true).getBody());
        assertEquals("v=0\r\no=- 1 1\r\n", r.getBodyAsString());

        String printed = wire("invite-printed.txt");
        assertPrinted(printed, r.toString());

        // what is printed parses again to the same message
        SipRequest again = (SipRequest) parse(r.toString());
        assertEquals(r.getFrom(), again.getFrom());
        assertEquals(r.getTo(), again.getTo());
        assertEquals(Arrays.asList(r.getVias()), Arrays.asList(again.getVias()));
        assertPrinted(printed, again.toString());

        // a copy may be changed and printed with compact names
        SipRequest copy = (SipRequest) r.clone();
        copy.setCompactForm(true);
        String compact = copy.toString();
        for (String line : new String[] { "t: Bob", "f: \"Alice A.\"", "i: a84b", "m: <sip:alice", "k: 100rel,timer",
                "o: presence;id=5", "c: application/sdp", "l: 14" }) {
            assertTrue(line, compact.contains("\r\n" + line));
        }
    }

    @Test
    public void responseParsedAndPrinted() throws Exception {
        String text = "SIP/2.0 183 Session Progress\r\n"
                + "Via: SIP/2.0/UDP pc33.atlanta.example.com;branch=z9hG4bK776asdhds;received=192.0.2.1\r\n"
                + "To: Bob <sip:bob@biloxi.example.com>;tag=a6c85cf\r\n"
                + "From: Alice <sip:alice@atlanta.example.com>;tag=1928301774\r\n"
                + "Call-ID: a84b4c76e66710\r\n"
                + "CSeq: 314159 INVITE\r\n"
                + "Contact: <sip:bob@192.0.2.4>\r\n"
                + "Record-Route: <sip:p2.example.com;lr>,<sip:p1.example.com;lr>\r\n"
                + "Require: 100rel\r\n"
                + "RSeq: 1\r\n"
                + "Content-Length: 0\r\n\r\n";
        SipResponse r = (SipResponse) parse(text);
        assertEquals(183, r.getStatusCode());
        assertEquals("Session Progress", r.getReasonPhrase());
        assertTrue(r.isStatusCode18x());
        assertTrue(Require.hasOption(r.getRequires(), "100rel"));
        assertEquals(2, r.getRecordRoutes().length);
        // RSeq and Require are written after the fixed headers, in map order
        String printed = r.toString();
        assertEquals(text.substring(0, text.indexOf("Require")), printed.substring(0, text.indexOf("Require")));
        assertTrue(printed.contains("\r\nRequire: 100rel\r\n") && printed.contains("\r\nRSeq: 1\r\n"));
        assertTrue(printed.endsWith("Content-Length: 0\r\n\r\n"));
        assertEquals(text.length(), printed.length());
    }

    /** A Via whose received parameter holds a bracketed IPv6 address. */
    @Test
    public void viaWithIpv6Received() throws Exception {
        Via via = Via.parse("SIP/2.0/UDP pc33.atlanta.example.com;branch=z9hG4bK776asdhds;received=[2001:db8::9]");
        assertEquals("pc33.atlanta.example.com", via.getHost());
        assertEquals("[2001:db8::9]", via.getReceived());
    }

    /** A parsed message is locked; its copy is not. */
    @Test
    public void parsedMessageIsLocked() throws Exception {
        SipMessage m = parse(wire("invite.txt"));
        try {
            m.setCallId("other");
            fail();
        } catch (SipException expected) {
        }
        SipMessage copy = (SipMessage) m.clone();
        copy.setCallId("other");
        assertEquals("other", copy.getCallId());
        assertFalse(m.getCallId().equals("other"));
    }

    /** Once its text is made, a Reason header is locked for its protocol as for its parameters. */
    @Test
    public void printedReasonKeepsItsProtocol() throws Exception {
        Reason reason = new Reason(200, "Call completed");
        assertEquals("SIP;cause=200;text=\"Call completed\"", reason.getBody());
        try {
            reason.setProtocol("Q.850");
            fail();
        } catch (SipException expected) {
        }
        assertEquals("SIP", reason.getProtocol());
    }

    @Test
    public void malformedTextIsRefused() throws Exception {
        String head = "INVITE sip:b@x SIP/2.0\r\nTo: <sip:b@x>\r\nFrom: <sip:a@x>;tag=1\r\nCall-ID: 1\r\n";
        String[] bad = {
            "SIP/2.0 OK\r\n\r\n",                                      // status code not a number
            "INVITE\r\n\r\n",                                          // request line too short
            head + "\r\n",                                             // no CSeq
            head + "CSeq: 1 BYE\r\n\r\n",                              // CSeq method differs
            head + "CSeq: one INVITE\r\n\r\n",                         // CSeq number not a number
            head + "CSeq 1 INVITE\r\n\r\n",                            // header without ':'
            "INVITE sip:b@x SIP/2.0\r\n To: <sip:b@x>\r\n\r\n",        // continuation before a header
            head + "CSeq: 1 INVITE\r\nContent-Length: -3\r\n\r\n",     // negative Content-Length
            head.replace("<sip:a@x>", "<sip:a@x") + "CSeq: 1 INVITE\r\n\r\n", // From without '>'
        };
        for (int i = 0; i < bad.length; i++) {
            try {
                parse(bad[i]);
                fail("accepted #" + i);
            } catch (SipException expected) {
            }
        }
        // a header that is only parsed when asked for is refused then
        SipMessage m = parse(head + "CSeq: 1 INVITE\r\nExpires: soon\r\n\r\n");
        try {
            m.getExpires();
            fail("Expires");
        } catch (SipException expected) {
        }
    }

    /** host:port without a scheme, followed by URL parameters, as an outbound proxy is written. */
    @Test
    public void schemelessHostPortWithParameters() throws Exception {
        SipURL proxy = new SipURL("proxy:5060;transport=tcp");
        assertEquals("proxy", proxy.getHost());
        assertEquals(5060, proxy.getPort());
    }
}
