/*
 * Shared setup for the chat tests. startServer must run first, because settings and client both
 * read the Prosody port from server. setUpApp rebuilds the Android context, preferences and
 * database before each test and empties the states queue. settings puts a login result with XMPP
 * settings into LoginManager; startAs then starts the app's engine and blocks until the callback
 * reports a login. client opens a separate Smack session for another user. server and states are
 * static, so every test in the JVM shares them, and each test relies on setUpApp clearing what the
 * previous one left.
 */
package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.v5.CLRW;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mv.muc.ProsodyServer;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.robolectric.RuntimeEnvironment;

/**
 * What the chat tests share: the Prosody they log in to, the login result that carries the
 * user's XMPP settings (as a login would leave it), the app's database provider, and the other
 * users as plain Smack clients.
 */
public class ChatTestSupport {

	/**
	 * Set by startServer; settings and client read its port from here. It stays null until then,
	 * which is why stopServer checks for null.
	 */
	public static ProsodyServer server;

	/** Connection states the app's callback handler reports. */
	public static final BlockingQueue<Boolean> states = new LinkedBlockingQueue<Boolean>();

	/**
	 * A single callback instance is kept for the JVM, so setUpApp can unregister and re-register
	 * it and still leave exactly one registration. Each report goes onto states: true after a
	 * login, false after a failed login or a stop, as the tests poll them.
	 */
	private static final XMPPCallbackHandler.XMPPStateChangedCallback STATES = new XMPPCallbackHandler.XMPPStateChangedCallback() {
		@Override
		public void xmppStateChanged(boolean state) {
			// The queue is unbounded, so add never blocks the thread that reports the state
			// change.
			states.add(state);
		}
	};

	/**
	 * Starts a new Prosody and keeps it in server; it is called once per test class, before any
	 * connection is opened.
	 */
	public static void startServer() throws Exception {
		server = new ProsodyServer();
		// Smack's own XEP-0033 reader knows no "addressee" or "new" types; the plain clients
		// here keep group addresses unparsed.
		ProviderManager.removeExtensionProvider("addresses", "http://jabber.org/protocol/address");
	}

	/**
	 * Stops the app's chat engine first, then closes the server; the null check covers a
	 * startServer that failed before server was assigned.
	 */
	public static void stopServer() throws Exception {
		XMPPAdapter.stopXMPP();
		if (server != null) {
			server.close();
		}
	}

	/** The app's context, preferences and database, fresh for each test, set up as PhApp does. */
	public static void setUpApp() {
		Application app = RuntimeEnvironment.getApplication();
		AndroidAdapter.init(app, false);
		BasePrefs.init();
		// a test that ran the full PhApp earlier may have made the tables before the provider
		AppFixture.attachDatabase();
		// Unregistering before registering keeps one registration of STATES no matter how many
		// tests run setUpApp in the same JVM.
		XMPPCallbackHandler.unregisterXMPPStateChangedCallback(STATES);
		XMPPCallbackHandler.registerXMPPStateChangedCallback(STATES);
		// Drops reports left over from the previous test, so the next poll sees only this test's
		// states.
		states.clear();
	}

	/** The login result's XMPP settings for user, pointing at the test server. */
	public static void settings(String user, String password) {
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		// Only clrw is handed to LoginManager; the XMPP fields are set through the CLRW built on
		// it.
		CLRW settings = new CLRW(clrw);
		// For user alice this gives alice@ plus ProsodyServer.DOMAIN, which the tests compare with
		// alice@localhost.
		settings.setXmppJid(user + "@" + ProsodyServer.DOMAIN);
		settings.setXmppPassword(password);
		settings.setXmppHost("127.0.0.1");
		// Reads server, so startServer must already have run.
		settings.setXmppPort(server.port);
		LoginManager.setClrw(clrw);
	}

	/** Starts chat the way the app does and waits until it is logged in. */
	public static void startAs(String user, String password) throws Exception {
		settings(user, password);
		XMPPAdapter.startXMPP();
		// Waits up to 30 s for the first report. A false report and a null from a timeout both
		// fail the assertion, and the message shows which one happened.
		Boolean state = states.poll(30, TimeUnit.SECONDS);
		assertTrue("not logged in: " + state, Boolean.TRUE.equals(state));
	}

	/**
	 * Logs another user in as a plain Smack client with resource peer and security disabled; the
	 * caller owns the connection and must disconnect it.
	 */
	public static XMPPTCPConnection client(String user, String password) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(user, password).setServiceName(ProsodyServer.DOMAIN)
				.setHost("127.0.0.1").setPort(server.port).setResource("peer")
				.setSecurityMode(SecurityMode.disabled).build());
		// Replies such as the login result are awaited for up to 10 s.
		c.setPacketReplyTimeout(10000);
		c.connect();
		c.login();
		return c;
	}

	/**
	 * (Added for chat from the app's start.) The app on its main tabs, whose login handed out
	 * alice's chat account on the test server: once its chat is connected, bob writes to alice;
	 * the message shows in the chat tab, whose row opens the conversation, which shows it too; the
	 * answer typed there reaches bob.
	 */
	public static void chatWithBob(AppFixture app) throws Exception {
		// Bob logs in and writes only after the app's own engine reports it is connected.
		app.idleUntil("the chat connected", () -> XMPPAdapter.getInstance().isConnected());
		XMPPTCPConnection bob = client("bob", "bobpass");
		try {
			// The collector exists before anything is sent, so alice's answer cannot slip past it.
			PacketCollector atBob = bob.createPacketCollector(MessageTypeFilter.CHAT);
			Message hello = new Message("alice@" + ProsodyServer.DOMAIN, Message.Type.chat);
			hello.setBody("hello from bob");
			bob.sendStanza(hello);
			PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.XMPP_RECENTS, null);
			app.follow();
			ListView chats = (ListView) app.tabs.findViewById(R.id.messages_lv);
			// The row count and the row's text are polled together until both hold.
			app.idleUntil("bob's message in the chat tab", () -> chats.getChildCount() == 1 && "hello from bob".equals(
					((TextView) chats.getChildAt(0).findViewById(R.id.message_msg_tv)).getText().toString()));
			// Clicking the row opens the conversation, which the following call returns as the
			// activity.
			chats.getChildAt(0).performClick();
			XMPPConversationActivity conversation = (XMPPConversationActivity) app.follow();
			ListView messages = (ListView) conversation.findViewById(R.id.conversation_list);
			((EditText) conversation.findViewById(R.id.conversation_message_et)).setText("hello bob");
			conversation.findViewById(R.id.conversation_send_btn).performClick();
			// a date row, bob's message, the answer
			app.idleUntil("both in the conversation", () -> messages.getChildCount() == 3
					&& "hello from bob".equals(((TextView) messages.getChildAt(1).findViewById(R.id.message_tv)).getText().toString())
					&& "hello bob".equals(((TextView) messages.getChildAt(2).findViewById(R.id.message_tv)).getText().toString()));
			// Chat stanzas without a body, such as typing notifications, are skipped. Any 10 s gap
			// with nothing arriving fails the test.
			Message got = null;
			while (got == null || got.getBody() == null) {
				got = (Message) atBob.nextResult(10000);
				assertNotNull("nothing reached bob", got);
			}
			assertEquals("hello bob", got.getBody());
			// The sender must be alice's full JID, with a resource after the slash.
			assertTrue(got.getFrom(), got.getFrom().startsWith("alice@" + ProsodyServer.DOMAIN + "/"));
			atBob.cancel();
		} finally {
			// The finally block ends bob's session even when an assertion above fails.
			bob.disconnect();
		}
	}

	/** Waits up to 20 s for the condition. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms. The deadline is checked only after a false result, so a condition
		// that already holds never times out. An exception thrown by the condition ends the wait
		// at once.
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(condition.call())) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
