package com.oblezo.android.engine.xmpp.contact;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPGroupsTable;
import com.oblezo.android.engine.xmpp.db.XMPPPhonesTable;
import com.oblezo.android.engine.xmpp.db.XMPPPresencesTable;
import com.oblezo.android.engine.xmpp.extras.XMPPPhoneNumber;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils;
import com.oblezo.android.engine.xmpp.extras.XMPPUtils.XMPPShowType;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mv.cmms.CMMSData;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemStatus;
import org.jivesoftware.smack.roster.packet.RosterPacket.ItemType;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Represents a contact. 
 * Contacts may have phone numbers.
 * Contacts may be part of groups from the group list
 * Contacts may get an picture from the XMPP server
 */
public class XMPPContact extends DBObject{

	public final static String TAG = "XMPPContact";

	public String jid;
	public String name;
	public RosterPacket.ItemType type;
	public String jidE164; 	
	public boolean unknownContact;
	public String lastMsgText;
	public int lastMsgStatus;	
	public long lastMsgDate;
	public boolean favorite;
	public boolean isTyping;
	public int unreadMessages;
	public long muteUntil;	
	public List<XMPPPhoneNumber> phoneNumbers = new ArrayList<XMPPPhoneNumber>();
	public List<String> groups = new ArrayList<String>();
	public CMMSData cmmsData = new CMMSData();
	
	
	public int downloadPictureCounter;
	public long recordId;

	public boolean participant;
	
	public boolean isGroup = false;

	public byte[] avatar;

	public final XMPPPresence presence;

	private final XMPPAdapter xmppAdapter;
	
/**
 * A native photo id of 0 is reported as -1, the same value used elsewhere for no photo.
 */
public long getCmmsPhotoId()
	{
		if(cmmsData.nativePhotoId == 0)
		{
			return -1;
		}
		return cmmsData.nativePhotoId;
	}
	
	/**
	 * Used when rows are loaded from the database; jid stays null until setValues fills it.
	 */
	public XMPPContact(XMPPAdapter xmppAdapter)
	{
		this.xmppAdapter=xmppAdapter;
		presence=new XMPPPresence();
		type = RosterPacket.ItemType.from;
	}
	
	public XMPPContact(String jid, String name)
	{
	
		this.jid=jid;
		this.name=name;
		this.xmppAdapter=XMPPAdapter.getInstance();
		presence=new XMPPPresence(xmppAdapter.getLocalJid(), jid);
		// The resource is set to the bare jid, and the contact starts as available.
		presence.resource=jid;
		presence.showType=XMPPShowType.AVAILABLE;
		type = RosterPacket.ItemType.from;
	}
	

	
	public XMPPContact(String jid,String name,ItemType type,List<String> groups)
	{
		this.jid=jid;
		this.name=name;
		this.groups=groups;
		this.type=type;
		
		this.xmppAdapter=XMPPAdapter.getInstance();
		presence=new XMPPPresence(xmppAdapter.getLocalJid(), jid);
	}
	

	public void setPresence(Presence newPresence)
	{
		// Updating the presence object.
		presence.showType = XMPPUtils.getShowTypeFromPresence(newPresence, type);
		// An error presence overrides the mapped show type and keeps the previous status text.
		if (newPresence.getType() == Presence.Type.error) {
			presence.showType = XMPPUtils.XMPPShowType.ERROR;
		}
		else
			presence.statusStr = newPresence.getStatus(); // Status gained here being shown under the contact name in the roster
		// A null sender keeps the current resource; the two-argument overload relies on this to
		// keep its own resource.
		if(newPresence.getFrom()!=null)
			presence.resource=newPresence.getFrom();
		// Smack gives Integer.MIN_VALUE when there is no <priority/>, which XMPP reads as 0.
		presence.priority=newPresence.getPriority()==Integer.MIN_VALUE ? 0 : newPresence.getPriority();
		// An offline contact has its presence row for that resource removed rather than stored.
		if (presence.showType == XMPPUtils.XMPPShowType.OFFLINE) {
			XMPPPresencesTable.getInstance().removePresenceByResource(presence.resource);
			XMPPContactsTable.getInstance().setShowType(jid, XMPPUtils.XMPPShowType.OFFLINE);
		} else {
			insertPresenceToDB();
		}
	}
	
	public void setPresence(Presence newPresence,String resource){
		presence.resource=resource;
		// The sender is cleared so the resource set just above is not overwritten.
		newPresence.setFrom(null);
		setPresence(newPresence);
	}
	
	public void insertToDB(){
		XMPPContactsTable.getInstance().setContact(this);
		insertPresenceToDB();
		// This compares references, not string contents, so the local contact's groups are only
		// skipped when it is the same String object.
		if(jid != xmppAdapter.getLocalJid())
			setGroupsToDB();
	}
	
	public void insertPresenceToDB(){
		XMPPPresencesTable.getInstance().setPresence(presence);
		XMPPContactsTable.getInstance().setShowType(jid, presence.showType);
	}

	private void setGroupsToDB(){
		// A contact with no groups is filed under the default group so it always has at least one
		// group row.
		if(!groups.isEmpty()){
			for(String group:groups){
				XMPPGroupsTable.getInstance().setGroup(jid, group);
			}
		}else{
			XMPPGroupsTable.getInstance().setGroup(jid, XMPPUtils.getDefaultGroupName());
		}
	}
	
	/**
	 * 
	 * @return Returns the JID of the contact
	 */
	public String getJID()
	{
		return jid;
	}

	/**
	 * Gets the name of the contact
	 * @return Returns the name of the contact
	 */
	public String getName()
	{
		// With no name, the display name is taken from the jid; group names are shown as stored,
		// and other names are parsed the same way as a jid.
		if (name == null || name.equals("")) {
			return XMPPAdapter.getInstance().getNameFromJid(jid); // jid sent instead of name, parsed to display the name till resource name
		}
		if(isGroup){
			return name;
		}	
		return XMPPAdapter.getInstance().getNameFromJid(name);
	}
	
	/**
	 * 
	 * @return Returns the profile picture of the contact, otherwise the default picture of the contact
	 */
	public Bitmap getImage(){
		Bitmap ans = XMPPContactsTable.getInstance().getAvatarBitmap(jid);
		// The avatar is read twice; only the second read decides whether the default picture is
		// used.
		Bitmap test = XMPPContactsTable.getInstance().getAvatarBitmap(jid);
		
		if(test==null){
			ans = BitmapFactory.decodeResource(AndroidAdapter.getContext().getResources(), XMPPUtils.getDefaultContactPic());
		}
		return ans;
	}
	
	public byte[] getImageByte(){
		byte[] ans;
		if(SocialManager.getInstance().isSocialXmppContact(this)){
			ans = SocialContactsTable.getInstance().getPhotoByJid(jid);
		}else{
			ans = XMPPContactsTable.getInstance().getAvatar(jid);
		}
		return ans;
		
	}
	
	/**
	 * 
	 * @return Returns the image hash of the contact's presence, or an empty string
	 */
	public String getImageHash()
	{
		if (presence.imageHash == null) {
            return "";
		}   
		return presence.imageHash;
	}

	/**
	 * 
	 * @return Returns the status of the contact
	 */
	public String getStatusStr()
	{
		// An empty status falls back to the text of the show type.
		if(presence.statusStr==null || presence.statusStr.equals("")) return presence.showType.getStatusTypeAsString();
		return presence.statusStr;
	}

	/**
	 * Gets the current status message of the status (away, dnd, etc..
	 * @return Returns the status message of the contact
	 */
	public String getCleanStatus(){
		return presence.statusStr;
	}
	
	public XMPPShowType getShowType()
	{
		// While disconnected, and for unknown contacts, the show type is always reported as
		// offline.
		if(!XMPPAdapter.getInstance().isConnected())
			return XMPPShowType.OFFLINE;
		if(unknownContact)return XMPPShowType.OFFLINE;
		
		return presence.showType;
	}
	
	public void updateContact(String name, ItemStatus status, ItemType type, List<String> groups)
	{
		this.name=name;
		this.type=type;
		this.groups=groups;
		
		// The status argument is not used; the contact is written back to the database straight
		// away.
		insertToDB();
	}

	public boolean downloadVcard() {
		boolean out = false;
		VCard card = xmppAdapter.downloadVCard(jid);
		String[] phoneTypes = new String[]{"VOICE","FAX","PAGER","MSG","CELL","VIDEO","BBS","MODEM","ISDN","PCS","PREF"};
		
		
		if(card!=null){
			Log.d(TAG, jid+": "+"vCard not null");
			// Stored phones are cleared only after a vCard arrives, so a failed download keeps the
			// old numbers.
			XMPPPhonesTable.getInstance().removePhonesByContact(jid);	
			// Every type is tried for both home and work, giving up to 22 rows.
			for(String typeStr:phoneTypes){
				setPhone(card,typeStr,true);//for home numbers
				setPhone(card,typeStr,false);//for work numbers
			}
			avatar = card.getAvatar();
			out = true;
		}else{
			Log.d(TAG, jid+": "+"vCard null");
		}
		
		return out;
	}

	/**
	 * this method extracts phone from the vCard object and set them into the phones table.
	 */
	private void setPhone(VCard card, String phoneType, boolean home) {
		String phone;
		String illusionPhoneType;
		if(home){
			phone = card.getPhoneHome(phoneType);
			illusionPhoneType = "Home";
		}else{
			phone = card.getPhoneWork(phoneType);
			illusionPhoneType = "Work";
		}
		if(phone!=null){
			XMPPPhoneNumber num = new XMPPPhoneNumber(phone, phoneType, illusionPhoneType, jid, xmppAdapter.getLocalJid());
			XMPPPhonesTable.getInstance().setPhone(num);
		}
	}
		
	/**
	 * Gets the phone numbers of the contact
	 * @return Returns the list of the phone numbers of the contact, or the jid as the only number if there are none
	 */
	public List<XMPPPhoneNumber> getPhoneNumbers()
	{
		// With no numbers, a new single-entry list holding the jid as type "Jid" is returned; the
		// field itself is not changed.
		if(phoneNumbers.isEmpty()){
			List<XMPPPhoneNumber> numbers = new ArrayList<XMPPPhoneNumber>();
			numbers.add(new XMPPPhoneNumber(jid, "Jid", "", jid, xmppAdapter.getLocalJid()));
			return numbers;
		}else{
			return phoneNumbers;
		}
	}
	
	public List<XMPPPhoneNumber> getRealPhoneNumbers(){
		return phoneNumbers;
	}

	/**
	 * Sets/Updates the list of phone numbers (from the phone number table in the database) to the contacts 
	 */
	public void setPhoneNumbers(){
		phoneNumbers = XMPPPhonesTable.getInstance().getPhonesBycontact(this.jid);
	}

	/**
	 * Gets the icon of the contact
	 * @return Returns the icon of the contact
	 */
	public Drawable getIconMode()
	{
		return XMPPUtils.getIconMode(getShowType(), type,unknownContact);
	}
	
	/**
	 * Obtains the presence of the contact
	 * @return Returns the presence of the contact
	 */
	public Presence getPresence()
	{
		XMPPShowType show = getShowType();
		Presence.Mode mode=XMPPUtils.getModeFromShowType(show);
		Presence.Type type=XMPPUtils.getTypeFromShowType(show);
		String status = getStatusStr();
		int priority = presence.priority;
		return new Presence(type, status, priority, mode);
	}
	
	public void setResource(String resource){
		presence.resource=resource;
	}
	
	/**
	 * Creates a new contact object and returns it
	 */
	@Override
	public DBObject createNewObject() {
		return (new XMPPContact(XMPPAdapter.getInstance()));
	}

	/**
	 * gets a list of columns and its values to insert into the database.
	 */
	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		
		values.put("LOCAL_JID", DBBaseTable.turnStrToEmpty(xmppAdapter.getLocalJid()));
		values.put("contactJid", DBBaseTable.turnStrToEmpty(getJID()));
		values.put("JID_E164", DBBaseTable.turnStrToEmpty(jidE164));
		values.put("contactName", DBBaseTable.turnStrToEmpty(getName()));
		if(type!=null)
			values.put("type", type.toString());
		values.put("old", false);
		// isTyping is only written when the contact is offline, so it is reset to false then.
		if(getShowType() == XMPPShowType.OFFLINE){
			values.put("isTyping", false);
		}
		values.put("UNKNOWN_CONTACT", unknownContact);
		// A native id of -1 means no native entry. A photo id of -1 is looked up from the synced
		// contacts table.
		if(cmmsData.nativeEntryId != -1L){
			values.put("NATIVE_ID", cmmsData.nativeEntryId);
			values.put("NATIVE_PHOTO_ID", (cmmsData.nativePhotoId == -1L )?
								SyncContactsTable.getInstance().getNAtivePhotoId(cmmsData.nativeEntryId):cmmsData.nativePhotoId);
		}
		if(cmmsData.sipUserName!=null){
			values.put("SIP_USER_NAME", cmmsData.sipUserName);
		}
		values.put("IS_GROUP", isGroup);
		return values;
	}
	/**
	 * Fills the contact's fields from the given database columns and loads its saved presence.
	 */
	@Override
	public void setValues(List<DBColumn> values) {
		
		for (DBColumn column:values){
			// This is not part of the else-if chain, so the contactJid column also goes on to be
			// compared with the columns below.
			if(column.columnName.equals("contactJid")){
				this.jid = (String) column.columnValue;
			}
			if(column.columnName.equals("JID_E164")){
				this.jidE164 = (String) column.columnValue;
			}else if(column.columnName.equals("contactName")){
				this.name = (String) column.columnValue;
			}else if(column.columnName.equals("type")){
				String temp = (String) column.columnValue;
				if(temp != null)
					this.type = RosterPacket.ItemType.valueOf(temp);
			}else if(column.columnName.equals("isTyping")){
				this.isTyping = intToBoolean((Integer)column.columnValue);
			}else if(column.columnName.equals("UNREAD_MESSAGES")){
				this.unreadMessages = (Integer)column.columnValue;
			}else if(column.columnName.equals("LAST_MESSAGE_TIME")){
				this.lastMsgDate = (Long)column.columnValue;
			}else if(column.columnName.equals("LAST_MESSAGE_TEXT")){
				this.lastMsgText = (String)column.columnValue;
			}else if(column.columnName.equals("LAST_MESSAGE_STATUS")){
				this.lastMsgStatus = (Integer)column.columnValue;
			}else if(column.columnName.equals("FAVORITE")){
				this.favorite = intToBoolean((Integer)column.columnValue);
			}else if(column.columnName.equals("MUTE")){
				this.muteUntil = (Long) column.columnValue;
			}else if(column.columnName.equals("UNKNOWN_CONTACT")){
				this.unknownContact = intToBoolean((Integer)column.columnValue);
			}else if(column.columnName.equals("NATIVE_ID")){
				this.cmmsData.nativeEntryId = (Long)column.columnValue;
			}else if(column.columnName.equals("NATIVE_PHOTO_ID")){
				this.cmmsData.nativePhotoId = (Long)column.columnValue;
			}else if(column.columnName.equals("SIP_USER_NAME")){
				cmmsData.sipUserName = (String)column.columnValue;
			}else if(column.columnName.equals("IS_GROUP")){
				this.isGroup = intToBoolean((Integer)column.columnValue);
			}else if(column.columnName.equals("_id")){
				this.recordId = ((Integer)column.columnValue).intValue();
			}
		}
		// The presence is only given a jid after every column has been read, because the stored
		// presence is looked up by it.
		this.presence.jid = jid ;
		this.presence.localJid = xmppAdapter.getLocalJid();
		XMPPPresencesTable.getInstance().getPresenceByPriority(this.presence);
	}
	
	public void setFavorite(boolean favorite){
		this.favorite = favorite;
		XMPPContactsTable.getInstance().setFavorite(jid, favorite);
	}
	
	public void setMute(int hours){
		// Zero hours stores 0, which turns muting off. Otherwise the value is an absolute time in
		// epoch milliseconds; for example, 2 hours from now gives now plus 7,200,000 ms.
		long muteToHours = 0;
		if(hours!=0){
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.HOUR_OF_DAY, hours);
			muteToHours = cal.getTime().getTime();
		}
		this.muteUntil = muteToHours;
		XMPPContactsTable.getInstance().setMute(jid, muteToHours);
	}
	
	public Presence getSavedPresence(){
		XMPPPresencesTable.getInstance().getPresenceByPriority(presence);
		return getPresence();
	}
	
	@Override
	public boolean equals(Object o){
		// Equality uses only the jid; null or a non-contact argument is never equal.
		if(!(o instanceof XMPPContact))
			return false;
		String otherJid = ((XMPPContact)o).getJID();
		return otherJid == null ? getJID() == null : otherJid.equals(getJID());
	}
	
	@Override
	public int hashCode(){
		return getJID() == null ? 0 : getJID().hashCode();
	}
	
}
