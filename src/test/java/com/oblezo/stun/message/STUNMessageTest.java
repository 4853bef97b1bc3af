/*
 * Checks the STUN codec both ways. A binding response with four attributes is encoded by create(),
 * its exact length is checked, and parse() must return the same type and values. Malformed or
 * unsupported input must make parse() throw STUNParserException, while a bare request parses with
 * no mapped address.
 */
package com.oblezo.stun.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.junit.Test;

public class STUNMessageTest {

  @Test
  public void attributesSurviveEncodeAndParse() throws Exception {
    InetSocketAddress mapped = new InetSocketAddress(InetAddress.getByName("192.0.2.7"), 40000);
    STUNMessage m = new STUNMessage(STUNMessage.BINDING_RESPONSE, STUNMessage.createTID());
    m.addAttribute(new XorMappedAddressAttr(mapped));
    m.addAttribute(new IcePriorityAttr(0x6E0001FF));
    // 10 bytes: padded to 12 on the wire
    m.addAttribute(new SoftwareAttr("jSTUN 0.95"));
    m.addAttribute(new IceUseCandidateAttr());
    ByteBuffer bb = m.create();
    // The 20-byte header plus, per attribute, a 4-byte type-and-length header and its value: 12 =
    // 4 + 8 for the IPv4 XOR-mapped address, 8 = 4 + 4 for the priority, 16 = 4 + 12 for the
    // padded software name, and 4 for the valueless use-candidate flag.
    assertEquals(20 + 12 + 8 + 16 + 4, bb.limit());

    STUNMessage p = STUNMessage.parse(bb.array(), 0, bb.limit());
    assertEquals(STUNMessage.BINDING_RESPONSE, p.getType());
    assertEquals(mapped, p.getMappedAddress());
    assertEquals(0x6E0001FF, ((IcePriorityAttr) p.getAttribute(STUNAttribute.ICE_PRIORITY)).getPriority());
    assertEquals("jSTUN 0.95", ((SoftwareAttr) p.getAttribute(STUNAttribute.SOFTWARE)).getSoftware());
    assertEquals(new IceUseCandidateAttr(), p.getAttribute(STUNAttribute.ICE_USE_CANDIDATE));
  }

  @Test
  public void badInputIsRejected() throws Exception {
    // PRIORITY with a length other than 4
    ByteBuffer bb = ByteBuffer.allocate(20 + 4 + 2);
    // The header declares 6 attribute bytes, exactly this attribute's 4-byte header plus its
    // 2-byte value, so only the wrong length is left for the parser to find.
    bb.putShort((short) STUNMessage.BINDING_REQUEST).putShort((short) 6).put(STUNMessage.createTID());
    bb.putShort((short) STUNAttribute.ICE_PRIORITY).putShort((short) 2).putShort((short) 1);
    expectParserError(bb.array());
    // unknown message type
    byte[] shared = new STUNMessage(STUNMessage.SHARED_SECRET_REQUEST, STUNMessage.createTID()).create().array();
    expectParserError(shared);
    // a request without attributes has no mapped address
    byte[] request = new STUNMessage(STUNMessage.BINDING_REQUEST, STUNMessage.createTID()).create().array();
    assertNull(STUNMessage.parse(request, 0, request.length).getMappedAddress());
  }

  private static void expectParserError(byte[] b) {
    try {
      STUNMessage.parse(b, 0, b.length);
      // fail throws an AssertionError, which the catch below does not take, so a parse that
      // succeeds fails the test.
      fail("parsed");
    } catch (STUNParserException expected) {
    }
  }
}
