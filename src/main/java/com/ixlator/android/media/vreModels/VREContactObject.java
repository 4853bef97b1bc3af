/*
 * Contact record holding names, organisation, emails, phone numbers and a photo, on top of the id
 * and name fields of VREBaseContactObject. getDisplayName derives a label in this order: an
 * explicit display name, then the name parts, then the first phone number. getInitials builds on
 * that label, stripping pictograph characters before taking letters. createEnterpriseContact maps
 * an AcNlpUserOption onto the same shape, with contactType set to VREInfoObject.TYPE_ENTERPRISE.
 * equals and hashCode cover the same field subset, while compareTo orders only by the numeric
 * value of contactId.
 */
package com.ixlator.android.media.vreModels;

import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Ordering uses contactId alone, so a TreeSet or sorted map keeps only one of two contacts that
 * share an id, even if equals says they differ.
 */
public class VREContactObject extends VREBaseContactObject
        implements Comparable<VREContactObject> {

    private static final String TAG = "VREContactObject";
    private String namePrefix;
    private String nameSuffix;
    private String displayName;
    private String nickName;
    private String phoneticFirstName;
    private String phoneticLastName;
    private String company;
    private String department;
    /**
     * Starts as an empty list so addEmail works on a new object. Setters and the full constructor
     * can replace it with null, which addEmail handles.
     */
    private List<VREEmailObject> emails = new ArrayList<>();
    private String primaryEmailAddress;
    /**
     * Same starting state as emails; hasPhones and addPhone both tolerate a null list.
     */
    private List<VREPhoneObject> phoneNumbers = new ArrayList<>();
    private String contactType;
    private String lookUpKey;
    /**
     * Compared by content in equals and hashed with Arrays.hashCode; getPhoto hands out this same
     * array.
     */
    private byte[] photo;

    public VREContactObject() {
    }

    /**
     * Stores the given lists themselves, so later addPhone or addEmail calls also change the
     * caller's lists. Display name, prefix, suffix, type, lookup key and photo stay null.
     */
    public VREContactObject(String contactId, String firstName, String middleName, String lastName,
                            String nickName, String phoneticFirstName, String phoneticLastName,
                            String company, String department, String primaryEmailAddress,
                            List<VREPhoneObject> phoneNumbers, List<VREEmailObject> emails) {
        this.contactId = contactId;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.nickName = nickName;
        this.phoneticFirstName = phoneticFirstName;
        this.phoneticLastName = phoneticLastName;
        this.company = company;
        this.department = department;
        this.primaryEmailAddress = primaryEmailAddress;
        this.phoneNumbers = phoneNumbers;
        this.emails = emails;
    }

    /**
     * @param displayName Name of the contact to get initials
     * @return Initials of the display name
     */
    public static String initialsForContactName(String displayName) {
        // Stays empty for a null name, so null input returns "".
        String initials = "";

        // Characters in these ranges are removed before any letter is taken, so a name starting
        // with one still yields a letter.
        Pattern pictographs = Pattern
                .compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]",
                        Pattern.UNICODE_CASE
                                | Pattern.CASE_INSENSITIVE);
        //clean
        displayName = displayName == null ? null : pictographs.matcher(displayName).replaceAll("");

        String[] words = null;
        if (displayName != null) {
            // Splitting on single spaces keeps empty words from leading or repeated spaces but
            // drops trailing ones. For example, " bob" gives ["", "bob"], which yields "B" because
            // the empty first word adds nothing.
            words = displayName.split(" ");
        }

        if (displayName != null && words != null) {
            if (words.length > 0) {
                // Takes the first letter of the first and last words: "anna maria lee" gives "al",
                // upper-cased to "AL". A one-word name gives a single letter.
                if (words[0].length() > 1) {
                    initials = words[0].substring(0, 1);
                } else {
                    initials = words[0];
                }
                if (words.length > 1) {
                    if (words[words.length - 1].length() > 1) {
                        initials += words[words.length - 1].substring(0, 1);
                    } else {
                        initials += words[words.length - 1];
                    }
                }
            }
        }
        // Fallback when no word produced a letter: "" returns "", and " " (which splits into no
        // words) returns " ".
        if (initials.isEmpty()) {
            if (displayName != null) {
                if (displayName.length() > 1) {
                    initials += displayName.substring(0, 1);
                } else {
                    initials += displayName;
                }
            }
        }

        return initials.toUpperCase(Locale.US);
    }

    /**
     * Unlike initialsForContactName, this prefers first and last names and trims every part after
     * stripping pictographs.
     */
    public String getInitials() {
        String initials = "";
        String firstName = getFirstName();
        String lastName = getLastName();
        // getDisplayName may itself be built from the name parts or the first phone number.
        String displayName = getDisplayName();

        Pattern pictographs = Pattern
                .compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27ff]",
                        Pattern.UNICODE_CASE
                                | Pattern.CASE_INSENSITIVE);
        //clean
        if (firstName != null) {
            firstName = pictographs.matcher(firstName).replaceAll("");
            firstName = firstName.trim();
        }

        if (lastName != null) {
            lastName = pictographs.matcher(lastName).replaceAll("");
            lastName = lastName.trim();
        }

        if (displayName != null) {
            displayName = pictographs.matcher(displayName).replaceAll("");
            displayName = displayName.trim();
        }

        String[] words = null;
        if (displayName != null) {
            words = displayName.split(" ");
        }

        // Having both names wins, even when they are empty after cleaning. "John" and "" give "J",
        // while two empty names leave initials empty for the fallback below.
        if (firstName != null && lastName != null) {

            if (firstName.length() > 1) {
                initials += firstName.substring(0, 1);
            } else {
                initials += firstName;
            }

            if (lastName.length() > 1) {
                initials += lastName.substring(0, 1);
            } else {
                initials += lastName;
            }

        } else if (displayName != null && words != null) {
            // Reached only when first or last name is null; uses the first and last word of the
            // display name, as initialsForContactName does.
            if (words.length > 0) {
                if (words[0].length() > 1) {
                    initials = words[0].substring(0, 1);
                } else {
                    initials = words[0];
                }
                if (words.length > 1) {
                    if (words[words.length - 1].length() > 1) {
                        initials += words[words.length - 1].substring(0, 1);
                    } else {
                        initials += words[words.length - 1];
                    }
                }
            }
        } else {
            if (firstName != null) {
                if (firstName.length() > 1) {
                    initials += firstName.substring(0, 1);
                } else {
                    initials += firstName;
                }
            }
            if (lastName != null) {
                if (lastName.length() > 1) {
                    initials += lastName.substring(0, 1);
                } else {
                    initials += lastName;
                }
            }
        }

        // This fallback takes up to two characters, not one. With empty first and last names and a
        // display name built from the phone "+15550100", the result is "+1".
        if (initials.isEmpty()) {
            if (displayName != null) {
                if (displayName.length() > 2) {
                    initials += displayName.substring(0, 2);
                } else {
                    initials += displayName;
                }
            }
        }

        return initials.toUpperCase(Locale.US);
    }

    /**
     * Expects a non-null option. Its display name goes into lastName, so hasName and
     * getDisplayName treat it as the contact's name, and its department fills both company and
     * department.
     */
    public static VREBaseContactObject createEnterpriseContact(AcNlpUserOption option) {
        VREContactObject contact = new VREContactObject();

        contact.contactId = option.contactId;
        contact.firstName = null;
        contact.middleName = null;
        contact.lastName = option.displayname;
        contact.nickName = null;
        contact.phoneticFirstName = null;
        contact.phoneticLastName = null;
        contact.company = option.department;
        contact.department = option.department;
        contact.primaryEmailAddress = null;

        contact.contactType = VREInfoObject.TYPE_ENTERPRISE;

        contact.phoneNumbers = new ArrayList<>();
        // Null or empty numbers are skipped. Numbers are added in mobile, home, extension order
        // with type codes 2, 1 and 3, so the first one present is what getDisplayName falls back
        // to when the name is blank.
        if (option.mobile != null && !option.mobile.equals("")) {
            contact.phoneNumbers.add(new VREPhoneObject(2, option.mobile));
        }

        if (option.home != null && !option.home.equals("")) {
            contact.phoneNumbers.add(new VREPhoneObject(1, option.home));
        }

        if (option.extension != null && !option.extension.equals("")) {
            contact.phoneNumbers.add(new VREPhoneObject(3, option.extension));
        }

        return contact;
    }

    /**
     * An explicit non-empty displayName is returned untrimmed and takes precedence over everything
     * else.
     */
    public String getDisplayName() {
        if (displayName != null && !displayName.isEmpty()) {
            return displayName;
        }

        StringBuilder builder = new StringBuilder();
        builder.append("");
        // Blank parts are skipped; the rest are trimmed and joined by single spaces. First " Ann
        // ", no middle, last "Lee" gives "Ann Lee " and then "Ann Lee" after the final trim.
        if (hasName()) {

            if (hasFirstName()) {
                builder.append(getFirstName().trim());
                builder.append(" ");
            }
            if (hasMiddleName()) {
                builder.append(getMiddleName().trim());
                builder.append(" ");
            }
            if (hasLastName()) {
                builder.append(getLastName().trim());
                builder.append(" ");
            }
        } else if (hasPhones()) {
            // Only the first phone entry is used; a null entry or a null number leaves the result
            // empty.
            VREPhoneObject phoneObject = getPhoneNumbers().get(0);
            if (phoneObject != null && phoneObject.getNumber() != null) {
                builder.append(phoneObject.getNumber().trim());
            }
        }
        if (builder.length() == 0 && displayName != null) {
            builder.append(displayName.trim());
        }
        String displayName = builder.toString().trim();

        return displayName == null ? "" : displayName;
    }

    public String getNamePrefix() {
        return namePrefix;
    }

    public void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public String getNameSuffix() {
        return nameSuffix;
    }

    public void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Returns the stored array itself, so writing into it changes this contact, including its
     * equals and hashCode.
     */
    public byte[] getPhoto() {
        byte[] returnPhoto = photo;
        return photo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getPhoneticFirstName() {
        return phoneticFirstName;
    }

    public void setPhoneticFirstName(String phoneticFirstName) {
        this.phoneticFirstName = phoneticFirstName;
    }

    public String getPhoneticLastName() {
        return phoneticLastName;
    }

    public void setPhoneticLastName(String phoneticLastName) {
        this.phoneticLastName = phoneticLastName;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getPrimaryEmailAddress() {
        return primaryEmailAddress;
    }

    public void setPrimaryEmailAddress(String primaryEmailAddress) {
        this.primaryEmailAddress = primaryEmailAddress;
    }

    public List<VREPhoneObject> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<VREPhoneObject> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getContactType() {
        return contactType;
    }

    public String getLookUpKey() {
        return lookUpKey;
    }

    public void setLookUpKey(String lookUpKey) {
        this.lookUpKey = lookUpKey;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public List<VREEmailObject> getEmails() {
        return emails;
    }

    public void setEmails(List<VREEmailObject> emailsEnt) {
        this.emails = emailsEnt;
    }

    /**
     * Null emails are ignored, and the list is recreated if a setter left it null.
     */
    public void addEmail(VREEmailObject email) {
        if (email == null) return;
        if (this.emails == null) {
            this.emails = new ArrayList<>();
        }
        this.emails.add(email);
    }

    /**
     * A null address is dropped; the type is passed through even when null.
     */
    public void addEmail(String type, String email) {
        if (email == null) {
            return;
        }
        addEmail(new VREEmailObject(type, email));
    }

    public void addPhone(VREPhoneObject phone) {
        // Same rules as addEmail: null phones are ignored and a null list is recreated.
        if (phone == null) return;
        if (this.phoneNumbers == null) {
            this.phoneNumbers = new ArrayList<>();
        }
        this.phoneNumbers.add(phone);
    }

    @Override
    public String toString() {
        // Includes every photo byte via Arrays.toString, so the output grows with the photo size.
        return "VREContactObject{" +
                "contactId='" + contactId + '\'' +
                ", firstName='" + firstName + '\'' +
                ", middleName='" + middleName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", nickName='" + nickName + '\'' +
                ", displayName='" + displayName + '\'' +
                ", namePrefix='" + namePrefix + '\'' +
                ", nameSuffix='" + nameSuffix + '\'' +
                ", phoneticFirstName='" + phoneticFirstName + '\'' +
                ", phoneticLastName='" + phoneticLastName + '\'' +
                ", company='" + company + '\'' +
                ", department='" + department + '\'' +
                ", primaryEmailAddress='" + primaryEmailAddress + '\'' +
                ", contactType='" + contactType + '\'' +
                ", lookUpKey='" + lookUpKey + '\'' +
                ", emails=" + emails +
                ", phoneNumbers=" + phoneNumbers +
                ", photo=" + Arrays.toString(photo) +
                '}';
    }

    /**
     * Gson serializes the instance fields, including inherited ones and the photo bytes; the
     * static TAG is left out.
     */
    public String getJson() {
        return (new Gson()).toJson(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // Requires the exact same class, so a subclass instance never equals a VREContactObject.
        if (o == null || getClass() != o.getClass())
            return false;

        VREContactObject that = (VREContactObject) o;

        // Compares id, name parts, nickname, phonetic names, company, department, primary email,
        // contact type, phone list and photo content. Emails, display name, prefix, suffix and
        // lookup key do not affect equality.
        if (getContactId() != null ? !getContactId().equals(that.getContactId())
                : that.getContactId() != null) {
            return false;
        }
        if (getFirstName() != null ? !getFirstName().equals(that.getFirstName())
                : that.getFirstName() != null) {
            return false;
        }
        if (getMiddleName() != null ? !getMiddleName().equals(that.getMiddleName())
                : that.getMiddleName() != null) {
            return false;
        }
        if (getLastName() != null ? !getLastName().equals(that.getLastName())
                : that.getLastName() != null) {
            return false;
        }
        if (getNickName() != null ? !getNickName().equals(that.getNickName())
                : that.getNickName() != null) {
            return false;
        }
        if (getPhoneticFirstName() != null ? !getPhoneticFirstName()
                .equals(that.getPhoneticFirstName()) : that.getPhoneticFirstName() != null) {
            return false;
        }
        if (getPhoneticLastName() != null ? !getPhoneticLastName()
                .equals(that.getPhoneticLastName()) : that.getPhoneticLastName() != null) {
            return false;
        }
        if (getCompany() != null ? !getCompany().equals(that.getCompany())
                : that.getCompany() != null) {
            return false;
        }
        if (getDepartment() != null ? !getDepartment().equals(that.getDepartment())
                : that.getDepartment() != null) {
            return false;
        }
        if (getPrimaryEmailAddress() != null ? !getPrimaryEmailAddress()
                .equals(that.getPrimaryEmailAddress()) : that.getPrimaryEmailAddress() != null) {
            return false;
        }
        if (getContactType() != null ? !getContactType().equals(that.getContactType())
                : that.getContactType() != null) {
            return false;
        }
        // List equality depends on order and on VREPhoneObject.equals, so the same numbers added
        // in a different order make two contacts unequal.
        if (getPhoneNumbers() != null ? !getPhoneNumbers().equals(that.getPhoneNumbers())
                : that.getPhoneNumbers() != null) {
            return false;
        }

        if (!Arrays.equals(getPhoto(), that.getPhoto())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, combined with the usual 31 multiplier, so
        // equal contacts hash equally.
        int result = getContactId() != null ? getContactId().hashCode() : 0;
        result = 31 * result + (getFirstName() != null ? getFirstName().hashCode() : 0);
        result = 31 * result + (getMiddleName() != null ? getMiddleName().hashCode() : 0);
        result = 31 * result + (getLastName() != null ? getLastName().hashCode() : 0);
        result = 31 * result + (getNickName() != null ? getNickName().hashCode() : 0);
        result = 31 * result + (getPhoneticFirstName() != null ? getPhoneticFirstName().hashCode()
                : 0);
        result = 31 * result + (getPhoneticLastName() != null ? getPhoneticLastName().hashCode()
                : 0);
        result = 31 * result + (getCompany() != null ? getCompany().hashCode() : 0);
        result = 31 * result + (getDepartment() != null ? getDepartment().hashCode() : 0);
        result = 31 * result + (getPrimaryEmailAddress() != null ? getPrimaryEmailAddress()
                .hashCode() : 0);
        result = 31 * result + (getContactType() != null ? getContactType().hashCode() : 0);
        result = 31 * result + (getPhoneNumbers() != null ? getPhoneNumbers().hashCode() : 0);
        result = 31 * result + (getPhoto() != null ? Arrays.hashCode(getPhoto()) : 0);
        return result;
    }

    @Override
    public int compareTo(VREContactObject another) {
        // contactId is parsed as a decimal int, and a null or non-numeric id throws
        // NumberFormatException. Numeric order differs from text order: "9" sorts before "10",
        // where String.compareTo would put "10" first.
        if (Integer.parseInt(this.contactId) == Integer
                .parseInt(another.contactId)) {
            return 0; //"Equal";
        } else if (Integer.parseInt(this.contactId) < Integer.parseInt(another.contactId)) {
            return -1; //"Less";
        }

        return 1; //"Greater"
    }

    /**
     * A name made only of whitespace counts as absent.
     */
    public boolean hasName() {
        return hasFirstName() || hasMiddleName() || hasLastName();
    }

    private boolean hasFirstName() {
        String s = getFirstName();
        if (s != null) {
            s = s.trim();
        }
        return s != null && !s.isEmpty();
    }

    private boolean hasMiddleName() {
        String s = getMiddleName();
        if (s != null) {
            s = s.trim();
        }
        return s != null && !s.isEmpty();
    }

    private boolean hasLastName() {
        String s = getLastName();
        if (s != null) {
            s = s.trim();
        }
        return s != null && !s.isEmpty();
    }

    /**
     * Reads the field directly; a null list and an empty list both report false.
     */
    public boolean hasPhones() {
        return phoneNumbers != null && phoneNumbers.size() > 0;
    }

}
