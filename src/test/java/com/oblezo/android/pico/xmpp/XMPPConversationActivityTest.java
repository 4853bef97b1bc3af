/*
 * Exercises the chat screens under Robolectric against a real XMPP server that ChatTestSupport
 * starts once for the whole class. The app logs in as one user through startAs, and a second Smack
 * connection from client plays the other party. PacketCollectors on that connection capture what
 * the app sends. setUp rebuilds the app's resource statics before every test, and tearDown stops
 * the app's XMPP and disconnects the second client, so each test logs in afresh. Each screen is
 * built with Robolectric and driven by clicks, and the intent it starts is fed into the builder of
 * the next screen.
 */
package com.oblezo.android.pico.xmpp;

import static com.oblezo.android.engine.xmpp.ChatTestSupport.client;
import static com.oblezo.android.engine.xmpp.ChatTestSupport.startAs;
import static com.oblezo.android.engine.xmpp.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.ChatTestSupport;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.CustomResource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import mv.muc.MVMucMessage;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * The conversation screen opened on a contact, logged in as alice to a real Prosody: what is
 * typed reaches bob, and bob's answer shows in the list; opened on a group, its menu opens the
 * participants, whose edit button renames the group for its members.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XMPPConversationActivityTest {

	/**
	 * The second party's connection, kept in a field so tearDown can close it; it stays null if a
	 * test fails before connecting.
	 */
	private XMPPTCPConnection bob;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves every test in the class; the tests are kept apart only by tearDown
		// closing both connections.
		ChatTestSupport.startServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		ChatTestSupport.stopServer();
	}

	@Before
	public void setUp() {
		// Runs before the resource statics below are set, so those are assigned after whatever
		// setUpApp prepares.
		ChatTestSupport.setUpApp();
		// The screens read resources through the app's CustomResource over the original resources,
		// which PhApp sets up; the plain test application does the same here.
		Application app = RuntimeEnvironment.getApplication();
		// These statics must be set before any activity is built in the test, because the screens
		// read resources through them and not through the test application directly.
		AndroidAdapter.originalResources = app.getResources();
		PhApp.customResource = new CustomResource(app.getAssets(), app.getResources().getDisplayMetrics(),
				app.getResources().getConfiguration());
	}

	@After
	public void tearDown() {
		// The app's connection is always stopped; the second client is closed only if the test got
		// as far as creating it.
		XMPPAdapter.stopXMPP();
		if (bob != null) {
			bob.disconnect();
		}
	}

	@Test
	public void opensOnAContactAndSendsWhatIsTyped() throws Exception {
		startAs("alice", "alicepass");
		bob = client("bob", "bobpass");
		// Only chat-type messages are collected, so other stanzas that reach this connection do
		// not fill the queue.
		PacketCollector atBob = bob.createPacketCollector(MessageTypeFilter.CHAT);

		// The JID extra opens the conversation with the second party.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XMPPConversationActivity.class)
				.putExtra(BaseToolbarActivity.JID, "bob@localhost");
		// Created and resumed but not made visible: list rows are not laid out, since framework
		// drawables do not load through the app's CustomResource under Robolectric.
		ActivityController<XMPPConversationActivity> controller = Robolectric.buildActivity(XMPPConversationActivity.class, intent)
				.create().start().postCreate(null).resume();
		XMPPConversationActivity activity = controller.get();

		((EditText) activity.findViewById(R.id.conversation_message_et)).setText("  see you at 5 ");
		activity.findViewById(R.id.conversation_send_btn).performClick();
		Message got = null;
		// Chat messages without a body can arrive before the text, so reading goes on until one
		// has a body; each read waits up to 10 seconds, and a null fails the test.
		while (got == null || got.getBody() == null) {
			got = (Message) atBob.nextResult(10000);
			assertNotNull("nothing reached bob", got);
		}
		assertEquals("see you at 5", got.getBody());
		// The input is emptied once the message is sent.
		assertEquals("", ((EditText) activity.findViewById(R.id.conversation_message_et)).getText().toString());

		// The reply is addressed to the exact sender of the received message, so it reaches the
		// app's own connection.
		Message reply = new Message(got.getFrom(), Message.Type.chat);
		reply.setBody("ok");
		bob.sendStanza(reply);
		final ListView list = (ListView) activity.findViewById(R.id.conversation_list);
		waitFor("both in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The main looper is idled on every poll so that work the app posted to it runs
				// before the rows are counted; without this the count would not change.
				shadowOf(Looper.getMainLooper()).idle();
				// a date row, then the two messages
				return list.getAdapter().getCount() == 3;
			}
		});
		// The open conversation counts as read.
		assertEquals(0, XMPPAdapter.getInstance().getContactRoster().getUnreadMessagesCount());
		// Ends the activity's lifecycle before tearDown stops XMPP.
		controller.pause().stop().destroy();
		atBob.cancel();
	}

	@Test
	public void aPhoneStyleGroupIsCreatedUnderItsNameAndInvitesItsMembers() throws Exception {
		startAs("alice", "alicepass");
		bob = client("bob", "bobpass");
		// Any groupchat-type message reaching the second party counts as the invitation in this
		// test.
		PacketCollector atBob = bob.createPacketCollector(MessageTypeFilter.GROUPCHAT);
		// muc set to true asks for a group, roomName gives the phone design constant, and muc_arr
		// lists the members.
		XmppSearchContactsListActivity search = Robolectric.buildActivity(XmppSearchContactsListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), XmppSearchContactsListActivity.class).putExtra("muc", true)
						.putExtra("roomName", XMPPCreateRoomActivity.ROOM_NAME_PHONE_DESIGN)
						.putExtra("muc_arr", new String[] {"bob@localhost", "carol@localhost"}))
				.create().start().postCreate(null).resume().get();
		// Clicking create opens the conversation, which Robolectric records as the next started
		// activity.
		search.findViewById(R.id.xmpp_create_tv).performClick();

		Intent conversation = shadowOf(search).getNextStartedActivity();
		assertNotNull("no conversation opened", conversation);
		// the group of the two, under its own name
		XMPPMucGroup group = XMPPPhoneUtils.makeGroup(Arrays.asList("bob@localhost", "carol@localhost"));
		assertEquals(group.groupId, conversation.getStringExtra(BaseToolbarActivity.JID));
		// The app's contacts table must hold the group under its id with the derived name.
		assertEquals(group.name, XMPPContactsTable.getInstance().getContact(group.groupId).getName());
		// One message is enough here; its content is not checked.
		assertNotNull("no invitation at bob", atBob.nextResult(10000));
		atBob.cancel();
	}

	@Test
	public void aGroupOpensItsParticipantsWhoseEditRenamesTheGroup() throws Exception {
		startAs("alice", "alicepass");
		bob = client("bob", "bobpass");
		PacketCollector atBob = bob.createPacketCollector(MessageTypeFilter.GROUPCHAT);
		XMPPAdapter chat = XMPPAdapter.getInstance();
		// The room is created, its member invited and the room stored straight through
		// XMPPAdapter, so this test starts at the conversation screen without going through the
		// creation screens.
		String room = chat.mvMucCreateRoom("Team", null);
		List<String> members = new ArrayList<String>(Arrays.asList("bob@localhost"));
		assertTrue(chat.mvMucInvite(room, members));
		// putRoom stores the room on the app side with its name and members.
		chat.putRoom(room, "Team", members);

		XMPPConversationActivity conversation = Robolectric.buildActivity(XMPPConversationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), XMPPConversationActivity.class).putExtra(BaseToolbarActivity.JID, room))
				.create().start().postCreate(null).resume().get();
		// The activity is never shown and so has no real menu; the options menu is prepared on a
		// RoboMenu, and the item is found by its title.
		RoboMenu menu = new RoboMenu(conversation);
		conversation.onPrepareOptionsMenu(menu);
		MenuItem info = menu.findMenuItem(conversation.getString(R.string.group_info));
		assertNotNull("no group info in the group's menu", info);
		conversation.onOptionsItemSelected(info);

		// the members, then the local user
		XMPPMucParticipantsActivity participants = Robolectric.buildActivity(XMPPMucParticipantsActivity.class,
				shadowOf(conversation).getNextStartedActivity()).create().start().postCreate(null).resume().get();
		ListView list = (ListView) participants.findViewById(R.id.listView1);
		// One invited member gives two rows, with the member at index 0.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("bob@localhost", ((XMPPContact) list.getAdapter().getItem(0)).jid);
		// The edit button starts the rename screen, which is built from the intent it started.
		participants.findViewById(R.id.edit_group_name_btn).performClick();

		XmppGroupNameActivity rename = Robolectric.buildActivity(XmppGroupNameActivity.class,
				shadowOf(participants).getNextStartedActivity()).create().start().postCreate(null).resume().get();
		((EditText) rename.findViewById(R.id.group_name_et)).setText("Team 2");
		rename.findViewById(R.id.save_button).performClick();
		// Saving finishes the rename screen at once; the rename itself is checked at the second
		// party.
		assertTrue(rename.isFinishing());
		Message subject = null;
		// Other groupchat messages, such as the invitation, can come first, so reading goes on
		// until one carries the x-mcast SUBJECT extension; each read waits up to 10 seconds.
		while (subject == null || subject.getExtension("x-mcast", MVMucMessage.SUBJECT) == null) {
			subject = (Message) atBob.nextResult(10000);
			assertNotNull("no new subject at bob", subject);
		}
		// The new name travels as the message subject.
		assertEquals("Team 2", subject.getSubject());
		atBob.cancel();
	}

}
