/*
 * Reads device contacts from the Android contacts provider's Data table and assembles them into
 * NativeContactObject instances. The private getContactList queries every data row, or only those
 * of one contact ID, and walks the cursor in contact-ID order. For each row it finds or creates
 * the contact's object in a map and fills the part named by the row's MIME type, resolving group
 * titles through the map from getGroupList. The result replaces the static contactObjects list and
 * is returned; the method is synchronized, so concurrent fetches run one at a time.
 * getTypeAsString, which NativeEmail and NativePhoneNumber call, and getTypeAsInt translate
 * between type codes and entries of a string-array resource.
 */
package com.oblezo.android.dbcontacttest;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NativeContactUtils {

	/**
	 * Replaced by each fetch that gets past the empty-cursor check; callers receive this same list
	 * object.
	 */
	private static List<NativeContactObject> contactObjects = new ArrayList<NativeContactObject>();
	private static final String TAG = "ContactUtils";

	// get all contact list.
	public static List<NativeContactObject> getContactList(boolean withNumberOnly){
		// -1 means no single-contact filter.
		return getContactList(withNumberOnly, -1);
	}

    public static NativeContactObject getContactById(long contactId) {
        List<NativeContactObject> ret = getContactList(false, contactId);
        // Returns null when the contact has no data rows; otherwise returns its single aggregated
        // object.
        return !ret.isEmpty() ? ret.get(0) : null;
    }

	@SuppressWarnings("deprecation")
	private static synchronized List<NativeContactObject> getContactList(boolean withNumberOnly, long contactId){
		Log.d(TAG, "NativeContactObject Start time sec: " + new java.util.Date().getSeconds() + " Start time milisec: " + new java.util.Date().getTime());
		
		Map<Long, NativeContactObject> nativeContactsMap = new HashMap<Long, NativeContactObject>();		
		Map<String, String> nativeGroupsMap = getGroupList();                

		String selectionFields;
		String sortingFields;

		// A non-negative ID limits the query to that contact and leaves withNumberOnly out of the
		// selection. The phone check on the collected objects below still applies it.
		if (contactId >= 0) {
			selectionFields = ContactsContract.Data.CONTACT_ID +"=="+contactId;
		} else {
			// On older platforms the query carries no phone condition, and the check on the
			// collected objects below applies withNumberOnly in every case.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				selectionFields = withNumberOnly ? ContactsContract.Contacts.HAS_PHONE_NUMBER + "!=0" : "";
			} else {
				selectionFields = "";
			}
		}

		// Rows arrive grouped by contact, but the HashMap does not keep that order, so the
		// returned list follows map iteration order.
		sortingFields=Data.CONTACT_ID + " ASC";

		Cursor cursor = null;

		try {

			ContentResolver resolver= AndroidAdapter.getContext().getContentResolver();
			cursor = resolver.query(Data.CONTENT_URI, 
						new String[] {
							Data.CONTACT_ID,
							Data.DISPLAY_NAME,
							Data.DATA1,
							Data.DATA2,
							Data.DATA3,
							Data.DATA3,
							Data.DATA4,
							Data.DATA5,
							Data.DATA6,
							Data._ID,
							Data.MIMETYPE,
							RawContacts.ACCOUNT_TYPE,
							RawContacts.ACCOUNT_NAME,
							Data.STARRED,
							Data.RAW_CONTACT_ID,
							CommonDataKinds.GroupMembership.GROUP_SOURCE_ID,
							Data.PHOTO_ID
							},
							selectionFields,
							null,
							sortingFields); 

			if (cursor!= null){
				// An empty result returns a new list and leaves contactObjects as it was; the
				// finally block still closes the cursor.
				if (!cursor.moveToFirst()) {
					return new ArrayList<NativeContactObject>();
				}

				Log.d(TAG, "list size: " + cursor.getCount());

				NativeContactObject nativeContactObject;
				do{

					long contactIdNew = cursor.getLong(cursor.getColumnIndex(Data.CONTACT_ID));
					// Every row of one contact resolves to the same object. A new object is
					// created on the first row and stored by the put at the end of the loop body.
					nativeContactObject = nativeContactsMap.get(contactIdNew);

					if(nativeContactObject==null){
						nativeContactObject=new NativeContactObject();
						nativeContactObject.setContactId(contactIdNew);
					}

					// gather phone numbers, email, and other phone info
					String MIMETYPE = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));

					// Email and phone rows append to the object's own list, which starts empty
					// from NativeContactObject's field initializer; the set call stores that same
					// list back.
					if(MIMETYPE.equals(Email.CONTENT_ITEM_TYPE)){
						long rowid = cursor.getLong(cursor.getColumnIndex(Data._ID+""));
						String email = cursor.getString(cursor.getColumnIndex(Email.ADDRESS));
						int emailType = cursor.getInt(cursor.getColumnIndex(Email.TYPE+""));
						String label = cursor.getString(cursor.getColumnIndex(Email.LABEL+""));
						List<NativeEmail> nativeEmails = nativeContactObject.getEmails();
						nativeEmails.add(new NativeEmail(rowid,emailType, email, label));
						nativeContactObject.setEmails(nativeEmails);
					}else if(MIMETYPE.equals(Phone.CONTENT_ITEM_TYPE)){
						long rowid = cursor.getLong(cursor.getColumnIndex(Data._ID+""));
						String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER+""));
						String label = cursor.getString(cursor.getColumnIndex(Phone.LABEL+""));
						List<NativePhoneNumber> phones = nativeContactObject.getPhones();

						int phoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE+""));
																
						phones.add(new NativePhoneNumber(rowid, phoneType, number,label));
						nativeContactObject.setPhones(phones);	
					}else if(MIMETYPE.equals(StructuredName.CONTENT_ITEM_TYPE)){
						// Only the name row supplies displayName, the raw contact ID, the account
						// and the starred state. A contact without one keeps rawId 0, favorite
						// false and null account fields; with several name rows, the last one read
						// wins. DATA1 goes straight into the field, so the getter's fallback does
						// not apply here.
						nativeContactObject.displayName = cursor.getString(cursor.getColumnIndex(Data.DATA1+""));
						nativeContactObject.setNameFamily(cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME)));
						nativeContactObject.setNameGiven(cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME)));
						nativeContactObject.setNameMiddle(cursor.getString(cursor.getColumnIndex(StructuredName.MIDDLE_NAME)));
						nativeContactObject.setNamePrefix(cursor.getString(cursor.getColumnIndex(StructuredName.PREFIX)));
						nativeContactObject.setNameSuffix(cursor.getString(cursor.getColumnIndex(StructuredName.SUFFIX)));

					    String accountType = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_TYPE));
					    String accountName = cursor.getString(cursor.getColumnIndex(RawContacts.ACCOUNT_NAME));
					    long rawContactId =  cursor.getLong(cursor.getColumnIndex(Data.RAW_CONTACT_ID));
					    
					    boolean isFavorite =  intToBoolean(cursor.getInt(cursor.getColumnIndex(Data.STARRED)));

                        nativeContactObject.setRawId(rawContactId);
                        nativeContactObject.setAccountName(accountName);
                        nativeContactObject.setAccountType(accountType);
                        nativeContactObject.setFavorite(isFavorite);

					}else if(MIMETYPE.equals(CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)){					
						// GROUP_ROW_ID is read as text to match the string keys from getGroupList;
						// an unknown ID gives null, and a later membership row overwrites an
						// earlier one.
						String groupId = cursor.getString(cursor.getColumnIndex(CommonDataKinds.GroupMembership.GROUP_ROW_ID));
						nativeContactObject.setGroupName(nativeGroupsMap.get(groupId));
					}else if(MIMETYPE.equals(Nickname.CONTENT_ITEM_TYPE)){			
						nativeContactObject.setNickName(cursor.getString(cursor.getColumnIndex(Nickname.DATA1)));
					}else if(MIMETYPE.equals(Organization.CONTENT_ITEM_TYPE)){	
						String company = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
						String companytitle = cursor.getString(cursor.getColumnIndex(Organization.TITLE));
						nativeContactObject.setCompany(company);
						nativeContactObject.setCompanytitle(companytitle);
					}else if(MIMETYPE.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)){
						long photoId = cursor.getLong(cursor.getColumnIndex(Data.PHOTO_ID));
						nativeContactObject.setPhotoId(photoId);
					} else if(MIMETYPE.equals(CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)) {
                        // The first NativeAddress argument is the data row's _ID.
                        long rawContactId = cursor.getLong(cursor.getColumnIndex(CommonDataKinds.StructuredPostal._ID));
                        int addressTypeId = cursor.getInt(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.TYPE));
                        String address = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                        String addressTypeStr = cursor.getString(cursor.getColumnIndex(CommonDataKinds.StructuredPostal.LABEL));
                        NativeAddress natAddress = new NativeAddress(rawContactId, addressTypeId, address, addressTypeStr);
                        List<NativeAddress> addresses = nativeContactObject.getAddresses();
                        addresses.add(natAddress);
                        nativeContactObject.setAddresses(addresses);
                    }else if(MIMETYPE.equals(CommonDataKinds.Website.CONTENT_ITEM_TYPE)){
                        // Only one website is kept, and a later row overwrites it. Rows of any
                        // other MIME type only make sure the contact is in the map.
                        String web = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Website.URL));
                        nativeContactObject.setWeb(web);

                    }

					nativeContactsMap.put(contactIdNew, nativeContactObject);
				}while(cursor.moveToNext());
			}

			contactObjects = new ArrayList<NativeContactObject>();
			Iterator<?> it = nativeContactsMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<?,?> pairs = (Map.Entry<?,?>) it.next();

				// With withNumberOnly set, keeps only contacts that collected at least one phone
				// row.
				if(withNumberOnly){
					NativeContactObject obj = (NativeContactObject) pairs.getValue();
					if(obj != null && obj.getPhones()!=null && obj.getPhones().size()>0){
						contactObjects.add((NativeContactObject) pairs.getValue());
					}
				}else{
					contactObjects.add((NativeContactObject) pairs.getValue());
				}     
			}
			Log.d(TAG, "saved size: " + contactObjects.size());
			Log.d(TAG, "NativeContactObject end time sec: " + new java.util.Date().getSeconds() + " end time milisec: " + new java.util.Date().getTime());

			return contactObjects;

		}finally{
			if(cursor!=null)
				cursor.close();
		}

	}

	// maps group _id to group title
	public static HashMap<String, String> getGroupList(){

	    Log.d(TAG, "getGroupList Start time: " + new java.util.Date().getSeconds());
		// Builds a fresh map on every call from all rows of the Groups table, keyed by the group
		// _ID read as text; if the query returns no cursor the map stays empty.
		HashMap<String, String> nativeGroupsMap=new HashMap<String, String>();

		ContentResolver resolver= AndroidAdapter.getContext().getContentResolver();

		Cursor cursor= resolver.query(ContactsContract.Groups.CONTENT_URI, null,null, null, null); 

		if (cursor!=null){

            Log.d(TAG, "list size: " + cursor.getCount());

			while(cursor.moveToNext()){

				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));

				nativeGroupsMap.put(id, name);
			}
			cursor.close();
		}

		Log.d(TAG, "getGroupList end time: " + new java.util.Date().getSeconds());
		return nativeGroupsMap;

	}


	public static String getTypeAsString(int type, int stringArrayResourceId)
	{
		String[] availableTypes = AndroidAdapter.getContext().getResources().getStringArray(stringArrayResourceId);
		try{
			// Uses type - 1 as the index, so type 1 reads element 0. Any type whose index falls
			// outside the array is caught and answered with element 0; for example, type 0 gives
			// index -1.
			return availableTypes[type-1];
		}catch(Exception ex){
			return availableTypes[0];
		}
	}

	public static int getTypeAsInt(String value, int stringArrayResourceId)
	{
		// Returns the zero-based position of the first entry equal to value, and 0 when nothing
		// matches, the array is null or reading fails, so a match at position 0 and no match look
		// the same. Because getTypeAsString reads position type - 1, a string produced from type 3
		// comes back here as 2.
		String[] availableTypes = AndroidAdapter.getContext().getResources().getStringArray(stringArrayResourceId);
		int numTypes=0;

        try {
            if (availableTypes!=null) {
                for (String type:availableTypes) {
                    if (type.equals(value)) {
                        return numTypes;
                    }
                    numTypes++;
                }
            }

        } catch(Exception ex){
        	return 0;
	    }
		return 0;

	}

	private static void printCursorHeader(Cursor c) {
		// Logs the column names after a leading MIME type label and a "*" entry, for reading
		// alongside rows logged by printCursorRow.
		StringBuilder headerLine = new StringBuilder();
	     headerLine.append(","+ Data.MIMETYPE+", *");
	     for(int colPosi=0; colPosi < c.getColumnCount();++colPosi){
            headerLine.append(","+ c.getColumnName(colPosi));
         }
	     Log.d(TAG, "headers value: "+ headerLine);
	}
	private static void printCursorRow(Cursor c) { 
	    // Logs the row's MIME type, then every column read as text. A column whose getString
	    // throws is left out, so a row can be shorter than the header.
	    String mime = c.getString(c.getColumnIndex(Data.MIMETYPE));      
	    StringBuilder row = new StringBuilder();
        row.append(","+mime);
        for (int n = 0; n < c.getColumnCount(); n++){
        	try {
        		row.append(","+c.getString(n));
        	} catch (Exception ex) {
        		// columns that can't be read as text are skipped
        	}
        }   
        Log.d(TAG, "row value: "+ row);
    }

	private static boolean intToBoolean(int value)
	{
		// Any non-zero value counts as true; used here for the STARRED column.
		return value !=0;
	};

}
