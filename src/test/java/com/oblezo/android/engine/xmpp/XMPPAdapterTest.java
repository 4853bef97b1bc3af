package com.oblezo.android.engine.xmpp;

import static com.oblezo.android.engine.xmpp.ChatTestSupport.client;
import static com.oblezo.android.engine.xmpp.ChatTestSupport.settings;
import static com.oblezo.android.engine.xmpp.ChatTestSupport.startAs;
import static com.oblezo.android.engine.xmpp.ChatTestSupport.states;
import static com.oblezo.android.engine.xmpp.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contentProvider.DBAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPPresence;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.xmpp.XMPPMessageListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import mv.muc.MVMucManager;
import mv.muc.MVMucMessage;
import mv.muc.ProsodyServer;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chat engine as the app starts it (XMPPAdapter.startXMPP with the login result's settings),
 * logged in as alice to a real Prosody; bob and carol are plain clients.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XMPPAdapterTest {

	private static final String BOB = "bob@localhost";
	private XMPPTCPConnection bob;
	private XMPPTCPConnection carol;

	@BeforeClass
	public static void startServer() throws Exception {
		ChatTestSupport.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		ChatTestSupport.stopServer();
	}

	@Before
	public void setUp() {
		ChatTestSupport.setUpApp();
	}

	@After
	public void tearDown() {
		XMPPAdapter.stopXMPP();
		for (XMPPTCPConnection c : new XMPPTCPConnection[] { bob, carol }) {
			if (c != null) {
				c.disconnect();
			}
		}
	}

	private static XMPPAdapter adapter() {
		return XMPPAdapter.getInstance();
	}

	private static StanzaFilter messages(final Message.Type type) {
		return new StanzaFilter() {
			@Override
			public boolean accept(Stanza stanza) {
				return stanza instanceof Message && ((Message) stanza).getType() == type;
			}
		};
	}

	@Test
	public void logsInWithTheUsersSettingsAndReportsAWrongPassword() throws Exception {
		settings("alice", "wrong");
		XMPPAdapter.startXMPP();
		assertEquals(Boolean.FALSE, states.poll(30, TimeUnit.SECONDS));
		assertFalse(adapter().isConnected());

		startAs("alice", "alicepass");
		assertTrue(adapter().isConnected());
		assertEquals("alice@localhost", adapter().getLocalJid());
		assertEquals(ProsodyServer.DOMAIN, adapter().getDomain());
		// The group service was found on the server and the local user stored.
		assertEquals(ProsodyServer.MUC_HOST, adapter().getMucHost());
		assertNotNull(XMPPContactsTable.getInstance().getContact("alice@localhost"));

		XMPPAdapter.stopXMPP();
		assertEquals(Boolean.FALSE, states.poll(10, TimeUnit.SECONDS));
		assertFalse(adapter().isConnected());
	}

	@Test
	public void rosterSubscriptionAndPresenceReachTheTables() throws Exception {
		startAs("alice", "alicepass");
		bob = client("bob", "bobpass");
		Roster bobRoster = Roster.getInstanceFor(bob);

		// bob asks for alice's presence; the app accepts and lists bob.
		bobRoster.createEntry("alice@localhost", "Alice", null);
		waitFor("bob in alice's table", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return XMPPContactsTable.getInstance().getContact(BOB) != null;
			}
		});
		waitFor("alice accepted", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				RosterEntry e = Roster.getInstanceFor(bob).getEntry("alice@localhost");
				return e != null && e.getType() == RosterPacket.ItemType.to;
			}
		});
		waitFor("request answered", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter().getContactRoster().getSubscriptionList().isEmpty();
			}
		});

		// alice adds bob; bob's client accepts, and bob's presence changes are stored.
		assertTrue(adapter().addUser(BOB, "Bob"));
		waitFor("bob online", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				XMPPContact c = XMPPContactsTable.getInstance().getContact(BOB);
				return c != null && c.type == RosterPacket.ItemType.both
						&& c.getShowType() == XMPPUtils.XMPPShowType.AVAILABLE;
			}
		});
		bob.sendStanza(new Presence(Presence.Type.available, "in a meeting", 5, Presence.Mode.dnd));
		waitFor("bob busy", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				XMPPPresence p = new XMPPPresence(adapter().getLocalJid(), BOB);
				XMPPPresencesTable.getInstance().getPresenceByPriority(p);
				return p.showType == XMPPUtils.XMPPShowType.DND && "in a meeting".equals(p.statusStr);
			}
		});
		List<XMPPContact> listed = adapter().getContactRoster().getContacts(null);
		assertEquals(1, listed.size());
		assertEquals(BOB, listed.get(0).jid);
		assertEquals("Bob", listed.get(0).getName());

		// bob logs out: the roster table and the contact the lists load read him OFFLINE.
		bob.disconnect();
		waitFor("bob offline", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Cursor row = XMPPContactsTable.getInstance().queryCursor(XMPPContactsTable.CONTACT_JID + " = ?", null,
						new String[] { XMPPContactsTable.SHOW_TYPE }, new String[] { BOB });
				try {
					return row.moveToFirst() && "OFFLINE".equals(row.getString(0))
							&& adapter().getContactRoster().getContacts(null).get(0).getShowType() == XMPPUtils.XMPPShowType.OFFLINE;
				} finally {
					row.close();
				}
			}
		});
	}

	@Test
	public void chatMessagesReceiptsAndTypingAreShownAndStored() throws Exception {
		startAs("alice", "alicepass");
		bob = client("bob", "bobpass");
		PacketCollector atBob = bob.createPacketCollector(messages(Message.Type.chat));

		assertTrue(adapter().sendMessage(BOB, "hi bob", false));
		Message got = atBob.nextResult(10000);
		assertEquals("hi bob", got.getBody());
		assertNotNull(got.getExtension("request", "urn:xmpp:receipts"));
		final String sentId = got.getStanzaId();

		// bob confirms it, then writes back with a receipt request of his own.
		Message receipt = new Message(got.getFrom(), Message.Type.chat);
		receipt.addExtension(new DeliveryReceipt(sentId));
		bob.sendStanza(receipt);
		Message reply = new Message(got.getFrom(), Message.Type.chat);
		reply.setBody("hello alice");
		reply.addExtension(new DeliveryReceiptRequest());
		bob.sendStanza(reply);

		waitFor("reply stored", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter().getMessageList().getConversation(BOB).size() == 2
						&& XMPPMessagesTable.getInstance().getMessageByPacketId(sentId).isRecived == 2;
			}
		});
		List<XMPPMessage> conversation = adapter().getMessageList().getConversation(BOB);
		assertTrue(conversation.get(0).isOutgoing);
		assertEquals("hi bob", conversation.get(0).body);
		assertFalse(conversation.get(1).isOutgoing);
		assertEquals("hello alice", conversation.get(1).body);
		assertEquals(1, XMPPContactsTable.getInstance().getUnreadMessagesCount());
		Message ack = atBob.nextResult(10000);
		assertNotNull(ack.getExtension("received", "urn:xmpp:receipts"));

		// typing, both ways
		Message composing = new Message(got.getFrom(), Message.Type.chat);
		composing.addExtension(new ChatStateExtension(ChatState.composing));
		bob.sendStanza(composing);
		waitFor("bob typing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter().getContactRoster().isContactTyping(BOB);
			}
		});
		adapter().sendTypingMessage(BOB, true);
		Message typing = atBob.nextResult(10000);
		ChatStateExtension state = (ChatStateExtension) typing.getExtension(ChatStateExtension.NAMESPACE);
		assertEquals(ChatState.composing, state.getChatState());
		atBob.cancel();
	}

	@Test
	public void groupRoomIsCreatedInvitedTalkedToRenamedAndLeft() throws Exception {
		startAs("alice", "alicepass");
		bob = client("bob", "bobpass");
		carol = client("carol", "carolpass");
		PacketCollector atBob = bob.createPacketCollector(messages(Message.Type.groupchat));
		PacketCollector atCarol = carol.createPacketCollector(messages(Message.Type.groupchat));

		final String room = adapter().mvMucCreateRoom("Team", null);
		assertNotNull(room);
		List<String> members = new ArrayList<String>(Arrays.asList(BOB, "carol@localhost"));
		assertTrue(adapter().mvMucInvite(room, members));
		adapter().putRoom(room, "Team", members);
		assertNotNull(atBob.nextResult(10000).getExtension("x-mcast", MVMucMessage.INVITE));
		assertNotNull(atCarol.nextResult(10000).getExtension("x-mcast", MVMucMessage.INVITE));
		assertTrue(XMPPContactsTable.getInstance().getContact(room).isGroup);

		assertTrue(adapter().sendMessage(room, "hi team", true));
		assertEquals("hi team", ((Message) atBob.nextResult(10000)).getBody());
		assertEquals("hi team", ((Message) atCarol.nextResult(10000)).getBody());

		// bob answers the group from his own client and renames it; alice's app takes both in.
		MVMucManager bobGroups = new MVMucManager(bob, ProsodyServer.MUC_HOST, new PacketListener() {
			@Override
			public void processPacket(Stanza stanza) {
			}
		});
		bobGroups.putRoom(room, "Team", new ArrayList<String>(Arrays.asList("alice@localhost")));
		bobGroups.message(room, "hi alice", null);
		waitFor("bob's message", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter().getMessageList().getConversation(room).size() == 2;
			}
		});
		assertTrue(bobGroups.subject(room, "Team 2"));
		waitFor("new name", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter().getMessageList().getConversation(room).size() == 3
						&& "Team 2".equals(adapter().getMVMucRoom(room).subject);
			}
		});
		List<XMPPMessage> conversation = adapter().getMessageList().getConversation(room);
		assertEquals("hi team", conversation.get(0).body);
		assertEquals("hi alice", conversation.get(1).body);
		assertEquals(BOB, conversation.get(1).contact);
		assertEquals(XMPPMessageListAdapter.ROOM_ADMIN, conversation.get(2).contactName);
		assertEquals("Team 2", XMPPContactsTable.getInstance().getContact(room).getName());

		assertTrue(adapter().mvMucSetSubject(room, "Team 3"));
		assertEquals("Team 3", ((Message) atCarol.nextResult(10000)).getSubject());
		assertTrue(adapter().mvMucleaveRoom(room));
		Message left = atCarol.nextResult(10000);
		assertNotNull(left.getExtension("x-mcast", MVMucMessage.LEAVING));
		assertNull(adapter().getMVMucRoom(room));
		atBob.cancel();
		atCarol.cancel();
	}

	@Test
	public void groupMessagesParseBackAndOthersAreLeftToSmack() throws Exception {
		MVMucMessage sent = new MVMucMessage("g1", MVMucMessage.OOB);
		sent.setFrom("bob@localhost/x");
		sent.setStanzaId("m1");
		sent.subject = "Team & co";
		sent.body = "look";
		sent.contentId = "pic.jpg";
		sent.accessToken = "t";
		sent.desc = "IMAGE";
		sent.addContactToRoster("alice@localhost");
		sent.addContactToNewContacts("carol@localhost");
		MVMucManager.setJidFixer(new mv.muc.JidFixer() {
			@Override
			public String fixJid(String jid) {
				return jid;
			}
		});
		MVMucMessage read = MVMucConnection.parseMVMucMessage(
				org.jivesoftware.smack.util.PacketParserUtils.getParserFor(sent.toXML()));
		assertEquals("g1", read.groupId);
		assertEquals(MVMucMessage.OOB, read.xmlns);
		assertEquals("m1", read.getStanzaId());
		assertEquals("Team & co", read.subject);
		assertEquals("pic.jpg", read.contentId);
		assertEquals("IMAGE", read.desc);
		assertEquals(Arrays.asList("alice@localhost"), read.roster);
		assertEquals(Arrays.asList("carol@localhost"), read.newContacts);

		assertNull(MVMucConnection.parseMVMucMessage(org.jivesoftware.smack.util.PacketParserUtils
				.getParserFor("<message from='a@b' type='groupchat'><body>x</body></message>")));
	}

	@Test
	public void contactListsKeepRoomsUnknownContactsAndTheLocalUserApart() throws Exception {
		adapter().setLocalJid("alice", "localhost");
		XMPPContact known = new XMPPContact(BOB, "Bob", RosterPacket.ItemType.both, new ArrayList<String>());
		XMPPContactsTable.getInstance().setContact(known);
		// A first message from a stranger and one in a room each make a row of their own.
		XMPPContactsTable.getInstance().addMesssage("dave@localhost", true, "hey", 3, false, 1000);
		XMPPContactsTable.getInstance().addMesssage("room1", true, "yo", 3, true, 2000);

		List<XMPPContact> contacts = adapter().getContactRoster().getContacts(null);
		assertEquals(1, contacts.size());
		assertEquals(BOB, contacts.get(0).jid);
		List<XMPPContact> recent = adapter().getContactRoster().getContactsByLastMessage(null);
		assertEquals(2, recent.size());
		assertEquals("room1", recent.get(0).jid);
		assertTrue(recent.get(0).isGroup);
		assertTrue(recent.get(1).unknownContact);
		assertEquals(2, XMPPContactsTable.getInstance().getUnreadMessagesCount());
		assertEquals(1, adapter().getContactRoster().getContacts("bo").size());
		assertEquals(0, adapter().getContactRoster().getContacts("zed").size());

		// A roster resync drops roster contacts the server no longer has, and nothing else.
		XMPPContactsTable.getInstance().markAllAsOld();
		XMPPContactsTable.getInstance().removeAllOld();
		assertNull(XMPPContactsTable.getInstance().getContact(BOB));
		assertNotNull(XMPPContactsTable.getInstance().getContact("dave@localhost"));
		assertNotNull(XMPPContactsTable.getInstance().getContact("room1"));
		assertNotNull(XMPPContactsTable.getInstance().getContact("alice@localhost"));
	}

	@Test
	public void aRenameSetWithATableMissingLeavesTheOldTablesAsTheyWere() throws Exception {
		// a database of the current version with the "l" set under its old names, "p" missing
		Application app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(DBAdapter.class, "dbHelper", null);
		app.deleteDatabase("DBAdapter");
		SQLiteDatabase old = app.openOrCreateDatabase("DBAdapter", 0, null);
		for (String table : new String[] { "l", "aa", "t", "z", "ac", "e", "d", "g", "c", "b", "h", "a", "f" }) {
			old.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY)");
		}
		old.setVersion(21);
		old.close();

		SQLiteDatabase db = DBAdapter.openWritableDB();
		List<String> tables = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		while (c.moveToNext()) {
			tables.add(c.getString(0));
		}
		c.close();
		assertTrue(tables.toString(), tables.containsAll(Arrays.asList("l", "aa", "t", "z")));
		assertFalse(tables.toString(), tables.contains(CallsTable.getInstance().tableName));
		db.close();
		ReflectionHelpers.setStaticField(DBAdapter.class, "dbHelper", null);
		app.deleteDatabase("DBAdapter");
	}
}
