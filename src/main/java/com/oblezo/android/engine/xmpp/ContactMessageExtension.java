/*
 * Serializes one contact into an "x" element: toXML writes the namespaced wrapper and the three
 * XML-escaped name parts, then hands off to getPhonesXML and getEmailsXML, each of which emits one
 * self-closing element per entry. The contact comes from the first constructor or from parse, and
 * toXML reads it directly. It must therefore be non-null before toXML runs, or the first getter
 * call throws NullPointerException.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Smack packet extension that carries one contact as an "x" element in the
 * urn:ixlator:xmpp:contact namespace.
 */
public class ContactMessageExtension implements PacketExtension
{
    private NativeContactObject contact;

    public ContactMessageExtension(NativeContactObject contact) {
        this.contact = contact;
    }

    public ContactMessageExtension(XmlPullParser parser) {
        parse(parser);
    }

    public NativeContactObject getContact() {
        return contact;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "urn:ixlator:xmpp:contact";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();

        // The xmlns attribute on the wrapper is what lets a receiver match this element to the
        // extension's namespace.
        sb.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\">");

        // Name parts are XML-escaped, so a name such as "A&B" goes out as "A&amp;B" and cannot
        // break the markup.
        sb.append("<first_name>" + StringUtils.escapeForXML(contact.getNameGiven()) + "</first_name>");
        sb.append("<middle_name>" + StringUtils.escapeForXML(contact.getNameMiddle()) + "</middle_name>");
        sb.append("<last_name>" + StringUtils.escapeForXML(contact.getNameFamily()) + "</last_name>");

        // Both wrappers are always written, so a contact with no phones still yields an empty
        // "<phones></phones>" pair.
        sb.append("<phones>" + getPhonesXML() + "</phones>");
        sb.append("<emails>" + getEmailsXML() + "</emails>");

        sb.append("</" + getElementName() + ">");

        return sb.toString();
    }

    private String getPhonesXML() {
        StringBuilder sb = new StringBuilder();

        // Only the number is escaped, so "1<2" goes out as "1&lt;2"; the type is appended through
        // its string form.
        for (NativePhoneNumber ph : contact.getPhones()) {
            // <phone phone_number="..." phone_type="..." />
            sb.append("<phone phone_number=\"" + StringUtils.escapeForXML(ph.getNumber()) + "\" phone_type=\"" + ph.getPhoneType() + "\" />");
        }

        return sb.toString();
    }

    private String getEmailsXML() {
        StringBuilder sb = new StringBuilder();

        for (NativeEmail em : contact.getEmails()) {
            // Same shape as the phones: the address is escaped, and the type is written through
            // its string form.
            sb.append("<email email_address=\"" + StringUtils.escapeForXML(em.getEmail()) + "\" email_type=\"" + em.getEmailType() + "\" />");
        }

        return sb.toString();
    }

    /**
     * Tag and attribute names matching the ones toXML writes.
     */
    private static final String first_name = "first_name";
    private static final String middle_name = "middle_name";
    private static final String last_name = "last_name";
    private static final String phones = "phones";
    private static final String emails = "emails";
    private static final String phone = "phone";
    private static final String phone_number = "phone_number";
    private static final String phone_type = "phone_type";
    private static final String email = "email";
    private static final String email_address = "email_address";
    private static final String email_type = "email_type";

    private void parse(XmlPullParser parser) {
    }
}
