/*
 * Converts contacts to and from vCard text. The NativeContactObject constructor writes a version
 * 3.0 card with N, FN, TEL and EMAIL lines. The String constructor parses card text line by line
 * into the name fields and the phone and email lists. While parsing, getPhoneType and getEmailType
 * turn type labels into positions in the platform's phoneTypes and emailAddressTypes string
 * arrays. Both constructors keep the whole card text for getVcardStr, and isValid reports whether
 * construction finished without throwing.
 */
package com.oblezo.android.pico.contentsharing;

import android.util.Log;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;
import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

public class VCard {

    /**
     * Same text as the first line the contact constructor writes, although that constructor
     * appends the literal rather than this constant.
     */
    public static final String STARTING_TAG = "BEGIN:VCARD";
    private String displayName;
    private String nameGiven;
    private String nameFamily;
    private List<NativePhoneNumber> phones;
    private List<NativeEmail> emails;
    /**
     * Set true at the end of either constructor; false only when parsing throws.
     */
    private boolean valid;
    private StringBuilder vcardStr;

    /**
     * Used both to write lines and to split input, so text with CRLF endings leaves a trailing
     * "\r" on each line, which getValue treats as a stop character.
     */
    private static final String SEP = "\n";

    public VCard(NativeContactObject nco) {
        vcardStr = new StringBuilder();
        vcardStr.append("BEGIN:VCARD").append(SEP);
        vcardStr.append("VERSION:3.0").append(SEP);
        // N is written as family;given followed by three empty components, five fields in all; a
        // null family name is concatenated as the text "null", which getNameFamily later turns
        // back into "".
        vcardStr.append("N:"+nco.getNameFamily()+";"+nco.getNameGiven());
        vcardStr.append(";;;");
        vcardStr.append(SEP);
        vcardStr.append("FN:"+nco.getDisplayName()).append(SEP);

        for (NativePhoneNumber number : nco.getPhones()) {
            String type = number.getPhoneTypeStr();
            // The platform label MOBILE is written as the vCard keyword CELL; getPhoneType maps
            // CELL back to MOBILE when reading.
            if (type.equals("MOBILE"))
                type = "CELL";
            vcardStr.append("TEL;TYPE="+type+":"+number.getNumber()).append(SEP);
        }

        for (NativeEmail mailAddress : nco.getEmails()) {
          vcardStr.append("EMAIL;TYPE="+mailAddress.getEmailTypeStr()+":"+mailAddress.getEmail()).append(SEP);
        }

        vcardStr.append("END:VCARD");
        
        // The lists are kept as getPhones and getEmails return them.
        this.displayName = nco.getDisplayName();
        this.nameGiven = nco.getNameGiven();
        this.nameFamily = nco.getNameFamily();
        this.phones = nco.getPhones();
        this.emails = nco.getEmails();
        this.valid = true ;
    }

    /**
     * Any Throwable, for example an N line with a single component or a TEL line with no colon, is
     * caught and leaves valid false, with whatever fields were filled before the failure kept.
     */
    public VCard(String vcardStr) {

        try {
            this.vcardStr = new StringBuilder(vcardStr);
            this.phones = new ArrayList<NativePhoneNumber>();
            this.emails = new ArrayList<NativeEmail>();

            int index=-1;
            String lines[] = vcardStr.split(SEP);
            // Lines are handled in order, so TEL lines that come before a VERSION line are parsed
            // as 3.0.
            String vcVer = "3.0";

            for (String line : lines) {

                // Get the version
                index = line.indexOf("VERSION:");
                if (index > -1) {
                    // Skips the 8 characters of "VERSION:", so "VERSION:2.1" gives "2.1".
                    index += 8;
                    vcVer = getValue(line, index);
                }

                // Get the Name
                if (line.startsWith("N:")) {
                    // Takes the text after the first colon and splits it on semicolons:
                    // "N:Doe;John;;;" gives family "Doe" and given "John".
                    String name[] = line.split(":")[1].split(";");
                    nameFamily = name[0];
                    nameGiven = name[1];
                }

                // Get the displayName
                else if (line.startsWith("FN:"))
                    displayName = line.split(":")[1];

                // Get Phone Numbers
                else if (line.startsWith("TEL")) {
                    NativePhoneNumber npn = new NativePhoneNumber();

                    // substring(4) drops "TEL;", so "TEL;CELL:555" splits into ["CELL", "555"],
                    // giving type CELL and number 555.
                    if (vcVer.equals("2.1")) {
                        String temp = line.substring(4);
                        String num[] = temp.split(":");
                        if (num.length > 0) {
                            getPhoneType(npn, getValue(num[0], 0));
                            npn.setNumber(num[1]);
                        }
                        else
                            npn.setNumber(temp);

                    }
                    else if (vcVer.equals("3.0")) {
                        // substring(9) drops "TEL;TYPE=" as the contact constructor writes it;
                        // "TEL;TYPE=WORK,VOICE:555" gives type WORK, since getValue stops at the
                        // comma, and number 555.
                        String temp = line.substring(9);
                        String num[] = temp.split(":");
                        if (num.length > 0) {
                            getPhoneType(npn, getValue(num[0], 0));
                            npn.setNumber(num[1]);
                        }
                    }
                    else if (vcVer.equals("4.0")) {
                        // Version 4.0 reads the type after "TYPE=" and the number after the
                        // lowercase "tel:" URI prefix, each up to the next delimiter.
                        index = line.indexOf("TYPE=");
                        if (index > -1) {
                            index += 5;
                            getPhoneType(npn, getValue(line, index));
                        }
                        index = line.indexOf("tel:");
                        if (index > -1) {
                            index += 4;
                            npn.setNumber(getValue(line, index));
                        }
                    }
                    // The phone is added even when no version branch matched, in which case it has
                    // no number or type set.
                    this.phones.add(npn);
                }
                // Get EmailAddresses
                else if (line.startsWith("EMAIL")) {
                    index = line.indexOf("TYPE=");
                    NativeEmail ne = new NativeEmail();
                    if (index > -1) {
                        index += 5;
                        getEmailType(ne, getValue(line, index));
                    }
                    else
                        ne.setType(1);
                    
                    // The address starts after the first colon in the line and runs up to the next
                    // delimiter or the end of the line.
                    index = line.indexOf(":");
                    if (index > -1) {
                        index++;
                        ne.setEmail(getValue(line, index));
                    }
                    this.emails.add(ne);
                }
            }
            this.valid = true;

        } catch (Throwable t) {
            Log.d("aaa", "Vcard not valid");
            valid = false;
        }

    }


    /**
     * Copies characters from index until a newline, "\r", comma, colon, semicolon or the end of
     * the line; getValue("VERSION:3.0\r", 8) returns "3.0". An index equal to the line length
     * makes charAt throw, as with a bare "VERSION:" line, and the constructor then marks the card
     * invalid.
     */
    private String getValue(String line, int index) {
        StringBuilder temp = new StringBuilder();
        while(true) {
            String c = String.valueOf(line.charAt(index));
            if (c.equals(SEP) || c.equals("\r") || c.equals(",") || c.equals(":") || c.equals(";")) break;
            temp = temp.append(c);
            index++;
            if (line.length() == index)
                break;
        }
        return temp.toString();
    }


    /**
     * A label found at array index i is stored as type i+1; 0 means no match, and the raw label is
     * then kept as type text. The platform array is read through the AndroidAdapter context on
     * every call.
     */
    private void getPhoneType(NativePhoneNumber npn, String type) {
        if (type.equals("CELL"))
            type = "MOBILE";

        int con = 0;
        String[] items = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.phoneTypes);
        for (int i=0; i<items.length; i++) {
            if (type.equals(items[i])) {
                con = i+1;
                break;
            }
        }
        npn.setPhoneType(con);
        if (con == 0)
            npn.setTypeStr(type);
    }

    /**
     * Same lookup as getPhoneType against emailAddressTypes, but without any label renaming: match
     * at index i gives i+1, and no match gives 0 plus the raw label.
     */
    private void getEmailType(NativeEmail email, String type) {
        int con = 0;
        String[] items = AndroidAdapter.getContext().getResources().getStringArray(android.R.array.emailAddressTypes);
        for (int i=0; i<items.length; i++) {
            if (type.equals(items[i])) {
                con = i+1;
                break;
            }
        }
        email.setType(con);
        if (con == 0)
            email.setTypeStr(type);
    }

    public String getNameGiven() {
        return nameGiven;
    }

    /**
     * Also maps the text "null", which the contact constructor writes for a missing family name,
     * to "".
     */
    public String getNameFamily() {
        if (nameFamily == null || nameFamily.equals("null"))
            return("");
        else
            return nameFamily;
    }

    /**
     * Replaces a null name with "" and stores it, so later calls return the same empty string.
     */
    public String getDisplayName() {
        if (displayName == null)
            displayName = "";
        return displayName;
    }

    public List<NativePhoneNumber> getPhones() {
        return phones;
    }

    public List<NativeEmail> getEmails() {
        return emails;
    }

    /**
     * Returns the text passed to the parsing constructor unchanged, or the card built by the
     * contact constructor.
     */
    public String getVcardStr() {
        return vcardStr.toString();
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Always false; neither constructor reads or writes a photo.
     */
    public boolean hasPhoto() {
        return false;
    }
}
