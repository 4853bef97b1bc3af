/*
 * Moves call and message history out of a legacy SQLite file into the app's current tables, then
 * removes the file. syncDB checks for the file on the caller's thread and opens it. It then starts
 * a background thread that copies call rows into CallsTable and message rows into SmsTable, closes
 * the connection and deletes the file. syncDB returns as soon as that thread starts, so the copy
 * may still be running when the caller continues.
 */
package com.oblezo.android.pico.keypad;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.mvutil.Log;

import java.io.File;

public class BackupOldDB {
    private static final String TAG = "OLD_DB";
    private static final String DBNAME = "PicoDB.db";
    private static final String CALL_HISTORY = "call_history";
    private static final String MESSAGE_HISTORY = "message_history";

    public static void syncDB(final Context context) throws SQLException {
        String myPath = context.getDatabasePath(DBNAME).getPath();
        Log.d(TAG,"Opening database at " + myPath);

        final File dbFile = new File(myPath);
        // When the file is absent there is nothing to move, and returning here also stops
        // openDatabase's CREATE_IF_NECESSARY from making an empty file.
        if (!dbFile.exists()) {
            Log.d(TAG, "No old DB!");
            return;
        }

        final SQLiteDatabase db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    syncCalls(context, db);
                    syncSmss(context, db);
                    // The connection is closed before the file is deleted. An exception from
                    // either copy skips both steps and is only logged, so the old file stays for
                    // the next call.
                    close(db);
                    if (dbFile.delete()) {
                        Log.d(TAG, "deleteDatabase OK");
                    } else {
                        Log.d(TAG, "deleteDatabase FAILED");
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error in backupDB!", t);
                }
            }
        });
        thread.start();

        Log.d(TAG, "Database opened OK!");
    }

    private static void close(SQLiteDatabase db) {
        try {
            if (db != null) {
                db.close();
            }
        }
        catch (Exception ex) {
            Log.w(TAG, "oops " + ex);
        }
    }

    private static void syncCalls(Context context, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + CALL_HISTORY, null);

        if (cursor.moveToFirst()) {
            do {
                // Column 0 is not read; columns 1 to 4 are taken as number, type code, start time
                // and end time. Both ids are passed as null, so addCall's id check finds no match
                // and rows are not compared with stored calls by id.
                String number = cursor.getString(1);
                int callType = cursor.getInt(2);
                long startTime = cursor.getLong(3);
                long endTime = cursor.getLong(4);

                CallEntry call = new CallEntry(number, startTime, endTime, callType, null, null);
                CallsTable.getInstance().addCall(call);

            } while (cursor.moveToNext());
        }

        Log.d(TAG, "Number of old Db calls updates: " + cursor.getCount());
        cursor.close();
    }

    private static void syncSmss(Context context, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + MESSAGE_HISTORY, null);
        if (cursor.moveToFirst()) {
            do {
                String number = cursor.getString(1);
                String text = cursor.getString(2);
                long time = cursor.getLong(3);
                // Column 4's flag is inverted before use, while column 5's is used as is.
                boolean isReadInt = !PicoUtils.getStringBoolean(cursor.getInt(4));
                boolean isError = PicoUtils.getStringBoolean(cursor.getInt(5));

                SmsEntry sms = new SmsEntry(number, time, isError, isReadInt, text);
                SmsTable.getInstance().addSMS(sms);

            } while (cursor.moveToNext());
        }

        Log.d(TAG, "Number of old Db sms updates: " + cursor.getCount());
        cursor.close();
    }
}
