/*
 * A lazy singleton that builds a new connection on every connect, attaches all listeners, logs in,
 * then restores group rooms, sends presence and starts the keep-alive alarm. Connection state
 * reaches the app only through xmppCallbacks, and any failure other than a rejected login
 * schedules a one-shot reconnect alarm. The started flag gates everything driven by alarms:
 * stopXMPP clears it and cancels both alarms, so a late retry does nothing. The static block swaps
 * Smack's receipt handling for the app's own extension parsers, and each parser must leave the
 * parser on its element's end tag.
 */
package com.oblezo.android.engine.xmpp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.conference.XMPPConferenceList;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.contact.XMPPLocalUser;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.extras.XMPPPrefs;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.contentsharing.ContentType;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.xmpp.XMPPMessageListAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.v5.CLRW;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import mv.muc.JidFixer;
import mv.muc.MVMucManager;
import mv.muc.MVMucMessage;
import mv.muc.MVMucRoom;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Owns the chat connection for the logged-in account: connects and logs in with the XMPP
 * settings of the login result, hands chats, presence, roster changes and group (multicast)
 * stanzas to the listeners, sends messages, receipts, typing states and group events, and keeps
 * the contact roster, message list and local user that the screens read.
 */
public class XMPPAdapter {

	private static final String TAG = "XMPPAdapter";

	/** Alarm data (see XMPPIntentService): keep-alive ping, and reconnect after a failure. */
	private static final String ALARM_KEEP_ALIVE = "XMPPAlarmKeepAlive";
	private static final String ALARM_FAILOVER = "XMPPAlarmFailover";
	/**
	 * Both intervals are in milliseconds: a keep-alive every 5 minutes (300000) and a reconnect 30
	 * seconds (30000) after a failure.
	 */
	private static final long KEEP_ALIVE_INTERVAL = 5 * 60 * 1000;
	private static final long FAILOVER_DELAY = 30 * 1000;
	private static final int PRESENCE_TIMER = 1000;

	/**
	 * Created by the first getInstance and kept for the life of the process.
	 */
	private static XMPPAdapter instance;

	static {
		// The app answers receipt requests itself (MyMessageListener) with its own receipt type.
		DeliveryReceiptManager.setDefaultAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
		// Each provider below is registered once, when the class loads, for the element name and
		// namespace pair it reads.
		ProviderManager.addExtensionProvider("request", VerifyMessageExtension.NAMESPACE, new ExtensionElementProvider<ExtensionElement>() {
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
				// A request carries no data, so its content is skipped and a new request-type
				// extension is returned.
				skip(parser, initialDepth);
				return new VerifyMessageExtension(true);
			}
		});
		ProviderManager.addExtensionProvider("received", VerifyMessageExtension.NAMESPACE, new ExtensionElementProvider<ExtensionElement>() {
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
				VerifyMessageExtension received = new VerifyMessageExtension(false);
				// The id attribute is read before skipping, while the parser still sits on the
				// start tag.
				received.setId(parser.getAttributeValue("", "id"));
				skip(parser, initialDepth);
				return received;
			}
		});
		ProviderManager.addExtensionProvider("ack", AckMessageExtention.NAMESPACE, new ExtensionElementProvider<ExtensionElement>() {
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
				skip(parser, initialDepth);
				return new AckMessageExtention();
			}
		});
		ProviderManager.addExtensionProvider("delay", "urn:xmpp:delay", new ExtensionElementProvider<ExtensionElement>() {
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
				// The constructor gets the parser on the start tag; skip then moves it to the end
				// tag, however far the constructor read.
				XmppTimeStampExtension delay = new XmppTimeStampExtension(parser);
				skip(parser, initialDepth);
				return delay;
			}
		});
		ProviderManager.addExtensionProvider("ac-location", "urn:ixlator:xmpp:location", new ExtensionElementProvider<ExtensionElement>() {
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
				LocationMessageExtention location = new LocationMessageExtention(parser);
				skip(parser, initialDepth);
				return location;
			}
		});
		ProviderManager.addExtensionProvider("x", "urn:ixlator:xmpp:oob", new ExtensionElementProvider<ExtensionElement>() {
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
				// Reads up to its own end tag.
				return new ContentSharingMessage(parser);
			}
		});
		ProviderManager.addExtensionProvider("x", "urn:ixlator:xmpp:contact", new ExtensionElementProvider<ExtensionElement>() {
			@Override
			public ExtensionElement parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
				ContactMessageExtension contact = new ContactMessageExtension(parser);
				skip(parser, initialDepth);
				return contact;
			}
		});
	}

	/** Leaves the parser on the end tag of the element it started in. */
	private static void skip(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException {
		// For an empty element such as one with only attributes, a single next() reaches its end
		// tag; the outer stanza parse continues from that point.
		while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == initialDepth)) {
			parser.next();
		}
	}

	/**
	 * Null while disconnected and replaced on every connect; isConnected reads it without a lock.
	 */
	MVMucConnection xmppConnection;
	/**
	 * Emptied on every disconnect because its chats belong to the closed connection.
	 */
	final Map<String, Chat> chatMap = new HashMap<String, Chat>();
	XMPPCallbacks xmppCallbacks = new XMPPCallbackHandler();
	/**
	 * The group service address, set after each login by findMucHost; it stays null when no
	 * service was found.
	 */
	String mucHost;
	/** Shown for a room this user was invited to. */
	String newRoomMsg;

	private final XMPPContactRoster contactRoster;
	private final XMPPMessageList messageList;
	private final XMPPLocalUser localUser;
	private final XMPPConferenceList conferenceList;
	private final XMPPPrefs prefs = new XMPPPrefs();
	private MVMucManager mvMucManager;
	/**
	 * The lower-cased user@domain of the account, refreshed by setLocalJid before each login.
	 */
	private String localJid;
	private String domain;
	/**
	 * True between startXMPP and stopXMPP; reconnects and alarms happen only while it is set.
	 */
	private boolean started;

	private XMPPAdapter() {
		contactRoster = new XMPPContactRoster(this);
		messageList = new XMPPMessageList(this);
		localUser = new XMPPLocalUser(this);
		conferenceList = new XMPPConferenceList(this);
		// The constructor reads a string resource, so the AndroidAdapter context must be set
		// before the first getInstance call.
		newRoomMsg = AndroidAdapter.getContext().getString(R.string.xmpp_new_room);
	}

	/**
	 * Synchronized so that two threads calling at the same time get the same instance.
	 */
	public static synchronized XMPPAdapter getInstance() {
		if (instance == null) {
			instance = new XMPPAdapter();
		}
		return instance;
	}

	/**
	 * The chat screens are on when the build has chat.
	 */
	public static boolean isUIEnabled() {
		return PicoUtils.getStringBoolean(R.string.xmpp_enable);
	}

	/**
	 * Connects and logs in on a worker thread; the result comes through the callbacks'
	 * setConnectionState.
	 */
	public static void startXMPP() {
		// started is set before the thread runs, so a failure in this first connect can already
		// schedule the reconnect alarm.
		final XMPPAdapter adapter = getInstance();
		adapter.started = true;
		// connect blocks on the network, so it runs on its own thread; connect is synchronized, so
		// overlapping starts run one after the other.
		new Thread(new Runnable() {
			@Override
			public void run() {
				adapter.connect();
			}
		}, TAG).start();
	}

	public static void stopXMPP() {
		XMPPAdapter adapter = getInstance();
		// Cleared first so that setAlarm refuses alarms from any connect still running.
		adapter.started = false;
		adapter.cancelAlarm(ALARM_KEEP_ALIVE);
		adapter.cancelAlarm(ALARM_FAILOVER);
		adapter.disconnect();
	}

	private CLRW getSettings() {
		BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
		// Null until a login result exists; each call wraps the current one.
		return clrw == null ? null : new CLRW(clrw);
	}

	/**
	 * Logs in with the login result's XMPP settings: jid (a bare user name takes the XMPP
	 * domain), password, host and port; TLS only when the settings ask for it.
	 */
	private synchronized void connect() {
		CLRW settings = getSettings();
		// With no jid there is nothing to log in with, and any previous connection is left as it
		// is.
		if (settings == null || settings.getXmppJid() == null) {
			Log.w(TAG, "no XMPP settings");
			return;
		}
		// The previous connection is closed first, so at most one is open and chatMap starts
		// empty.
		disconnect();
		// Refreshes localJid and domain, which the configuration below uses.
		setLocalJid();
		// With no configured host, the XMPP domain itself is used as the server address.
		String host = settings.getXmppHost() != null ? settings.getXmppHost() : domain;
		String resource = prefs.getXmppResource();
		// The resource is made once, as "android-" plus the first 8 characters of a random UUID,
		// and kept in prefs so every later login reuses it.
		if (resource == null) {
			resource = "android-" + UUID.randomUUID().toString().substring(0, 8);
			prefs.setXmppResource(resource);
		}
		// Automatic presence is off; presence goes out further down, after rooms are loaded, with
		// the account's priority.
		XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
				.setUsernameAndPassword(XmppStringUtils.parseLocalpart(localJid), settings.getXmppPassword())
				.setServiceName(domain).setHost(host).setPort(settings.getXmppPort()).setResource(resource)
				.setSecurityMode(settings.xmppTLSEnale() ? SecurityMode.required : SecurityMode.disabled)
				.setSendPresence(false).build();
		// Stored before connecting so the listeners and isConnected see this connection; it is set
		// back to null if login fails.
		final MVMucConnection connection = new MVMucConnection(config);
		xmppConnection = connection;
		connection.addConnectionListener(new AbstractConnectionListener() {
			// Smack calls this only for unexpected closes, not for disconnect(); it reports
			// offline and schedules one reconnect attempt.
			@Override
			public void connectionClosedOnError(Exception e) {
				Log.e(TAG, "connection closed", e);
				xmppCallbacks.setConnectionState(false);
				setAlarm(ALARM_FAILOVER, FAILOVER_DELAY, false);
			}
		});
		// All listeners are added before connecting, so stanzas that arrive right after login are
		// not missed.
		ChatManager.getInstanceFor(connection).addChatListener(new MyChatListener(this));
		Roster roster = Roster.getInstanceFor(connection);
		roster.addRosterListener(new MyRosterListener(this));
		connection.addAsyncStanzaListener(new MyPresenceSubscribeListener(this), new PresenceSubscribeFilter(this));
		connection.addAsyncStanzaListener(new GroupChatParticipantsListener(this), StanzaTypeFilter.PRESENCE);
		connection.addAsyncStanzaListener(new GroupChatMessageListener(this), MessageTypeFilter.GROUPCHAT);
		try {
			connection.connect();
			connection.login();
		} catch (Exception e) {
			Log.e(TAG, "login failed", e);
			connection.disconnect();
			xmppConnection = null;
			xmppCallbacks.setConnectionState(false);
			// A SASL error means the credentials were rejected, so only other failures, such as
			// network errors, schedule a retry.
			if (!(e instanceof org.jivesoftware.smack.sasl.SASLErrorException)) {
				setAlarm(ALARM_FAILOVER, FAILOVER_DELAY, false);
			}
			return;
		}
		// Needs the logged-in connection for service discovery unless a host is already stored.
		mucHost = findMucHost(connection);
		mvMucManager = new MVMucManager(connection, mucHost, new MyMucListener(this));
		// This setting is static, so it applies to every MVMucManager; it is set again on each
		// login.
		MVMucManager.setJidFixer(new JidFixer() {
			@Override
			public String fixJid(String jid) {
				return BaseSyncContacts.getJidForPhoneNumber(jid);
			}
		});
		// Puts the rooms of earlier sessions into the manager created just above.
		loadRooms();
		Presence presence = localUser.setPresenceOnline();
		presence.setPriority(getDefaultPriority());
		sendMyPresenceToServer(presence);
		contactRoster.startPresenceTimer(PRESENCE_TIMER);
		// The server's room list is requested only when a group service exists, and only until
		// roomsQueryingChecked records that it was done.
		if (mucHost != null && !prefs.isMucQuearyAlredy()) {
			mvMucManager.roomsQuerying();
		}
		// Connected is reported only after the whole setup above has succeeded.
		xmppCallbacks.setConnectionState(true);
		// The repeating alarm first fires KEEP_ALIVE_INTERVAL from now and then repeats at that
		// interval.
		setAlarm(ALARM_KEEP_ALIVE, KEEP_ALIVE_INTERVAL, true);
	}

	/**
	 * The stored group service, else the first service of the domain offering group messages.
	 */
	private String findMucHost(XMPPConnection connection) {
		// A stored host skips discovery on later logins; only a host that was found is stored, so
		// a failed search runs again next time.
		String host = prefs.getMucHost();
		if (host == null) {
			try {
				// Looks for the group message feature, stopping at the first matching service and
				// allowing cached discovery results.
				List<String> services = ServiceDiscoveryManager.getInstanceFor(connection)
						.findServices(MVMucMessage.MESSAGE, true, true);
				if (!services.isEmpty()) {
					host = services.get(0);
					prefs.setMucHost(host);
				}
			} catch (Exception e) {
				Log.e(TAG, "no group service", e);
			}
		}
		return host;
	}

	/** Rooms known from earlier sessions, back into the group manager. */
	private void loadRooms() {
		// Each room takes its name from the contacts table, or null when the table has no entry,
		// and its members from the rooms table.
		for (String groupId : XMPPMucsTable.getInstance().getMucs()) {
			XMPPContact room = XMPPContactsTable.getInstance().getContact(groupId);
			mvMucManager.putRoom(groupId, room != null ? room.name : null,
					XMPPMucsTable.getInstance().getContactsByMuc(groupId));
		}
	}

	private synchronized void disconnect() {
		// The presence timer is stopped and chats are dropped even when no connection is open.
		contactRoster.stopPresenceTimer();
		chatMap.clear();
		if (xmppConnection != null) {
			xmppConnection.disconnect();
			xmppConnection = null;
			// Offline is reported only when a connection actually existed.
			xmppCallbacks.setConnectionState(false);
		}
	}

	public void reopenConnection() {
		// Does nothing after stopXMPP; otherwise it runs connect on the calling thread, which
		// blocks until login ends.
		if (started) {
			connect();
		}
	}

	/**
	 * Pings the server; a dropped connection is opened again.
	 */
	public void sendKeepAlive() {
		// isConnected requires authentication, so a connection that is open but not logged in is
		// also reopened.
		if (!isConnected()) {
			reopenConnection();
			return;
		}
		try {
			xmppConnection.sendStanza(new XMPPPing());
		} catch (SmackException.NotConnectedException e) {
			// The connection is reopened at once, on this same thread.
			reopenConnection();
		}
	}

	private PendingIntent alarmIntent(String action) {
		Context context = AndroidAdapter.getContext();
		Intent intent = new Intent(context, XMPPAlarmReceiver.class);
		// The action goes in the data URI, so the two alarms are separate PendingIntents even with
		// the same request code 0; extras would not tell them apart when intents are matched.
		intent.setData(Uri.parse(action));
		return PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private void setAlarm(String action, long delay, boolean repeat) {
		// No alarm is set after stopXMPP, e.g. for a connection error that arrives during
		// shutdown.
		if (!started) {
			return;
		}
		AlarmManager am = (AlarmManager) AndroidAdapter.getContext().getSystemService(Context.ALARM_SERVICE);
		if (repeat) {
			// RTC_WAKEUP wakes the device; for a repeating alarm, delay is both the first wait and
			// the period.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, delay, alarmIntent(action));
		} else {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmIntent(action));
		}
	}

	private void cancelAlarm(String action) {
		AlarmManager am = (AlarmManager) AndroidAdapter.getContext().getSystemService(Context.ALARM_SERVICE);
		am.cancel(alarmIntent(action));
	}

	public boolean isConnected() {
		// The field is read once into a local, so a disconnect on another thread between the null
		// check and the call cannot cause a NullPointerException.
		MVMucConnection connection = xmppConnection;
		return connection != null && connection.isAuthenticated();
	}

	/**
	 * The account of the login result. A jid other than the one the tables hold switches them to
	 * it and drops the old account's messages.
	 */
	public void setLocalJid() {
		CLRW settings = getSettings();
		if (settings == null || settings.getXmppJid() == null) {
			return;
		}
		String jid = settings.getXmppJid();
		// The domain attribute is used only when the jid has no "@".
		String xmppDomain = settings.getClrw().getAttribute(CmsCmmsAttribute.XMPP_DOMAIN.getKey());
		if (jid.contains("@")) {
			// For "bob@host" the domain comes from the jid, and the domain attribute is ignored.
			setLocalJid(XmppStringUtils.parseLocalpart(jid), XmppStringUtils.parseDomain(jid));
		} else {
			setLocalJid(jid, xmppDomain);
		}
	}

	public void setLocalJid(String userName, String domain) {
		if (userName == null || domain == null) {
			return;
		}
		// Lower-cased so that "Bob@Host" and "bob@host" count as the same account.
		String jid = (userName + "@" + domain).toLowerCase();
		// The stored user name and domain are joined with "@" in the same way before the
		// comparison.
		boolean changed = !jid.equals(Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME) + "@"
				+ Prefs2.getString(Prefs2.PF.XMPP_DOMAIN));
		this.domain = domain.toLowerCase();
		this.localJid = jid;
		// The tables get the current jid on every call; replaceLocalJid runs only when the account
		// differs from the stored one.
		DBTables.getInstance().setLocalJid(jid);
		if (changed) {
			DBTables.getInstance().replaceLocalJid(jid);
		}
		prefs.setLocalUser(jid);
		localUser.setLocalUser(jid);
	}

	public String getLocalJid() {
		return localJid;
	}

	public XMPPLocalUser getLocalUser() {
		return localUser;
	}

	public XMPPContactRoster getContactRoster() {
		return contactRoster;
	}

	public XMPPMessageList getMessageList() {
		return messageList;
	}

	public XMPPConferenceList getConferenceList() {
		return conferenceList;
	}

	public Roster getRoster() {
		// Returns the roster bound to the current connection, which is a new one after each
		// reconnect.
		return Roster.getInstanceFor(xmppConnection);
	}

	public String getMucHost() {
		return mucHost;
	}

	public void clearPrefs() {
		prefs.clear();
	}

	public int getDefaultPriority() {
		CLRW settings = getSettings();
		// 0 when there is no login result.
		return settings == null ? 0 : settings.getPresencePriority();
	}

	public boolean sendMyPresenceToServer(Presence presence) {
		try {
			// Any failure, including being disconnected, is logged and reported as false instead
			// of being thrown.
			xmppConnection.sendStanza(presence);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "presence not sent", e);
			return false;
		}
	}

	/**
	 * Asks jid for presence; it is listed once it accepts.
	 */
	public boolean addUser(String jid, String nickname) {
		try {
			// Creating the entry also asks the contact for a presence subscription; the null
			// groups argument puts the entry in no roster group.
			getRoster().createEntry(jid, nickname, null);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "add user failed", e);
			return false;
		}
	}

	public void reloadRoster() {
		if (!isConnected()) {
			return;
		}
		try {
			// reloadAndWait blocks until the server sends the roster; a failure is only logged.
			getRoster().reloadAndWait();
		} catch (Exception e) {
			Log.e(TAG, "roster reload failed", e);
		}
		// The roster is notified with an empty list whether or not the reload succeeded.
		contactRoster.contactsAdded(new ArrayList<String>());
	}

	public VCard downloadVCard(String jid) {
		try {
			// Returns null instead of throwing when the card cannot be loaded.
			return VCardManager.getInstanceFor(xmppConnection).loadVCard(jid);
		} catch (Exception e) {
			Log.e(TAG, "no vCard for " + jid, e);
			return null;
		}
	}

	/* Names */

	/** The domain of the local account. */
	public String getDomain() {
		return domain;
	}

	public String getDomain(String jid) {
		return XmppStringUtils.parseDomain(jid);
	}

	/** The bare jid: "bob@host/phone" gives "bob@host". */
	public String getShortJid(String jid) {
		return XmppStringUtils.parseBareJid(jid);
	}

	public String getJidFromResource(String jid) {
		// Gives the same result as getShortJid: the resource part is dropped.
		return XmppStringUtils.parseBareJid(jid);
	}

	/** A user name without domain gets the local domain: "bob" gives "bob@host". */
	public String getJidFromName(String name) {
		if (name == null || name.contains("@")) {
			return name;
		}
		return name + "@" + domain;
	}

	/** The user part of a jid, or the text itself when it has no "@": "bob@host/x" gives "bob". */
	public String getNameFromJid(String jid) {
		if (jid == null) {
			return null;
		}
		// The resource is removed first, so the "@" found can only be the one before the domain.
		jid = XmppStringUtils.parseBareJid(jid);
		int at = jid.indexOf('@');
		return at == -1 ? jid : jid.substring(0, at);
	}

	/** The part after "/", a room nickname; the text itself when there is none. */
	public String getNameFromSlash(String jid) {
		int slash = jid.indexOf('/');
		// Everything after the first "/" is kept, e.g. "room@host/Ann/x" gives "Ann/x".
		return slash == -1 ? jid : jid.substring(slash + 1);
	}

	/** The room part of a room jid: "room@host/nick" gives "room". */
	public String getRoomNameFromJid(String jid) {
		return XmppStringUtils.parseLocalpart(jid);
	}

	/** How a group member is shown: the contact's name, else the user part of the jid. */
	public String getMucName(String jid) {
		XMPPContact contact = contactRoster.getContact(jid);
		if (contact != null) {
			return contact.getName();
		}
		return getNameFromJid(jid);
	}

	/* Messages */

	public boolean sendMessage(String jid, String body, boolean isGroup) {
		return sendMessage(jid, body, isGroup, null);
	}

	/**
	 * Sends a text, or shared content when cs is set (a vCard travels as the text), to a contact
	 * or to a room, and stores it as outgoing. A message that could not go out is stored with the
	 * not-sent id.
	 */
	public boolean sendMessage(String jid, String body, boolean isGroup, ContentSharingMessage.ContentSharingMessageDetails cs) {
		// A vCard goes as plain text; only other content types add the content extension or use
		// the group oob call.
		boolean attached = cs != null && cs.getDescription() != ContentType.VCARD;
		String id = null;
		if (isGroup) {
			// A group message is sent only when online and the manager knows the room; otherwise
			// id stays null and the message is stored as not sent.
			if (isConnected() && mvMucManager != null && mvMucManager.getMVMucRoom(jid) != null) {
				if (attached) {
					// A location passes its location string; other content passes the name of its
					// type.
					id = mvMucManager.oob(jid, body, cs.getDescription() == ContentType.LOCATION ? cs.getLocationStr()
							: cs.getDescription().toString(), cs.getContentId(), cs.getAccessToken(), null);
				} else {
					id = mvMucManager.message(jid, body, null);
				}
			}
		} else {
			Message message = new Message(jid, Message.Type.chat);
			message.setBody(body);
			// Every one-to-one message asks for a delivery receipt.
			message.addExtension(new VerifyMessageExtension(true));
			if (attached) {
				message.addExtension(new ContentSharingMessage(cs));
			}
			try {
				getChat(jid).sendMessage(message);
				// The stanza id, read after sending, becomes the stored message id.
				id = message.getStanzaId();
			} catch (Exception e) {
				Log.e(TAG, "message not sent", e);
			}
		}
		boolean sent = id != null;
		// The message is always stored, sent or not; e.g. a group send while offline is stored
		// with DEFAULT_MESSAGE_ID.
		messageList.addMessage(jid, localJid, body, true, true, localJid, sent ? id : XMPPMessagesTable.DEFAULT_MESSAGE_ID,
				isGroup, true, cs);
		return sent;
	}

	private Chat getChat(String jid) {
		Chat chat = chatMap.get(jid);
		if (chat == null) {
			// MyChatListener files the new chat in chatMap.
			chat = ChatManager.getInstanceFor(xmppConnection).createChat(jid);
		}
		return chat;
	}

	public boolean sendReceiptMessage(MVMucMessage message) {
		// False while no group manager exists, which is before the first successful login.
		return mvMucManager != null && mvMucManager.sendReceiptMessage(message);
	}

	/**
	 * Tells a contact that the user is typing (composing) or stopped (paused).
	 */
	public void sendTypingMessage(String jid, boolean isTyping) {
		Message message = new Message(jid, Message.Type.chat);
		// composing when typing starts and paused when it stops; no body is set, so only the chat
		// state goes out.
		message.addExtension(new ChatStateExtension(isTyping ? ChatState.composing : ChatState.paused));
		try {
			// Sent straight on the connection, not through a Chat, so no chat is created; a
			// failure is only logged.
			xmppConnection.sendStanza(message);
		} catch (Exception e) {
			Log.e(TAG, "typing state not sent", e);
		}
	}

	/* Group rooms */

	public MVMucRoom getMVMucRoom(String groupId) {
		// Null before the first login, because connect creates the manager.
		return mvMucManager == null ? null : mvMucManager.getMVMucRoom(groupId);
	}

	public void putRoom(String groupId, String subject) {
		putRoom(groupId, subject, new ArrayList<String>());
	}

	/**
	 * Registers a room with its members for the group manager, the room table and the contact
	 * list.
	 */
	public void putRoom(String groupId, String subject, List<String> roster) {
		// With no manager, only the tables and the contact list are updated.
		if (mvMucManager != null) {
			mvMucManager.putRoom(groupId, subject, roster);
		}
		// The DUMMY row records the room even when it has no members, as with putRoom(groupId,
		// subject) and its empty list.
		XMPPMucsTable.getInstance().setMuc(XMPPMucsTable.DUMMY, groupId);
		for (String contact : roster) {
			XMPPMucsTable.getInstance().setMuc(contact, groupId);
		}
		XMPPContact room = XMPPContactsTable.getInstance().getContact(groupId);
		// A new room is added as a group contact; an existing one is only renamed, and a null
		// subject keeps its current name.
		if (room == null) {
			room = new XMPPContact(groupId, subject);
			room.isGroup = true;
			XMPPContactsTable.getInstance().setContact(room);
		} else if (subject != null) {
			XMPPContactsTable.getInstance().setName(groupId, subject);
		}
		// Listeners hear about the room last, after both tables are written.
		contactRoster.contactsChanged(groupId);
	}

	public void addMucContact(String groupId, String contact) {
		XMPPMucsTable.getInstance().setMuc(contact, groupId);
	}

	/**
	 * A new room under a generated id when groupId is null; null when offline.
	 */
	public String mvMucCreateRoom(String subject, String groupId) {
		if (!isConnected() || mvMucManager == null) {
			return null;
		}
		// With a null groupId the manager makes up an id, and the id it returns is the one stored.
		String room = mvMucManager.createRoom(subject, groupId);
		// The member list comes from the manager's new room, so the tables match what the manager
		// holds.
		putRoom(room, subject, mvMucManager.getMVMucRoom(room).roster);
		return room;
	}

	public boolean mvMucInvite(String groupId, List<String> contacts) {
		return mvMucManager != null && mvMucManager.invite(groupId, contacts);
	}

	public boolean mvMucSetSubject(String groupId, String subject) {
		return mvMucManager != null && mvMucManager.subject(groupId, subject);
	}

	public boolean mvMucleaveRoom(String groupId) {
		return mvMucManager != null && mvMucManager.leaving(groupId);
	}

	public void roomsQueryingChecked() {
		// Stored in prefs, so connect skips the rooms query on later logins.
		prefs.setMucQuearyAlredy(true);
	}

	/** Adds "who renamed the group" to the room's conversation and returns that text. */
	public String addRoomNameChangedMessage(String groupId, String subject, String who) {
		// The string resource takes who first, then subject.
		String text = AndroidAdapter.getContext().getString(R.string.xmpp_room_name_changed, who, subject);
		addRoomMessage(groupId, text);
		return text;
	}

	/** Adds "who left" to the room's conversation. */
	public void addLeavigRoomMessage(String groupId, String subject, String who) {
		addRoomMessage(groupId, AndroidAdapter.getContext().getString(R.string.xmpp_room_left, who));
	}

	private void addRoomMessage(String groupId, String text) {
		// Room notices are sent as ROOM_ADMIN with a random UUID as the id, so each one is stored
		// as a separate message.
		messageList.addMessage(groupId, XMPPMessageListAdapter.ROOM_ADMIN, text, false, true,
				XMPPMessageListAdapter.ROOM_ADMIN, UUID.randomUUID().toString(), true, true, null);
	}
}
