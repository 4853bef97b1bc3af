/*
 * Stands in for the device's contacts provider during tests, backed by an in-memory SQLite
 * database created in onCreate. Every call first maps its URI through target() to a table or view
 * plus an optional id or mimetype filter, then merges that with the caller's selection through
 * and(). Reads go to two views that join a raw contact with its name, photo and phone data, while
 * writes go to the real tables. One raw contact always forms one contact, because insert copies
 * each new raw row's _id into contact_id. Each write ends in changed(), which wakes the cursors
 * query() returned and the app's contacts observers.
 */
package com.oblezo.android.pico;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The device's contacts for the tests: a small provider under the contacts authority, kept in an
 * SQLite database in memory, with one raw contact per contact. It serves the tables and views the
 * app reads and writes (contacts, raw_contacts, data with its phones and emails, groups,
 * aggregation_exceptions), works out a name row's display name from its parts as the device's
 * provider does, and tells the contacts' observers of every change.
 */
public class ContactsTestProvider extends ContentProvider {

    /**
     * The fifteen generic data columns as one clause appended to the data table's definition: ",
     * data1 TEXT, data2 TEXT, … data14 TEXT, data15 BLOB".
     */
    private static final String COLUMNS_DATA;

    static {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 15; i++) {
            sb.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
        }
        COLUMNS_DATA = sb.toString();
    }

    /**
     * Created in onCreate with a null path, so it lives in memory and is gone with the provider
     * instance.
     */
    private SQLiteDatabase db;

    /** Registers the provider under the contacts authority of the running application. */
    public static ContactsTestProvider install() {
        // Returns the created instance, so the test can seed contacts through add() on that same
        // object.
        return Robolectric.setupContentProvider(ContactsTestProvider.class, ContactsContract.AUTHORITY);
    }

    /** Adds a contact as the phone's own contacts app does: a raw contact, its name, its numbers and e-mails. */
    public long add(String given, String family, List<String> numbers, List<String> emails) {
        ContentValues raw = new ContentValues();
        // Inserted with no values; insert names a null column so the empty row is accepted, and
        // the returned URI's last segment is the new raw contact id.
        long rawId = ContentUris.parseId(insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        // Only the given and family names are stored; insert builds the display name from them, so
        // "Ann" and "Lee" give "Ann Lee".
        name.put(StructuredName.GIVEN_NAME, given);
        name.put(StructuredName.FAMILY_NAME, family);
        insert(ContactsContract.Data.CONTENT_URI, name);
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            insert(ContactsContract.Data.CONTENT_URI, phone);
        }
        for (String address : emails) {
            ContentValues email = new ContentValues();
            email.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            email.put(ContactsContract.Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            email.put(Email.ADDRESS, address);
            email.put(Email.TYPE, Email.TYPE_HOME);
            insert(ContactsContract.Data.CONTENT_URI, email);
        }
        // The raw contact id, which is also the contact id because insert sets them equal.
        return rawId;
    }

    @Override
    public boolean onCreate() {
        // The raw_contacts deleted column defaults to 0, and both views below hide rows whose raw
        // contact is marked deleted.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, starred INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + " data_version INTEGER NOT NULL DEFAULT 0" + COLUMNS_DATA + ")");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, sourceid TEXT,"
                + " account_name TEXT, account_type TEXT, deleted INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER,"
                + " raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
        // The display name is StructuredName's data1, where insert stores the built name; LIMIT 1
        // keeps the subquery to one value when a raw contact has several name rows.
        String name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "' LIMIT 1)";
        String photo = "(SELECT p._id FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' LIMIT 1)";
        // has_phone_number is 1 when any phone data row exists for the raw contact, else 0.
        String hasPhone = "EXISTS (SELECT 1 FROM data h WHERE h.raw_contact_id = r._id AND h.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "')";
        // Contacts are rows of raw_contacts: contact_id serves as both _id and lookup key, and
        // every contact counts as in a visible group.
        db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, " + name + " AS display_name, " + photo
                + " AS photo_id, r.starred AS starred, " + hasPhone + " AS has_phone_number, 1 AS in_visible_group,"
                + " r.contact_id AS lookup FROM raw_contacts r WHERE r.deleted = 0");
        // Every data row with its raw contact's fields added; group_sourceid is filled only for
        // group-membership rows, whose data1 holds the group's _id.
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                + " r.account_type AS account_type, r.starred AS starred, " + name + " AS display_name, " + photo
                + " AS photo_id, " + hasPhone + " AS has_phone_number, 1 AS in_visible_group,"
                + " (SELECT g.sourceid FROM groups g WHERE d.mimetype = '"
                + ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
                + "' AND g._id = d.data1) AS group_sourceid FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " WHERE r.deleted = 0");
        return true;
    }

    /** The table or view of a path, and the rows of it the path names. */
    private static final class Target {
        /**
         * Table or view name for the SQL call.
         */
        String table;
        /**
         * Extra filter taken from the path; null when the path names all rows.
         */
        String where;
    }

    /**
     * Maps a path to its target: "contacts" reads view_contacts, "data" reads view_data but writes
     * data, and a digits-only last segment adds an _id filter. For example, reading data/phones/7
     * gives view_data with "mimetype = '<phone item type>' AND _id = 7". The only path text put
     * into the SQL is a segment that passed the digits check.
     */
    private static Target target(Uri uri, boolean read) {
        List<String> path = uri.getPathSegments();
        Target t = new Target();
        String first = path.isEmpty() ? "" : path.get(0);
        String last = path.isEmpty() ? "" : path.get(path.size() - 1);
        boolean byId = last.matches("\\d+");
        if (first.equals("contacts")) {
            t.table = "view_contacts";
            if (byId) {
                t.where = "_id = " + last;
            }
        } else if (first.equals("raw_contacts") || first.equals("groups") || first.equals("aggregation_exceptions")) {
            t.table = first;
            if (byId) {
                t.where = "_id = " + last;
            }
        } else if (first.equals("data")) {
            t.table = read ? "view_data" : "data";
            // The second segment counts as a kind only when it is not a number, so data/7 is a
            // plain id lookup with no mimetype filter.
            String kind = path.size() > 1 && !path.get(1).matches("\\d+") ? path.get(1) : null;
            if ("phones".equals(kind)) {
                t.where = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
            } else if ("emails".equals(kind)) {
                t.where = "mimetype = '" + Email.CONTENT_ITEM_TYPE + "'";
            }
            if (byId) {
                t.where = (t.where == null ? "" : t.where + " AND ") + "_id = " + last;
            }
        } else {
            // Any other first segment, an empty path included, throws, so a URI this provider does
            // not serve fails the call instead of returning nothing.
            throw new IllegalArgumentException("not served here: " + uri);
        }
        return t;
    }

    /**
     * Combines two SQL filters, and null or empty on either side returns the other unchanged. For
     * example, "_id = 3" and "deleted = 0" give "(_id = 3) AND (deleted = 0)"; two nulls give
     * null, meaning all rows.
     */
    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        return "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri, true);
        Cursor c = db.query(t.table, projection, and(t.where, selection), selectionArgs, null, null, sortOrder);
        // Every cursor is tied to the contacts URI, the same URI changed() notifies, so any write
        // makes open cursors refresh.
        c.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri, false);
        // Works on a copy, so the display name added below does not appear in the caller's values.
        ContentValues v = new ContentValues(values);
        // Only a name row with no display name of its own gets one. It is built from prefix,
        // given, middle, family and suffix in that order, with blank parts skipped and single
        // spaces between.
        if (t.table.equals("data") && StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(ContactsContract.Data.MIMETYPE))
                && v.getAsString(StructuredName.DISPLAY_NAME) == null) {
            StringBuilder sb = new StringBuilder();
            for (String part : new String[] {StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                    StructuredName.FAMILY_NAME, StructuredName.SUFFIX}) {
                String s = v.getAsString(part);
                if (s != null && !s.trim().isEmpty()) {
                    sb.append(sb.length() > 0 ? " " : "").append(s.trim());
                }
            }
            v.put(StructuredName.DISPLAY_NAME, sb.toString());
        }
        // raw_contacts inserts may carry no values at all, so account_name is named as the column
        // to fill with null; insertOrThrow raises on failure rather than returning -1.
        long id = db.insertOrThrow(t.table, t.table.equals("raw_contacts") ? "account_name" : null, v);
        if (t.table.equals("raw_contacts")) {
            // Makes the contact id equal to the raw id, the one-raw-per-contact rule both views
            // depend on.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
        }
        changed();
        // Appends the new row id to the URI used, such as a raw_contacts URI ending in /3.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, false);
        // Writes go to the real table, never a view, since target was asked with read false.
        int n = db.update(t.table, values, and(t.where, selection), selectionArgs);
        changed();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, false);
        // Deleting raw contacts first removes their data rows, selected with the same filter and
        // arguments. This runs before the raw rows go, because afterwards the subquery would match
        // nothing.
        if (t.table.equals("raw_contacts")) {
            String where = and(t.where, selection);
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
                    + (where == null ? "" : " WHERE " + where) + ")", selectionArgs == null ? new Object[0] : selectionArgs);
        }
        int n = db.delete(t.table, and(t.where, selection), selectionArgs);
        changed();
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private void changed() {
        ContentResolver resolver = getContext().getContentResolver();
        // One notification on the contacts URI after each write, whatever table changed.
        resolver.notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
