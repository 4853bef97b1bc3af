/*
 * Composes a message to TO from the SMS tab and follows it to its end. The test checks that the
 * CMS recorded exactly one message with that number and text, that the conversation shows it with
 * the success status, and that the SMS tab lists it. Sending and status updates arrive
 * asynchronously, so each check waits with idleUntil instead of asserting straight away. Lists are
 * read through their adapters, with row views built anew at each look.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.SmsEntry;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.cmsstub.CmsStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/**
 * A message composed to a number goes out through the provisioning client (the CMS
 * stand-in's sendSms, the transport its login answer names) and shows in the conversation and in
 * the SMS tab's list.
 */
@RunWith(AppTestRunner.class)
public class SmsTest {

    private static final String TO = "15550003001";

    private AppFixture app;

    @Before
    public void start() throws Exception {
        // No before-launch step: the default login is enough.
        app = ScreensStart.loggedIn(null);
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void composedMessageIsSentAndListed() throws Exception {
        PicoStartTab tabs = app.tabs;
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SMS, null);
        // The SMS tab reuses the open tab activity.
        assertTrue(app.follow() == tabs);
        tabs.findViewById(R.id.sms_compose_btn).performClick();
        SmsComposeActivity compose = (SmsComposeActivity) app.follow();

        // the number, entered; the text; send
        EditText number = (EditText) compose.findViewById(R.id.new_number_et);
        number.setText(TO);
        // Enter adds the typed number as a recipient: the field empties and the recipient list
        // holds exactly that one entry.
        number.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("", number.getText().toString());
        assertEquals(1, ((ListView) compose.findViewById(R.id.contacts_listview)).getAdapter().getCount());
        ((EditText) compose.findViewById(R.id.conversation_message_et)).setText("hello from alice");
        compose.findViewById(R.id.conversation_send_btn).performClick();
        // Sending closes the compose screen and opens the conversation, which follow() returns
        // next.
        assertTrue(compose.isFinishing());

        // the conversation with that number opens and shows the message, sent
        SmsConversationActivity conversation = (SmsConversationActivity) app.follow();
        assertEquals(TO, conversation.getTitle().toString());
        // Waits until the CMS has exactly one sent message, then checks its number and text.
        app.idleUntil("the message sent", () -> {
            List<CmsStandIn.Sms> sent = app.cms.sentSms();
            return sent.size() == 1;
        });
        CmsStandIn.Sms sms = app.cms.sentSms().get(0);
        assertEquals(TO, sms.to);
        assertEquals("hello from alice", sms.text);
        ListView messages = findList(conversation.getWindow().getDecorView());
        String sentStatus = conversation.getString(R.string.sms_status_success);
        // The status row can show a pending state first, so the wait lasts until the single row
        // shows the success string. The message text is checked after that.
        app.idleUntil("the message shown as sent", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1
                && text(row(messages, 0), R.id.conversation_row_status).equals(sentStatus));
        assertEquals("hello from alice", text(row(messages, 0), R.id.conversation_row_message_tv));

        // the SMS tab lists it
        ListView list = (ListView) tabs.findViewById(R.id.sms_lv);
        // The tab's list fills in later than the conversation, so it gets its own wait.
        app.idleUntil("the SMS list entry", () -> list.getAdapter().getCount() == 1);
        // (the row's texts are fitted to the row once it is laid out)
        SmsEntry listed = (SmsEntry) list.getAdapter().getItem(0);
        assertEquals(TO, listed.phoneNumber);
        assertEquals("hello from alice", listed.message);
        assertEquals(SmsTable.SmsStatus.success, listed.status);
    }

    private static View row(ListView list, int i) {
        ListAdapter a = list.getAdapter();
        // A fresh view for the row at i, so each read reflects the adapter's current data.
        return a.getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first ListView under v; null if there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
