/*
 * Turns a NativeContactObject into one comma-separated text row for analysis, and headerTSV
 * supplies the matching 17 column names. The copy constructor takes the name, company and group
 * fields plus the phone and email lists. toTSV writes twelve scalar fields through csvField, then
 * sorts phones into five type columns that PhonetoTSV renders.
 */
package com.oblezo.android.dbcontacttest;

import java.util.Iterator;

public class NativeContactObjectForAnalysis extends NativeContactObject {

    /**
     * Reading the name through getDisplayName applies its fallback and '@' stripping, and these
     * also change org itself. rawId, photoId, favorite, web, addresses and the account fields are
     * not carried over, and the phone and email lists stay shared with org.
     */
    public NativeContactObjectForAnalysis(NativeContactObject org) {
        super(org.getContactId(), org.getDisplayName(), org.getNamePrefix(),
                org.getNameGiven(), org.getNameMiddle(), org.getNameFamily(),
                org.getNameSuffix(), org.getNickName(), org.getCompany(),
                org.getCompanytitle(), org.getGroupName(),
                org.getPhoneticName(), org.getPhones(), org.getEmails());
    }

    public String toTSV() {
        StringBuilder sb = new StringBuilder();
        sb.append(csvField(this.contactId) + ",");
        sb.append(csvField(this.displayName) + ",");
        sb.append(csvField(this.namePrefix) + ",");
        sb.append(csvField(this.nameGiven) + ",");
        sb.append(csvField(this.nameMiddle) + ",");
        sb.append(csvField(this.nameFamily) + ",");
        sb.append(csvField(this.nameSuffix) + ",");
        sb.append(csvField(this.nickName) + ",");
        sb.append(csvField(this.company) + ",");
        sb.append(csvField(this.companytitle) + ",");
        sb.append(csvField(this.groupName) + ",");
        sb.append(csvField(this.phoneticName) + ",");
        Iterator iter = this.phones.iterator(); 
        // One slot per phone column, in headerTSV order; a later phone of the same type overwrites
        // an earlier one. Example: mobile A, work B, mobile C leaves slot 0 = C and slot 1 = B,
        // with slots 2 to 4 empty.
        NativePhoneNumber[] sphones = new NativePhoneNumber[5];

        
        while (iter.hasNext()) {
            NativePhoneNumber phone = (NativePhoneNumber) iter.next();
            int type = phone.getPhoneType();
            String phoneTypeStr = phone.getPhoneTypeStr(); 
            Integer index = -1;

            // column order: Mobile, Work, Home, Other, Unknown
            switch(type) {
            case NativePhoneNumber.PHONE_TYPE_HOME:
                index = 2;
                break;
            case NativePhoneNumber.PHONE_TYPE_MOBILE:
                index = 0;
                break;
            case NativePhoneNumber.PHONE_TYPE_WORK:
                index = 1;
                break;
            case NativePhoneNumber.PHONE_TYPE_OTHER:
                index = 3;
                break;
            // Custom, main and any other type code all land in the last column.
            default:
                index = 4;
                break;

            } 
            sphones[index] = phone; 
        }
        
        // Always writes all five columns, empty ones as "", and ends with a trailing comma like
        // the fields above.
        for (Integer i = 0; i < sphones.length; i++) {
            sb.append(PhonetoTSV(sphones[i]) + ",");
        }
        
        return sb.toString();
    }

    /**
     * Wraps a value containing a comma in double quotes, doubling any quotes inside it.
     */
    private static String csvField(Object value) {
        String s = String.valueOf(value);
        if (s.indexOf(',') < 0) {
            return s;
        }
        return "\"" + s.replace("\"", "\"\"") + "\"";
    }

    public String headerTSV() {
        StringBuilder sb = new StringBuilder();
        sb.append("contactId" + ",");
        sb.append("displayName" + ",");
        sb.append("namePrefix" + ",");
        sb.append("nameGiven" + ",");
        sb.append("nameMiddle" + ",");
        sb.append("nameFamily" + ",");
        sb.append("nameSuffix" + ",");
        sb.append("nickName" + ",");
        sb.append("company" + ",");
        sb.append("companytitle" + ",");
        sb.append("groupName" + ",");
        sb.append("phoneticName" + ",");
        sb.append("Mobile" + ",");
        sb.append("Work" + ",");
        sb.append("Home" + ",");
        sb.append("Other" + ",");
        sb.append("UnKown" + ",");
        return sb.toString();
    }

    /**
     * Returns "" for a missing phone or an empty number; otherwise it wraps the number in angle
     * brackets, so "555 0100" becomes "<555 0100>".
     */
    public String PhonetoTSV(NativePhoneNumber phone) {
        if (phone == null) {
            return "";
        }
        String number = phone.getNumber();
        String ret = "";
        if (number.length() > 0 ) { 
             ret = "<" + number + ">";
        }
        return ret;
    } 
}
