package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.upc.AddContactActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A vCard received in a chat opens on the card screen and is added to the
 * contacts through the add-contact screen, filled from the card; a picture another app shares
 * reaches the main screen with its type and address, to be sent in a chat; mixed content is
 * refused.
 */
@RunWith(AppTestRunner.class)
public class ContentSharingTest {

    /**
     * A vCard 3.0 text whose N field is family;given, so the add screen is expected to show "Eve"
     * as first name and "Moss" as last name; FN is the full name the card screen shows.
     */
    private static final String CARD = "BEGIN:VCARD\nVERSION:3.0\nN:Moss;Eve\nFN:Eve Moss\nTEL;TYPE=CELL:+15550005001\n"
            + "EMAIL;TYPE=HOME:eve@example.test\nEND:VCARD\n";

    private AppFixture app;

    @Before
    public void start() throws Exception {
        app = ScreensStart.loggedIn(fixture -> {
            shadowOf(fixture.app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
            ContactsTestProvider.install();
        });
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void aVCardIsAddedAndAPictureHandedToTheChat() throws Exception {
        // the card as the chat's message list opens it
        VCardActivity card = app.show(VCardActivity.class, new Intent(app.tabs, VCardActivity.class).putExtra(VCardActivity.VCARD, CARD));
        assertEquals("Eve Moss", ((TextView) card.findViewById(R.id.contact_name_et)).getText().toString());
        card.findViewById(R.id.save_button).performClick();
        AlertDialog addOrEdit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(card.getString(R.string.add_to_contacts_title), shadowOf(addOrEdit).getTitle().toString());
        // Takes the first item of the add-to-contacts dialog; the card screen must then finish and
        // open the add-contact screen.
        shadowOf(addOrEdit).clickOnItem(0);
        assertTrue(card.isFinishing());

        AddContactActivity add = (AddContactActivity) app.follow();
        AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
        // The same check as ContactsTest's helper: only a showing dialog titled with the
        // save-location question is answered.
        if (where != null && where.isShowing()
                && add.getString(R.string.upc_save_contact_to).equals(String.valueOf(shadowOf(where).getTitle()))) {
            shadowOf(where).clickOnItem(0);
        }
        assertEquals("Eve", ((EditText) add.findViewById(R.id.contact_name_et)).getText().toString());
        assertEquals("Moss", ((EditText) add.findViewById(R.id.contact_last_name_tv)).getText().toString());
        LinearLayout phones = (LinearLayout) add.findViewById(R.id.phones_ll);
        boolean number = false;
        // The card's number may land in any phone row, so every row is checked.
        for (int i = 0; i < phones.getChildCount(); i++) {
            number |= "+15550005001".equals(((TextView) phones.getChildAt(i).findViewById(R.id.phone_number_tv)).getText().toString());
        }
        assertTrue("the card's number is not on the screen", number);
        add.findViewById(R.id.save_button).performClick();
        assertTrue(add.isFinishing());
        // (read once: the contacts observer may be syncing the table again meanwhile)
        final SyncContact[] eve = new SyncContact[1];
        // A one-element array lets the lambda hand out the contact it found, so the assertion uses
        // the same object the wait saw.
        app.idleUntil("the card's contact", () -> (eve[0] = SyncContactsTable.getInstance().getContactByPhoneNumber("+15550005001")) != null);
        assertEquals("Eve Moss", eve[0].getDisplayName());

        // a picture shared from the gallery: handed to the main screen for a chat
        Uri picture = Uri.parse("content://media/external/images/media/17");
        // An ACTION_SEND intent carrying a single JPEG stream, aimed straight at the share screen.
        ShareActivity share = app.show(ShareActivity.class, new Intent(Intent.ACTION_SEND).setClass(app.app, ShareActivity.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, picture));
        // getNextStartedActivity takes the intent off the queue, so the later null check sees only
        // what the mixed share starts.
        Intent main = shadowOf(app.app).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(PicoStartTab.class.getName(), main.getComponent().getClassName());
        assertEquals(ShareActivity.SHAER, main.getStringExtra("NOTIFICATION_MESSAGE"));
        assertEquals("image/jpeg", main.getStringExtra(ShareActivity.SHAER_TYPE));
        assertEquals(picture, main.getParcelableExtra(ShareActivity.SHAER_URI));
        assertTrue(share.isFinishing());

        // mixed content is refused
        ShareActivity mixed = app.show(ShareActivity.class, new Intent(Intent.ACTION_SEND).setClass(app.app, ShareActivity.class)
                .setType("*/*").putExtra(Intent.EXTRA_STREAM, picture));
        assertTrue(mixed.isFinishing());
        assertNull(shadowOf(app.app).getNextStartedActivity());
    }
}
