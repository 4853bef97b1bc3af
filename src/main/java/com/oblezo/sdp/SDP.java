/*
 * Holds a session description as fields and ordered lists, parses it from text one "x=value" line
 * at a time, validates it and writes it back with CRLF line endings. read() clears the object,
 * scans the stream and then checks the whole description; write() checks first and only then
 * prints, so an invalid description throws before any byte is written. Each object-valued setter
 * and add method runs the component's own check() before storing it, so scan() validates each part
 * as it goes. Once an m= line is seen, every remaining line belongs to a media description.
 */
package com.oblezo.sdp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloneable is backed by the clone() override below, which copies nested components as well as the
 * top-level fields.
 */
public class SDP implements Cloneable {
    /**
     * Every printed line ends with this pair, whatever line ending the parsed input used.
     */
    static final String CRLF = "\r\n";

    /**
     * -1 means unset. setProtocolVersion rejects negative values, so -1 only comes from the
     * initializer or clear(); check() and getProtocolVersion() both throw while it is -1.
     */
    int protocolVersion = -1; // mandatory
    Origin origin; // mandatory
    String sessionName; // mandatory
    String sessionInfo; // optional
    String urlDescription; // optional
    String eMailAddress; // optional
    String phoneNumber; // optional
    ConnectionInfo connectionInfo; // optional
    ArrayList<Bandwidth> bandwidthList = new ArrayList<Bandwidth>(); // optional
    /**
     * Unlike the other lists this one is expected to be non-empty, but check() only logs a warning
     * when it is empty.
     */
    ArrayList<TimeDescription> timeDescList = new ArrayList<TimeDescription>();
    TimeZoneAdjustment timeZoneAdjustment; // optional
    EncryptionKey encryptionKey; // optional
    ArrayList<Attribute> attributesList = new ArrayList<Attribute>(); // optional
    ArrayList<MediaDescription> mediaDescList = new ArrayList<MediaDescription>(); // optional
    /**
     * Starts with version -1 and empty lists, so write() throws until at least a version and
     * either a connection info or a media description are set.
     */
    public SDP() {
    }

    /**
     * super.clone() copies only references, so each list is cloned and each element is then
     * replaced by its own clone; otherwise the copy and the original would share mutable
     * components. Null optional fields need no handling because the reference copy already left
     * them null, and Strings can be shared.
     */
    public Object clone() {
        try {
            SDP copy = (SDP) super.clone();
            if (origin != null)
                copy.origin = (Origin) this.origin.clone();
            if (this.connectionInfo != null)
                copy.connectionInfo = (ConnectionInfo) this.connectionInfo.clone();
            // ArrayList.clone() makes a new list holding the same elements; the loop below swaps
            // each element for its clone.
            copy.bandwidthList = (ArrayList) this.bandwidthList.clone();
            for (int i = 0; i < bandwidthList.size(); i++)
                copy.bandwidthList.set(i, (Bandwidth) this.bandwidthList.get(i).clone());
            copy.timeDescList = (ArrayList) this.timeDescList.clone();
            for (int i = 0; i < this.timeDescList.size(); i++)
                copy.timeDescList.set(i, (TimeDescription) this.timeDescList.get(i).clone());
            if (timeZoneAdjustment != null)
                copy.timeZoneAdjustment = (TimeZoneAdjustment) this.timeZoneAdjustment.clone();
            if (encryptionKey != null)
                copy.encryptionKey = (EncryptionKey) this.encryptionKey.clone();
            copy.attributesList = (ArrayList) this.attributesList.clone();
            for (int i = 0; i < this.attributesList.size(); i++)
                copy.attributesList.set(i, (Attribute) this.attributesList.get(i).clone());
            copy.mediaDescList = (ArrayList) this.mediaDescList.clone();
            for (int i = 0; i < this.mediaDescList.size(); i++)
                copy.mediaDescList.set(i, (MediaDescription) this.mediaDescList.get(i).clone());
            return copy;
        } catch (CloneNotSupportedException e) {
            // Object.clone() throws this only for classes that are not Cloneable, and this class
            // is, so reaching here means a broken runtime rather than bad input.
            throw new InternalError(e.toString());
        }
    }

    /**
     * Used only by check() to report missing fields that are tolerated rather than rejected.
     */
    private static final Logger log = LoggerFactory.getLogger("SDP");

    /**
     * Only two cases are fatal here: no protocol version, and no session connection info while
     * there are no media descriptions. A missing origin, session name or time description only
     * logs a warning. Each present component's own check() then runs in field order, and the first
     * one that throws stops the rest.
     */
    public void check() throws SDPException {
        if (protocolVersion == -1)
            throw new SDPException("SDP: mandatory field: protocolVersion isn't defined");
        if (origin == null)
            log.warn("*SDP* mandatory field origin (o=...) isn't defined");
        else
            origin.check();
        if (sessionName == null)
            log.warn("*SDP* mandatory field session name (s=...) isn't defined");
        // Session-level c= may be omitted only if at least one media description exists; this
        // method does not itself require each media description to carry its own c=.
        if (connectionInfo == null) {
            if (getMediaDescriptionNumber() == 0)
                throw new SDPException("SDP: session connection info is not defined, and no media descriptions !");
        } else
            connectionInfo.check();

        int number = getBandwidthNumber();
        for (int i = 0; i < number; i++)
            this.getBandwidth(i).check();

        if (timeDescList.size() == 0)
            log.warn("*SDP* mandatory field: time description (t=...) isn't defined");

        number = getTimeDescriptionNumber();
        for (int i = 0; i < number; i++)
            this.getTimeDescription(i).check();

        if (timeZoneAdjustment != null)
            timeZoneAdjustment.check();

        if (encryptionKey != null)
            encryptionKey.check();

        number = getAttributesNumber();
        for (int i = 0; i < number; i++)
            this.getAttribute(i).check();

        number = getMediaDescriptionNumber();
        for (int i = 0; i < number; i++)
            this.getMediaDescription(i).check();
    }

    /**
     * Returns the object to its constructed state; the lists are emptied in place, so the same
     * list objects are kept.
     */
    public void clear() throws SDPException {
        protocolVersion = -1;
        origin = null;
        sessionName = null;
        sessionInfo = null;
        urlDescription = null;
        eMailAddress = null;
        phoneNumber = null;
        connectionInfo = null;
        bandwidthList.clear();
        timeDescList.clear();
        timeZoneAdjustment = null;
        encryptionKey = null;
        attributesList.clear();
        mediaDescList.clear();
    }

    public void clearMediaDescriptions() {
        mediaDescList.clear();
    }

    /**
     * parse inputStream into sdp, and do checking
     * <p/>
     * If error is detected then throw an exception.
     */
    public void read(InputStream inputStream) throws SDPException {
        // Clearing first matters because scan() rejects a second v=, o=, s= or c= by testing
        // whether the field is already set; scanning into a used object without it would throw
        // "Encounter the 2nd" on the first such line.
        this.clear();
        this.scan(inputStream);
        this.check();
    }

    public void write(OutputStream outputStream) throws SDPException {
        // Checking before printing means nothing is written for an invalid description.
        this.check();
        this.print(outputStream);
    }

    public void read(byte[] buf) throws SDPException {
        read(new ByteArrayInputStream(buf));
    }

    /**
     * The bytes come from print(), whose PrintWriter uses the platform default charset.
     */
    public byte[] write() throws SDPException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        this.write(byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * fill the sdp from the given stream; the sdp as a whole isn't checked here.
     * <p/>
     * If error is detected then throw an exception.
     */
    public void scan(InputStream inputStream) throws SDPException {
        // The stream is decoded with the platform default charset, and closing this reader at the
        // end also closes the caller's stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream), 8192);

        String line = null, value;
        // Set when the t= branch has already read the line after its repeat times, so the next
        // loop pass must use that line instead of reading a new one.
        boolean lineRead = false;

        loop:
        while (true) {
            if (lineRead == false)
                try {
                    // After a read, a single empty or "\0" line is skipped; a second one in a row
                    // is kept and ends parsing below. For example "v=0", "", "o=..." parses both
                    // lines, while "v=0", "", "", "o=..." stops after v=0 and never reads the o=
                    // line.
                    if ((line = reader.readLine()) != null
                            && (line.length() == 0 || line.equals("\0")))
                        line = reader.readLine();
                } catch (IOException e) {
                    throw new SDPException("i/o exception:" + e);
                }
            lineRead = false;
            // End of input, an empty line or a "\0" line ends the session section and falls
            // through to closing the reader.
            if (line == null || line.length() == 0 || line.equals("\0"))
                break;
            // A one-character line is rejected with SDPException, the same as a line whose 2nd
            // character isn't '='.
            if (line.length() < 2 || line.charAt(1) != '=')
                throw new SDPException("The 2nd character isn't '=', in line:" + line);
            // The value is everything after "x=", trimmed, so "s= Talk " gives "Talk".
            value = line.substring(2).trim();
            switch (line.charAt(0)) {
                case 'v':
                    // Only v=, o=, s= and c= are rejected when repeated; a repeated i=, u=, e=,
                    // p=, z= or k= silently replaces the earlier value, and b= and a= accumulate.
                    if (protocolVersion != -1)
                        throw new SDPException("Encounter the 2nd 'v=...', in line:" + line);
                    try {
                        // A negative number parses here but is then rejected by
                        // setProtocolVersion, so "v=-1" throws "illegal protocolVersion value:
                        // negative" rather than a format error.
                        this.setProtocolVersion(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        throw new SDPException("'v=...' wrong number format");
                    }
                    break;
                case 'o':
                    if (origin != null)
                        throw new SDPException("Encounter the 2nd 'o=...', in line:" + line);
                    // This local shadows the field for the rest of the switch block; the duplicate
                    // test above still reads the field because it comes before the declaration.
                    Origin origin = new Origin();
                    origin.scan(value);
                    this.setOrigin(origin);
                    break;
                case 's':
                    if (sessionName != null)
                        throw new SDPException("Encounter the 2nd 's=...', in line:" + line);
                    this.setSessionName(value);
                    break;
                case 'i':
                    this.setSessionInfo(value);
                    break;
                case 'u':
                    this.setUrlDescription(value.trim());
                    break;
                case 'e':
                    this.setEMailAddress(value);
                    break;
                case 'p':
                    this.setPhoneNumber(value);
                    break;
                case 'c':
                    if (this.getConnectionInfo() != null)
                        throw new SDPException("Encounter the 2nd 'c=...', in line:" + line);
                    // Also a local that shadows the field; the media loop below reassigns this
                    // same local, not the session-level field.
                    ConnectionInfo connectionInfo = new ConnectionInfo();
                    connectionInfo.scan(value);
                    this.setConnectionInfo(connectionInfo);
                    break;
                case 'b':
                    Bandwidth bandwidth = new Bandwidth();
                    bandwidth.scan(value);
                    this.addBandwidth(bandwidth);
                    break;
                case 't':
                    // Reads ahead to collect the r= lines that follow this t= line; the first line
                    // that is not an r= line stays in line with lineRead set, so the main loop
                    // handles it next.
                    TimeDescription timeDescription = new TimeDescription();
                    timeDescription.scan(value);
                    while (true) {
                        try {
                            if ((line = reader.readLine()) != null
                                    && (line.length() == 0 || line.equals("\0"))
                                    )
                                line = reader.readLine();
                        } catch (IOException e) {
                            throw new SDPException("i/o exception:" + e);
                        }
                        // the line after the repeat times is handled by the main loop without reading again
                        if (line == null || line.length() == 0 || line.charAt(0) != 'r') {
                            lineRead = true;
                            break;
                        }
                        if (line.length() < 2 || line.charAt(1) != '=')
                            throw new SDPException("The 2nd character isn't '=', in line:" + line);
                        value = line.substring(2).trim();
                        RepeatTime repeatTime = new RepeatTime();
                        repeatTime.scan(value);
                        timeDescription.addRepeatTime(repeatTime);
                    }
                    // Added only after all its r= lines are attached, since addTimeDescription
                    // checks it as a whole.
                    this.addTimeDescription(timeDescription);
                    break;
                case 'z':
                    TimeZoneAdjustment timeZoneAdjust = new TimeZoneAdjustment();
                    timeZoneAdjust.scan(value);
                    this.setTimeZoneAdjustment(timeZoneAdjust);
                    break;
                case 'k':
                    EncryptionKey encryptionKey = new EncryptionKey();
                    encryptionKey.scan(value);
                    this.setEncryptionKey(encryptionKey);
                    break;
                case 'a':
                    Attribute attribute = new Attribute();
                    attribute.scan(value);
                    this.addAttribute(attribute);
                    break;
                // Each pass of this outer loop builds one media description from the m= value held
                // in value. The inner loop ends either on another m= line, leaving line and value
                // set to it for the next pass, or at end of input, which also ends this loop.
                // Session-level types such as v=, o=, s= or t= after the first m= hit the inner
                // default and throw.
                case 'm':
                    while (line != null && line.length() != 0 && !line.equals("\0")) {
                        MediaDescription mediaDesc = new MediaDescription();
                        MediaAnnouncement mediaAnnouncement = new MediaAnnouncement();
                        mediaAnnouncement.scan(value);
                        mediaDesc.setMediaAnnouncement(mediaAnnouncement);
                        // media field parameters: each line in lineS are optional value.

                        mediaLoop:
                        while (true) {
                            try {
                                if ((line = reader.readLine()) != null
                                        && (line.length() == 0 || line.equals("\0"))
                                        )
                                    line = reader.readLine();
                            } catch (IOException e) {
                                throw new SDPException("i/o exception:" + e);
                            }
                            if (line == null || line.length() == 0 || line.equals("\0"))
                                break;
                            if (line.length() < 2 || line.charAt(1) != '=')
                                throw new SDPException("The 2nd character isn't '=', in line:" + line);
                            value = line.substring(2).trim();
                            switch (line.charAt(0)) {
                                case 'i':
                                    mediaDesc.setMediaInfo(value);
                                    break;
                                case 'c':
                                    // A second c= within one media description is rejected; i= and
                                    // k= replace earlier values, while b= and a= accumulate.
                                    if (mediaDesc.getConnectionInfo() != null)
                                        throw new SDPException("Encounter the 2nd for the media description 'c=...', in line:" + line);
                                    // connectionInfo, bandwidth, encryptionKey and attribute in
                                    // this loop are the locals declared in earlier cases of the
                                    // same switch, reassigned here, not the SDP fields.
                                    connectionInfo = new ConnectionInfo();
                                    connectionInfo.scan(value);
                                    mediaDesc.setConnectionInfo(connectionInfo);
                                    break;
                                case 'b':
                                    bandwidth = new Bandwidth();
                                    bandwidth.scan(value);
                                    mediaDesc.addBandwidth(bandwidth);
                                    break;
                                case 'k':
                                    encryptionKey = new EncryptionKey();
                                    encryptionKey.scan(value);
                                    mediaDesc.setEncryptionKey(encryptionKey);
                                    break;
                                case 'a':
                                    attribute = new Attribute();
                                    attribute.scan(value);
                                    mediaDesc.addAttribute(attribute);
                                    break;
                                // value already holds this new m= line's contents, which the outer
                                // loop scans as the next announcement.
                                case 'm':
                                    // the next m= line starts a new media description
                                    break mediaLoop;
                                default:
                                    throw new SDPException("Meida description: illegal line type in line:" +
                                            line);
                            }
                        }

                        // addMediaDescription checks the block, so an invalid media description
                        // throws only after all its lines are read.
                        this.addMediaDescription(mediaDesc);
                    }
                    // Returns straight away instead of leaving the main loop, because the media
                    // section has consumed the rest of the input.
                    try {
                        reader.close();
                        return;
                    } catch (IOException e) {
                        throw new SDPException("close error: " + e);
                    }
                default:
                    // Any unknown type letter in the session section, such as "x=1", is rejected.
                    throw new SDPException("Session description: illegal line type, line:" + line);
            }
        }

        try {
            reader.close();
        } catch (IOException e) {
            throw new SDPException("closing error: " + e);
        }
    }

    /**
     * Lines are always written in a fixed order, whatever order the input used, and unset optional
     * fields are skipped. This method does not check anything, so called directly on an unset
     * description it prints "v=-1".
     */
    public void print(OutputStream outputStream) throws SDPException {
        PrintWriter printer = new PrintWriter(outputStream);
        printer.print("v=" + this.protocolVersion + CRLF);

        if (origin != null)
            printer.print("o=" + origin.toString() + CRLF);

        if (sessionName != null)
            printer.print("s=" + sessionName + CRLF);

        if (sessionInfo != null)
            printer.print("i=" + sessionInfo + CRLF);

        if (urlDescription != null)
            printer.print("u=" + urlDescription + CRLF);

        if (eMailAddress != null)
            printer.print("e=" + eMailAddress + CRLF);

        if (phoneNumber != null)
            printer.print("p=" + phoneNumber + CRLF);

        if (connectionInfo != null)
            printer.print("c=" + connectionInfo.toString() + CRLF);

        int number = getBandwidthNumber();
        for (int i = 0; i < number; i++)
            printer.print("b=" + getBandwidth(i).toString() + CRLF);

        number = this.getTimeDescriptionNumber();
        for (int i = 0; i < number; i++) {
            TimeDescription timeDesc = getTimeDescription(i);
            printer.print("t=" + timeDesc.toString() + CRLF);

            for (int j = 0, repeatNumber = timeDesc.getRepeatTimeNumber();
                 j < repeatNumber; j++)
                printer.print("r=" + timeDesc.getRepeatTime(j).toString() + CRLF);
        }

        if (timeZoneAdjustment != null)
            printer.print("z=" + timeZoneAdjustment.toString() + CRLF);

        if (encryptionKey != null)
            printer.print("k=" + encryptionKey.toString() + CRLF);

        number = getAttributesNumber();
        for (int i = 0; i < number; i++)
            printer.print("a=" + this.getAttribute(i).toString() + CRLF);


        number = getMediaDescriptionNumber();
        for (int i = 0; i < number; i++) {
            MediaDescription mediaDesc = getMediaDescription(i);
            // Within each media description the order is m=, i=, c=, b=, k=, a=, so a parsed media
            // block comes out in this order too.
            printer.print("m=" + mediaDesc.getMediaAnnouncement().toString() + CRLF);
            String mediaInfo = mediaDesc.getMediaInfo();
            if (mediaInfo != null)
                printer.print("i=" + mediaInfo + CRLF);
            ConnectionInfo connectionInfo = mediaDesc.getConnectionInfo();
            if (connectionInfo != null)
                printer.print("c=" + connectionInfo.toString() + CRLF);
            int mNumber = mediaDesc.getBandwidthNumber();
            for (int j = 0; j < mNumber; j++)
                printer.print("b=" + mediaDesc.getBandwidth(j).toString() + CRLF);
            EncryptionKey mEncryptionKey = mediaDesc.getEncryptionKey();
            if (mEncryptionKey != null)
                printer.print("k=" + mEncryptionKey.toString() + CRLF);
            mNumber = mediaDesc.getAttributesNumber();
            for (int j = 0; j < mNumber; j++)
                printer.print("a=" + mediaDesc.getAttribute(j).toString() + CRLF);
        }

        // Closing the PrintWriter flushes it and also closes the caller's stream, so
        // write(OutputStream) leaves the stream closed.
        printer.close();
    }

    /**
     * An invalid description yields the exception's text instead of throwing; the bytes are
     * decoded with the platform default charset.
     */
    public String toString() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            write(byteArrayOutputStream);
        } catch (SDPException e) {
            return e.toString();
        }
        return byteArrayOutputStream.toString();
    }

    /**
     * Unlike the optional getters, the getters for mandatory fields throw instead of returning an
     * unset value.
     */
    public int getProtocolVersion() throws SDPException {
        if (protocolVersion == -1)
            throw new SDPException("mandatory sdp field: protocolVersion isn't initialized");
        return protocolVersion;
    }

    /**
     * Zero and any positive value are accepted; only negatives are refused, which keeps -1
     * reserved for unset.
     */
    public void setProtocolVersion(int protocolVersion) throws SDPException {
        if (protocolVersion < 0)
            throw new SDPException("illegal protocolVersion value: negative");
        this.protocolVersion = protocolVersion;
    }

    public Origin getOrigin() throws SDPException {
        if (origin == null)
            throw new SDPException("mandatory sdp field: origin isn't initialized");
        return origin;
    }

    /**
     * The origin is checked before it is stored; passing null throws NullPointerException at the
     * check call.
     */
    public void setOrigin(Origin origin) throws SDPException {
        origin.check();
        this.origin = origin;
    }

    public String getSessionName() throws SDPException {
        if (sessionName == null)
            throw new SDPException("mandatory sdp field: sessionName isn't initialized");
        return sessionName;
    }

    /**
     * No check is made, so null is accepted here and makes getSessionName() throw afterwards.
     */
    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getSessionInfo() {
        return sessionInfo;
    }

    public void setSessionInfo(String sessionInfo) {
        this.sessionInfo = sessionInfo;
    }

    public void removeSessionInfo() {
        this.sessionInfo = null;
    }

    public String getUrlDescription() {
        return urlDescription;
    }

    public void setUrlDescription(String urlDescription) {
        this.urlDescription = urlDescription;
    }

    public void removeUrlDescription() {
        this.urlDescription = null;
    }

    public String getEMailAddress() {
        return eMailAddress;
    }

    public void setEMailAddress(String eMailAddress) {
        this.eMailAddress = eMailAddress;
    }

    public void removeEMailAddress() {
        this.eMailAddress = null;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void removePhoneNumber() {
        this.phoneNumber = null;
    }

    public ConnectionInfo getConnectionInfo() {
        return this.connectionInfo;
    }

    /**
     * Passing null throws NullPointerException at the check call; removeConnectionInfo() is the
     * way to unset it.
     */
    public void setConnectionInfo(ConnectionInfo connectionInfo) throws SDPException {
        connectionInfo.check();
        this.connectionInfo = connectionInfo;
    }

    public void removeConnectionInfo() {
        this.connectionInfo = null;
    }

    public int getBandwidthNumber() {
        return bandwidthList.size();
    }

    /**
     * An index outside 0 to getBandwidthNumber()-1 throws IndexOutOfBoundsException from the list.
     */
    public Bandwidth getBandwidth(int index) {
        return bandwidthList.get(index);
    }

    public void addBandwidth(Bandwidth bandwidth) throws SDPException {
        bandwidth.check();
        bandwidthList.add(bandwidth);
    }

    public void removeBandwidth(int i) {
        bandwidthList.remove(i);
    }

    public void removeAllBandwidth() {
        bandwidthList.clear();
    }

    public int getTimeDescriptionNumber() {
        return timeDescList.size();
    }

    public TimeDescription getTimeDescription(int index) {
        return timeDescList.get(index);
    }

    public void addTimeDescription(TimeDescription timeDescription) throws SDPException {
        timeDescription.check();
        timeDescList.add(timeDescription);
    }

    public void removeTimeDescription(int i) {
        timeDescList.remove(i);
    }

    public TimeZoneAdjustment getTimeZoneAdjustment() {
        return timeZoneAdjustment;
    }

    public void setTimeZoneAdjustment(TimeZoneAdjustment timeZoneAdjustment) throws SDPException {
        timeZoneAdjustment.check();
        this.timeZoneAdjustment = timeZoneAdjustment;
    }

    public void removeTimeZoneAdjustment() {
        this.timeZoneAdjustment = null;
    }

    public EncryptionKey getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(EncryptionKey encryptionKey) throws SDPException {
        encryptionKey.check();
        this.encryptionKey = encryptionKey;
    }

    public void removeEncryptionKey() {
        this.encryptionKey = null;
    }

    public int getAttributesNumber() {
        return attributesList.size();
    }

    public Attribute getAttribute(int index) {
        return attributesList.get(index);
    }

    public void addAttribute(Attribute attribute) throws SDPException {
        attribute.check();
        attributesList.add(attribute);
    }

    /**
     * Inserts at the given position and shifts later attributes right; the index must be between 0
     * and the current size.
     */
    public void addAttribute(int index, Attribute attribute) throws SDPException {
        attribute.check();
        attributesList.add(index, attribute);
    }

    public void removeAttribute(int index) {
        attributesList.remove(index);
    }

    /**
     * Removes every attribute whose name matches, ignoring case; removing through the iterator
     * avoids ConcurrentModificationException while looping.
     */
    public void removeAttribute(String name) {
        for (Iterator<Attribute> iter = attributesList.iterator(); iter.hasNext(); )
            if (iter.next().getName().equalsIgnoreCase(name))
                iter.remove();
    }

    public void removeAllAttributes() {
        attributesList.clear();
    }

    /**
     * Return the index of the given name. -1 means not found
     */
    public int findAttribute(String name) throws SDPException {
        for (int i = 0, S = attributesList.size(); i < S; i++)
            if (attributesList.get(i).getName().equalsIgnoreCase(name))
                return i;
        return -1;
    }

    public void addAttribute(String name, String value) throws SDPException {
        addAttribute(new Attribute(name, value));
    }

    /**
     * Set an attribute of the given name. If it already exists then remove the old
     * one first.
     */
    public void setAttribute(String name, String value) throws SDPException {
        int index = findAttribute(name);
        if (index != -1)
            removeAttribute(index);
        addAttribute(name, value);
    }

    public int getMediaDescriptionNumber() {
        return mediaDescList.size();
    }

    public MediaDescription getMediaDescription(int index) {
        return mediaDescList.get(index);
    }

    /**
     * The media description is checked as a whole before it is added.
     */
    public void addMediaDescription(MediaDescription mediaDescription) throws SDPException {
        mediaDescription.check();
        mediaDescList.add(mediaDescription);
    }

    public void removeMediaDescription(int i) {
        mediaDescList.remove(i);
    }

    /**
     * return the index of the first appeared given media type; -1 means not found.
     */
    public int findMediaDescription(String mediaType) throws SDPException {
        for (int i = 0, S = mediaDescList.size(); i < S; i++)
            if (mediaType.equalsIgnoreCase(mediaDescList.get(i).getMediaAnnouncement().getMediaType()))
                return i;
        return -1;
    }
}
