/*
 * Supplies a contacts adapter that does nothing: every query or write returns null, false or -1,
 * and setFavoriteEnabled has an empty body. NativeContactAdapter.getInstance builds a new one each
 * time the contacts permission check fails, and replaces it with a NativeContactNewVersion or
 * NativeContactOldVersion once the check passes. It extends NativeContactNewVersion but overrides
 * each abstract operation of NativeContactAdapter and every column-name and URI setter, so no
 * contact data is read or written through these overrides. Callers must therefore handle null
 * lists, null contacts and false results.
 */
package com.oblezo.android.infra.nativecontacts;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class EmptyNativeContactNewVersion extends NativeContactNewVersion {


  /**
   * Inserts nothing; false is the only result, so callers always take their failure path.
   */
  @Override
  public synchronized boolean addContact(String firstName, String middleName, String lastName, int phoneType,
      String phone, int emailType, byte[] photo, String emailForXMPPContact, String xmppJid) {
    return false;
  }

  @Override
  public synchronized long addContact(NativeContact contact, byte[] photo, String company, String accoutName) {
    // -1 means no contact id was created, the same value PhoneNumber and Email use for an unset
    // _id.
    return -1;
  }

  @Override
  public synchronized boolean editContact(long contact_id, String jid, int account, String displayName,
      int status) {
    return false;
  }

  @Override
  public synchronized boolean editContact(NativeContact contact, byte[] photo) {
    return false;
  }

  @Override
  public synchronized NativeContactSimple getSimpleContact(long id) {
    return null;
  }
  
  @Override
  public synchronized List<NativeContactSimple> getSimpleContacts(boolean includeContactsWithoutPhoneNumber) {
    // Null rather than an empty list: callers must check before iterating or calling size.
    return null;
  }


  @Override
  public synchronized NativeContact getContactByDisplayName(String name) {
    return null;
  }

  @Override
  public synchronized NativeContact getContactByPhoneNumber(String number) {
    return null;
  }

  @Override
  public synchronized NativeContact getContactById(long id) {
    return null;
  }


  @Override
  public boolean deleteContact(long android_id) {
    return false;
  }

  @Override
  public NativeContact getContact(Cursor cur) {
    // The cursor is neither read nor moved, and stays open for the caller to close.
    return null;
  }


  @Override
  public NativeContact getContactByJid(String pJid) {
    return null;
  }

  @Override
  public List<NativeContact> getContacts(boolean retriveContactsWithPhoneOnly) {
    return null;
  }

  @Override
  public Cursor getCursorContacts(boolean retriveContactsWithPhoneOnly) {
    // No cursor is created, so the caller has nothing to close but must handle null.
    return null;
  }

  @Override
  public List<String> getEmailsById(long contactId) {
    return null;
  }

  @Override
  public String getNameByPhoneNumber(String pNumber) {
    return null;
  }


  @Override
  public byte[] getPhotobyId(long contactid) {
    // No photo bytes; null, not an empty array, marks the absence.
    return null;
  }

  @Override
  public boolean setContactAsXMPP(NativeContact pContact) {
    return false;
  }


  @Override
  public boolean update(NativeContact contact, byte[] photo) {
    return false;
  }

  /**
   * Does nothing and returns nothing, so a caller cannot tell that the change was not applied.
   */
  @Override
  public void setFavoriteEnabled(long contactId, boolean enable) {
  }


  /**
   * Each setter from here to the end returns null; NativeContactAdapter stores these results in
   * its final fields while this object is constructed, so CONTACT_ID, DATA_CONTENT_URI and every
   * other column or URI field stay null for the object's life.
   */
  @Override
  protected String setAccountName() {
    return null;
  }


  @Override
  protected String setAccountType() {
    return null;
  }


  @Override
  protected String setContactContentItemType() {
    return null;
  }


  @Override
  protected String setContactContentType() {
    return null;
  }


  @Override
  protected String setContactId() {
    return null;
  }


  @Override
  protected String setContactIdRaw() {
    return null;
  }


  @Override
  protected Uri setContactsContentUri() {
    return null;
  }


  @Override
  protected Uri setDataContentUri() {
    return null;
  }


  @Override
  protected String setDataMimetype() {
    return null;
  }


  @Override
  protected String setDataPhotoId() {
    return null;
  }


  @Override
  protected String setDataRawContactId() {
    return null;
  }


  @Override
  protected String setDisplayName() {
    return null;
  }


  @Override
  protected String setEmailContactId() {
    return null;
  }


  @Override
  protected String setEmailContentItemType() {
    return null;
  }


  @Override
  protected Uri setEmailContentUri() {
    return null;
  }


  @Override
  protected String setEmailName() {
    return null;
  }


  @Override
  protected String setEmailRawContactId() {
    return null;
  }


  @Override
  protected String setEmailType() {
    return null;
  }


  @Override
  protected String setFamilyName() {
    return null;
  }


  @Override
  protected String setGivenName() {
    return null;
  }


  @Override
  protected String setHasPhone() {
    return null;
  }


  @Override
  protected String setInVisibleGroup() {
    return null;
  }


  @Override
  protected String setMiddleName() {
    return null;
  }


  @Override
  protected String setPhoneContactId() {
    return null;
  }


  @Override
  protected String setPhoneContentItemType() {
    return null;
  }


  @Override
  protected Uri setPhoneContentUri() {
    return null;
  }


  @Override
  protected String setPhoneDisplayName() {
    return null;
  }


  @Override
  protected String setPhoneIsPrimery() {
    return null;
  }


  @Override
  protected String setPhoneNumber() {
    return null;
  }


  @Override
  protected String setPhoneRawContactId() {
    return null;
  }


  @Override
  protected String setPhoneType() {
    return null;
  }


  @Override
  protected String setPhoto() {
    return null;
  }


  @Override
  protected String setPhotoContentItemType() {
    return null;
  }


  @Override
  protected String setPhotoId() {
    return null;
  }


  @Override
  protected String setRawContactId() {
    return null;
  }


  @Override
  protected Uri setRawContactsContentUri() {
    return null;
  }


  @Override
  protected String setSimName() {
    return null;
  }


  @Override
  protected String setSimNumber() {
    return null;
  }


  @Override
  protected String setSimTag() {
    return null;
  }


  @Override
  protected String setSimUri() {
    // SIM_URI, SIM_TAG, SIM_NUMBER and SIM_NAME all end up null, and those are the values the
    // inherited addContactToSim and getContactFromSim read.
    return null;
  }


  @Override
  protected String setStarred() {
    return null;
  }


  @Override
  protected String setStructuredNameContentItemType() {
    return null;
  }

}
