package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlator.directorystub.DirectoryStandIn;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.listadapter.BaseContactListAdapter;
import com.oblezo.android.pico.listadapter.RingLeaderListAdapter;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.ringleader.RingLeaderManager;
import com.oblezo.android.pico.ringleader.RingLeaderRow;
import com.oblezo.android.pico.upc.AddContactActivity;
import com.oblezo.android.pico.upc.ContactDetailsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone's contacts synced into the app's tables and listed in the contacts tab,
 * search, adding a contact, its details and a call from there, an empty name refused; the dial
 * pad's smart dialer listing the contacts that match the digits typed.
 */
@RunWith(AppTestRunner.class)
public class ContactsTest {

    private AppFixture app;
    private ContactsTestProvider phone;

    @Rule
    public TestName test = new TestName();

    private DirectoryStandIn directory;

    @Before
    public void start() throws Exception {
        if (test.getMethodName().startsWith("ringLeader")) {
            // the directory server of app/screens/directory.json, which knows alice's DID but
            // not 15550001099, and the settings that point the app at it
            directory = new DirectoryStandIn(new InputStreamReader(getClass().getResourceAsStream("/app/screens/directory.json"), StandardCharsets.UTF_8));
            directory.start(0);
            String did = test.getMethodName().contains("Unknown") ? "15550001099" : AppFixture.SIP_USER;
            app = CallSteps.startRegistered(fixture -> {
                ResourceManager.getInstance().setStringValue("ring_leader_enable", "1");
                ResourceManager.getInstance().saveSto();
                fixture.cms.setDomainAttribute(CmsCmmsAttribute.RING_LEADER_ADDRESS.getKey(), "http://127.0.0.1:" + directory.port() + "/directory");
                fixture.cms.setDomainAttribute(CmsCmmsAttribute.RING_LEADER_DID.getKey(), did);
                fixture.cms.setDomainAttribute(CmsCmmsAttribute.RING_LEADER_EXTENSION.getKey(), "301");
            });
            return;
        }
        // the phone's address book before the app starts
        app = ScreensStart.loggedIn(fixture -> {
            // the user lets the app read and write the contacts
            shadowOf(fixture.app).grantPermissions(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS);
            phone = ContactsTestProvider.install();
            phone.add("Ann", "Lee", Arrays.asList("+15550002001"), Collections.<String>emptyList());
            phone.add("Bob", "Stone", Arrays.asList("+15550002002", "+15550002003"), Arrays.asList("bob@example.test"));
        });
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
        if (directory != null) {
            directory.stop();
        }
    }

    /**
     * Ring Leader: the directory's groups of alice and their accounts under the contacts tab's
     * Ring Leader filter; an account's row calls its extension.
     */
    @Test
    public void ringLeaderGroupsListedAndCalled() throws Exception {
        // the list shows what the app has stored of the directory's answer when it is chosen
        app.idleUntil("the directory's groups stored", () -> RingLeaderManager.getRows().size() == 6);
        ListView list = ringLeaderList();
        app.idleUntil("the directory's groups", () -> ringLeaderRows(list).size() == 6);
        assertEquals(Arrays.asList("Sales 300", "Alice 301", "Dan Cole 302", "Support 400", "Eve Hart 401", "Alice 402"), ringLeaderRows(list));
        adapter(list).getView(4, null, list).performClick();
        assertTrue(app.follow() instanceof CallingActivity);
        app.idleUntil("the INVITE to Eve's extension", () -> app.registrar.log().contains("INVITE sip:401@"));
    }

    /** A DID the directory does not know: one request, its 404, and an empty list. */
    @Test
    public void ringLeaderOfAnUnknownDidListsNothing() throws Exception {
        ListView list = ringLeaderList();
        app.idleUntil("the directory's answer", () -> directory.requests().size() == 1);
        long later = System.currentTimeMillis() + 2000;
        app.idleUntil("a while", () -> System.currentTimeMillis() > later);
        assertEquals(Arrays.asList("GET /directory/getGroupListByUserId/15550001099"), directory.requests());
        assertEquals(0, list.getAdapter().getCount());
    }

    /** The contacts tab with the Ring Leader filter of its menu chosen. */
    private ListView ringLeaderList() {
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.CONTACT_LIST, null);
        assertTrue(app.follow() == app.tabs);
        return app.chooseContactFilter(R.string.ring_leader_title, RingLeaderListAdapter.class);
    }

    /** The rows of the Ring Leader list: "name extension" of each group and its accounts. */
    private static List<String> ringLeaderRows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < adapter(list).getCount(); i++) {
            RingLeaderRow row = (RingLeaderRow) adapter(list).getContectList().get(i);
            rows.add(row.getName() + " " + row.getExtension());
        }
        return rows;
    }

    @Test
    public void syncedListedSearchedAddedAndCalledAnEmptyNameRefused() throws Exception {
        app.idleUntil("the synced contacts", () -> names(SyncContactsTable.getInstance().getContacts(false)).size() == 2);
        SyncContact bob = SyncContactsTable.getInstance().getContactByPhoneNumber("+15550002003");
        assertNotNull(bob);
        assertEquals("Bob Stone", bob.getDisplayName());

        // the contacts tab lists both; search filters
        PicoStartTab tabs = app.tabs;
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.CONTACT_LIST, null);
        assertTrue(app.follow() == tabs);
        ListView list = (ListView) tabs.findViewById(R.id.contact_list_lv);
        app.idleUntil("the listed contacts", () -> shown(list).equals(Arrays.asList("Ann Lee", "Bob Stone")));
        ((EditText) tabs.findViewById(R.id.contact_list_search_et)).setText("sto");
        app.idle();
        assertEquals(Arrays.asList("Bob Stone"), shown(list));
        ((EditText) tabs.findViewById(R.id.contact_list_search_et)).setText("ANN");
        app.idle();
        assertEquals(Arrays.asList("Ann Lee"), shown(list));
        ((EditText) tabs.findViewById(R.id.contact_list_search_et)).setText("");
        app.idle();

        // a contact with no name is refused: the screen stays, nothing is written
        AddContactActivity unnamed = app.show(AddContactActivity.class, new Intent(tabs, AddContactActivity.class)
                .putExtra("CAMARA", true).putExtra("NUMBER", "+15550002021").putExtra("IS_ADD", true));
        savedOnThePhone(unnamed);
        assertEquals("", ((EditText) unnamed.findViewById(R.id.contact_name_et)).getText().toString());
        unnamed.findViewById(R.id.save_button).performClick();
        assertEquals(unnamed.getString(R.string.upc_fields_error), ShadowToast.getTextOfLatestToast());
        assertTrue(!unnamed.isFinishing());
        unnamed.findViewById(R.id.cancle_button).performClick();
        assertTrue(unnamed.isFinishing());

        // add a contact with two numbers and an e-mail, as the list's add button opens the screen
        AddContactActivity add = app.show(AddContactActivity.class, new Intent(tabs, AddContactActivity.class)
                .putExtra("CAMARA", true).putExtra("NUMBER", "").putExtra("IS_ADD", true));
        savedOnThePhone(add);
        ((EditText) add.findViewById(R.id.contact_name_et)).setText("Cleo");
        ((EditText) add.findViewById(R.id.contact_last_name_tv)).setText("Park");
        add.findViewById(R.id.phone_plus_btn).performClick();
        add.findViewById(R.id.phone_plus_btn).performClick();
        LinearLayout phones = (LinearLayout) add.findViewById(R.id.phones_ll);
        assertEquals(2, phones.getChildCount());
        ((EditText) phones.getChildAt(0).findViewById(R.id.phone_number_tv)).setText("+15550002011");
        ((EditText) phones.getChildAt(1).findViewById(R.id.phone_number_tv)).setText("+15550002012");
        add.findViewById(R.id.email_plus_btn).performClick();
        LinearLayout emails = (LinearLayout) add.findViewById(R.id.emails_ll);
        ((EditText) emails.getChildAt(0).findViewById(R.id.phone_number_tv)).setText("cleo@example.test");
        add.findViewById(R.id.save_button).performClick();
        assertTrue(add.isFinishing());
        app.idleUntil("the new contact listed", () -> shown(list).contains("Cleo Park"));
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Cleo Park"), shown(list));
        SyncContact cleo = SyncContactsTable.getInstance().getContactByPhoneNumber("+15550002012");
        assertNotNull("the new contact in the app's tables", cleo);
        assertEquals("Cleo Park", cleo.getDisplayName());

        // its details: both numbers and the e-mail; the call button of a number dials it
        row(list, "Cleo Park").performClick();
        ContactDetailsActivity details = (ContactDetailsActivity) app.follow();
        assertEquals("Cleo Park", details.getTitle().toString());
        LinearLayout numbers = (LinearLayout) details.findViewById(R.id.phones_layout);
        List<String> shownNumbers = new ArrayList<String>();
        for (int i = 0; i < numbers.getChildCount(); i++) {
            shownNumbers.add(((TextView) numbers.getChildAt(i).findViewById(R.id.phone_number_tv)).getText().toString());
        }
        Collections.sort(shownNumbers);
        assertEquals(Arrays.asList("+15550002011", "+15550002012"), shownNumbers);
        LinearLayout mails = (LinearLayout) details.findViewById(R.id.emails_layout);
        assertEquals("cleo@example.test", ((TextView) mails.getChildAt(0).findViewById(R.id.phone_number_tv)).getText().toString());
        View first = numbers.getChildAt(0);
        String dialled = ((TextView) first.findViewById(R.id.phone_number_tv)).getText().toString();
        first.findViewById(R.id.phone_row_btn).performClick();
        Intent call = shadowOf(app.app).getNextStartedActivity();
        assertNotNull("no call screen started", call);
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        assertTrue(call.toUri(0), call.toUri(0).contains(dialled.substring(1)));
    }

    @Test
    public void theSmartDialerControlListsTheContactsMatchingTheDigits() throws Exception {
        // a third contact; the three numbers hold 5550002
        phone.add("Cleo", "Park", Arrays.asList("+15550002011"), Collections.<String>emptyList());
        app.idleUntil("the synced contacts", () -> SyncContactsTable.getInstance().getContacts(false).size() == 3);
        ResourceManager.getInstance().setStringValue("enable_smart_dialer", "1");
        ResourceManager.getInstance().saveSto();
        PicoStartTab tabs = app.tabs;
        CallSteps.press(tabs, "5550002");
        View control = tabs.findViewById(R.id.smart_dialer_expend_layout);
        app.idleUntil("the smart dialer", () -> control.isShown());
        assertTrue(control.getWidth() + "x" + control.getHeight(), control.getWidth() > 0 && control.getHeight() > 0);
        control.performClick();
        AlertDialog matches = ShadowAlertDialog.getLatestAlertDialog();
        List<String> listed = new ArrayList<String>();
        for (CharSequence item : shadowOf(matches).getItems()) {
            listed.add(item.toString());
        }
        Collections.sort(listed);
        assertEquals(Arrays.asList("Ann Lee", "Bob Stone", "Cleo Park"), listed);
    }

    /**
     * A photo query that keeps failing (the provider away): the row keeps its default image and
     * the loader asks once, not again and again; a photo asked for while paused loads on resume.
     */
    @Test
    public void aFailingPhotoQueryIsAskedOnceAndTheRowKeepsItsDefault() throws Exception {
        AtomicInteger queries = new AtomicInteger();
        ContactPhotoLoader loader = new ContactPhotoLoader(app.tabs, R.drawable.default_contact_list_picture,
                (context, ids, type, numbers) -> {
                    queries.incrementAndGet();
                    throw new IllegalStateException("no provider");
                });
        try {
            ImageView row = new ImageView(app.tabs);
            loader.loadPhoto(row, 7, "NATIVE");
            app.idleUntil("the photo query", () -> queries.get() == 1);
            long later = System.currentTimeMillis() + 1000;
            app.idleUntil("a while", () -> System.currentTimeMillis() > later);
            assertEquals(1, queries.get());
            assertNotNull(row.getDrawable());

            loader.pause();
            loader.loadPhoto(new ImageView(app.tabs), 8, "NATIVE");
            app.idle();
            assertEquals(1, queries.get());
            loader.resume();
            app.idleUntil("the query on resume", () -> queries.get() == 2);
            long after = System.currentTimeMillis() + 1000;
            app.idleUntil("a while", () -> System.currentTimeMillis() > after);
            assertEquals(2, queries.get());
        } finally {
            loader.stop();
        }
    }

    /** "Save contact to", when the screen asks it: the phone. */
    private void savedOnThePhone(AddContactActivity add) {
        AlertDialog where = ShadowAlertDialog.getLatestAlertDialog();
        if (where != null && where.isShowing()
                && add.getString(R.string.upc_save_contact_to).equals(String.valueOf(shadowOf(where).getTitle()))) {
            shadowOf(where).clickOnItem(0);
        }
        app.idle();
    }

    /** The names of the contacts a list of the app's table holds. */
    private static List<String> names(List<SyncContact> contacts) {
        List<String> names = new ArrayList<String>();
        for (SyncContact c : contacts) {
            names.add(c.getDisplayName());
        }
        return names;
    }

    private static BaseContactListAdapter adapter(ListView list) {
        ListAdapter a = list.getAdapter();
        if (a instanceof HeaderViewListAdapter) {
            a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        }
        return (BaseContactListAdapter) a;
    }

    /** The contacts the list shows, in order, without its letter headers. */
    private static List<String> shown(ListView list) {
        List<String> names = new ArrayList<String>();
        if (list.getAdapter() == null) {
            return names;
        }
        for (Object o : adapter(list).getContectList()) {
            if (o != null) {
                names.add(((SyncContact) o).getDisplayName());
            }
        }
        return names;
    }

    private static View row(ListView list, String name) {
        BaseContactListAdapter a = adapter(list);
        for (int i = 0; i < a.getCount(); i++) {
            Object o = a.getContectList().get(i);
            if (o != null && name.equals(((SyncContact) o).getDisplayName())) {
                return a.getView(i, null, (ViewGroup) list);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
