package com.oblezo.android.engine.xmpp;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.preferences.BasePrefs;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.v5.CLRW;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mv.muc.ProsodyServer;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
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

	public static ProsodyServer server;

	/** Connection states the app's callback handler reports. */
	public static final BlockingQueue<Boolean> states = new LinkedBlockingQueue<Boolean>();

	private static final XMPPCallbackHandler.XMPPStateChangedCallback STATES = new XMPPCallbackHandler.XMPPStateChangedCallback() {
		@Override
		public void xmppStateChanged(boolean state) {
			states.add(state);
		}
	};

	public static void startServer() throws Exception {
		server = new ProsodyServer();
		// Smack's own XEP-0033 reader knows no "addressee" or "new" types; the plain clients
		// here keep group addresses unparsed.
		ProviderManager.removeExtensionProvider("addresses", "http://jabber.org/protocol/address");
	}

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
		XMPPCallbackHandler.unregisterXMPPStateChangedCallback(STATES);
		XMPPCallbackHandler.registerXMPPStateChangedCallback(STATES);
		states.clear();
	}

	/** The login result's XMPP settings for user, pointing at the test server. */
	public static void settings(String user, String password) {
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		CLRW settings = new CLRW(clrw);
		settings.setXmppJid(user + "@" + ProsodyServer.DOMAIN);
		settings.setXmppPassword(password);
		settings.setXmppHost("127.0.0.1");
		settings.setXmppPort(server.port);
		LoginManager.setClrw(clrw);
	}

	/** Starts chat the way the app does and waits until it is logged in. */
	public static void startAs(String user, String password) throws Exception {
		settings(user, password);
		XMPPAdapter.startXMPP();
		Boolean state = states.poll(30, TimeUnit.SECONDS);
		assertTrue("not logged in: " + state, Boolean.TRUE.equals(state));
	}

	public static XMPPTCPConnection client(String user, String password) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(user, password).setServiceName(ProsodyServer.DOMAIN)
				.setHost("127.0.0.1").setPort(server.port).setResource("peer")
				.setSecurityMode(SecurityMode.disabled).build());
		c.setPacketReplyTimeout(10000);
		c.connect();
		c.login();
		return c;
	}

	/** Waits up to 20 s for the condition. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(condition.call())) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
