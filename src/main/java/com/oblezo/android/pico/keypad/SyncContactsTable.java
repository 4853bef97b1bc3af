/*
 * Keeps a local table of address-book contacts, one row per native contact id, holding display
 * name, hash, sync status, favorite flag, photo id, jid and account and work fields. Each
 * contact's phones, emails and addresses go into the phone, email and address tables under the
 * same id. setEntry, setNewContact and setSimpleEntry write rows from native contact objects, push
 * names into the calls and SMS tables and, in the first two, notify the social manager. Readers
 * build where clauses through getWhereString and getIdString and read cursors column by column.
 * Deletion has two phases: markAsDeleted sets the status to deleted, several readers skip such
 * rows, and resetSyncStatus later purges them and sets every other row back to none.
 */
package com.oblezo.android.pico.keypad;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.oblezo.android.dbcontacttest.NativeAddress;
import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeContactUtils;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPNativeJidsTable;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts.SyncStatus;
import com.oblezo.android.pico.keypad.SyncAddressesTable.SyncAddress;
import com.oblezo.android.pico.keypad.SyncEmailsTable.SyncEmail;
import com.oblezo.android.pico.keypad.SyncPhonesTable.SyncPhone;
import com.oblezo.android.pico.social.SocialManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncContactsTable extends DBBaseTable {

	/**
	 * Created on the first getInstance call; tableName is filled from setTableName right after
	 * construction, so callers only ever receive the instance with its table name set.
	 */
	private static SyncContactsTable instance = null;
	public static SyncContactsTable getInstance(){
		if(instance == null){
			instance = new SyncContactsTable();
			instance.tableName = instance.setTableName();
		}
		return instance;
	}
	/**
	 * Private, so getInstance is the only way to obtain the table.
	 */
	private SyncContactsTable() {		
	}

	/* Contats Fields */
	public static final String DIAPLAY_NAME = "DIAPLAY_NAME";
	/**
	 * Each column constant's text is the column name used in the table and in every where clause
	 * below.
	 */
	public static final String JID = "JID";
	public static final String NAME_AS_NUMBER ="NAME_AS_NUMBER";
	/**
	 * A stored value of -1 marks a simple entry written by setSimpleEntry; removeSimpleEntries and
	 * getContactById key on that value.
	 */
	public static final String HASH ="HASH";
	public static final String FAVORITE ="FAVORITE";
	public static final String NATIVE_PHOTO_ID ="NATIVE_PHOTO_ID";
	/**
	 * Holds the native contact id; per-contact filters are built on this column through
	 * getIdString.
	 */
	public static final String CONTACT_ID ="CONTACT_ID";
	/**
	 * Stores a SyncStatus name as produced by toString; a row marked deleted stays in the table
	 * until resetSyncStatus purges it.
	 */
	public static final String SYNC_STATUS ="SYNC_STATUS";
	/**
	 * Declared as a String column, but setSentToCMMS writes 1 and isSentToCMMS reads it with
	 * getInt.
	 */
	public static final String SENT_TO_CMMS ="SENT_TO_CMMS";
	public static final String ACCOUNT_NAME ="ACCOUNT_NAME";
	public static final String ACCOUNT_TYPE ="ACCOUNT_TYPE";
	
	public static final String COMPANY ="COMPANY";
	public static final String JOB ="JOB";
	public static final String WEB ="WEB";
	
	@Override
	public String setTableName() {
		return "SyncContactsTable";
	}
	
	@Override
	public List<DBColumn> setColumnList() {
		// Starts from the base class list so its columns are kept, then appends this table's
		// columns.
		List<DBColumn> columns = super.setColumnList();
		
		columns.add(new DBColumn(DIAPLAY_NAME, null, String.class));
		columns.add(new DBColumn(JID, null, String.class));
		columns.add(new DBColumn(NAME_AS_NUMBER, null, String.class));
		columns.add(new DBColumn(HASH, null, long.class));
		columns.add(new DBColumn(FAVORITE, null, int.class));
		columns.add(new DBColumn(NATIVE_PHOTO_ID, null, long.class));
		columns.add(new DBColumn(CONTACT_ID, null, long.class));
		columns.add(new DBColumn(SYNC_STATUS, null, String.class));
		columns.add(new DBColumn(SENT_TO_CMMS, null, String.class));	
		columns.add(new DBColumn(ACCOUNT_NAME, null, String.class));
		columns.add(new DBColumn(ACCOUNT_TYPE, null, String.class));
		columns.add(new DBColumn(COMPANY, null, String.class));
		columns.add(new DBColumn(JOB, null, String.class));
		columns.add(new DBColumn(WEB, null, String.class));
		
		return columns;
	}
	
	@Override
	public Uri setContentUri() {
		// The content URI and the content type are both derived from the table name.
		return getUri(setTableName());
	}

	@Override
	public String setContentType() {
		return setTableName();
	}

	@Override
	public String setTag() {
		return setTableName();
	}
	
	public void setContact(SyncContact contact) {
		// Writes the contact with a filter on its own id.
		insert(contact, getIdString(contact.id));
	}

	public void setContacts(List<SyncContact> contacts) {
		insert(contacts);
	}
	
	public void editContact(NativeContactObject nativeContact){
		// The hash of the native contact is stored with the row, so getHashList can later hand it
		// out for comparison with fresh native data.
		long hash =BaseSyncContacts.makeHash(nativeContact);
		Log.d("aaa", "Edited hash: " +hash);
		setEntry(nativeContact,hash,SyncStatus.modified);
		// Only phones not flagged deleted get the new display name in the calls and SMS tables.
		for(NativePhoneNumber phone : nativeContact.getPhones()){
			if(!phone.deleted){
				updateXMPPCallsTables(nativeContact.getDisplayName(), phone.getNumber());
			}
		}
		// Listeners are notified only after the contact row and all its child rows have been
		// written.
		BaseSyncContacts.onContactsChanged();
	}
	
	/**
	 * The display name is given and family name joined by a space, so a missing part shows up in
	 * the text as is. Phones, emails and addresses are stored under the id passed in.
	 */
	public void setNewContact(NativeContactObject nativeContact,long id){
		SyncContact contact = new SyncContact();
		contact.displayName = nativeContact.getNameGiven() + " " + nativeContact.getNameFamily();
		contact.id = id;
	
		// Only the display name and the id are set on the row before writing. With a given name of
		// "Ann" and a null family name, the stored name is "Ann null".
		getInstance().setContact(contact); 
		
		// Every phone is copied here without checking its deleted flag, unlike setEntry, and each
		// number gets the new name in the calls and SMS tables.
		for(NativePhoneNumber phone : nativeContact.getPhones()){
			SyncPhone sphone = new SyncPhone();	
			sphone.setNumber(phone.getNumber());
			sphone.setType(phone.getPhoneType());
			sphone.setTypeStr(phone.getTypeStr());
			sphone.id = id;			
			SyncPhonesTable.getInstance().setPhone(sphone);
			updateXMPPCallsTables(contact.displayName,phone.getNumber());
		}
		
		for(NativeEmail email : nativeContact.getEmails()){
			SyncEmail semail = new SyncEmail();	
			semail.id = id;
			semail.email = email.getEmail();
			semail.setType(email.getEmailType());
			semail.setTypeStr(email.getTypeStr());
			SyncEmailsTable.getInstance().setEmail(semail);
		}
		
		for(NativeAddress address : nativeContact.getAddresses()){
			SyncAddress saddress = new SyncAddress();
			saddress.id = id;
			saddress.address = address.getFullAddress();
			saddress.setType(address.getAddressType());
			saddress.setTypeStr(address.getTypeStr());
			SyncAddressesTable.getInstance().setSyncAddress(saddress);
		}
		
		// The social manager receives the same contact object after all tables have been written.
		SocialManager.getInstance().updateAddNativeContact(contact);
		BaseSyncContacts.onContactsChanged();
	}
	
	/**
	 * Sorts by display name ignoring case, so "bob" comes before "Carl".
	 */
	public synchronized  List<SyncContact> getContacts(boolean favoritesOnly) {
		List<SyncContact> contacts  = new ArrayList<SyncContact>();
		StringBuilder sortOrder = new StringBuilder();
		sortOrder.append(DIAPLAY_NAME);
		sortOrder.append(" COLLATE NOCASE ASC ");
		
		StringBuilder whereString  = new StringBuilder();
		// Leaves out rows marked deleted.
		getWhereString(whereString, false, SYNC_STATUS, false, SyncStatus.deleted.toString());
		
		if (favoritesOnly) {
			// When favoritesOnly is set, adds a FAVORITE = 1 condition joined to the status
			// condition.
			getWhereString(whereString, true, FAVORITE, true, "1");
		}
		
		query(new SyncContact(),contacts,whereString,sortOrder.toString());
		return contacts;
	}
	
	
	public List<SyncContact> getSmartDialerContacts(String str) {
		List<SyncContact> results = new ArrayList<SyncContact>();
		// Contact ids come from the phone table's matches for the dialed string; with none, the
		// empty list returns without a query.
		List<String> ids = SyncPhonesTable.getInstance().getIdsByPhoneNumber(str);
		
		if (ids.isEmpty())
			return results;
		
		// Match at most the first 100 contact ids
		StringBuilder whereString = new StringBuilder();
		// The break at i == 99 comes before the OR is appended, so the clause never ends on a
		// dangling OR. Three ids give "CONTACT_ID = '1' OR CONTACT_ID = '2' OR CONTACT_ID = '3'";
		// with 150 ids only the first 100 appear.
		for (int i=0; i<ids.size(); i++) {
			whereString.append(CONTACT_ID);
			whereString.append(" = '");
			whereString.append(ids.get(i));
			whereString.append("'");
			
			if (i == 99)
				break;
			
			// OR is placed only between conditions, never after the last one.
			if (i < ids.size() - 1) {
				whereString.append(" OR ");
			}
		}
		
		query(new SyncContact(), results, whereString);
		return results;
	}

	public List<SyncContact> getContactsByNumberAsName(String str) {
		List<SyncContact> contacts  = new ArrayList<SyncContact>();
		StringBuilder whereString  = new StringBuilder();
		whereString.append(NAME_AS_NUMBER);
		// Percent signs on both sides make this a substring match. Single quotes are doubled, so
		// O'Neil becomes O''Neil, and a null str becomes the text "null" through String.valueOf.
		whereString.append(" LIKE '%" + String.valueOf(str).replace("'", "''") +"%'");
				
		query(new SyncContact(),contacts,whereString);
		return contacts;
	}
	
	public HashMap<Long, Long> getHashList(){
		HashMap<Long, Long> hashList = new HashMap<Long, Long>();
		StringBuilder whereString  = new StringBuilder();
		String[] fields = {HASH,CONTACT_ID};
		// An empty where clause reads every row, deleted ones included.
		Cursor cursor = queryCursor(whereString,null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				int idIndex = cursor.getColumnIndex(CONTACT_ID);
				int hashIndex = cursor.getColumnIndex(HASH);			
				do{
					long id = cursor.getLong(idIndex);
					long hash = cursor.getLong(hashIndex);
					// Keys are contact ids; if an id appears twice, the hash read last is kept.
					hashList.put(id, hash);				
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return hashList;
	}
	
	
	public List<Long> getIdList(){
		List<Long> idList = new ArrayList<Long>();
		StringBuilder whereString  = new StringBuilder();
		String[] fields = {CONTACT_ID};
		// Reads the id of every row, deleted ones included.
		Cursor cursor = queryCursor(whereString,null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				int idIndex = cursor.getColumnIndex(CONTACT_ID);
						
				do{
					long id = cursor.getLong(idIndex);
					idList.add(id);				
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return idList;
	}
	
	public long getNAtivePhotoId(long id) {
		StringBuilder whereString  =getIdString(id);
		String[] fields = {NATIVE_PHOTO_ID};
		// Stays -1 when the cursor is null or no row matches.
		long nAtivetPhotoId = -1;
		Cursor cursor = queryCursor(whereString, null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				int nativePhotoIdIndex = cursor.getColumnIndex(NATIVE_PHOTO_ID);
				nAtivetPhotoId = cursor.getLong(nativePhotoIdIndex);
			}
			cursor.close();
		}
		
		return nAtivetPhotoId;
	}
	
	
	public long getNAtivePhotoId(String jid) {
		if(jid == null){
			return -1;
		}
		StringBuilder whereString  =new StringBuilder();
		// A resource flag chooses the key. In phone style the jid is first resolved to a contact
		// id through the native jids table; otherwise the JID column is matched directly.
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			long id = XMPPNativeJidsTable.getInstance().getContactByJid(jid);
			getWhereString(whereString, false, CONTACT_ID, true, String.valueOf(id));
		} 
		else {
			getWhereString(whereString, false, JID, true, jid);
		}
		String[] fields = {NATIVE_PHOTO_ID};
		long nAtivetPhotoId = -1;
		Cursor cursor = queryCursor(whereString, null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				int nativePhotoIdIndex = cursor.getColumnIndex(NATIVE_PHOTO_ID);
				nAtivetPhotoId = cursor.getLong(nativePhotoIdIndex);
			}
			cursor.close();
		}
		
		return nAtivetPhotoId;
	}
	
	
	/**
	 * Returns null when no row matches.
	 */
	public String getJid(long id) {
		String jid = null;
		StringBuilder whereString  = getIdString(id);
		String[] fields = {JID};
		Cursor cursor = queryCursor(whereString, null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				int jidIndex = cursor.getColumnIndex(JID);
				jid = cursor.getString(jidIndex);
			}
			cursor.close();
		}
		return jid;
	}
	
	/**
	 * Deleted rows are not excluded here, unlike getNameByJid.
	 */
	public String getName(long id) {
		String name = null;
		StringBuilder whereString  = getIdString(id);
		String[] fields = {DIAPLAY_NAME};
		Cursor cursor = queryCursor(whereString, null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				int jidIndex = cursor.getColumnIndex(DIAPLAY_NAME);
				name = cursor.getString(jidIndex);
			}
			cursor.close();
		}
		return name;
	}
	
	public String getNameByJid(String pJid) {
		if(pJid == null){
			return null;
		}
		StringBuilder whereString  = new StringBuilder();	
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			long id = XMPPNativeJidsTable.getInstance().getContactByJid(pJid);
			getWhereString(whereString, false, CONTACT_ID, true, String.valueOf(id));
		} 
		else {
			getWhereString(whereString, false, JID, true, pJid);
		}
		// The deleted-status condition is joined to the jid or id condition.
		getWhereString(whereString, true, SYNC_STATUS, false, SyncStatus.deleted.toString());
		
		String[] fields = {DIAPLAY_NAME};
		String name = null;
		Cursor cursor = queryCursor(whereString, null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				int jidIndex = cursor.getColumnIndex(DIAPLAY_NAME);
				name = cursor.getString(jidIndex);
			}
			cursor.close();
		}
		return name;
	}
	
	/**
	 * Builds the same CONTACT_ID filter as getIdString; rows marked deleted are not excluded.
	 */
	public String getNameById(long pId) {
		StringBuilder whereString  = new StringBuilder();	
		
		getWhereString(whereString, false, CONTACT_ID, true, String.valueOf(pId));
		
		String[] fields = {DIAPLAY_NAME};
		String name = null;
		Cursor cursor = queryCursor(whereString, null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				int jidIndex = cursor.getColumnIndex(DIAPLAY_NAME);
				name = cursor.getString(jidIndex);
			}
			cursor.close();
		}
		return name;
	}
	
	public void setNameAndPhotoId(long id,String name,long photoId) {
		StringBuilder whereString  = getIdString(id);
		ContentValues values = new ContentValues();
		values.put(DIAPLAY_NAME, name);
		values.put(NATIVE_PHOTO_ID, photoId);
		// Only the name and photo id columns are in the values, passed with the id filter.
		insert(values, whereString);
	}
	
	
	public void setJid(long id,String jid) {
		StringBuilder whereString  = getIdString(id);
		ContentValues values = new ContentValues();
		values.put(JID, jid);
		insert(values, whereString);
	}
	
	public SyncContact getContactByJid(String pJid) {
		if(pJid == null){
			return null;
		}
		SyncContact contact = new SyncContact();
		StringBuilder whereString  = new StringBuilder();	
		long id = -1;
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			id = XMPPNativeJidsTable.getInstance().getContactByJid(pJid);
			getWhereString(whereString, false, CONTACT_ID, true, String.valueOf(id));
		} 
		else {
			getWhereString(whereString, false, JID, true, pJid);
		}
		query(contact, whereString);
		
		// In phone style the object is returned whenever an id was resolved, without checking what
		// the query filled in. Otherwise a non-null xmppJid is required.
		if(contact.xmppJid != null || id != -1){
			return contact;
		}
		else{
			return null;
		}
		
	}
	
	public SyncContact getContactById(long pId) {
		
		// Not yet synced locally: build the contact from the native address book
		if(BaseSyncContacts.inFirstSync || getHash(pId) == -1){
			NativeContactObject ncont = NativeContactUtils.getContactById(pId);
			if(ncont == null){
				return null;
			}
			return getSyncByNative(ncont);
		}
		
		SyncContact contact = new SyncContact();
		StringBuilder whereString  =getIdString(pId);
		// Rows marked deleted are excluded, so a deleted contact comes back as null.
		getWhereString(whereString, true, SYNC_STATUS, false, SyncStatus.deleted.toString());
		query(contact, whereString);
		// A display name still null after the query is taken as no matching row.
		if(contact.displayName != null){
			return contact;
		}
		
		return null;
	}
	
	public String getNameByPhoneNumber(String number){
		// -1 means the phone table has no contact for this number.
		long id = SyncPhonesTable.getInstance().getIdByPhoneNumber(number);
		
		if(id == -1){
			return null;
		}
		return getName(id);
	}
	
	public SyncContact getContactByPhoneNumber(String number) {
		long id = SyncPhonesTable.getInstance().getIdByPhoneNumber(number);
		
		if(id == -1){
			return null;
		}
		return getContactById(id);
	}
	
	public SyncContact getContactByE164Number(String nrE164) {
		long id = SyncPhonesTable.getInstance().getIdByE164Number(nrE164);
		
		if(id == -1){
			return null;
		}
		return getContactById(id);
	}
	
	public void remove(long id) {
		// Deletes only this table's row; the phone, email and address rows are not touched here.
		deleteDBObject(getIdString(id));
	}
	
	public void removeSimpleEntries() {
		StringBuilder whereString  =new StringBuilder();	
		// Removes every simple entry written by setSimpleEntry, identified by its hash of -1.
		getWhereString(whereString, false, HASH, true, String.valueOf(-1));
		deleteDBObject(whereString);
	}
	
	private StringBuilder getIdString(long pId) {
		StringBuilder whereString  =new StringBuilder();
		getWhereString(whereString, false, CONTACT_ID, true, String.valueOf(pId));
		return whereString;
	}
	
	/**
	 * This variant only purges this id's row when it is marked deleted; other statuses are left as
	 * they are.
	 */
	public void resetSyncStatus(long pId) {
		removeSyncDeleted(pId);
	}
	
	public void resetSyncStatus() {
		// Deleted rows are purged first; the update below sets every row not already none to none,
		// so any deleted row still present would be turned back into a live one.
		removeSyncDeleted();
		StringBuilder whereString  = new StringBuilder();	
		getWhereString(whereString,false,SYNC_STATUS,false,SyncStatus.none.toString());
		ContentValues values = new ContentValues();
		values.put(SYNC_STATUS, SyncStatus.none.toString());
		
		insert(values, whereString);
	}

	public void markAsDeleted(long pId) {
		// getContactById returns null for a row already marked deleted, so marking it again stops
		// here.
		SyncContact contact = getContactById(pId);
		Log.d("BaseSyncContacts", "markAsDeleted  " + pId +", " + contact);
		if(contact == null){
			return;
		}
		List<SyncPhone> phones = contact.getPhones();
		String xmppJid = contact.xmppJid;
		// A contact with a non-empty jid is set as unknown in the XMPP contacts table.
		if(xmppJid != null && !xmppJid.equals("")){
			XMPPContactsTable.getInstance().setContactASUnknown(xmppJid, true);
		}
		for (SyncPhone phone : phones) {
			// The number is passed as both name and address, so call and SMS entries for it show
			// the bare number.
			updateXMPPCallsTables(phone.getNumber(), phone.getNumber());
		}
		
		ContentValues values = new ContentValues();
		// A soft delete: only the status changes, and the row stays until resetSyncStatus removes
		// it.
		values.put(SYNC_STATUS, SyncStatus.deleted.toString());
		insert(values, getIdString(pId));
	}
	
	private void removeSyncDeleted(){
		StringBuilder whereString  = new StringBuilder();	
		getWhereString(whereString, false, SYNC_STATUS, true, SyncStatus.deleted.toString());
		deleteDBObject(whereString);
	}
	
	private void removeSyncDeleted(long contactId){
		Log.d("BaseSyncContacts", "removeSyncDeleted " + contactId);
		StringBuilder whereString  = getIdString(contactId);	
		getWhereString(whereString, true, SYNC_STATUS, true, SyncStatus.deleted.toString());
		deleteDBObject(whereString);
	}
	
	public List<SyncContact> getContactsBySyncStatus(SyncStatus sync) {
		List<SyncContact> contacts  = new ArrayList<SyncContact>();
		StringBuilder whereString  = new StringBuilder();	
		// Matches rows whose status equals the given one exactly.
		getWhereString(whereString,false,SYNC_STATUS,true,sync.toString());
		query(new SyncContact(), contacts, whereString);
		return contacts;
	}
	
	public void setFavorite(long pId,boolean favorite) {
		ContentValues values = new ContentValues();
		// Passed to ContentValues as a Boolean.
		values.put(FAVORITE, favorite);
		insert(values, getIdString(pId));
	}
	
	public void setSentToCMMS() {
				
		// The where clause stays empty, so no id restriction is applied to the write.
		ContentValues values = new ContentValues();
		values.put(SENT_TO_CMMS, 1);
		StringBuilder whereString  = new StringBuilder();
		insert(values, whereString);
	}
	
	public boolean isSentToCMMS(long pId) {
		StringBuilder whereString  = getIdString(pId);
		// Reads all columns of the id's row. With no cursor or no row, sent stays 0, and only a
		// value of exactly 1 counts as sent.
		Cursor cursor = queryCursor(whereString, null);
		int sent = 0;
		if(cursor != null){
			if(cursor.moveToFirst()){
				int favIndex = cursor.getColumnIndex(SENT_TO_CMMS);
				sent = cursor.getInt(favIndex);
			}
			cursor.close();
		}
		if (sent == 1) {
			return true;
		}else {
			return false;
		}
		
	}
	
	/**
	 * Builds the contact in memory only; nothing is written. Deleted flags are not checked and
	 * neither hash nor sync status is set.
	 */
	public SyncContact getSyncByNative(NativeContactObject nativeContact){
		SyncContact contact = new SyncContact();
		contact.displayName = nativeContact.getDisplayName();
		contact.id = nativeContact.getContactId();
		contact.photoId = nativeContact.getPhotoId();
		contact.favorite = nativeContact.getFavorite();
		contact.accountName = nativeContact.getAccountName();
		contact.accountType = nativeContact.getAccountType();
		contact.company = nativeContact.getCompany();
		
		contact.job = nativeContact.getCompanytitle();
		contact.web = nativeContact.getWeb();
		
		contact.setNameAsNumber(nativeContact.getDisplayName());
		// Called before the phone, email and address loops below add entries to the contact.
		contact.initPhonesAndEmails();
		
		for(NativePhoneNumber phone : nativeContact.getPhones() ){
			SyncPhone sphone = new SyncPhone();
			sphone.id = nativeContact.getContactId();
			sphone.setNumber(phone.getNumber());
			sphone.setType(phone.getPhoneType());
			sphone.setTypeStr(phone.getTypeStr());
			contact.addPhone(sphone);
		}
		
		for(NativeEmail email : nativeContact.getEmails()){
			SyncEmail semail = new SyncEmail();
			semail.id = nativeContact.getContactId();
			semail.email = email.getEmail();
			semail.setType(email.getEmailType());
			semail.setTypeStr(email.getTypeStr());
			contact.addEmail(semail);
		}
		
		for(NativeAddress address : nativeContact.getAddresses()){
			SyncAddress saddress = new SyncAddress();
			saddress.id = nativeContact.getContactId();
			saddress.address = address.getFullAddress();
			saddress.setType(address.getAddressType());
			saddress.setTypeStr(address.getTypeStr());
			contact.addAddress(saddress);
		}
		
		return contact;
	}
	
	/**
	 * Writes the contact row with the given hash and status, then rebuilds its phone, email and
	 * address rows from the native object.
	 */
	public void setEntry(NativeContactObject nativeContact,Long hash,SyncStatus syncStatus) {
		
		SyncContact contact = new SyncContact();
		contact.displayName = nativeContact.getDisplayName();
		contact.id = nativeContact.getContactId();
		contact.photoId = nativeContact.getPhotoId();
		contact.favorite = nativeContact.getFavorite();
		contact.accountName = nativeContact.getAccountName();
		contact.accountType = nativeContact.getAccountType();
		contact.company = nativeContact.getCompany();
		
		contact.job = nativeContact.getCompanytitle();
		contact.web = nativeContact.getWeb();
				
		contact.hash = hash;
		contact.setSyncStatus(syncStatus);
		contact.setNameAsNumber(nativeContact.getDisplayName());
		getInstance().setContact(contact);
		
		// Existing phones for the id are removed before re-adding, so phones dropped from the
		// native contact do not linger; the email and address steps below follow the same pattern.
		SyncPhonesTable.getInstance().remove(nativeContact.getContactId());		
		for(NativePhoneNumber phone : nativeContact.getPhones() ){
			if(!phone.deleted)
			{
				SyncPhone sphone = new SyncPhone();
				sphone.id = nativeContact.getContactId();
				sphone.setNumber(phone.getNumber());
				sphone.setType(phone.getPhoneType());
				sphone.setTypeStr(phone.getTypeStr());
				sphone.setSSyncStatus(syncStatus);
				SyncPhonesTable.getInstance().setPhone(sphone);
				updateXMPPCallsTables(nativeContact.getDisplayName(), phone.getNumber());
			}
		}
		
		SyncEmailsTable.getInstance().remove(nativeContact.getContactId());
		for(NativeEmail email : nativeContact.getEmails()){
			if(!email.deleted)
			{
				SyncEmail semail = new SyncEmail();
				semail.id = nativeContact.getContactId();
				semail.email = email.getEmail();
				semail.setType(email.getEmailType());
				semail.setTypeStr(email.getTypeStr());
				semail.setSSyncStatus(syncStatus);
				SyncEmailsTable.getInstance().setEmail(semail);
			}
		}
		
		SyncAddressesTable.getInstance().remove(nativeContact.getContactId());
		for(NativeAddress address : nativeContact.getAddresses()){
			if(!address.deleted)
			{
				SyncAddress saddress = new SyncAddress();
				saddress.id = nativeContact.getContactId();
				saddress.address = address.getFullAddress();
				saddress.setType(address.getAddressType());
				saddress.setTypeStr(address.getTypeStr());
				saddress.setSSyncStatus(syncStatus);
				SyncAddressesTable.getInstance().setSyncAddress(saddress);
			}
		}
	
		SocialManager.getInstance().updateAddNativeContact(contact);
	}
	
	public void setSimpleEntry(NativeContactObject nativeContact){
		// A null display name is replaced with "Unknown" on the caller's native object itself,
		// before it is copied.
		if(nativeContact.getDisplayName() == null){
			nativeContact.setDisplayName("Unknown");
		}
		SyncContact contact = new SyncContact();
		contact.displayName = nativeContact.getDisplayName();
		contact.id = nativeContact.getContactId();
		contact.photoId = nativeContact.getPhotoId();
		contact.favorite = nativeContact.getFavorite();
		contact.setNameAsNumber(nativeContact.getDisplayName());
		// The -1 hash marks this row as a simple entry, which getContactById rebuilds from native
		// data and removeSimpleEntries deletes.
		contact.hash = -1L;
		getInstance().setContact(contact);
	}
	
	
	public long getHash(long pId){
		StringBuilder whereString  =getIdString(pId);
		String[] fields = {HASH};
		// Stays -1 when there is no cursor or no row.
		long hash = -1;
		Cursor cursor = queryCursor(whereString, null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				int hashIndex = cursor.getColumnIndex(HASH);
				hash = cursor.getLong(hashIndex);
			}
			cursor.close();
		}
		return hash;
	}
	
	public int getcontactsCount(){
		// The single count(_id) column is read at index 0; the result is 0 when no cursor comes
		// back.
		String[] fields = {"count(_id)"};
		int count = 0;
		Cursor cursor = queryCursor("",null,fields);
		if(cursor != null){
			if( cursor.moveToFirst()){
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Pushes the same name into both the calls and SMS tables for the given address.
	 */
	private void updateXMPPCallsTables(String name,String fromAddress)	{
		CallsTable.getInstance().editContactName(name, fromAddress);
		SmsTable.getInstance().editContactName(name, fromAddress);
	}
	
	public ArrayList<String> getPhotoIdsByPhoneNumbers(List<String> numbers, HashMap<String, List<String>> photoNumbers) {
		ArrayList<String> photos = new ArrayList<String>();
		
		if (numbers.isEmpty())
			return photos;
		
		// Join condition: the phone table's CONTACT_ID equals this table's CONTACT_ID.
		String tableA = SyncPhonesTable.getInstance().getExtendColumn("CONTACT_ID");
		String tableB = getExtendColumn(SyncContactsTable.CONTACT_ID);
		String matchBy = tableA + " = " + tableB;
		
		StringBuilder whereString = new StringBuilder();
		whereString.append(" ( ");
		
		// Each number is converted to E.164 and passed through fixValue before quoting. Two
		// numbers a and b give " ( P = 'a' OR P = 'b' ) ", where P is the phone table's E.164
		// column. The closing parenthesis is added only after the last item, which is why the
		// empty list returns early.
		for (int i=0; i<numbers.size(); i++) {
			String number = AddressBookUtils.ParseNumberToE164(numbers.get(i));
			
			whereString.append(SyncPhonesTable.getInstance().getExtendColumn("PHONE_NUMBER_E164"));
			whereString.append(" = '");
			whereString.append(fixValue(number));
			whereString.append("'");
			
			if (i < numbers.size() - 1) {
				whereString.append(" OR ");
			} else {
				whereString.append(" ) ");
			}
		}
		
		Cursor cursor = join(SyncPhonesTable.getInstance().tableName, matchBy, whereString.toString());
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// One joined row per matching number, so the same photo id can appear several
					// times in photos. The map collects the numbers under each photo id, creating
					// the list on first sight.
					String photoID = cursor.getString(cursor.getColumnIndex(NATIVE_PHOTO_ID));
					String number = cursor.getString(cursor.getColumnIndex("PHONE_NUMBER_E164"));
					
					List<String> numberList = photoNumbers.get(photoID);
					if (numberList == null) {
						numberList = new ArrayList<String>();
						photoNumbers.put(photoID, numberList);
					}
					
					numberList.add(number);
					photos.add(photoID);
				} while (cursor.moveToNext());
			}
			
			cursor.close();
		}
		
		return photos;
	}
}
