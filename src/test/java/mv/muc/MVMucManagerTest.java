/*
 * Drives MVMucManager over three logged-in connections to a Prosody server that is started once
 * per class. The first connection creates a room, invites to it, messages it, renames it and
 * leaves it, while collectors on the other two check what the group service delivers. A room query
 * from the second connection checks what the service stored. Further tests cover unknown rooms, a
 * dropped connection, and XML built offline. The connections, the server and the JID fixer are
 * static and shared by all tests.
 */
package mv.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.UnparsedIQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The group (multicast) rooms over a real Prosody and its group service: alice runs the manager,
 * bob and carol receive the copies the service hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class MVMucManagerTest {

	private static final String ADDRESS = "http://jabber.org/protocol/address";

	private static ProsodyServer server;
	private static XMPPTCPConnection alice;
	private static XMPPTCPConnection bob;
	private static XMPPTCPConnection carol;

	/**
	 * This listener is handed to every manager here and ignores whatever it gets, since the tests
	 * read stanzas through collectors instead.
	 */
	private static final PacketListener NONE = new PacketListener() {
		@Override
		public void processPacket(Stanza stanza) {
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		server = new ProsodyServer();
		// Smack's own XEP-0033 reader knows no "addressee" or "new" address types; the plain
		// clients here keep the element unparsed.
		ProviderManager.removeExtensionProvider("addresses", ADDRESS);
		// Bare names get the server's domain, so "bob" becomes "bob@localhost", while
		// "carol@localhost/phone" already contains an @ and is kept as it is.
		MVMucManager.setJidFixer(new JidFixer() {
			@Override
			public String fixJid(String jid) {
				return jid.contains("@") ? jid : jid + "@" + ProsodyServer.DOMAIN;
			}
		});
		alice = login("alice", "alicepass", "test");
		bob = login("bob", "bobpass", "test");
		carol = login("carol", "carolpass", "test");
	}

	@AfterClass
	public static void stop() throws Exception {
		for (XMPPTCPConnection c : new XMPPTCPConnection[] { alice, bob, carol }) {
			if (c != null) {
				c.disconnect();
			}
		}
		if (server != null) {
			server.close();
		}
	}

	/**
	 * Opens an unencrypted loopback connection to the test server with a 10-second reply timeout
	 * and logs in under the given resource.
	 */
	static XMPPTCPConnection login(String user, String password, String resource) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(user, password).setServiceName(ProsodyServer.DOMAIN)
				.setHost("127.0.0.1").setPort(server.port).setResource(resource)
				.setSecurityMode(SecurityMode.disabled).build());
		c.setPacketReplyTimeout(10000);
		c.connect();
		c.login();
		return c;
	}

	/**
	 * Lets through only groupchat messages, which is the type the group service's copies arrive
	 * as; everything else the connections receive is left out.
	 */
	private static final StanzaFilter GROUP_MESSAGES = new StanzaFilter() {
		@Override
		public boolean accept(Stanza stanza) {
			return stanza instanceof Message && ((Message) stanza).getType() == Message.Type.groupchat;
		}
	};

	/**
	 * Waits up to 10 seconds for the next group message. The message must carry the x-mcast
	 * extension in the expected namespace and come from a full JID of alice's; a timeout fails
	 * with that namespace named.
	 */
	private static Message next(PacketCollector collector, String ns) {
		Message m = collector.nextResult(10000);
		assertNotNull("no " + ns, m);
		assertNotNull(m.getExtension("x-mcast", ns));
		assertTrue(m.getFrom(), m.getFrom().startsWith("alice@localhost/"));
		return m;
	}

	@Test
	public void roomCreatedInvitedTalkedRenamedAndLeft() throws Exception {
		MVMucManager manager = new MVMucManager(alice, ProsodyServer.MUC_HOST, NONE);
		// The collectors are made before the room exists, so no copy from the service can arrive
		// before they listen.
		PacketCollector atBob = bob.createPacketCollector(GROUP_MESSAGES);
		PacketCollector atCarol = carol.createPacketCollector(GROUP_MESSAGES);

		String groupId = manager.createRoom("Team", null);
		assertNotNull(manager.getMVMucRoom(groupId));
		// One invitee is a bare name and the other a full JID with a resource; both must receive
		// the invitation.
		assertTrue(manager.invite(groupId, new ArrayList<String>(Arrays.asList("bob", "carol@localhost/phone"))));
		Message invite = next(atBob, MVMucMessage.INVITE);
		assertEquals("Team", invite.getSubject());
		assertNotNull(invite.getExtension("addresses", ADDRESS));
		next(atCarol, MVMucMessage.INVITE);

		String id = manager.message(groupId, "hello <all>", null);
		// message returns the id of the stanza it sent, and the copy the service hands on keeps
		// that id.
		assertEquals(id, next(atBob, MVMucMessage.MESSAGE).getStanzaId());
		assertEquals("hello <all>", next(atCarol, MVMucMessage.MESSAGE).getBody());

		assertTrue(manager.subject(groupId, "Team 2"));
		assertEquals("Team 2", next(atBob, MVMucMessage.SUBJECT).getSubject());
		assertEquals("Team 2", manager.getMVMucRoom(groupId).subject);
		next(atCarol, MVMucMessage.SUBJECT);

		// The service keeps the room for its members; bob's rooms query lists it.
		PacketCollector answers = bob.createPacketCollector(new StanzaTypeFilter(IQ.class));
		assertTrue(new MVMucManager(bob, ProsodyServer.MUC_HOST, NONE).roomsQuerying());
		IQ rooms = answers.nextResult(10000);
		assertEquals(IQ.Type.result, rooms.getType());
		// Read as it came, or as the chat app's connection reads it when that ran in this JVM first.
		String xml;
		// Which class arrives depends on whether an IQ provider for this reply was registered
		// earlier in the JVM. Both forms are reduced to one string holding the group id, subject
		// and members.
		if (rooms instanceof MVMucIQHolder) {
			MVMucIQ room = ((MVMucIQHolder) rooms).mucs.get(0);
			xml = room.groupId + " " + room.subject + " " + room.contacts;
		} else {
			xml = ((UnparsedIQ) rooms).getContent().toString();
		}
		assertTrue(xml, xml.contains(groupId) && xml.contains("Team 2") && xml.contains("alice@localhost"));

		assertTrue(manager.leaving(groupId));
		next(atBob, MVMucMessage.LEAVING);
		assertNull(manager.getMVMucRoom(groupId));
		atBob.cancel();
		atCarol.cancel();
		answers.cancel();
	}

	@Test
	public void unknownRoomsSendNothingAndFailedLeavingKeepsTheRoom() throws Exception {
		// A second login to carol's account under another resource, so that it can be disconnected
		// without touching the shared connection.
		XMPPTCPConnection dave = login("carol", "carolpass", "other");
		MVMucManager manager = new MVMucManager(dave, ProsodyServer.MUC_HOST, NONE);
		assertFalse(manager.invite("nope", new ArrayList<String>()));
		assertEquals("", manager.message("nope", "x", null));
		assertFalse(manager.leaving("nope"));

		String groupId = manager.createRoom("Solo", "G1");
		assertEquals("G1", groupId);
		manager.putRoom("G2", "Named", new ArrayList<String>());
		assertEquals("G2", manager.getMVMucRoomByName("Named").groupId);
		dave.disconnect();
		// With the connection closed, the leave stanza cannot go out, so leaving reports false and
		// the room stays.
		assertFalse(manager.leaving(groupId));
		assertNotNull(manager.getMVMucRoom(groupId));
		// A failed subject change still renames the local room.
		assertFalse(manager.subject(groupId, "Renamed"));
		assertEquals("Renamed", manager.getMVMucRoom(groupId).subject);
	}

	@Test
	public void addressesListRosterAndNewMembersWithoutResource() {
		MVMucRoom room = new MVMucRoom("g", "S", new ArrayList<String>(Arrays.asList("bob@localhost/x")));
		List<String> added = new ArrayList<String>(Arrays.asList("carol"));
		// No connection is needed here. The address list relies on the JID fixer set in start() to
		// turn "carol" into carol@localhost.
		MVMucMessage m = room.invite(added);
		String xml = m.toXML();
		// Roster members are listed as addressees with their resource stripped, and invited
		// members are marked new.
		assertTrue(xml, xml.contains("<address type=\"addressee\" jid=\"bob@localhost\"/>"));
		assertTrue(xml, xml.contains("<address type=\"new\" jid=\"carol@localhost\"/>"));
		assertTrue(xml, xml.contains("<x-mcast groupId=\"g\" xmlns=\"" + MVMucMessage.INVITE + "\"/>"));
		// The roster gains the new member exactly as given, without the domain the fixer adds to
		// its address.
		assertEquals(Arrays.asList("bob@localhost/x", "carol"), room.roster);
		// sendMessage writes the message once for its log and once more to send it.
		assertEquals(xml, m.toXML());

		MVMucMessage receipt = new MVMucMessage();
		receipt.receiptsId = "abc";
		assertTrue(receipt.toXML().contains("<received xmlns=\"urn:xmpp:receipts\" id=\"abc\"/>"));
		assertFalse(receipt.toXML().contains("x-mcast"));
	}
}
