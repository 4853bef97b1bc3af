/*
 * Holds one row of SocialContactsTable as a Java object. The constructor fills it from remote
 * contact fields, setValues loads it from a queried row's columns, and getValues turns it back
 * into ContentValues for writing. Both directions use SocialContactsTable's column-name constants,
 * so they must match that table's setColumnList. Photo bytes are not mapped in either direction.
 * getPhoto fetches them from the table by socialId and caches them on the object.
 */
package com.oblezo.android.pico.social;

import android.content.ContentValues;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBColumn;
import com.oblezo.android.engine.xmpp.contentProvider.DBObject;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts;

import java.util.List;

public class SocialContactDB extends DBObject {
    public String socialId;
    public String socialType;
    public String emailAddress;
    public String imageUrl;
    public long userId;
    public String primaryPhoneNumber;
    public String username;
    public String xmppUsername;
    public String sipUsername;
    public long userGraphNodeId;

    public boolean blockCall;
    public boolean blockChat;

    public String visibilityStatus;
    private String displayName;
    /**
     * Filled only from the "_id" column in setValues. getValues never writes it.
     */
    public int recordId;

    /**
     * Null means not yet loaded, so a contact with no stored photo queries the table again on
     * every getPhoto call.
     */
    private byte[] photo = null;

    public byte[] getPhoto() {
        if (photo == null) {
            photo = SocialContactsTable.getInstance().getPhoto(socialId);
        }
        return photo;
    }

    public SocialContactDB(String socialId, String socialType, String givenName,
                           String familyName, String additionalName, String emailAddress, String photoUrl, long userId,
                           String primaryPhoneNumber, boolean blockCall, boolean blockChat, String visibilityStatus,
                           String username, long userGraphNodeId, String sipUsername, String xmpp) {
        this.socialId = socialId;
        this.socialType = socialType;
        this.emailAddress = emailAddress;
        this.imageUrl = photoUrl;
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
        this.visibilityStatus = visibilityStatus;
        this.username = username;
        this.userGraphNodeId = userGraphNodeId;
        this.sipUsername = sipUsername;
        // A value without "@" is treated as a phone number and turned into a JID by
        // BaseSyncContacts. xmpp must be non-null, since contains is called on it.
        this.xmppUsername = !xmpp.contains("@") ? BaseSyncContacts.getJidForPhoneNumber(xmpp) : xmpp;

        // The three name parts are joined with single spaces, so given "Ann", additional "" and
        // family "Lee" the result is "Ann  Lee", with two spaces.
        this.displayName = givenName + " " + additionalName + " "
                + familyName;

    }

    public String getName() {
        return displayName;
    }

    /**
     * A blank instance used as a query template, filled later by setValues.
     */
    public SocialContactDB() {

    }

    @Override
    public SocialContactDB createNewObject() {
        return new SocialContactDB();
    }

    @Override
    public void setValues(List<DBColumn> list) {

        for (DBColumn column : list) {

            if (column.columnName.equals(SocialContactsTable.DIAPLAY_NAME))

                displayName = (String) (column.columnValue);
            else if (column.columnName.equals(SocialContactsTable.SOCIAL_ID))

                socialId = (String) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.SOCIAL_TYPE))

                socialType = (String) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.EMAIL))

                emailAddress = (String) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.PHOTO_URL))

                imageUrl = (String) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.PHONE_NUMBER))

                primaryPhoneNumber = (String) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.STATUS))

                visibilityStatus = (String) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.USERNAME))

                username = (String) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.SIP_USERNAME))

                sipUsername = (String) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.XMPP_USERNAME))

                xmppUsername = (String) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.BLOCK_CALL))

                blockCall = intToBoolean((Integer) (column.columnValue));

            else if (column.columnName.equals(SocialContactsTable.BLOCK_CHAT))

                blockChat = intToBoolean((Integer) (column.columnValue));

            else if (column.columnName.equals(SocialContactsTable.USER_ID))

                userId = (Long) (column.columnValue);

            else if (column.columnName.equals(SocialContactsTable.USER_GRAPH_ID))

                userGraphNodeId = (Long) (column.columnValue);

            else if (column.columnName.equals("_id"))
            {
                recordId=(Integer) (column.columnValue);
            }
        }

    }

    @Override
    public ContentValues getValues() {
        ContentValues map = new ContentValues();
        map.put(SocialContactsTable.DIAPLAY_NAME, DBBaseTable.turnStrToEmpty(displayName));
        map.put(SocialContactsTable.SOCIAL_ID, DBBaseTable.turnStrToEmpty(socialId));
        map.put(SocialContactsTable.SOCIAL_TYPE, DBBaseTable.turnStrToEmpty(socialType));
        map.put(SocialContactsTable.EMAIL, DBBaseTable.turnStrToEmpty(emailAddress));
        map.put(SocialContactsTable.PHOTO_URL, DBBaseTable.turnStrToEmpty(imageUrl));
        map.put(SocialContactsTable.PHONE_NUMBER,DBBaseTable.turnStrToEmpty(AddressBookUtils.ParseNumberToE164(sipUsername)));
        map.put(SocialContactsTable.STATUS, DBBaseTable.turnStrToEmpty(visibilityStatus));
        map.put(SocialContactsTable.USERNAME, DBBaseTable.turnStrToEmpty(username));
        map.put(SocialContactsTable.SIP_USERNAME, DBBaseTable.turnStrToEmpty(sipUsername));
        map.put(SocialContactsTable.XMPP_USERNAME, DBBaseTable.turnStrToEmpty(xmppUsername));
        map.put(SocialContactsTable.USER_ID, userId);
        map.put(SocialContactsTable.USER_GRAPH_ID, userGraphNodeId);
        map.put(SocialContactsTable.BLOCK_CALL, blockCall);
        map.put(SocialContactsTable.BLOCK_CHAT, blockChat);
        // Rows written from this object do not carry the old value "1" that getOldContacts and
        // removeAllOld select on.
        map.put("old", false);
        return map;
    }
}
