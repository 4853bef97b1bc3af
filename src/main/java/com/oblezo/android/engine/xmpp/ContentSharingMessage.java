/*
 * Carries a reference to shared content as an "x" element holding contentId, accessToken and desc.
 * The nested details object stores those values, plus the raw desc text for two special kinds: a
 * location string "latitude@longitude" or a vCard. toXML writes the details out and sends the raw
 * location string in place of the type for locations; the parser constructor rebuilds a details
 * object from the same tags. Both the string setter and parse test for "BEGIN:VCARD" before
 * testing for "@", because vCard text may itself contain an "@" in an email address.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.pico.contentsharing.ContentType;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Out-of-band content reference ("x" in urn:ixlator:xmpp:oob) holding a content id, access
 * token and description.
 */
public class ContentSharingMessage implements PacketExtension
{
    /**
     * Holds one shared item. description is a ContentType, and location and vcard are filled only
     * when raw desc text is classified as LOCATION or VCARD.
     */
    public static class ContentSharingMessageDetails {
        public long recordId;
        private String contentId;
        private String accessToken;
        private ContentType description;

        private String location;
        private String vcard;

        private String vcardStr;

        public ContentSharingMessageDetails(String contentId, String accessToken, ContentType description) {
            this.contentId = contentId;
            this.accessToken = accessToken;
            this.description = description;
        }

        /**
         * contentId is assigned first because setDescription falls back to
         * ContentType.extToContentType(contentId) for a null or ordinary description.
         */
        public ContentSharingMessageDetails(String contentId, String accessToken, String description) {
            this.contentId = contentId;
            this.accessToken = accessToken;

            setDescription(description);
        }

        public ContentSharingMessageDetails() {
        }

        public String getContentId() {
            return contentId;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public ContentType getDescription() {
            return description;
        }

        public void setContentId(String contentId) {
            this.contentId = contentId;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public void setDescription(ContentType description) {
            this.description = description;
        }

        public void setDescription(String description) {
            if (description == null) {
                this.description = ContentType.extToContentType(contentId);
            }

            else if (description.contains("BEGIN:VCARD")) {
                this.description = ContentType.VCARD;
                vcard = description;
            }

            else if (description.contains("@")) { // location
                location = description;
                this.description = ContentType.LOCATION;
            }
            else {
                this.description = ContentType.extToContentType(contentId);
            }
        }

        public double[] getLocation() {
            double ret[] = new double[2];

            if (location != null) {
                String s[] = location.split("@");
                if (s.length == 2) {
                    try {
                        double latitude = Double.parseDouble(s[0]);
                        double longitude = Double.parseDouble(s[1]);

                        ret[0] = latitude;
                        ret[1] = longitude;
                    }
                    catch (Throwable th) {}
                }
            }

            return ret;
        }

        public String getLocationStr() {
            return location;
        }

        public String getVcard() {
            return vcard;
        }
    }

    private ContentSharingMessageDetails contentSharingMessageDetails;

    public ContentSharingMessageDetails getContentSharingMessageDetails() {
        return contentSharingMessageDetails;
    }

    public ContentSharingMessage(ContentSharingMessageDetails contentSharingMessageDetails) {
        this.contentSharingMessageDetails = contentSharingMessageDetails;
    }

    /**
     * After parsing, a missing desc is filled from the content id's extension, the same fallback
     * setDescription uses for null.
     */
    public ContentSharingMessage(XmlPullParser parser) {
        parse(parser);

        if (contentSharingMessageDetails.description == null) {
            contentSharingMessageDetails.description = ContentType.extToContentType(contentSharingMessageDetails.contentId);
        }
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "urn:ixlator:xmpp:oob";
    }

    @Override
    public String toXML() {
        StringBuilder sb = new StringBuilder();

        sb.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\">");

        sb.append("<" + contentIdKey + ">" + contentSharingMessageDetails.contentId + "</" + contentIdKey + ">");
        sb.append("<" + accessTokenKey + ">" + contentSharingMessageDetails.accessToken + "</" + accessTokenKey + ">");

        // A location is sent as its raw "latitude@longitude" text, which the receiving parse
        // recognises by the "@" and restores as LOCATION. Every other kind is sent as the
        // ContentType's string form.
        if (contentSharingMessageDetails.description == ContentType.LOCATION) {
            sb.append("<" + descriptionKey + ">" + contentSharingMessageDetails.location + "</" + descriptionKey + ">");
        }
        else {
            sb.append("<" + descriptionKey + ">" + contentSharingMessageDetails.description + "</" + descriptionKey + ">");
        }

        sb.append("</" + getElementName() + ">");

        return sb.toString();
    }

    /**
     * Element names inside the wrapper, shared by toXML and parse; parse matches them ignoring
     * case.
     */
    private static final String contentIdKey = "contentId";
    private static final String accessTokenKey = "accessToken";
    private static final String descriptionKey = "desc";

    public String getContentId() {
        return contentSharingMessageDetails.contentId;
    }

    public String getAccessToken() {
        return contentSharingMessageDetails.accessToken;
    }

    public ContentType getDescription() {
        return contentSharingMessageDetails.description;
    }

    /**
     * Walks pull events until the document ends or the "x" end tag closes, keeping the latest text
     * node in text so each END_TAG can assign the text that preceded it. A start tag named "x"
     * creates the details object that the END_TAG cases fill, so it must come before any child end
     * tag. XmlPullParserException and IOException end the walk quietly, keeping whatever was
     * filled so far.
     */
    private void parse(XmlPullParser parser) {
        try {
            int eventType = parser.getEventType();
            String name = null;
            String text = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equalsIgnoreCase(getElementName())) {
                            contentSharingMessageDetails = new ContentSharingMessageDetails();
                        }
                        break;
                    case XmlPullParser.TEXT:
                        text = parser.getText();
                        break;
                    case XmlPullParser.END_TAG:
                        // The content id also sets a provisional type from its extension when no
                        // desc has been seen yet; a desc that comes later overwrites it.
                        if (name.equalsIgnoreCase(contentIdKey)) {
                            contentSharingMessageDetails.contentId = text;

                            if (contentSharingMessageDetails.description == null) {
                                contentSharingMessageDetails.description = ContentType.extToContentType(text);
                            }
                        }
                        else if (name.equalsIgnoreCase(accessTokenKey)) {
                            contentSharingMessageDetails.accessToken = text;
                        }
                        else if (name.equalsIgnoreCase(descriptionKey) && text != null) {
                            // text is null if desc had no text node before its end tag; the type
                            // then comes from the content id.
                            if (text.contains("BEGIN:VCARD")) {
                                contentSharingMessageDetails.vcard = text;
                                contentSharingMessageDetails.description = ContentType.VCARD;
                            }
                            else if (text.contains("@")) {
                                contentSharingMessageDetails.location = text;
                                contentSharingMessageDetails.description = ContentType.LOCATION;
                            }
                            else {
                                // Plain desc text is turned back into a type by
                                // ContentType.StringToContentType.
                                contentSharingMessageDetails.description = ContentType.StringToContentType(text);
                            }
                        }

                        // Returning on the wrapper's end tag leaves the parser on that tag, so
                        // reading stops at the end of this extension.
                        if (name.equalsIgnoreCase(getElementName())) {
                            return;
                        }

                        break;
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e) {} catch (IOException e) {}
    }
}
