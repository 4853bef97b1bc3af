/*
 * Keeps one instance of each table, keyed by its content URI, in a map filled on the first
 * getInstance call. It creates every registered table on a database, passes the local JID to each
 * of them, and clears them. getColumns lets row-reading code find a table's column list from a
 * URI. replaceLocalJid empties the messages, mucs and attached-message tables before giving each
 * table the new JID and saving its user and domain parts to preferences.
 */
package com.oblezo.android.engine.xmpp.contentProvider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.oblezo.android.engine.xmpp.db.XMPPAttachedMessageTable;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMessagesTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.keypad.SmsTable;
import com.oblezo.android.pico.keypad.SyncAddressesTable;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.keypad.SyncEmailsTable;
import com.oblezo.android.pico.keypad.SyncPhonesTable;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ringleader.RingLeaderAccountsTable;
import com.oblezo.android.pico.ringleader.RingLeaderGroupsTable;
import com.oblezo.android.pico.social.SocialContactsTable;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class DBTables {
	private static DBTables instance;
	public HashMap<Uri, DBBaseTable> tableList = new HashMap<Uri, DBBaseTable>();

    /**
     * Each table's contentUri must already be set here. Two tables with the same URI would
     * overwrite each other in the map, and only the later one would be kept.
     */
    private DBTables() {
        setTable(XMPPContactsTable.getInstance());
        setTable(XMPPGroupsTable.getInstance());
        setTable(XMPPMessagesTable.getInstance());
        setTable(XMPPPhonesTable.getInstance());
        setTable(XMPPPresencesTable.getInstance());
        setTable(SyncContactsTable.getInstance());
        setTable(SyncPhonesTable.getInstance());
        setTable(XMPPMucsTable.getInstance());
        setTable(CallsTable.getInstance());
        setTable(SmsTable.getInstance());
        setTable(SocialContactsTable.getInstance());
        setTable(XMPPNativeJidsTable.getInstance());
        setTable(XMPPAttachedMessageTable.getInstance());
        setTable(SyncEmailsTable.getInstance());
        setTable(SyncAddressesTable.getInstance());
        setTable(RingLeaderGroupsTable.getInstance());
        setTable(RingLeaderAccountsTable.getInstance());
    }

    /**
     * Built lazily on the first call, which also builds every listed table singleton.
     */
    public static DBTables getInstance() {
        if (instance == null){
            instance = new DBTables();
        }
        return instance;
    }

    private void setTable(DBBaseTable sh) {
        tableList.put(sh.contentUri, sh);
    }

    /**
     * HashMap iteration order is unspecified, so the tables are created in no fixed order.
     */
    public void createTables(SQLiteDatabase db) {	
        for(DBBaseTable t:tableList.values())
            db.execSQL(t.createSQL());
    }

    public void setLocalJid(String localJid) {
        for(DBBaseTable t:tableList.values())
            t.setLocalJid(localJid);
    }

    /**
     * The clears and removals run before any table sees the new JID. The JID must contain '@': the
     * part before it is saved as the username and the next part as the domain, so user@host saves
     * user and host. Without '@', jid[1] throws.
     */
    public void replaceLocalJid(String localJid) {
        XMPPMessagesTable.getInstance().clearAll();
        XMPPMucsTable.getInstance().clearAll();
        XMPPAttachedMessageTable.getInstance().clearAll();
        XMPPContactsTable.getInstance().removeMucs();
        XMPPContactsTable.getInstance().removeMessages();
        for(DBBaseTable t: tableList.values()){
            t.replaceLocalJid(localJid);
        }
        String[] jid = localJid.split("@");
        Prefs2.setString(Prefs2.PF.XMPP_LOCAL_USERNAME, jid[0]);
        Prefs2.setString(Prefs2.PF.XMPP_DOMAIN, jid[1]);
    }
    
    public void clear() {
    	for(DBBaseTable t:tableList.values()){
    		t.clearAll();
    	}
    }

    /**
     * Returns the registered list itself, not a copy, so callers share and can change it. An
     * unregistered URI throws NullPointerException.
     */
    public List<DBColumn> getColumns(Uri uriMatched) {
        DBBaseTable dbTabledefineo = tableList.get(uriMatched);
        return dbTabledefineo.columnList;
    }
    
    /**
     * Returns the map's live key view, so it reflects any later registrations.
     */
    public Set<Uri> getTableUris() {
    	return tableList.keySet();
	}

    public static void dropTable(SQLiteDatabase db, String tablename) {
        db.execSQL("DROP TABLE IF EXISTS " + tablename);
    }

	/**
	 * Errors are swallowed, so adding a column that already exists, or one with a bad type,
	 * silently does nothing.
	 */
	public static void addColumn(SQLiteDatabase db, String tablename, String columnName, String type) {
		try {
			db.execSQL("ALTER TABLE "+tablename+" ADD COLUMN "+columnName+" "+type);
		} catch (Throwable t) { }
	}
}
