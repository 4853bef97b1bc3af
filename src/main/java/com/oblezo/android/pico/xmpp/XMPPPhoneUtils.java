/*
 * Builds group chats whose members are phone numbers. makeGroup normalises each member to E.164
 * via its JID name, sorts them, derives a numeric group id from the local user plus the sorted
 * members, and takes a display name from the synced contacts. It then registers the room with
 * XMPPAdapter if no contact has that id yet. updateRooms rebuilds and stores the names of every
 * room a given number belongs to.
 */
package com.oblezo.android.pico.xmpp;

import android.util.Log;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.engine.xmpp.db.XMPPMucsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * @xmpp This class contains methods allow to use phones as the XMPP names.
 */
public class XMPPPhoneUtils {
	public static XMPPMucGroup makeGroup(String userName) {
		List<String> contacts = new ArrayList<String>();
		contacts.add(userName);
		return makeGroup(contacts);
	}

	public static XMPPMucGroup makeGroup(List<String> contacts) {
		// Fewer than two members yields null, so no group is built for a single contact.
		if (contacts == null || contacts.size() < 2) {
			return null;
		}

		// Sorting makes the id independent of input order: {B, A} and {A, B} give the same string
		// and so the same room.
		contacts = sortAndFixPhones(contacts);

		XMPPMucGroup res = new XMPPMucGroup();
		res.groupId = makeGroupId(contacts);
		res.name = makeGroupName(contacts);

		if (XMPPContactsTable.getInstance().getContact(res.groupId) == null) {
			XMPPAdapter.getInstance().putRoom(res.groupId, res.name, contacts);
		}

		return res;
	}

	private static String makeGroupId(List<String> contacts) {
		// The local JID is normalised the same way and leads the string, so the id depends on the
		// local user as well as on the members.
		String str = fixPhone(XMPPAdapter.getInstance().getLocalJid());

		for (String contact : contacts) {
			str += contact;
		}

		long value = BaseSyncContacts.getValue(str);
		Log.d("aaa", "str: " + str + ", value: " + value);
		return String.valueOf(value);
	}

	private static String makeGroupName(List<String> contacts) {
		String name = null;
		// Uses the first member found in the synced contacts table; if none is found the first
		// sorted number stands in. With three members, the first named Ann, the result is Ann, the
		// localized and, 2, then the localized others.
		for (String phone : contacts) {
			SyncContact contact = SyncContactsTable.getInstance().getContactByPhoneNumber(phone);
			if (contact != null) {
				name = contact.getDisplayName();
				break;
			}
		}
		if (name == null) {
			name = contacts.get(0);
		}
		if (contacts.size() == 1) {
			return name;
		}

		String and = " " + AndroidAdapter.getContext().getString(R.string.and) + " ";
		String others = contacts.size() > 2 ?
				" " + AndroidAdapter.getContext().getString(R.string.others) :
				" " + AndroidAdapter.getContext().getString(R.string.other);
		name += and + (contacts.size() - 1) + others;
		return name;
	}

	private static List<String> sortAndFixPhones(List<String> contacts) {
		List<String> res = new ArrayList<String>();
		for (String contact : contacts) {
			res.add(fixPhone(contact));
		}
		Collections.sort(res, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		});
		return res;
	}

	private static String fixPhone(String sipUserName) {
		sipUserName = XMPPAdapter.getInstance().getNameFromJid(sipUserName);
		sipUserName = AddressBookUtils.ParseNumberToE164(sipUserName);
		return sipUserName;
	}

	/**
	 * Does nothing unless phone style is enabled. Each room containing the number is rebuilt from
	 * its stored members, which gives the same id, and its stored name is overwritten so a renamed
	 * contact shows up in room names.
	 */
	public static void updateRooms(String number) {
		if (PicoUtils.getStringBoolean(R.string.xmpp_phone_style)) {
			String fixedNumber = fixPhone(number);
			List<String> groups = XMPPMucsTable.getInstance().getMucByContact(fixedNumber);
			for (String group : groups) {
				List<String> users = XMPPMucsTable.getInstance().getContactsByMuc(group);
				XMPPMucGroup res = makeGroup(users);
				XMPPContactsTable.getInstance().setContactName(res.groupId, res.name);
			}
		}
	}
}
