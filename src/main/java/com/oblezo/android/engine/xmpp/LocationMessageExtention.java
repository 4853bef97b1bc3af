/*
 * Immutable location payload made of a name and coordinates. It is written as a self-closing
 * "ac-location" element with name, latitude and longitude attributes, and read back from those
 * attributes on the parser's current tag. getContentSharingMessageDetails turns it into the form
 * the message list stores.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.pico.contentsharing.ContentType;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class LocationMessageExtention implements PacketExtension
{
    private final String name;
    private final double latitude;
    private final double longitude;

    public LocationMessageExtention(String name, double latitude, double longitude) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Index 0 is latitude and index 1 is longitude, the same layout getLocation returns; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public LocationMessageExtention(double latlon[]) {
        this.name = "";
        this.latitude = latlon[0];
        this.longitude = latlon[1];
    }

    public LocationMessageExtention(double latitude, double longitude) {
        this.name = "";
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Reads attributes of the tag the parser is on. A missing coordinate makes parseDouble throw
     * NullPointerException, and non-numeric text makes it throw NumberFormatException.
     */
    public LocationMessageExtention(XmlPullParser parser) {
        name = parser.getAttributeValue("", "name");
        latitude = Double.parseDouble(parser.getAttributeValue("", "latitude"));
        longitude = Double.parseDouble(parser.getAttributeValue("", "longitude"));
    }

    public ContentSharingMessage.ContentSharingMessageDetails getContentSharingMessageDetails() {
        return new ContentSharingMessage.ContentSharingMessageDetails(latitude + "@" + longitude, name, ContentType.LOCATION);
    }

    @Override
    public String getElementName() {
        return "ac-location";
    }

    @Override
    public String getNamespace() {
        return "urn:ixlator:xmpp:location";
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\" name=\"" + StringUtils.escapeForXML(name) +"\" latitude=\"" + latitude + "\" longitude=\"" + longitude + "\" />";
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
