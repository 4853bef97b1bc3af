package com.oblezo.sdp;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Storage class for all information related to each media in SDP
 * 
 *
 */
public class MediaDescription implements Cloneable {
	/**
	 * Stays null until set; check and getMediaAnnouncement throw while it is missing.
	 */
	MediaAnnouncement mediaAnnouncement;
	String mediaInfo;
	ConnectionInfo connectionInfo;
	/**
	 * May hold several bandwidth entries; each is checked on add.
	 */
	ArrayList<Bandwidth> bandwidthList = new ArrayList<Bandwidth>();
	EncryptionKey encryptionKey;
	ArrayList<Attribute> attributesList = new ArrayList<Attribute>();

	/**
	 * creates empty MediaDescription
	 */
	public MediaDescription() {
	}

	/**
	 * creates MediaDescription with MediaAnnouncement field
	 * @param mediaAnnouncement - media announcement
	 */
	public MediaDescription(MediaAnnouncement mediaAnnouncement) {
		this.mediaAnnouncement = mediaAnnouncement;
	}

	/**
	 * @return cloned MediaDescription object
	 */
	public Object clone() throws CloneNotSupportedException {
		//we use deep clone - include clone of all includetd objects
		MediaDescription c = (MediaDescription)super.clone();
		if (this.mediaAnnouncement != null)
			c.mediaAnnouncement = (MediaAnnouncement) this.mediaAnnouncement.clone();
		if (this.connectionInfo != null)
			c.connectionInfo = (ConnectionInfo) this.connectionInfo.clone();
		// The list copy is shallow, so each element is then replaced with its own clone to keep
		// the copies apart.
		c.bandwidthList = (ArrayList<Bandwidth>) this.bandwidthList.clone();
		for (int i=0;i<this.bandwidthList.size();i++)
			c.bandwidthList.set(i,(Bandwidth)(this.bandwidthList.get(i)).clone());
		if (this.encryptionKey != null)
			c.encryptionKey = (EncryptionKey) this.encryptionKey.clone();
		// Same two-step copy as the bandwidths: first the list, then each Attribute replaced by
		// its clone.
		c.attributesList = (ArrayList<Attribute>) this.attributesList.clone();
		for (int i=0;i<this.attributesList.size();i++)
			c.attributesList.set(i,(Attribute)(this.attributesList.get(i)).clone());
		return c;
	}
	
	/**
	 * Removes all data stored in MediaDescription.
	 */
	public void clear() {
		this.mediaAnnouncement = null;
		this.mediaInfo = null;
		this.connectionInfo = null;
		this.bandwidthList.clear();
		this.encryptionKey = null;
		this.attributesList.clear();
	}

	/**
	 * Verifies that all mandatory fields are defined.
	 * @throws SDPException  - throws exception when mandatory field isn't defined
	 */
	public void check() throws SDPException {
		// Only the announcement is mandatory; every other part is checked only when present.
		if (this.mediaAnnouncement == null)
			throw new SDPException("MediaDescription: mandatory field: mediaAnnouncement isn't initialized");
		else 
			this.mediaAnnouncement.check();
		if (this.connectionInfo != null)
			this.connectionInfo.check();
		
		for (int i = 0, size=this.getBandwidthNumber();i < size;i++)
			this.getBandwidth(i).check();
		
		if (this.encryptionKey != null)
			this.encryptionKey.check();
		
		for (int i = 0, size=this.getAttributesNumber();i < size;i++)
			this.getAttribute(i).check();
	}

	/**
	 * @return mediaAnnouncement object
	 * @throws SDPException - throw exception when MediaDescription isn't properly initialized
	 */
	public MediaAnnouncement getMediaAnnouncement() throws SDPException {
		if (this.mediaAnnouncement == null)
			throw new SDPException("MediaDescription: mandatory field: mediaAnnouncement isn't initialized !");
		return mediaAnnouncement;
	}
	
	/**
	 * Update mediaAnnouncement object 
	 * @param m - mediaAnnouncement field
	 * @throws SDPException - wrong or improperly defined field
	 */
	public void setMediaAnnouncement(MediaAnnouncement m) throws SDPException {
		// Validation runs before assignment, so a bad announcement leaves the old one in place; a
		// null argument throws NullPointerException.
		m.check();
		this.mediaAnnouncement = m;
	}

	/**
	 * @return string with undescoded MediaDescription information,
	 * may be null if field wasn't defined
	 */
	public String getMediaInfo() {
		return mediaInfo;
	}
	
	/**
	 * change MediaInfo field value
	 * @param mediaInfo - text contents field
	 */
	public void setMediaInfo(String mediaInfo) {
		this.mediaInfo = mediaInfo;
	}
	
	/**
	 * Remove MediaInfo field
	 */
	public void removeMediaInfo() {
		this.mediaInfo = null;
	}
	
	/**
	 * @return connection information object, may be null if field isn't defined
	 */
	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}
	
	/**
	 * Update or add connection info field
	 * @param c  new value of connection info field (include Address, TTL, number Of Addresses)
	 * @throws SDPException when wrong or improperly defined field is used
	 */
	public void setConnectionInfo(ConnectionInfo c) throws SDPException {
		// Checked before storing, so a rejected value never replaces the current one.
		c.check();
		connectionInfo = c;
	}
	
	/**
	 * Delete connectionInfo object from MediaDesciption field
	 */
	public void removeConnectionInfo() {
		connectionInfo = null;
	}
	
	/**
	 * @return number of defined bandwidth fields
	 */
	public int getBandwidthNumber() {
		return this.bandwidthList.size();
	}
	
	/**
	 * @param index - bandwidth field number
	 * @return Nth bandwidth field
	 */
	public Bandwidth getBandwidth(int index) {
		return bandwidthList.get(index);
	}
	
	/**
	 * Add new bandwidth field to MediaDescription. 
	 * @param newBandwidth The bandwidth instance to add
	 */
	public void addBandwidth(Bandwidth newBandwidth) throws SDPException {
		// Adding only after check keeps every stored bandwidth valid for check().
		newBandwidth.check();
		this.bandwidthList.add(newBandwidth);
	}
	
	/**
	 * Delete Nth bandwidth field
	 * @param n bandwidth field number
	 */
	public void removeBandwidth(int n) {
		this.bandwidthList.remove(n);
	}
	
	/**
	 * Delete all bandwidth fields
	 */
	public void removeAllBandwidth() {
		this.bandwidthList.clear();
	}
	
	/**
	 * @return encryptionKey field, or null if field isn't defined.
	 */
	public EncryptionKey getEncryptionKey() {
		return encryptionKey;
	}
	
	/**
	 * Update or add encryptionKey field 
	 * @param e  new value of encryptionKey field 
	 * @throws SDPException when wrong or improperly defined field is used
	 */
	public void setEncryptionKey(EncryptionKey e) throws SDPException {
		e.check();
		encryptionKey = e;
	}
	
	/**
	 * Delete encryptionKey object from MediaDescription field
	 */
	public void removeEncryptionKey() {
		encryptionKey = null;
	}
	
	/**
	 * @return number of defined attribute fields
	 */
	public int getAttributesNumber(){
		return attributesList.size();
	}
	
	/**
	 * @param n - attribute number.
	 * @return Nth attribute object
	 */
	public Attribute getAttribute(int n){
		return attributesList.get(n);
	}
	
	/**
	 * @param attr - Attribute object
	 * @throws SDPException
	 */
	public void addAttribute(Attribute attr) throws SDPException{
		attr.check();
		attributesList.add(attr);
	}
	
	/**
	 * Add attribute item to selected position. 
	 * @param pos position where attribute will be inserted.
	 * @param attr - Attribute object
	 * @throws SDPException - throw exception if misformated atribute object included
	 */
	public void addAttribute(int pos, Attribute attr) throws SDPException{
		attr.check();
		attributesList.add(pos,attr);
	}
	
	/**
	 * Remove Nth attribute 
	 * @param position - number of attribute
	 */
	public void removeAttribute(int position){
		attributesList.remove(position);
	}
	
	/**
	 * Remove all attribute with defined name
	 * @param name - attribute name
	 */
	public void removeAttribute(String name) {
		// The iterator's remove is used so that deleting while scanning does not throw
		// ConcurrentModificationException.
		for (Iterator<Attribute> it = attributesList.iterator();it.hasNext();) {
			Attribute a = it.next();
			// Names match case-insensitively; a stored attribute with a null name would throw
			// here.
			if (a.getName().equalsIgnoreCase(name))
				it.remove();
		}
	}
	
	/**
	 * remoove all defined attributes
	 */
	public void removeAllAttributes(){
		attributesList.clear();
	}
	
	/**
	 * Find attribute in MediaDescription
	 * @param attributeName - name of attribute for retrive
	 * @return index of attribute or -1 if it attribute not included
	 * @throws SDPException
	 */
	public int findAttribute(String attributeName) throws SDPException{
		// Returns the first match only; duplicates further down are not reported.
		for (int i = 0, size = attributesList.size(); i < size; i++) {
			if( attributesList.get(i).getName().equalsIgnoreCase(attributeName) )
				return i;
		}
		return -1;
	}
	
	/**
	 * Add new attribute field to MediaDescription object with specified
	 * name and value.
	 * @param name - name of attribute for add
	 * @param value - Value of attribute
	 * @throws SDPException
	 */
	public void addAttribute(String name, String value)	throws SDPException {
		this.addAttribute(new Attribute(name,value));
	}
	
	/**
	 * Set attribute with name. Removes the first attribute field with 
	 * selected name (if any) and appends a new one with the given value. 
	 * @throws SDPException
	 */
	public void setAttribute(String name, String value)	throws SDPException {
		// Only the first matching attribute is replaced and the new one is appended at the end, so
		// the order changes and any later duplicates stay.
		int position = findAttribute(name);
		if (position != -1)
			this.removeAttribute(position);
		// addAttribute runs check, so a null name throws after the old entry is already gone.
		this.addAttribute(name,value); //call error syntax control 
	}
}
