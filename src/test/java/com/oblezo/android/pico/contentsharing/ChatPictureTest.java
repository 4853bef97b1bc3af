package com.oblezo.android.pico.contentsharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.oblezo.android.engine.xmpp.ContentSharingMessage;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.XMPPCallbackHandler;
import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.messages.XMPPMessage;
import com.oblezo.android.pico.AppFixture;
import com.oblezo.android.pico.AppTestRunner;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.android.pico.xmpp.XMPPProfileActivity;
import com.oblezo.android.pico.xmpp.XmppAttachingActivity;
import com.oblezo.csstub.CsStandIn;
import com.oblezo.ws.manager.v5.CLRW;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import mv.muc.ProsodyServer;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/**
 * A picture picked in a conversation (logged in as alice through the CMS
 * stand-in, chat on Prosody) is uploaded to the content-sharing stand-in, whose address the CMS
 * hands out as domain attributes, and goes to bob as a chat message carrying its content id and
 * access token; the same reference sent back to alice makes the app fetch its thumbnail and
 * content. With the chat icon in the title bar, the icon opens the chat profile, whose status
 * reaches bob.
 */
@RunWith(AppTestRunner.class)
public class ChatPictureTest {

    private static final String NS = "urn:ixlator:xmpp:oob";

    private CsStandIn cs;
    private ProsodyServer prosody;
    private AppFixture app;
    private XMPPTCPConnection bob;

    @Before
    public void start() throws Exception {
        cs = new CsStandIn();
        cs.start(0);
        prosody = new ProsodyServer();
        app = AppFixture.start();
        AppFixture.attachDatabase();
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        app.cms.setDomainAttribute(CmsCmmsAttribute.CONTENT_SHARING_ENABLE.getKey(), "true");
        app.cms.setDomainAttribute(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_IP.getKey(), "127.0.0.1");
        app.cms.setDomainAttribute(CmsCmmsAttribute.CONTENT_SHARING_PRIMARY_PORT.getKey(), String.valueOf(cs.port()));
        // the user let the app at the phone's files
        shadowOf(app.app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app.launch();
        app.login(AppFixture.USER, AppFixture.PASSWORD);
        app.awaitTabs();
        // the login result's XMPP settings (the CMS stand-in has none): alice on the test's Prosody
        CLRW settings = new CLRW(LoginManager.getClrw());
        settings.setXmppJid("alice@" + ProsodyServer.DOMAIN);
        settings.setXmppPassword("alicepass");
        settings.setXmppHost("127.0.0.1");
        settings.setXmppPort(prosody.port);
        final AtomicBoolean online = new AtomicBoolean();
        XMPPCallbackHandler.registerXMPPStateChangedCallback(new XMPPCallbackHandler.XMPPStateChangedCallback() {
            @Override
            public void xmppStateChanged(boolean state) {
                online.set(state);
            }
        });
        XMPPAdapter.startXMPP();
        app.idleUntil("alice in the chat", online::get);
        bob = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword("bob", "bobpass")
                .setServiceName(ProsodyServer.DOMAIN).setHost("127.0.0.1").setPort(prosody.port).setResource("peer")
                .setSecurityMode(SecurityMode.disabled).build());
        bob.connect();
        bob.login();
    }

    @After
    public void stop() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        XMPPAdapter.stopXMPP();
        if (app != null) {
            app.stop();
        }
        if (prosody != null) {
            prosody.close();
        }
        cs.stop();
    }

    @Test
    public void aPickedPictureIsUploadedSentAndFetched() throws Exception {
        PacketCollector atBob = bob.createPacketCollector(MessageTypeFilter.CHAT);
        File picture = File.createTempFile("picture", ".png");
        picture.deleteOnExit();
        BufferedImage image = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.ORANGE);
        image.getGraphics().fillRect(10, 10, 40, 30);
        ImageIO.write(image, "png", picture);

        XMPPConversationActivity chat = app.show(XMPPConversationActivity.class,
                new Intent(app.app, XMPPConversationActivity.class).putExtra(BaseToolbarActivity.JID, "bob@localhost"));
        RoboMenu menu = new RoboMenu(chat);
        chat.onPrepareOptionsMenu(menu);
        MenuItem attach = menu.findMenuItem(chat.getString(R.string.xmpp_attach_picture));
        assertNotNull("no attach item in the conversation menu", attach);
        chat.onOptionsItemSelected(attach);

        // the picker answers with the picture
        XmppAttachingActivity attaching = (XmppAttachingActivity) app.follow();
        ShadowActivity.IntentForResult picker = shadowOf(attaching).getNextStartedActivityForResult();
        assertNotNull("no picker asked for", picker);
        shadowOf(attaching).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        app.idleUntil("the preview", () -> attaching.findViewById(R.id.attached_image) != null
                && attaching.findViewById(R.id.attached_image).getBackground() != null);
        // home asks the picker again: the picture picked then is the one sent
        File upright = File.createTempFile("upright", ".png");
        upright.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB), "png", upright);
        View first = attaching.findViewById(R.id.attached_image);
        attaching.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        picker = shadowOf(attaching).getNextStartedActivityForResult();
        shadowOf(attaching).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(upright)));
        app.idleUntil("the second preview", () -> attaching.findViewById(R.id.attached_image) != first
                && attaching.findViewById(R.id.attached_image).getBackground() != null);
        attaching.findViewById(R.id.conversation_send_btn).performClick();

        // bob gets the reference to the uploaded picture
        final Message[] got = new Message[1];
        app.idleUntil("the picture at bob; the stand-in saw " + cs.requests(), () -> {
            Message m;
            while (got[0] == null && (m = (Message) atBob.pollResult()) != null) {
                got[0] = m.getExtension("x", NS) != null ? m : null;
            }
            return got[0] != null;
        });
        ContentSharingMessage reference = got[0].getExtension("x", NS);
        assertEquals(1, cs.contents().size());
        CsStandIn.Content stored = cs.contents().get(0);
        assertEquals(stored.fileName, reference.getContentId());
        assertEquals(stored.accessToken, reference.getAccessToken());
        assertEquals(ContentType.IMAGE, reference.getDescription());
        assertArrayEquals(Files.readAllBytes(sentFile(stored.fileName).toPath()), stored.bytes);
        BufferedImage sent = ImageIO.read(sentFile(stored.fileName));
        assertTrue(sent.getWidth() + "x" + sent.getHeight(), sent.getHeight() > sent.getWidth());

        // bob sends it back: alice's app fetches the thumbnail, then the content
        Message back = new Message(got[0].getFrom(), Message.Type.chat);
        back.setBody("");
        back.addExtension(reference);
        bob.sendStanza(back);
        app.idleUntil("the picture fetched", () -> cs.requests().contains("getContent " + stored.fileName)
                && incoming() != null && XMPPAttachedMessageTable.getInstance().getMessages(incoming().recordId).getContentURI() != null);
        assertTrue(cs.requests().toString(), cs.requests().contains("getThumbnail " + stored.fileName));
        assertNotNull(XMPPAttachedMessageTable.getInstance().getThumbnail(incoming().recordId));
        Uri fetched = XMPPAttachedMessageTable.getInstance().getMessages(incoming().recordId).getContentURI();
        assertArrayEquals(stored.bytes, Files.readAllBytes(new File(CSUtils.getRealPathFromURI(app.app, fetched, ContentType.IMAGE)).toPath()));
        atBob.cancel();
    }

    @Test
    public void theTitleBarsChatIconOpensTheProfileWhoseAwayReachesBob() throws Exception {
        // bob follows alice's presence; the app accepts
        Roster.getInstanceFor(bob).createEntry("alice@localhost", "Alice", null);
        app.idleUntil("bob following alice", () -> Roster.getInstanceFor(bob).getEntry("alice@localhost") != null
                && Roster.getInstanceFor(bob).getEntry("alice@localhost").getType() == RosterPacket.ItemType.to);
        PacketCollector atBob = bob.createPacketCollector(new StanzaTypeFilter(Presence.class));
        ResourceManager.getInstance().setStringValue("show_xmpp_icon_in_title_bar", "1");

        // the main tabs in front again
        app.tabs.onWindowFocusChanged(true);
        View icon = app.tabs.findViewById(R.id.xmpp_icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        XMPPProfileActivity profile = (XMPPProfileActivity) app.follow();
        profile.findViewById(R.id.my_status_away_layout).performClick();
        ((EditText) profile.findViewById(R.id.my_status_edit_status)).setText("at lunch");
        profile.findViewById(R.id.my_status_save_btn).performClick();

        Presence away = null;
        while (away == null || away.getMode() != Presence.Mode.away) {
            away = (Presence) atBob.nextResult(10000);
            assertNotNull("alice's away did not reach bob", away);
        }
        assertTrue(away.getFrom(), away.getFrom().startsWith("alice@localhost"));
        assertEquals("at lunch", away.getStatus());
        atBob.cancel();
    }

    /** A video recording from bob is announced to alice as a video. */
    @Test
    public void aVideoRecordingIsAnnouncedAsAVideo() throws Exception {
        Message clip = new Message("alice@localhost", Message.Type.chat);
        clip.setBody("");
        clip.addExtension(new ContentSharingMessage(new ContentSharingMessage.ContentSharingMessageDetails("clip.mp4", "token", ContentType.VIDEO_RECORDING)));
        bob.sendStanza(clip);
        NotificationManager manager = (NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 176: the id of the chat message notification
        app.idleUntil("the chat notification", () -> shadowOf(manager).getNotification(176) != null);
        assertEquals(app.app.getString(R.string.video_title),
                String.valueOf(shadowOf(manager).getNotification(176).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    private static XMPPMessage incoming() {
        for (XMPPMessage message : XMPPAdapter.getInstance().getMessageList().getConversation("bob@localhost")) {
            if (!message.isOutgoing) {
                return message;
            }
        }
        return null;
    }

    /**
     * The device's media store as the app uses it: files by path under a number, one list for
     * pictures, sound and video together, and the file of a number to read.
     */
    public static class MediaFiles extends ContentProvider {
        private final List<String> paths = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection == null ? new String[] {"_id", "_data"} : projection);
            for (int i = 0; i < paths.size(); i++) {
                boolean asked = selection == null ? uri.getLastPathSegment().equals(String.valueOf(i + 1))
                        : paths.get(i).equals(args[0]);
                if (asked) {
                    Object[] row = new Object[cursor.getColumnCount()];
                    for (int c = 0; c < row.length; c++) {
                        String column = cursor.getColumnName(c);
                        row[c] = column.equals("_id") ? (Object) (i + 1) : column.equals("_data") ? paths.get(i) : null;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            paths.add(values.getAsString("_data"));
            return ContentUris.withAppendedId(uri, paths.size());
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The file the app made from the picture and sent, by name under the app's storage. */
    private static File sentFile(String name) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(android.os.Environment.getExternalStorageDirectory().toPath())) {
            return files.filter(p -> p.getFileName().toString().equals(name)).findFirst().get().toFile();
        }
    }
}
