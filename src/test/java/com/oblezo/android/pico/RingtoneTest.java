/*
 * Checks the ringtone screen end to end: it is opened from its row in the settings tab, its list
 * is read row by row, a row is picked and saved, and the test confirms the saved preference and
 * which row shows chosen when the screen opens again. The phone's own tones come from DeviceTones,
 * registered under the media authority before launch. DeviceTones numbers its rows from 1 in the
 * order they are added, and the expected saved URIs rest on those numbers. Every helper builds a
 * fresh row view from the list's adapter rather than reading views already laid out.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.preferences.Prefs2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The ringtone settings: the settings' ringtone rows open the ringtone screen,
 * which lists the customer and default choices and the phone's own tones; the tone picked is saved
 * and shown chosen when the screen opens anew.
 */
@RunWith(AppTestRunner.class)
public class RingtoneTest {

    private AppFixture app;

    @Before
    public void start() throws Exception {
        // The tones must be in place before the app launches, so they go in the step that runs
        // before launch. Row ids follow the order of adding: Aquila 1, Bootes 2, Carina 3, Chime
        // 4. The first three are ringtones only and Chime is a notification tone only.
        app = ScreensStart.loggedIn(fixture -> {
            DeviceTones tones = Robolectric.setupContentProvider(DeviceTones.class, MediaStore.AUTHORITY);
            tones.add("Aquila", true, false);
            tones.add("Bootes", true, false);
            tones.add("Carina", true, false);
            tones.add("Chime", false, true);
        });
    }

    @After
    public void stop() {
        // A failed start has already stopped the app and left app null, so there is nothing to
        // stop.
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void callRingtonePickedIsSavedAndShownAgain() throws Exception {
        // The call list is the customer row, the default row, then the three ringtones in the
        // order they were added. Chime is missing because it is not a ringtone.
        RingtoneActivity screen = open(R.string.ringtone_call_tittle);
        // the first run chose the customer's own tone (specific ring option)
        assertEquals(titles(screen, R.string.ringtone_default_customer, R.string.ringtone_default, "Aquila", "Bootes", "Carina"),
                rows(screen));
        assertEquals(0, checked(screen));

        // Row 3 is Bootes: rows 0 and 1 are fixed, and Aquila, Bootes, Carina follow. Bootes was
        // the second tone added, so its id is 2.
        radio(screen, 3).performClick();
        screen.findViewById(R.id.ringtone_save).performClick();
        // Saving closes the screen.
        assertTrue(screen.isFinishing());
        assertEquals(DeviceTones.uri(2).toString(), Prefs2.getString(Prefs2.PF.SIP_CALL_SOUND));
        // Picking a phone tone clears the preference for the customer's own ringtone.
        assertEquals(Enums.BooleanExtended.FALSE, Prefs2.getEnum(Prefs2.PEF.USE_SPECIFIC_RINGTONE));

        assertEquals(3, checked(open(R.string.ringtone_call_tittle)));
    }

    @Test
    public void chatDefaultSoundSavedAsNoUriAndShownAgain() throws Exception {
        RingtoneActivity screen = open(R.string.ringtone_chat_tittle);
        // message sounds are the phone's notification tones
        assertEquals(titles(screen, R.string.ringtone_default_customer, R.string.ringtone_default, "Chime"), rows(screen));
        // The message list is the two fixed rows plus Chime. Row 2 is Chime, the fourth tone
        // added, so its id is 4.
        radio(screen, 2).performClick();
        screen.findViewById(R.id.ringtone_save).performClick();
        assertEquals(DeviceTones.uri(4).toString(), Prefs2.getString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND));

        // the default sound has no URI: nothing is stored, and the default row shows chosen
        screen = open(R.string.ringtone_chat_tittle);
        assertEquals(2, checked(screen));
        radio(screen, 1).performClick();
        screen.findViewById(R.id.ringtone_save).performClick();
        // Picking the default row removes the stored sound, so the preference reads null.
        assertNull(Prefs2.getString(Prefs2.PF.XMPP_INCOMING_MESSAGE_SOUND));
        assertEquals(1, checked(open(R.string.ringtone_chat_tittle)));
    }

    @Test
    public void aPhoneWithoutMessageSoundsListsTheCustomerAndDefaultChoices() throws Exception {
        // Registers a new provider for the media authority that holds one ringtone and no
        // notification tone. The message list is then expected to show only the two fixed rows.
        Robolectric.setupContentProvider(DeviceTones.class, MediaStore.AUTHORITY).add("Aquila", true, false);
        RingtoneActivity screen = open(R.string.ringtone_chat_tittle);
        assertEquals(titles(screen, R.string.ringtone_default_customer, R.string.ringtone_default), rows(screen));
    }

    /** Opens the ringtone screen from its row in the settings tab. */
    private RingtoneActivity open(int rowTitle) {
        PicoStartTab tabs = app.tabs;
        // Switching tabs must reuse the open tab activity: follow() is expected to return that
        // same activity, not a new screen.
        PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.SETTINGS, null);
        assertSame(tabs, app.follow());
        ListView list = (ListView) tabs.findViewById(R.id.settings_list);
        // Matches rows by their shown title against the string resource, so the row's place in the
        // settings list does not matter. The first match is clicked and the screen it opens is
        // returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.settings_title)).getText().toString().equals(tabs.getString(rowTitle))) {
                row.findViewById(R.id.settings_button_layout).performClick();
                return (RingtoneActivity) app.follow();
            }
        }
        // Reached only when no row carries that title.
        throw new AssertionError("no row " + tabs.getString(rowTitle) + " in the settings");
    }

    private static RadioButton radio(RingtoneActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.ringtones_lv);
        // Each call builds a new view for the row, so the radio button's state comes from the
        // adapter's current data.
        return (RadioButton) list.getAdapter().getView(position, null, list).findViewById(R.id.ringtone_rb);
    }

    private static List<String> rows(RingtoneActivity screen) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < ((ListView) screen.findViewById(R.id.ringtones_lv)).getAdapter().getCount(); i++) {
            titles.add(radio(screen, i).getText().toString());
        }
        return titles;
    }

    /** The row shown chosen, the rows drawn in order as the list does; -1 for none. */
    private static int checked(RingtoneActivity screen) {
        // Starts at -1, so a screen with no chosen row returns -1.
        int checked = -1;
        for (int i = 0; i < ((ListView) screen.findViewById(R.id.ringtones_lv)).getAdapter().getCount(); i++) {
            if (radio(screen, i).isChecked()) {
                // Fails as soon as a second checked row turns up, so the result is the single
                // chosen row.
                assertEquals("two rows chosen", -1, checked);
                checked = i;
            }
        }
        return checked;
    }

    /**
     * Builds the expected list: the two fixed rows' strings, then the given tone titles in order.
     */
    private static List<String> titles(RingtoneActivity screen, int customer, int standard, String... tones) {
        List<String> titles = new ArrayList<String>();
        titles.add(screen.getString(customer));
        titles.add(screen.getString(standard));
        for (String tone : tones) {
            titles.add(tone);
        }
        return titles;
    }

    /**
     * The phone's own tones for the test: the media provider's internal audio table, in an SQLite
     * database in memory, with the columns RingtoneManager reads and filters by. The external
     * volume holds none.
     */
    public static class DeviceTones extends ContentProvider {

        /**
         * The database is created in onCreate and holds one table per volume.
         */
        private SQLiteDatabase db;

        static Uri uri(long id) {
            // Gives the same URI that insert returns for a row of the internal table with this id.
            return Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, String.valueOf(id));
        }

        void add(String title, boolean ringtone, boolean notification) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, title);
            // The title key is just the lowercased title.
            values.put(MediaStore.Audio.Media.TITLE_KEY, title.toLowerCase());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtone ? 1 : 0);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, notification ? 1 : 0);
            // Goes through this provider's own insert, so the row lands in the table named by the
            // URI's first path segment.
            insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
        }

        @Override
        public boolean onCreate() {
            // A null path creates the database in memory, so each new provider starts empty and
            // its ids start again at 1.
            db = SQLiteDatabase.create(null);
            for (String volume : new String[] {MediaStore.VOLUME_INTERNAL, MediaStore.VOLUME_EXTERNAL}) {
                // The table name is the volume name, which is also the first path segment of that
                // volume's audio URIs. Queries on the external volume therefore reach a table that
                // stays empty.
                db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, title_key TEXT,"
                        + " is_ringtone INTEGER NOT NULL DEFAULT 0, is_notification INTEGER NOT NULL DEFAULT 0,"
                        + " is_alarm INTEGER NOT NULL DEFAULT 0)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The table comes from the URI's first path segment. The selection, its arguments and
            // the sort order are passed through unchanged, so the filters on is_ringtone and
            // is_notification work on the real columns.
            return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the URI it was given. For the internal audio URI and a
            // third row this gives the same URI as uri(3).
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Nothing is changed; zero rows are reported.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
