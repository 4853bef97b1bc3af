/*
 * Looks up display names and contacts for phone numbers across the app's contact stores, opens the
 * device contact editor, and normalizes or checks numbers with libphonenumber. Name and contact
 * lookups try the synced phone-book table first and fall back to XMPP/JID mappings when a
 * configuration flag is on; name lookup then tries social contacts and finally the raw number.
 * E164 conversion and validation pick a region in the same order: the current Sto's domain ID,
 * then the default_domain_id resource, then the SIM country ISO cached in SimCountryCode, then
 * "IL". Adding a contact writes directly through the legacy Contacts provider on DONUT and older,
 * and uses an insert-or-edit intent on newer platforms.
 */
package com.oblezo.android.pico.addressbook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.db.XMPPContactsTable;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.keypad.SyncContactsTable;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;

public class AddressBookUtils {
    private static final String TAG = "ABU";

    /**
     * Request code passed to startActivityForResult when the contacts editor is opened, so the
     * caller's onActivityResult can match on it.
     */
    public static final int ADDRESS_BOOK_GET = 1;
    public static final int ADDRESS_BOOK_DELETE = 2;

    public final static String UNKNOWN_NUMBER = "-1";
    public final static String PRIVATE_NUMBER = "-2";
    /**
     * Returned by getNameByPhoneNumber for numbers that isUnknownNumber flags; it is not final, so
     * it can be reassigned at runtime.
     */
    public static String UNKNOWN = "Unknown";

    /**
     * Opens the system contact editor prefilled with phone and waits for a result under
     * ADDRESS_BOOK_GET. On the legacy branch a null activity returns before anything is written.
     */
    public static void addContactToContactList(Activity activity, final String phone) {
        // DONUT and older use the legacy Contacts provider: a person row with a blank name and no
        // star is inserted first, so the editor has a row to open.
        if (DeviceUtils.isCurrentVersionLowerOrEqualTo(Build.VERSION_CODES.DONUT)) {
            ContentValues contactValues = new ContentValues();
            contactValues.put(Contacts.People.NAME, "");
            contactValues.put(Contacts.People.STARRED, 0);

            if (null == activity) {
                Log.i(TAG, "no application context, application is probably destroyed");
                return;
            }

            Uri contactUri = activity.getContentResolver().insert(Contacts.People.CONTENT_URI, contactValues);

            // The phone goes into the Phones sub-directory of the new person's URI as a mobile
            // number, and the same ContentValues object is cleared and reused for it.
            Uri phoneUri = Uri.withAppendedPath(contactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
            contactValues.clear();
            contactValues.put(Contacts.Phones.TYPE, Contacts.Phones.TYPE_MOBILE);
            contactValues.put(Contacts.Phones.NUMBER, phone);
            activity.getContentResolver().insert(phoneUri, contactValues);

            // ACTION_EDIT on the new row's URI lets the user fill in the rest of the contact that
            // was just created.
            Intent intent = new Intent(Intent.ACTION_EDIT, Contacts.People.CONTENT_URI);
            intent.setData(contactUri);

            activity.startActivityForResult(intent, ADDRESS_BOOK_GET);
        } else {
            // On newer platforms ACTION_INSERT_OR_EDIT lets the user choose between an existing
            // contact and a new one, with the name left blank and the number prefilled.
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(NativeContactAdapter.getInstance().CONTACT_CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, "");
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
            activity.startActivityForResult(intent, ADDRESS_BOOK_GET);
        }

    }

    /**
     * True for a blank string, anything starting with "***", and the listed caller-ID placeholder
     * words, compared after trimming and ignoring case. target must not be null, because trim() is
     * called on it directly.
     */
    public static boolean isUnknownNumber(String target) {

        return target.trim().equalsIgnoreCase("") || target.trim().startsWith("***") || target.trim().equalsIgnoreCase("Secrecy invoke") || target.trim().equalsIgnoreCase("Restricted") || target.trim().equalsIgnoreCase("unavailable")
                || target.trim().equalsIgnoreCase("Anonymous");

    }

    /**
     * Never returns null for non-null input. It gives UNKNOWN for placeholders, otherwise the
     * first name found in the chain below, otherwise target itself.
     */
    public static String getNameByPhoneNumber(String target) {

        if (isUnknownNumber(target)) {
            return UNKNOWN;
        }
        String name = SyncContactsTable.getInstance().getNameByPhoneNumber(target);

        // The XMPP fallbacks run only when xmpp_enable is set. First the JID mapped to the number
        // as a SIP user name is looked up in the synced table. Then a JID built from the number by
        // the XMPP adapter is looked up among the XMPP contacts.
        if (name == null && PicoUtils.getStringBoolean(R.string.xmpp_enable)) {

            String jid = XMPPContactsTable.getInstance().getJidBySipUserName(target);
            name = SyncContactsTable.getInstance().getNameByJid(jid);
            if (name == null) {
                jid = XMPPAdapter.getInstance().getJidFromName(target);

                XMPPContact contact = XMPPContactsTable.getInstance().getContact(jid);
                if (contact != null) {
                    name = contact.getName();
                }
            }

        }

        // Social contacts are tried after the synced and XMPP sources, whether or not the XMPP
        // flag is on.
        if (name == null) {
            name = SocialContactsTable.getInstance().getNameByPhoneNumber(target);
        }

        if (name == null) {
            name = target;
        }

        return name;

    }

    /**
     * Matches the number first through getContactByE164Number. When cmms_enable is set (a
     * different flag from the one getNameByPhoneNumber checks), it falls back to a JID lookup. The
     * SIP user-name mapping wins when present, and the adapter's JID is used only otherwise. The
     * result may be null.
     */
    public static SyncContact getContactsByPhoneNumber(String target) {
        SyncContact contact = getContactByInternationalNumber(target);

        if (contact == null) {
            if (PicoUtils.getStringBoolean(R.string.cmms_enable)) {
                String contactJid = XMPPContactsTable.getInstance().getJidBySipUserName(target);

                if (contactJid != null) {
                    contact = SyncContactsTable.getInstance().getContactByJid(contactJid);
                } else {
                    contactJid = XMPPAdapter.getInstance().getJidFromName(target);
                    if (contactJid != null)
                        contact = SyncContactsTable.getInstance().getContactByJid(contactJid);
                }
            }

        }

        return contact;
    }

    private static SyncContact getContactByInternationalNumber(String target) {
        return SyncContactsTable.getInstance().getContactByE164Number(target);
    }

    /**
     * Returns the number in E164 form when libphonenumber parses it and judges it possible;
     * otherwise it returns the input unchanged. "" comes back only for null or empty input.
     * Example: "00441234567890" is rewritten to "+441234567890" before parsing.
     */
    public static String ParseNumberToE164(String targetNumber) {
        if (targetNumber == null || targetNumber.equals("")) {
            return "";
        }

        String currentDomain;

        String numberToParse = "";
        // Stays null for "00" and "+" input, because libphonenumber takes the country code from
        // the leading "+" and needs no default region.
        String domainRegion = null;

        if (targetNumber.startsWith("00")) {
            // replace only the leading international prefix
            numberToParse = "+" + targetNumber.substring(2);
        } else if (targetNumber.startsWith("+")) {
            numberToParse = targetNumber;
        } else {

            // National numbers need a default region. A two-letter domain ID from the current Sto
            // is used first, then the default_domain_id resource, then the SIM country ISO.
            currentDomain = ResourceManager.getInstance().getCurrentSto().getDomainID();

            if (currentDomain.length() != 2) {
                currentDomain = AndroidAdapter.getContext().getString(R.string.default_domain_id);
                if (currentDomain.length() != 2) { // No default. use sim data
                    // The SIM country is read once and cached in SimCountryCode, which
                    // isValidateNumber also reads.
                    if (SimCountryCode == null) {
                        SimCountryCode = ((TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE))
                                .getSimCountryIso();

                    }
                    currentDomain = SimCountryCode;
                }
            }
            // getSimCountryIso returns lower case while libphonenumber region codes are upper
            // case; "IL" is used when no source produced a value.
            domainRegion = (currentDomain == null) ? "IL" : currentDomain.toUpperCase();
            numberToParse = targetNumber;
        }

        String internationalFormat;
        try {

            Phonenumber.PhoneNumber phoneNumber = null;
            phoneNumber = PhoneNumberUtil.getInstance().parse(numberToParse, domainRegion);
            // isPossibleNumber is a length check against the region's rules, not full validation;
            // an impossible number is returned as the caller gave it.
            if (PhoneNumberUtil.getInstance().isPossibleNumber(phoneNumber))
                internationalFormat = PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            else {
                internationalFormat = targetNumber;
            }

        } catch (NumberParseException e) {
            Log.e(TAG, "Error: " + e);
            // Setting "" here makes the check below return the original input after a parse
            // failure.
            internationalFormat = "";
        }

        if (internationalFormat == null || internationalFormat.equals("")) {
            internationalFormat = targetNumber;
        }

        return internationalFormat;
    }

    /**
     * SIM country ISO filled lazily. Once it is non-null it is never read again from the
     * TelephonyManager.
     */
    private static String SimCountryCode = null;

    /**
     * True when currentString parses and has a possible length for its region; false on a parse
     * error. Unlike ParseNumberToE164, this always passes the resolved default region and parses
     * the string as given, without rewriting a "00" prefix.
     */
    public static boolean isValidateNumber(String currentString) {

        String currentDomain = ResourceManager.getInstance().getCurrentSto().getDomainID();

        if (currentDomain.length() != 2) {
            currentDomain = AndroidAdapter.getContext().getString(R.string.default_domain_id);
            if (currentDomain.length() != 2) { // No default. use sim data
                if (SimCountryCode == null) {
                    SimCountryCode = ((TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();

                }
                currentDomain = SimCountryCode;
            }
        }
        String domainRegion = (currentDomain == null) ? "IL" : currentDomain.toUpperCase();

        boolean isValid = false;
            Phonenumber.PhoneNumber phoneNumber = null;

            try {
				phoneNumber = PhoneNumberUtil.getInstance().parse(currentString, domainRegion);

				isValid = PhoneNumberUtil.getInstance().isPossibleNumber(phoneNumber);

			} catch (NumberParseException e) { // error parsing number - invalid number
				return false;
			}



        return isValid;
    }
}
