/*
 * Represents one address-book contact: a native id, three name parts, and lists of email addresses
 * and phone numbers. Entries are built from local values or parsed from JSON, and are sent out
 * either as a JSONObject or as a hand-built JSON string. The entry owns both lists: the
 * constructor copies the caller's lists in, and the getters hand out read-only views.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.http.BaseJsonObject;
import com.ixlator.android.cmmsclient.http.Jsonable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RawAddressBookEntry extends BaseJsonObject implements Jsonable {

	private final String nativeEntryId;
	private final String firstName;
	private final String lastName;
	private final String middleName;
	/**
	 * Never null. Starts empty and is filled only during construction.
	 */
	private final List<String> emailAddresses = new ArrayList<>();
	private final List<String> phoneNumbers = new ArrayList<>();

	/**
	 * Null lists are treated as empty. The given lists are copied, so later changes to them do not
	 * affect the entry.
	 */
	RawAddressBookEntry(String nativeEntryId, String firstName, String lastName, String middleName,
						List<String> emailAddresses, List<String> phoneNumbers) {
		this.nativeEntryId = nativeEntryId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.middleName = middleName;

		if (emailAddresses != null) {
			this.emailAddresses.addAll(emailAddresses);
		}

		if (phoneNumbers != null) {
			this.phoneNumbers.addAll(phoneNumbers);
		}
	}

	RawAddressBookEntry(JSONObject object) throws JSONException {
		nativeEntryId = getJsonStringValue(object, "nativeEntryId");
		firstName = getJsonStringValue(object, "firstName");
		lastName = getJsonStringValue(object, "lastName");
		middleName = getJsonStringValue(object, "middleName");

		// A missing array leaves the list empty. Otherwise each element is added as a string, in
		// array order.
		JSONArray items = getJsonArrayValue(object, "emailAddresses");

		if (items != null) {
			for (int i = 0; i < items.length(); ++i) {
				emailAddresses.add(items.getString(i));
			}
		}

		// Reuses the same local for the second array.
		items = getJsonArrayValue(object, "phoneNumbers");

		if (items != null) {
			for (int i = 0; i < items.length(); ++i) {
				phoneNumbers.add(items.getString(i));
			}
		}
	}

	String getNativeEntryId() {
		return nativeEntryId;
	}

	String getFirstName() {
		return firstName;
	}

	String getLastName() {
		return lastName;
	}

	String getMiddleName() {
		return middleName;
	}

	/**
	 * Read-only view backed by the live list, not a copy.
	 */
	List<String> getEmailAddresses() {
		return Collections.unmodifiableList(emailAddresses);
	}

	List<String> getPhoneNumbers() {
		return Collections.unmodifiableList(phoneNumbers);
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject object = new JSONObject();

		// Names and id pass through encodeForJSON here just as in toJsonString, so both outputs
		// carry the same encoded text for these fields.
		object.put("nativeEntryId", encodeForJSON(nativeEntryId));
		object.put("firstName", encodeForJSON(firstName));
		object.put("lastName", encodeForJSON(lastName));
		object.put("middleName", encodeForJSON(middleName));

		writeListStrEncoded(object, "emailAddresses", emailAddresses);
		writeListStrEncoded(object, "phoneNumbers", phoneNumbers);

		return object;
	}

	@Override
	public String toJsonString() throws JSONException {
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		
		// The four single-value fields are always written. Only middleName, the last of them, has
		// no trailing comma, because each list below adds its own leading comma.
		String key = "nativeEntryId";
		String value = encodeForJSON(nativeEntryId);
		builder.append("\"").append(key).append("\":").append("\"").append(value).append("\",");

		key = "firstName";
		value = encodeForJSON(firstName);
		builder.append("\"").append(key).append("\":").append("\"").append(value).append("\",");

		key = "lastName";
		value = encodeForJSON(lastName);
		builder.append("\"").append(key).append("\":").append("\"").append(value).append("\",");

		key = "middleName";
		value = encodeForJSON(middleName);
		builder.append("\"").append(key).append("\":").append("\"").append(value).append("\"");

		// An empty list is left out entirely rather than written as an empty array.
		if (!emailAddresses.isEmpty()) {
			builder.append(",").append("\"emailAddresses\":");
			builder.append(jsonStringCollectionStr(emailAddresses, true, true));
		}

		if (!phoneNumbers.isEmpty()) {
			builder.append(",").append("\"phoneNumbers\":");
			builder.append(jsonStringCollectionStr(phoneNumbers, true, true));
		}

		builder.append("}");
		// Escapes every forward slash in the finished text as \/.
		return builder.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		// Shows the raw values, not the encoded forms used in JSON.
		return "RawAddressBookEntry{" +
				"nativeEntryId='" + nativeEntryId + '\'' +
				", firstName='" + firstName + '\'' +
				", lastName='" + lastName + '\'' +
				", middleName='" + middleName + '\'' +
				", emailAddresses=" + emailAddresses +
				", phoneNumbers=" + phoneNumbers +
				'}';
	}
}
