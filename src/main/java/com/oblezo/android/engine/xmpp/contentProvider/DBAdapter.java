/*
 * Owns the single process-wide SQLiteOpenHelper for the app's database and hands out readable or
 * writable connections to it. The helper creates the schema on first open. On a version bump it
 * applies each pending migration step for the stored version, then runs creation again. Every
 * creation and every writable open first runs a rename pass, which moves tables found under short
 * legacy names to the current names taken from each table class. Connections come only from the
 * two synchronized open methods, which build the helper from the application context on first use.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.mvutil.Log;

public class DBAdapter {
	
	private static final String TAG = "XMPPDB";

	/**
	 * Created by whichever open method runs first and reused after that; because both openers are
	 * synchronized, two threads cannot build separate helpers.
	 */
	private static DatabaseHelper dbHelper;

	/**
	 * SQLiteOpenHelper compares the version stored in the file with DATABASE_VERSION, then calls
	 * onCreate for a new file or onUpgrade for an older one.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "DBAdapter";

		/**
		 * Each oldVersion < N block in onUpgrade is keyed to this value; raising it makes
		 * SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
		 */
		private static final int DATABASE_VERSION = 21;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
	    	Log.d(TAG, "Oncreate of db");
			
	    	DBTables dbTables = DBTables.getInstance();
	    	// rename tables left over from older schemas before creating the current ones
	    	upgradeDBSchema(db);
	    	// Runs after the rename, so legacy tables already carry their current names when
	    	// createTables sees them.
	    	dbTables.createTables(db);
	    	
			db.setVersion(DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion
					+ " to " + newVersion + ", which will destroy all old data");

			// The blocks are independent and cumulative, and each runs in ascending order when the
			// stored version predates it. For oldVersion 12, the blocks for 5, 6, 8 and 9 are
			// skipped and those for 13, 14, 15, 18, 19, 20 and 21 run. For oldVersion 7, the
			// attached-message table is dropped by both the 8 block and the 9 block.
			if(oldVersion < 5) {
    			DBTables.dropTable(db, SyncContactsTable.getInstance().tableName);
    			DBTables.dropTable(db, SyncPhonesTable.getInstance().tableName);
    		}
			if(oldVersion < 6) {
				DBTables.addColumn(db, XMPPMessagesTable.getInstance().tableName, "is_attached", "INTEGER DEFAULT 0");
			}
			if(oldVersion < 8) {
    			DBTables.dropTable(db, XMPPPresencesTable.getInstance().tableName);
    			DBTables.dropTable(db, SocialContactsTable.getInstance().tableName);
    			DBTables.dropTable(db, XMPPPhonesTable.getInstance().tableName);
    			DBTables.dropTable(db, XMPPMessagesTable.getInstance().tableName);
    			DBTables.dropTable(db, XMPPGroupsTable.getInstance().tableName);
    			DBTables.dropTable(db, XMPPMucsTable.getInstance().tableName);
    			DBTables.dropTable(db, XMPPAttachedMessageTable.getInstance().tableName);
    			DBTables.dropTable(db, XMPPContactsTable.getInstance().tableName);
    		}
			if(oldVersion < 9) {
    			DBTables.dropTable(db, XMPPAttachedMessageTable.getInstance().tableName);
			}
			if(oldVersion < 13) {
    			DBTables.addColumn(db, SyncPhonesTable.getInstance().tableName, "PHONE_NUMBER_E164", "text DEFAULT null");
    			// Called between the column additions, once PHONE_NUMBER_E164 is already in place
    			// on the phones table.
    			SyncPhonesTable.doSync();
    			DBTables.addColumn(db, SyncContactsTable.getInstance().tableName, "JOB", "text DEFAULT null");
    			DBTables.addColumn(db, SyncContactsTable.getInstance().tableName, "COMPANY", "text DEFAULT null");
			}
			
			if(oldVersion < 14) {
    			DBTables.addColumn(db, XMPPContactsTable.getInstance().tableName, "JID_E164", "text DEFAULT null");
			}
			if(oldVersion < 15) {
				DBTables.addColumn(db, XMPPMessagesTable.getInstance().tableName, "RESEND_TIMES", "INTEGER DEFAULT 0");
			}
			if(oldVersion < 18) {
    			DBTables.addColumn(db, SyncPhonesTable.getInstance().tableName, "TYPE_STR", "text DEFAULT null");
    			DBTables.addColumn(db, SyncEmailsTable.getInstance().tableName, "TYPE_STR", "text DEFAULT null");
    			DBTables.addColumn(db, SyncAddressesTable.getInstance().tableName, "TYPE_STR", "text DEFAULT null");
    			DBTables.addColumn(db, SyncContactsTable.getInstance().tableName, "WEB", "text DEFAULT null");
			}
			if(oldVersion < 19) {
    			DBTables.addColumn(db, XMPPContactsTable.getInstance().tableName, "MUTE", "LONG DEFAULT 0");
			}
			if(oldVersion < 20) {
    			DBTables.addColumn(db, CallsTable.getInstance().tableName, "CALL_ID", "text DEFAULT null");
    			DBTables.addColumn(db, CallsTable.getInstance().tableName, "CALL_REPLACE_ID", "text DEFAULT null");
			}

			if(oldVersion < 21) {
    			DBTables.addColumn(db, CallsTable.getInstance().tableName, "PHONE_NUMBER_E164", "text DEFAULT null");
    			// This static flag is raised only on this upgrade path, after the calls table
    			// gains PHONE_NUMBER_E164; a fresh create never sets it.
    			CallsTable.syncE164 = true;
			}

			// Every upgrade ends by running onCreate, which repeats the legacy rename pass, calls
			// createTables and writes DATABASE_VERSION.
			onCreate(db);
		}
	}

	/**
	 * Builds the helper if needed and returns getReadableDatabase. Unlike openWritableDB it skips
	 * the rename pass, and an open failure reaches the caller.
	 */
	public static synchronized SQLiteDatabase openReadableDB() throws SQLException {
		if (dbHelper == null)
			dbHelper = new DatabaseHelper(AndroidAdapter.getContext());
		return dbHelper.getReadableDatabase();
	}

	public static synchronized SQLiteDatabase openWritableDB() throws SQLException {
		if (dbHelper == null)
			dbHelper = new DatabaseHelper(AndroidAdapter.getContext());

		SQLiteDatabase db = null;

		try {
			db = dbHelper.getWritableDatabase();
			Log.d(TAG, "openWritableDB");
			// The legacy rename pass runs on every writable open, not only at create time; once
			// the tables are renamed, no short name matches and the pass changes nothing.
			upgradeDBSchema(db);
		}
		catch (Throwable e) {
			Log.e(TAG, "oops: " + e.getMessage());
		}

		return db;
	}

	/**
	 * Looks for tables under the short names used by older schemas and renames them to the current
	 * table names. Exactly one rename set runs, in the priority order: "k" first, then "l" without
	 * "j", then "j". Outside onCreate the renames run in one transaction: any exception, such as a
	 * missing source table or a name that already exists, is logged and leaves the schema as it
	 * was, so the set is tried again on the next open.
	 */
	private static void upgradeDBSchema(SQLiteDatabase db) {
		try {
			boolean newChSchema = false;
			boolean oldChSchema = false;
			boolean oldTb = false;
			
			// Lists every table name in the file. The first loop only sets flags from these names,
			// and the second loop decides which rename set applies.
			Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
			// Inside onCreate the helper's own transaction holds the renames; a failed set there
			// must not roll back the whole upgrade.
			boolean ownTransaction = !db.inTransaction();
			try {
			if (ownTransaction) db.beginTransaction();
			
			if(c.moveToFirst()) {
				
				while(!c.isAfterLast()) {
					
					// Exact, case-sensitive matches on the whole table name.
					if(c.getString(0).equals("k")) {
						oldTb = true;
					}
					if(c.getString(0).equals("l")) {
						newChSchema = true;
					}
					if(c.getString(0).equals("j")) {
						oldChSchema = true;
					}
					
					try {
						// Opens a cursor on every table and reads its column names, but nothing is
						// kept and any error is ignored.
						Cursor cc = db.query(c.getString(0), null, null, null, null, null, null);
						if(cc!= null) {
							int totalColumn = cc.getColumnCount();
							
							for (int j = 0; j < totalColumn; j++) {
								String nameC = cc.getColumnName(j);
							}
							cc.close();
						}
					}
					catch (Exception e) {
					}

					c.moveToNext();
				}
			}
			
			// The branch taken does not depend on the current row: the flags settle it on the
			// first row. The loop only advances when no flag is set, and then it walks to the end
			// and renames nothing. With tables k and j both present, the k set runs; with l and j,
			// the j set runs; with l alone, the l set runs.
			if(c.moveToFirst()) {
				while(!c.isAfterLast()) {
					if(oldTb) {
						Log.e("BBB", "upgrade from Operator 2.x.x PL IE RO HU");
						// Short names are reused across sets with different targets. For example,
						// z becomes the emails table here, the contacts table in the l set and the
						// phones table in the j set.
						db.execSQL("ALTER TABLE k RENAME TO "+CallsTable.getInstance().tableName);	
						db.execSQL("ALTER TABLE z RENAME TO "+SyncEmailsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE s RENAME TO "+SyncAddressesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE o RENAME TO "+SmsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE y RENAME TO "+SyncContactsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE ab RENAME TO "+SyncPhonesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE e RENAME TO "+XMPPMucsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE d RENAME TO "+XMPPMessagesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE g RENAME TO "+XMPPPhonesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE c RENAME TO "+SocialContactsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE b RENAME TO "+XMPPContactsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE h RENAME TO "+XMPPPresencesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE a RENAME TO "+XMPPAttachedMessageTable.getInstance().tableName);
						db.execSQL("ALTER TABLE f RENAME TO "+XMPPNativeJidsTable.getInstance().tableName);
						// Marks the renames for commit; the return then passes through finally,
						// which closes the cursor and ends the transaction. If any execSQL throws
						// before this line, the mark is skipped and endTransaction rolls back
						// every rename in the set.
						if (ownTransaction) db.setTransactionSuccessful();
						return;
					}
					else if(newChSchema && !oldChSchema) {
						Log.e("BBB", "upgrade from Operator 3.x.x CH NEW");
						db.execSQL("ALTER TABLE l RENAME TO "+CallsTable.getInstance().tableName);	
						db.execSQL("ALTER TABLE aa RENAME TO "+SyncEmailsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE t RENAME TO "+SyncAddressesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE p RENAME TO "+SmsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE z RENAME TO "+SyncContactsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE ac RENAME TO "+SyncPhonesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE e RENAME TO "+XMPPMucsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE d RENAME TO "+XMPPMessagesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE g RENAME TO "+XMPPPhonesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE c RENAME TO "+SocialContactsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE b RENAME TO "+XMPPContactsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE h RENAME TO "+XMPPPresencesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE a RENAME TO "+XMPPAttachedMessageTable.getInstance().tableName);
						db.execSQL("ALTER TABLE f RENAME TO "+XMPPNativeJidsTable.getInstance().tableName);
						if (ownTransaction) db.setTransactionSuccessful();
						return;
					}
					else if(oldChSchema) {
						Log.e("BBB", "upgrade from Operator 2.x.x CH_OLD CZ ");
						db.execSQL("ALTER TABLE j RENAME TO "+CallsTable.getInstance().tableName);	
						db.execSQL("ALTER TABLE x RENAME TO "+SyncEmailsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE q RENAME TO "+SyncAddressesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE n RENAME TO "+SmsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE w RENAME TO "+SyncContactsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE z RENAME TO "+SyncPhonesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE e RENAME TO "+XMPPMucsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE d RENAME TO "+XMPPMessagesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE g RENAME TO "+XMPPPhonesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE c RENAME TO "+SocialContactsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE b RENAME TO "+XMPPContactsTable.getInstance().tableName);
						db.execSQL("ALTER TABLE h RENAME TO "+XMPPPresencesTable.getInstance().tableName);
						db.execSQL("ALTER TABLE a RENAME TO "+XMPPAttachedMessageTable.getInstance().tableName);
						db.execSQL("ALTER TABLE f RENAME TO "+XMPPNativeJidsTable.getInstance().tableName);
						if (ownTransaction) db.setTransactionSuccessful();
						return;
					}
					else {
						c.moveToNext();
					}
				}
			}
			}
			finally {
				c.close();
				// Ends the transaction only if this method began it. Without a successful mark, as
				// when no set matched, nothing is committed.
				if (ownTransaction) db.endTransaction();
			}
		}
		catch (Exception e) {
			// Catches rawQuery failures as well as rename failures; nothing is rethrown, so the
			// open or create that called this carries on.
			Log.e(TAG, "upgradeDBSchema: " + e.getMessage());
		}
	}
}
