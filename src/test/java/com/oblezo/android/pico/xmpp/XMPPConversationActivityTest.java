package com.oblezo.android.pico.xmpp;

import static com.oblezo.android.engine.xmpp.ChatTestSupport.client;
import static com.oblezo.android.engine.xmpp.ChatTestSupport.startAs;
import static com.oblezo.android.engine.xmpp.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.ChatTestSupport;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.resource.CustomResource;

import java.util.concurrent.Callable;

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

/**
 * The conversation screen opened on a contact, logged in as alice to a real Prosody: what is
 * typed reaches bob, and bob's answer shows in the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XMPPConversationActivityTest {

	private XMPPTCPConnection bob;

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
		// The screens read resources through the app's CustomResource over the original resources,
		// which PhApp sets up; the plain test application does the same here.
		Application app = RuntimeEnvironment.getApplication();
		AndroidAdapter.originalResources = app.getResources();
		PhApp.customResource = new CustomResource(app.getAssets(), app.getResources().getDisplayMetrics(),
				app.getResources().getConfiguration());
	}

	@After
	public void tearDown() {
		XMPPAdapter.stopXMPP();
		if (bob != null) {
			bob.disconnect();
		}
	}

	@Test
	public void opensOnAContactAndSendsWhatIsTyped() throws Exception {
		startAs("alice", "alicepass");
		bob = client("bob", "bobpass");
		PacketCollector atBob = bob.createPacketCollector(MessageTypeFilter.CHAT);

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
		while (got == null || got.getBody() == null) {
			got = (Message) atBob.nextResult(10000);
			assertNotNull("nothing reached bob", got);
		}
		assertEquals("see you at 5", got.getBody());
		assertEquals("", ((EditText) activity.findViewById(R.id.conversation_message_et)).getText().toString());

		Message reply = new Message(got.getFrom(), Message.Type.chat);
		reply.setBody("ok");
		bob.sendStanza(reply);
		final ListView list = (ListView) activity.findViewById(R.id.conversation_list);
		waitFor("both in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idle();
				// a date row, then the two messages
				return list.getAdapter().getCount() == 3;
			}
		});
		// The open conversation counts as read.
		assertEquals(0, XMPPAdapter.getInstance().getContactRoster().getUnreadMessagesCount());
		controller.pause().stop().destroy();
		atBob.cancel();
	}

}
