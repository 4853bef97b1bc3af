/*
 * Represents a SIP request or response as a map of headers plus an optional body, and converts it
 * to and from bytes. Headers are stored under a normalized name, either as one SipHeader or as a
 * list kept in the order they appear on the wire. Typed getters parse raw headers lazily and store
 * the parsed object back into the same map. Every mutator first calls change(), which rejects
 * edits on a locked message and marks the cached output stale, so the next writeTo,
 * getMessageAsBytes or toString rebuilds it through regenerate(). Parsing runs the start-line
 * reader, then readNextHeader until the blank line, then parseBody; parse() finally locks and
 * validates the message.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.util.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Implementing Cloneable is what lets super.clone() in clone() and shallowClone() succeed instead
 * of throwing CloneNotSupportedException.
 */
public abstract class SipMessage implements Cloneable {

    public static final String SIP_VERSION = "2.0";

    /**
     * Written after the start line, after every header line, and once more as the blank line that
     * ends the header section.
     */
    private static final byte[] CRLF = {0x0d, 0x0a};
    /**
     * Written by writeHeader between each header name and its body.
     */
    private static final byte[] COLON = {0x3a, 0x20};

    /**
     * States of the readNextHeader state machine; each one records what the reader has just seen
     * relative to the current header line.
     */
    private static final int BEFORE_HEADER = 0;
    private static final int IN_HEADER = 1;
    private static final int CR_AFTER_HEADER = 2;
    /**
     * A line ending has been seen, and the next byte decides whether the header continues (space
     * or tab) or a new line begins.
     */
    private static final int CRLF_AFTER_HEADER = 3;
    /**
     * A CR at the very start of a line; it must be followed by LF or EOF, which ends the header
     * section.
     */
    private static final int CR_BEFORE_HEADER = 4;

    /**
     * Global default copied into each new message's compactForm by the instance initializer;
     * changing it later does not affect messages already built.
     */
    private static boolean defaultCompactForm = false;

    /**
     * Set by change() and cleared by regenerateIfNeed() after a successful rebuild; while true,
     * the next output call rebuilds resultBuffer.
     */
    private boolean changed;

    /**
     * Keyed by normalized header name. A value is absent, a single SipHeader, or an ArrayList of
     * SipHeaders in wire order, where index 0 is the topmost. While a request is being parsed, the
     * key "<url>" temporarily holds the request URI as a String until parseBody removes it.
     */
    Map headersMap = new HashMap();

    /**
     * Read by isRequest() and isResponse(); nothing in this class assigns it.
     */
    boolean isRequest;

    /**
     * Only change() checks this flag; lazy parsing in getParsedHeaderNorm and body reading in
     * parseBody write to the message without consulting it.
     */
    boolean locked;

    /**
     * Raw body bytes; null means no body, which hasBody() treats differently from an empty array.
     */
    byte[] body;

    private boolean compactForm;

    {
        // Runs before any constructor body, so each message starts with the value
        // defaultCompactForm holds at the moment it is constructed.
        this.compactForm = defaultCompactForm;
    }

    /**
     * Cached serialized message. It is null until the first regenerate(), and clones reset it to
     * null so each clone builds its own.
     */
    ByteBuffer resultBuffer;

    /**
     * @return true if this is a request
     */
    public boolean isRequest() {
        return isRequest;
    }

    /**
     * @return return true if this is a response
     */
    public boolean isResponse() {
        return !isRequest;
    }

    /**
     * @throws SipException locked message
     */
    void change() throws SipException {
        // Every public mutator calls this first. A locked message therefore throws before any
        // field changes, and an unlocked one is marked for regeneration even when the edit turns
        // out to change nothing.
        if (locked) {
            throw new SipException("Message is locked (cannot be changed)");
        }
        changed = true;
    }

    /**
     * Common message may be modified. To prevent this, you can "lock" any message. Any modification will throw
     * SipException.
     */
    public final void lock() {
        locked = true;
    }

    /**
     * @return previous locked state
     */
    public final boolean unlock() {
        // Returning the old state lets a caller restore it afterwards, for example boolean was =
        // m.unlock(); then edit; then if (was) m.lock().
        boolean old = locked;
        locked = false;
        return old;
    }

    /**
     * @return true if this message is locked
     */
    public final boolean isLocked() {
        return locked;
    }

    /**
     * Clear internal result buffer.
     */
    private void clearResultBuffer() {
        // regenerateIfNeed() rebuilds whenever the buffer is null, so clearing it forces the next
        // output call to serialize afresh.
        resultBuffer = null;
    }

    public static boolean isDefaultCompactForm() {
        return defaultCompactForm;
    }

    public static void setDefaultCompactForm(boolean defaultCompactForm) {
        // Static, so it applies to every message constructed after the call, of any subclass.
        SipMessage.defaultCompactForm = defaultCompactForm;
    }

    public boolean isCompactForm() {
        return compactForm;
    }


    /**
     * @param compactForm
     * @throws SipException locked message
     */
    public void setCompactForm(boolean compactForm) throws SipException {
        // Routed through change() because the compact flag alters the serialized header names, so
        // the cached buffer must be rebuilt.
        change();
        this.compactForm = compactForm;
    }

    /**
     * @return headers map (*INTERNAL DATA*, DO NOT TOUCH)
     */
    public final Map getHeadersMap() {
        // Returns the live map, not a copy; its values may be a SipHeader, an ArrayList, or during
        // parsing the request URI String.
        return headersMap;
    }

    /**
     * Return message body as bytes (*INTERNAL DATA*, DO NOT TOUCH)
     *
     * @return
     */
    public final byte[] getBodyAsBytes() {
        // The returned array is the one the message holds, so writing into it alters the body
        // without updating Content-Length or marking the message changed.
        return body;
    }

    /**
     * Return message body as string.
     *
     * @return
     */
    public final String getBodyAsString() {
        // Decodes with the platform default charset, the same one setBody(String) uses to encode.
        return body != null ? new String(body) : null;
    }

    /**
     * @return true if this message has body.
     */
    public final boolean hasBody() {
        // An empty array also counts as a body; only null means none.
        return body != null;
    }

    /**
     * Remove message body.
     *
     * @throws SipException locked message
     */
    public final void removeBody() throws SipException {
        // Only the body is cleared; any Content-Length header stays as it was.
        change();

        body = null;
    }

    /**
     * This is equivalent to call setBody(body.getBytes()).
     *
     * @param body
     * @throws SipException locked message
     */
    public final void setBody(String body) throws SipException {
        // Encodes with the platform default charset; a null string throws NullPointerException
        // from getBytes().
        setBody(body.getBytes());
    }

    /**
     * Set message body and Content-Length. Does not set ContentType.
     *
     * @param body
     * @throws SipException locked message
     */
    public final void setBody(byte[] body) throws SipException {
        // change() runs first, so a locked message keeps its old body; Content-Length then becomes
        // body.length, for example 5 for a five-byte array.
        change();

        this.body = body;
        setContentLength(body.length);
    }

    /**
     * This is equivalent to call setBody(body.getBytes(), contentType).
     *
     * @param body
     * @throws SipException locked message
     */
    public final void setBody(String body, String contentType) throws SipException {
        setBody(body.getBytes(), contentType);
    }

    public final void setBody(byte[] body, String contentType) throws SipException {
        // The body and Content-Length are set before Content-Type, so if building the ContentType
        // throws, the new body is already in place.
        setBody(body);

        setContentType(new ContentType(contentType));
    }

    /**
     * Get header by name. DO NOT TOUCH RESULT HEADERS!!!
     *
     * @param name
     * @param last   if two or more header has this name, then if last==true, then get
     *               the topmost header, otherwise get the bottom one.
     * @return SipHeader or null if this header absents
     */
    public final SipHeader getHeader(String name, boolean last) {
        // Normalizing the name first makes different spellings of one header reach the same map
        // key; the object returned is whatever is stored, raw or already parsed.
        return getHeaderNorm(SipHeader.getNormalizedName(name), last);
    }

    private SipHeader getHeaderNorm(String name, boolean last) {
        // With last == true, index 0 is returned, which is the topmost header in wire order;
        // otherwise the bottom one. For a stored list [A, B, C] that is A or C.
        Object h = headersMap.get(name);

        // A single stored header is returned whatever last says, and an absent name yields null
        // through the cast.
        if (h == null || h instanceof SipHeader) {
            return (SipHeader) h;
        }
        List h1 = (List) h;
        return (SipHeader) h1.get(last ? 0 : h1.size() - 1);
    }

    /**
     * Get header list by name. If there are no one headers then zero length array will be returned.
     * DO NOT TOUCH RESULT HEADERS!!!
     *
     * @param name
     * @return headers with this name
     */
    public final SipHeader[] getHeaders(String name) {
        return getHeadersNorm(SipHeader.getNormalizedName(name));
    }

    private SipHeader[] getHeadersNorm(String name) {
        SipHeader[] result;
        // Always builds a new array, so callers may reorder or clear it, though the header objects
        // inside are shared with the map.
        Object h = headersMap.get(name);

        if (h == null) {
            result = new SipHeader[0];
        } else if (h instanceof SipHeader) {
            result = new SipHeader[]{(SipHeader) h};
        } else {
            List h1 = (List) h;
            result = new SipHeader[h1.size()];
            // toArray fills the preallocated array because it has exactly size() slots.
            h1.toArray(result);
        }
        return result;
    }

    /**
     * Check is header exists.
     *
     * @param name
     * @return true if message has this header
     */
    public final boolean hasHeader(String name) {
        return hasHeaderNorm(SipHeader.getNormalizedName(name));
    }

    private boolean hasHeaderNorm(String name) {
        // True as soon as the key exists, whether it maps to one header or to a list.
        return headersMap.containsKey(name);
    }

    /**
     * Add header in the begin or in the end. If header absents, then it wll be added.
     *
     * @param header
     * @param first
     * @throws SipException locked message
     */
    public final void addHeader(SipHeader header, boolean first) throws SipException {
        // Keeps the map invariant: the first header is stored bare, a second one turns the entry
        // into a two-element list, and later ones extend that list at the front or the back.
        change();

        final String name = header.getNormalizedName();

        Object h = headersMap.get(name);
        if (h == null) {
            headersMap.put(name, header);
            return;
        }

        // now, h is SipHeader or List

        if (h instanceof SipHeader) {
            // Promotes the single stored header to a list; with first == true the new header goes
            // ahead of the old one, so existing A plus B gives [B, A].
            List h1 = new ArrayList();
            if (first) {
                h1.add(header);
                h1.add(h);
            } else {
                h1.add(h);
                h1.add(header);
            }
            headersMap.put(name, h1);
            return;
        }

        // now, h is List

        if (first) {
            ((List) h).add(0, header);
        } else {
            ((List) h).add(header);
        }
    }

    /**
     * Add header in the begin or in the end. If header absents, then it wll be added.
     *
     * @param headers
     * @param first   if true then headers will be added in the begin of list
     * @throws SipException if headers has different names or message is locked
     */
    public final void addHeaders(List headers, boolean first) throws SipException {
        // change() runs before the empty check, so even an empty list throws on a locked message
        // and otherwise marks it changed.
        change();
        if (headers.size() == 0) {
            return;
        }

        // All names are compared with the first one before anything is stored, so a mismatch
        // leaves the map untouched.
        final String name = ((SipHeader) headers.get(0)).getNormalizedName();
        for (int i = 1, n = headers.size(); i < n; i++) {
            String n2 = ((SipHeader) headers.get(i)).getNormalizedName();
            if (!name.equals(n2)) {
                throw new SipException("addHeaders: different header names:" + name + " and " + n2);
            }
        }

        Object h = headersMap.get(name);
        if (h == null) {
            // A single header is stored bare rather than as a one-element list, as addHeader does.
            if (headers.size() == 1) {
                headersMap.put(name, headers.get(0));
            } else {
                // The headers are copied into a fresh ArrayList, so the caller's list object is
                // not stored in the map.
                List h1 = new ArrayList();
                h1.addAll(headers);
                headersMap.put(name, h1);
            }
            return;
        }

        // now h is SipHeader or List

        if (h instanceof SipHeader) {
            // Example with existing A and new headers [B, C]: first == true gives [B, C, A], first
            // == false gives [A, B, C].
            List h1 = new ArrayList();
            if (!first) {
                h1.add(h);      //push old header to the top of the list
            }
            h1.addAll(headers);
            if (first) {
                h1.add(h);      //push old header to the end  of the list
            }
            headersMap.put(name, h1);
            return;
        }

        // now h is list

        if (first) {
            ((List) h).addAll(0, headers);
        } else {
            ((List) h).addAll(headers);
        }
    }

    /**
     * Add header in the begin or in the end. If header absents, then it wll be added.
     *
     * @param headers
     * @param first   if true then headers will be added in the begin of list
     * @throws SipException if headers has different names or message is locked
     */
    public final void addHeaders(SipHeader[] headers, boolean first) throws SipException {
        // Produces the same map contents as the List overload, working element by element over the
        // array.
        change();
        if (headers.length == 0) {
            return;
        }
        final String name = headers[0].getNormalizedName();
        for (int i = 1; i < headers.length; i++) {
            if (!name.equals(headers[i].getNormalizedName())) {
                throw new SipException("addHeaders with different headers: " + name + " and "
                        + headers[i].getNormalizedName());
            }
        }
        Object h = headersMap.get(name);
        if (h == null) {
            if (headers.length == 1) {
                headersMap.put(name, headers[0]);
            } else {
                List h1 = new ArrayList();
                for (int i = 0; i < headers.length; i++) {
                    h1.add(headers[i]);
                }
                headersMap.put(name, h1);
            }
            return;
        }

        // now h is SipHeader or List

        if (h instanceof SipHeader) {
            List h1 = new ArrayList();
            if (!first) {
                h1.add(h);      //push old header to the top of the list
            }
            for (int i = 0; i < headers.length; i++) {
                h1.add(headers[i]);
            }
            if (first) {
                h1.add(h);      //push old header to the end  of the list
            }
            headersMap.put(name, h1);
            return;
        }

        // now h is list

        List h1 = (List) h;

        // Inserting each header at index i keeps the given order at the front, so [X, Y] added to
        // [A, B] gives [X, Y, A, B].
        if (first) {
            for (int i = 0; i < headers.length; i++) {
                h1.add(i, headers[i]);
            }
        } else {
            for (int i = 0; i < headers.length; i++) {
                h1.add(headers[i]);
            }
        }
    }


    /**
     * REPLACE ALL HEADER OF GIVEN TYPE WITH GIVEN HEADER.
     * xxx revisy messages and depended code
     *
     * @param header
     * @throws SipException if message is locked.
     */
    public final void setHeader(SipHeader header) throws SipException {
        // Replaces whatever was stored under the header's normalized name, single header or list,
        // with this one header.
        change();
        headersMap.put(header.getNormalizedName(), header);
    }

    /**
     * REPLACE ALL HEADER OF GIVEN TYPE WITH GIVEN HEADERS (IF HEADERS LENGTH = 0 NOTHING IS CHANGED)
     *
     * @param headers
     * @throws SipException if message is locked.
     */
    public final void setHeaders(SipHeader[] headers) throws SipException {
        // change() marks the message even for an empty array, though nothing is stored; unlike
        // setHeadersNorm, an empty array leaves existing headers in place.
        change();
        if (headers.length == 0) {
            return;
        }
        if (headers.length == 1) {
            // The map key comes from the first header only; names of later headers are not
            // compared with it.
            headersMap.put(headers[0].getNormalizedName(), headers[0]);
        } else {
            List list = new ArrayList();
            for (int i = 0; i < headers.length; list.add(headers[i++])) { }
            headersMap.put(headers[0].getNormalizedName(), list);
        }
    }


    /**
     * Backs the typed setters. The key is the given normname, an empty array removes the header
     * entirely, one element is stored bare, and more become a list in array order.
     */
    private void setHeadersNorm(SipHeader[] headers, String normname) throws SipException {
        change();
        if (headers.length == 0) {
            headersMap.remove(normname);
        } else if (headers.length == 1) {
            headersMap.put(normname, headers[0]);
        } else {
            List list = new ArrayList();
            // The loop body is empty; list.add(headers[i++]) in the update clause copies each
            // element in turn.
            for (int i = 0; i < headers.length; list.add(headers[i++])) { }
            headersMap.put(normname, list);
        }
    }

    /**
     * Remove headers with given name
     *
     * @param name
     */
    public final void removeHeaders(String name) throws SipException {
        removeHeadersNorm(SipHeader.getNormalizedName(name));
    }

    /**
     * Drops every header under the name at once; an absent name changes nothing in the map, but
     * change() still marks the message.
     */
    private void removeHeadersNorm(String name) throws SipException {
        change();
        headersMap.remove(name);
    }

    /**
     * Remove header. If several headers with same name present, then will be removed
     * the topmost (if last==true) or the bottom (if last==false) header
     *
     * @param name
     * @param last
     * @throws SipException locked message
     */
    public final void removeHeader(String name, boolean last) throws SipException {
        removeHeaderNorm(SipHeader.getNormalizedName(name), last);
    }

    /**
     * The stored value is first passed through SipHeader.convert and written back if a different
     * object comes out, so the entry has the same form the parsed getters use before one header is
     * dropped.
     */
    private void removeHeaderNorm(String name, boolean last) throws SipException {
        change();

        Object h = headersMap.get(name);

        final Object h2 = SipHeader.convert(name, h);
        if (h != h2) {
            headersMap.put(name, h2);
        }

        if (h2 == null) {
            return;
        }

        // now h2 is SipHeader or List

        if (h2 instanceof SipHeader) {
            // A single header leaves the map entirely rather than becoming an empty list.
            headersMap.remove(name);
            return;
        }
        // now h2 is List

        List h1 = (List) h2;

        // A one-element list is also removed whole, so no empty list is left under the key.
        if (h1.size() <= 1) {
            headersMap.remove(name);
            return;
        }

        // now h1.size() >= 2

        h1.remove(last ? 0 : h1.size() - 1);

    }


    /**
     * Get parsed header from headers map
     * If header is absent, then return null.
     * DO NOT TOUCH RESULT HEADERS!!!!
     *
     * @param name
     * @param last see getHeader()
     * @return
     * @throws SipException if header have incorrect syntax
     */
    public final SipHeader getParsedHeader(String name, boolean last) throws SipException {
        // getNormalizedNameOrNull returns null for names it does not recognize; those are looked
        // up by the lower-cased name and returned unparsed.
        String normName = SipHeader.getNormalizedNameOrNull(name);
        if (normName == null) {         //unknown (non Sip) header
            return getHeaderNorm(name.toLowerCase(), last);  // todo check name and normalize
        }
        // Recognized names go through getParsedHeaderNorm, which may store a converted object back
        // into the map.
        return (SipHeader) getParsedHeaderNorm(normName, last);
    }

    /**
     * A converted object replaces the stored entry without calling change(). This therefore works
     * on locked messages, does not invalidate resultBuffer, and later calls reuse the converted
     * value.
     */
    private Object getParsedHeaderNorm(String name, boolean last) throws SipException {

        Object h = headersMap.get(name);
        if (h == null) {
            return null;
        }
        Object h2 = SipHeader.convert(name, h);
        if (h2 != h) {
            headersMap.put(name, h2);
        }

        // Lists here are ArrayLists because every list this class stores is created as one; index
        // selection follows the same rule as getHeaderNorm.
        if (h2 instanceof ArrayList) {
            List h2list = (List) h2;
            return h2list.get(last ? 0 : h2list.size() - 1);
        }
        return h2;
    }


    /**
     * Get parsed header list from headers map
     * If headers list is empty, then result is zero length array.
     * DO NOT TOUCH RESULT HEADERS!!!!
     *
     * @param name
     * @return
     * @throws SipException if header have incorrect syntax
     */
    public final SipHeader[] getParsedHeaders(String name) throws SipException {
        String normName = SipHeader.getNormalizedNameOrNull(name);
        if (normName == null) {         //unknown (non Sip) header
            return getHeadersNorm(name.toLowerCase()); // todo check name and normalize
        }
        // getEmptyArray supplies a zero-length array of the typed header class; null means the
        // name has no typed form, so the raw headers are returned instead.
        SipHeader[] empty = SipHeader.getEmptyArray(normName);
        if (empty == null) {
            return getHeadersNorm(normName);
        }
        return getParsedHeadersNorm(normName, empty);
    }

    /**
     * The empty array is both the result for an absent header and a type token. Its component type
     * sizes a new array of that class, for example Via for an empty Via[], so the caller's cast to
     * Via[] succeeds.
     */
    private SipHeader[] getParsedHeadersNorm(String name, SipHeader[] empty) throws SipException {

        Object h = headersMap.get(name);
        if (h == null) {
            return empty;
        }

        Object h2 = SipHeader.convert(name, h);
        if (h2 != h) {
            headersMap.put(name, h2);
        }

        if (h2 instanceof ArrayList) {
            List h2list = (List) h2;
            return (SipHeader[]) h2list.toArray((Object[]) Array.newInstance(empty.getClass().getComponentType(), h2list.size()));
        } else {
            // Even a single header comes back as a one-element array of the typed class.
            Object[] result1 = (Object[]) Array.newInstance(empty.getClass().getComponentType(), 1);
            result1[0] = h2;
            return (SipHeader[]) result1;
        }
    }

    /**
     * Replace all simple headers with parsed header objects.
     *
     * @throws SipException if message has headers whith incorrect syntax.
     */
    public final void deepParsing() throws SipException {
        // Replacing the value of an existing key is not a structural change to a HashMap, so the
        // puts inside getParsedHeaderNorm do not break this iteration. The first SipException
        // stops the loop, leaving the earlier headers already converted.
        Set keys = headersMap.keySet();
        for (Iterator i = keys.iterator(); i.hasNext();) {
            Object key = i.next();
            getParsedHeaderNorm((String) key, true);
        }
    }

    public final void setAcceptEncoding(AcceptEncoding[] encodings) throws SipException {
        // An empty array removes Accept-Encoding entirely, as with every setter built on
        // setHeadersNorm.
        setHeadersNorm(encodings, "Accept-Encoding");
    }

    public final AcceptEncoding getAcceptEncoding(boolean last) throws SipException {
        // last == true returns the topmost Accept-Encoding in wire order, and false returns the
        // bottom one.
        return (AcceptEncoding) getParsedHeaderNorm("Accept-Encoding", last);
    }

    public final AcceptEncoding[] getAcceptEncodings() throws SipException {
        // When the header is absent, SipHeader.emptyAcceptEncoding itself is returned.
        return (AcceptEncoding[]) getParsedHeadersNorm("Accept-Encoding", SipHeader.emptyAcceptEncoding);
    }

    public final boolean hasAcceptEncoding() {
        return hasHeaderNorm("Accept-Encoding");
    }

    public final void removeAcceptEncodings() throws SipException {
        removeHeadersNorm("Accept-Encoding");
    }

    public final void setAcceptLanguage(AcceptLanguage[] languages) throws SipException {
        setHeadersNorm(languages, "Accept-Language");
    }

    public final AcceptLanguage getAcceptLanguage(boolean last) throws SipException {
        return (AcceptLanguage) getParsedHeaderNorm("Accept-Language", last);
    }

    public final AcceptLanguage[] getAcceptLanguages() throws SipException {
        return (AcceptLanguage[]) getParsedHeadersNorm("Accept-Language", SipHeader.emptyAcceptLanguage);
    }

    public final boolean hasAcceptLanguage() {
        return hasHeaderNorm("Accept-Language");
    }

    public final void removeAcceptLanguage() throws SipException {
        removeHeadersNorm("Accept-Language");
    }

    public final void setPPreferredIdentity(PPreferredIdentity[] identities) throws SipException {
        setHeadersNorm(identities, "P-Preferred-Identity");
    }

    public final PPreferredIdentity getPPreferredIdentity(boolean last) throws SipException {
        return (PPreferredIdentity) getParsedHeaderNorm("P-Preferred-Identity", last);
    }

    public final PPreferredIdentity[] getPPreferredIdentities() throws SipException {
        return (PPreferredIdentity[]) getParsedHeadersNorm("P-Preferred-Identity", SipHeader.emptyPPreferredIdentity);
    }

    public final boolean hasPPreferredIdentity() {
        return hasHeaderNorm("P-Preferred-Identity");
    }

    public final void removePPreferredIdentity() throws SipException {
        removeHeadersNorm("P-Preferred-Identity");
    }

    public final void setPAssertedIdentity(PAssertedIdentity[] identities) throws SipException {
        setHeadersNorm(identities, "P-Asserted-Identity");
    }

    public final PAssertedIdentity getPAssertedIdentity(boolean last) throws SipException {
        return (PAssertedIdentity) getParsedHeaderNorm("P-Asserted-Identity", last);
    }

    public final PAssertedIdentity[] getPAssertedIdentities() throws SipException {
        return (PAssertedIdentity[]) getParsedHeadersNorm("P-Asserted-Identity",
                SipHeader.emptyPAssertedIdentity);
    }

    public final boolean hasPAssertedIdentity() {
        return hasHeaderNorm("P-Asserted-Identity");
    }

    public final void removePAssertedIdentity() throws SipException {
        removeHeadersNorm("P-Asserted-Identity");
    }

    /**
     * Single-valued: setHeader replaces any Privacy headers already present with this one.
     */
    public final void setPrivacy(Privacy privacy) throws SipException {
        setHeader(privacy);
    }

    public final Privacy getPrivacy() throws SipException {
        // Always takes the topmost Privacy header.
        return (Privacy) getParsedHeaderNorm("Privacy", true);
    }

    public final boolean hasPrivacy() {
        return hasHeaderNorm("Privacy");
    }

    public final void removePrivacy() throws SipException {
        removeHeadersNorm("Privacy");
    }

    public final void setAllow(Allow[] allow) throws SipException {
        setHeadersNorm(allow, "Allow");
    }

    public final Allow getAllow(boolean last) throws SipException {
        return (Allow) getParsedHeaderNorm("Allow", last);
    }

    public final Allow[] getAllows() throws SipException {
        return (Allow[]) getParsedHeadersNorm("Allow", SipHeader.emptyAllow);
    }

    public final boolean hasAllow() {
        return hasHeaderNorm("Allow");
    }

    public final void removeAllow() throws SipException {
        removeHeadersNorm("Allow");
    }

    public final void setAllowEvents(AllowEvents[] allowed) throws SipException {
        setHeadersNorm(allowed, "Allow-Events");
    }

    public final AllowEvents getAllowEvents(boolean last) throws SipException {
        return (AllowEvents) getParsedHeaderNorm("Allow-Events", last);
    }

    public final AllowEvents[] getAllowEvents() throws SipException {
        return (AllowEvents[]) getParsedHeadersNorm("Allow-Events", SipHeader.emptyAllowEvents);
    }

    public final boolean hasAllowEvents() {
        return hasHeaderNorm("Allow-Events");
    }

    public final void removeAllowEvents() throws SipException {
        removeHeadersNorm("Allow-Events");
    }

    public final void setAlertInfo(AlertInfo[] info) throws SipException {
        setHeadersNorm(info, "Alert-Info");
    }

    public final AlertInfo getAlertInfo(boolean last) throws SipException {
        return (AlertInfo) getParsedHeaderNorm("Alert-Info", last);
    }

    public final AlertInfo[] getAlertInfos() throws SipException {
        return (AlertInfo[]) getParsedHeadersNorm("Alert-Info", SipHeader.emptyAlertInfo);
    }

    public final boolean hasAlertInfo() {
        return hasHeaderNorm("Alert-Info");
    }

    public final void removeAlertInfo() throws SipException {
        removeHeadersNorm("Alert-Info");
    }

    public final void setErrorInfo(ErrorInfo[] info) throws SipException {
        setHeadersNorm(info, "Error-Info");
    }

    public final ErrorInfo getErrorInfo(boolean last) throws SipException {
        return (ErrorInfo) getParsedHeaderNorm("Error-Info", last);
    }

    public final ErrorInfo[] getErrorInfos() throws SipException {
        return (ErrorInfo[]) getParsedHeadersNorm("Error-Info", SipHeader.emptyErrorInfo);
    }

    public final boolean hasErrorInfo() {
        return hasHeaderNorm("Error-Info");
    }

    public final void removeErrorInfo() throws SipException {
        removeHeadersNorm("Error-Info");
    }


    public final void setCallInfo(CallInfo[] callInfo) throws SipException {
        setHeadersNorm(callInfo, "Call-Info");
    }

    public final CallInfo getCallInfo(boolean last) throws SipException {
        return (CallInfo) getParsedHeaderNorm("Call-Info", last);
    }

    public final CallInfo[] getCallInfos() throws SipException {
        return (CallInfo[]) getParsedHeadersNorm("Call-Info", SipHeader.emptyCallInfo);
    }

    public final boolean hasCallInfo() {
        return hasHeaderNorm("Call-Info");
    }


    public final void removeCallInfo() throws SipException {
        removeHeadersNorm("Call-Info");
    }

    public final void setContentEncoding(ContentEncoding[] encodings) throws SipException {
        setHeadersNorm(encodings, "Content-Encoding");
    }

    public final ContentEncoding getContentEncoding(boolean last) throws SipException {
        return (ContentEncoding) getParsedHeaderNorm("Content-Encoding", last);
    }

    public final ContentEncoding[] getContentEncodings() throws SipException {
        return (ContentEncoding[]) getParsedHeadersNorm("Content-Encoding", SipHeader
                .emptyContentEncoding);
    }

    public final boolean hasContentEncoding() {
        return hasHeaderNorm("Content-Encoding");
    }

    public final void removeContentEncoding() throws SipException {
        removeHeadersNorm("Content-Encoding");
    }

    public final void setContentLanguage(ContentLanguage[] languages) throws SipException {
        setHeadersNorm(languages, "Content-Language");
    }

    public final ContentLanguage getContentLanguage(boolean last) throws SipException {
        return (ContentLanguage) getParsedHeaderNorm("Content-Language", last);
    }

    public final ContentLanguage[] getContentLanguages() throws SipException {
        return (ContentLanguage[]) getParsedHeadersNorm("Content-Language", SipHeader
                .emptyContentLanguage);
    }

    public final boolean hasContentLanguage() {
        return hasHeaderNorm("Content-Language");
    }

    public final void removeContentLanguage() throws SipException {
        removeHeadersNorm("Content-Language");
    }

    public final void setInReplyTo(InReplyTo[] replay) throws SipException {
        setHeadersNorm(replay, "In-Reply-To");
    }

    public final InReplyTo getInReplyTo(boolean last) throws SipException {
        return (InReplyTo) getParsedHeaderNorm("In-Reply-To", last);
    }

    public final InReplyTo[] getInReplyTos() throws SipException {
        return (InReplyTo[]) getParsedHeadersNorm("In-Reply-To", SipHeader.emptyInReplyTo);
    }

    public final boolean hasInReplyTo() {
        return hasHeaderNorm("In-Reply-To");
    }

    public final void removeInReplyTo() throws SipException {
        removeHeadersNorm("In-Reply-To");
    }

    public final void setTimeStamp(TimeStamp timeStamp) throws SipException {
        setHeader(timeStamp);
    }

    public final TimeStamp getTimeStamp() throws SipException {
        // Looks up the normalized key "Timestamp", which is spelled differently from the method
        // name.
        return (TimeStamp) getParsedHeaderNorm("Timestamp", true);
    }

    public final boolean hasTimeStamp() {
        return hasHeaderNorm("Timestamp");
    }


    public final void removeTimeStamp() throws SipException {
        removeHeadersNorm("Timestamp");
    }

    public final void setRetryAfter(RetryAfter retryAfter) throws SipException {
        setHeader(retryAfter);
    }

    public final RetryAfter getRetryAfter() throws SipException {
        return (RetryAfter) getParsedHeaderNorm("Retry-After", true);
    }

    public final boolean hasRetryAfter() {
        return hasHeaderNorm("Retry-After");
    }


    public final void removeRetryAfter() throws SipException {
        removeHeadersNorm("Retry-After");
    }

    public final void setWarning(Warning warning) throws SipException {
        // Replaces all Warning headers with just this one; setWarnings is the way to store
        // several.
        setHeader(warning);
    }

    public final void setWarnings(Warning[] warnings) throws SipException {
        setHeadersNorm(warnings, "Warning");
    }

    public final Warning getWarning(boolean last) throws SipException {
        return (Warning) getParsedHeaderNorm("Warning", last);
    }

    public final Warning[] getWarnings() throws SipException {
        return (Warning[]) getParsedHeadersNorm("Warning", SipHeader.emptyWarning);
    }

    public final boolean hasWarning() {
        return hasHeaderNorm("Warning");
    }


    public final void removeWarnings() throws SipException {
        removeHeadersNorm("Warning");
    }

    public final void setSubject(String subject) throws SipException {
        // Stored as a plain SipHeader carrying the string as its body, so no typed parsing
        // applies.
        setHeader(new SipHeader("Subject", subject));
    }

    public final boolean hasSubject() {
        return hasHeaderNorm("Subject");
    }

    public final String getSubject() {
        // Uses the raw lookup and returns the body of the topmost Subject header, or null when
        // there is none.
        SipHeader h = getHeaderNorm("Subject", true);
        if (h == null) {
            return null;
        }
        return h.getBody();
    }


    public final void removeSubject() throws SipException {
        removeHeadersNorm("Subject");
    }

    public final void setOrganization(String organization) throws SipException {
        setHeader(new SipHeader("Organization", organization));
    }

    public final boolean hasOrganization() {
        return hasHeaderNorm("Organization");
    }

    public final String getOrganization() {
        SipHeader h = getHeaderNorm("Organization", true);
        if (h == null) {
            return null;
        }
        return h.getBody();
    }

    public final void removeOrganization() throws SipException {
        removeHeadersNorm("Organization");
    }

    public final void setUserAgent(String userAgent) throws SipException {
        setHeader(new SipHeader("User-Agent", userAgent));
    }

    public final boolean hasUserAgent() {
        return hasHeaderNorm("User-Agent");
    }

    public final String getUserAgent() {
        SipHeader h = getHeaderNorm("User-Agent", true);
        if (h == null) {
            return null;
        }
        return h.getBody();
    }


    public final void removeUserAgent() throws SipException {
        removeHeadersNorm("User-Agent");
    }

    public final void setServer(String server) throws SipException {
        setHeader(new SipHeader("Server", server));
    }

    public final boolean hasServer() {
        return hasHeaderNorm("Server");
    }

    public final String getServer() {
        SipHeader h = getHeaderNorm("Server", true);
        if (h == null) {
            return null;
        }
        return h.getBody();
    }


    public final void removeServer() throws SipException {
        removeHeadersNorm("Server");
    }

    public final void setPriority(String priority) throws SipException {
        setHeader(new SipHeader("Priority", priority));
    }

    public final boolean hasPriority() {
        return hasHeaderNorm("Priority");
    }


    public final String getPriority() {
        SipHeader h = getHeaderNorm("Priority", true);
        if (h == null) {
            return null;
        }
        return h.getBody();
    }

    public final void removePriority() throws SipException {
        removeHeadersNorm("Priority");
    }

    public final void setMimeVersion(String mimeVersion) throws SipException {
        setHeader(new SipHeader("MIME-Version", mimeVersion));
    }

    public final boolean hasMimeVersion() {
        return hasHeaderNorm("MIME-Version");
    }


    public final String getMimeVersion() {
        SipHeader h = getHeaderNorm("MIME-Version", true);
        if (h == null) {
            return null;
        }
        return h.getBody();
    }

    public final void removeMimeVersion() throws SipException {
        removeHeadersNorm("MIME-Version");
    }

    public final void setContact(Contact contact) throws SipException {
        // Replaces every Contact header; setContacts or addHeader are the ways to keep several.
        setHeader(contact);
    }

    public final void setContacts(Contact[] contacts) throws SipException {
        setHeadersNorm(contacts, "Contact");
    }

    public final Contact getContact(boolean last) throws SipException {
        return (Contact) getParsedHeaderNorm("Contact", last);
    }

    public final Contact[] getContacts() throws SipException {
        return (Contact[]) getParsedHeadersNorm("Contact", SipHeader.emptyContact);
    }

    public final boolean hasContact() {
        return hasHeaderNorm("Contact");
    }


    public final void removeContacts() throws SipException {
        removeHeadersNorm("Contact");
    }

    public final void setDiversions(Diversion[] diversins) throws SipException {
        setHeadersNorm(diversins, "Diversion");
    }

    public final Diversion getDiversion(boolean last) throws SipException {
        return (Diversion) getParsedHeaderNorm("Diversion", last);
    }

    public final Diversion[] getDiversions() throws SipException {
        return (Diversion[]) getParsedHeadersNorm("Diversion", SipHeader.emptyDiversion);
    }

    public final boolean hasDiversion() {
        return hasHeaderNorm("Diversion");
    }


    public final void removeDiversions() throws SipException {
        removeHeadersNorm("Diversion");
    }

    public final void setAccepts(Accept[] accept) throws SipException {
        setHeadersNorm(accept, "Accept");
    }

    public final Accept getAccept(boolean last) throws SipException {
        return (Accept) getParsedHeaderNorm("Accept", last);
    }

    public final Accept[] getAccepts() throws SipException {
        return (Accept[]) getParsedHeadersNorm("Accept", SipHeader.emptyAccept);
    }

    public final boolean hasAccept() {
        return hasHeaderNorm("Accept");
    }

    public final void removeAccepts() throws SipException {
        removeHeadersNorm("Accept");
    }

    public final void setContentDisposition(ContentDisposition[] disposition) throws SipException {
        setHeadersNorm(disposition, "Content-Disposition");
    }

    public final ContentDisposition getContentDisposition(boolean last) throws SipException {
        return (ContentDisposition) getParsedHeaderNorm("Content-Disposition", last);
    }

    public final ContentDisposition[] getContentDispositions() throws SipException {
        return (ContentDisposition[]) getParsedHeadersNorm("Content-Disposition", SipHeader
                .emptyContentDisposition);
    }

    public final boolean hasContentDisposition() {
        return hasHeaderNorm("Content-Disposition");
    }


    public final void removeContentDisposition() throws SipException {
        removeHeadersNorm("Content-Disposition");
    }

    /**
     * Replace Via headers with given one.
     *
     * @param via
     * @throws SipException message is locked
     */
    public final void setVia(Via via) throws SipException {
        setHeader(via);
    }

    public final void setVias(Via[] vias) throws SipException {
        setHeadersNorm(vias, "Via");
    }

    public final Via getVia(boolean last) throws SipException {
        // With last == true this is the topmost Via, which is index 0 of the stored list.
        return (Via) getParsedHeaderNorm("Via", last);
    }

    public final Via[] getVias() throws SipException {
        return (Via[]) getParsedHeadersNorm("Via", SipHeader.emptyVia);
    }

    public final boolean hasVia() {
        return hasHeaderNorm("Via");
    }

    public final void removeVias() throws SipException {
        removeHeadersNorm("Via");
    }


    /**
     * Replace History-Info headers with given one.
     *
     * @param historyInfo
     * @throws SipException message is locked
     */
    public final void setHistoryInfo(HistoryInfo historyInfo) throws SipException {
        setHeader(historyInfo);
    }

    public final void setHistoryInfos(HistoryInfo[] historyInfos) throws SipException {
        setHeadersNorm(historyInfos, "History-Info");
    }

    public final HistoryInfo getHistoryInfo(boolean last) throws SipException {
        return (HistoryInfo) getParsedHeaderNorm("History-Info", last);
    }

    public final HistoryInfo[] getHistoryInfos() throws SipException {
        return (HistoryInfo[]) getParsedHeadersNorm("History-Info", SipHeader.emptyHistoryInfo);
    }

    public final boolean hasHistoryInfo() {
        return hasHeaderNorm("History-Info");
    }

    public final void removeHistoryInfo() throws SipException {
        removeHeadersNorm("History-Info");
    }


    /**
     * Set Date header
     *
     * @param date
     * @throws SipException message is locked
     */
    public final void setDate(SipDate date) throws SipException {
        setHeader(date);
    }

    public final SipDate getDate() throws SipException {
        return (SipDate) getParsedHeaderNorm("Date", true);
    }

    public final boolean hasDate() {
        return hasHeaderNorm("Date");
    }

    public final void removeDate() throws SipException {
        removeHeadersNorm("Date");
    }


    public final void setRoute(Route route) throws SipException {
        setHeader(route);
    }

    public final void setRoutes(Route[] routes) throws SipException {
        setHeadersNorm(routes, "Route");
    }

    public final Route getRoute(boolean last) throws SipException {
        return (Route) getParsedHeaderNorm("Route", last);
    }

    public final Route[] getRoutes() throws SipException {
        return (Route[]) getParsedHeadersNorm("Route", SipHeader.emptyRoute);
    }

    public final boolean hasRoute() {
        return hasHeaderNorm("Route");
    }

    public final void removeRoutes() throws SipException {
        removeHeadersNorm("Route");
    }

    public final void setRecordRoute(RecordRoute recordRoute) throws SipException {
        setHeader(recordRoute);
    }

    public final void setRecordRoutes(RecordRoute[] recordRoutes) throws SipException {
        setHeadersNorm(recordRoutes, "Record-Route");
    }

    public final RecordRoute getRecordRoute(boolean last) throws SipException {
        return (RecordRoute) getParsedHeaderNorm("Record-Route", last);
    }

    public final RecordRoute[] getRecordRoutes() throws SipException {
        return (RecordRoute[]) getParsedHeadersNorm("Record-Route", SipHeader.emptyRecordRoute);
    }

    public final boolean hasRecordRoute() {
        return hasHeaderNorm("Record-Route");
    }

    public final void removeRecordRoutes() throws SipException {
        removeHeadersNorm("Record-Route");
    }

    public final void setServiceRoute(ServiceRoute recordRoute) throws SipException {
        setHeader(recordRoute);
    }

    public final void setServiceRoutes(ServiceRoute[] recordRoutes) throws SipException {
        setHeadersNorm(recordRoutes, "Service-Route");
    }

    public final ServiceRoute getServiceRoute(boolean last) throws SipException {
        return (ServiceRoute) getParsedHeaderNorm("Service-Route", last);
    }

    public final ServiceRoute[] getServiceRoutes() throws SipException {
        return (ServiceRoute[]) getParsedHeadersNorm("Service-Route", SipHeader.emptyServiceRoute);
    }

    public final boolean hasServiceRoute() {
        return hasHeaderNorm("Service-Route");
    }

    public final void removeServiceRoutes() throws SipException {
        removeHeadersNorm("Service-Route");
    }

    public final void setPath(Path recordRoute) throws SipException {
        setHeader(recordRoute);
    }

    public final void setPaths(Path[] recordRoutes) throws SipException {
        setHeadersNorm(recordRoutes, "Path");
    }

    public final Path getPath(boolean last) throws SipException {
        return (Path) getParsedHeaderNorm("Path", last);
    }

    public final Path[] getPaths() throws SipException {
        return (Path[]) getParsedHeadersNorm("Path", SipHeader.emptyPath);
    }

    public final boolean hasPath() {
        return hasHeaderNorm("Path");
    }

    public final void removePaths() throws SipException {
        removeHeadersNorm("Path");
    }

    /**
     * Set header Call-ID
     *
     * @param callId
     * @throws SipException message is locked
     */
    public final void setCallId(String callId) throws SipException {
        // Call-ID is kept unparsed; regenerate() and messageCheck() both require it to be present.
        setHeader(new SipHeader("Call-ID", callId));
    }

    public final String getCallId() {
        SipHeader h = getHeaderNorm("Call-ID", true);
        if (h == null) {
            return null;
        }
        return h.getBody();
    }


    public final void forceContentLength() throws SipException {
        // When the header is missing, the message is unlocked so that setContentLength can pass
        // change(), and the lock is not set again afterwards. writeTo calls this so every written
        // message carries a Content-Length.
        if (!hasContentLength()) {
            unlock();
            setContentLength(0);
        }
    }

    public final void setContentLength(int len) throws SipException {
        if (len < 0) {
            throw new SipException("Negative Content-Length: " + len);
        }
        // setHeader replaces any existing Content-Length, so only one value is kept; 42 is stored
        // as the body text "42".
        setHeader(new SipHeader("Content-Length", String.valueOf(len)));
    }

    public final int getContentLength() throws SipException {
        // An absent header counts as zero, which parseBody and regenerate both treat as no body.
        SipHeader h = getHeaderNorm("Content-Length", true);
        if (h == null) {
            return 0;
        }
        String str = null;
        int len;
        try {
            // Whitespace is trimmed before parsing, so " 12 " gives 12; a non-number, or a
            // negative value such as -1, becomes a SipException quoting the text.
            str = h.getBody().trim();
            len = Integer.parseInt(str);
            if (len < 0) {
                throw new NumberFormatException("negative value");
            }
            return len;
        } catch (NumberFormatException e) {
            throw new SipException("Illegal Content-Length: " + str);
        }
    }

    public final boolean hasContentLength() {
        return hasHeaderNorm("Content-Length");
    }

    /**
     * Set Content-Type header
     *
     * @param contentType
     * @throws SipException
     */
    public final void setContentType(ContentType contentType) throws SipException {
        setHeader(contentType);
    }

    public final ContentType getContentType() throws SipException {
        // Always the topmost Content-Type; setBody(byte[], String) sets it through setContentType.
        return (ContentType) getParsedHeaderNorm("Content-Type", true);
    }

    public final boolean hasContentType() {
        return hasHeaderNorm("Content-Type");
    }

    public final void removeContentType() throws SipException {
        removeHeadersNorm("Content-Type");
    }

    /**
     * Check is message have CSeq header. Normal message must have this header.
     *
     * @return true if message have CSeq header.
     */
    public final boolean hasCSeq() {
        return hasHeaderNorm("CSeq");
    }

    /**
     * Set header CSeq
     *
     * @param cSeq
     * @throws SipException message is locked
     */
    public final void setCSeq(CSeq cSeq) throws SipException {
        setHeader(cSeq);
    }

    /**
     * @return CSeq header, or null if header CSeq absents
     */
    public final CSeq getCSeq() throws SipException {
        return (CSeq) getParsedHeaderNorm("CSeq", true);
    }

    /**
     * set From header
     *
     * @param from
     * @throws SipException message is locked
     */
    public final void setFrom(From from) throws SipException {
        setHeader(from);
    }

    public final From getFrom() throws SipException {
        // messageCheck() requires this to be non-null.
        return (From) getParsedHeaderNorm("From", true);
    }

    /**
     * replace To header or add new
     *
     * @param to
     * @throws SipException message is locked
     */
    public final void setTo(To to) throws SipException {
        setHeader(to);
    }

    public final To getTo() throws SipException {
        return (To) getParsedHeaderNorm("To", true);
    }

    public final void setExpires(Expires expires) throws SipException {
        setHeader(expires);
    }

    public final Expires getExpires() throws SipException {
        return (Expires) getParsedHeaderNorm("Expires", true);
    }

    public final boolean hasExpires() {
        return hasHeaderNorm("Expires");
    }


    public final void setMinExpires(MinExpires minExpires) throws
            SipException {
        setHeader(minExpires);
    }

    public final MinExpires getMinExpires() throws SipException {
        return (MinExpires) getParsedHeaderNorm("Min-Expires", true);
    }

    public final boolean hasMinExpires() {
        return hasHeaderNorm("Min-Expires");
    }

    public final void setAuthorization(Authorization authorization) throws SipException {
        setHeader(authorization);
    }

    public final void setAuthorizations(Authorization[] authorizations) throws SipException {
        setHeadersNorm(authorizations, "Authorization");
    }

    public final Authorization getAuthorization(boolean last) throws SipException {
        return (Authorization) getParsedHeaderNorm("Authorization", last);
    }

    public final Authorization[] getAuthorizations() throws SipException {
        return (Authorization[]) getParsedHeadersNorm("Authorization", SipHeader.emptyAuthorization);
    }

    public final boolean hasAuthorization() {
        return hasHeaderNorm("Authorization");
    }

    public final void removeAuthorizations() throws SipException {
        removeHeadersNorm("Authorization");
    }

    public final void setProxyAuthorization(ProxyAuthorization proxyAuthorization) throws
            SipException {
        setHeader(proxyAuthorization);
    }

    public final void setProxyAuthorizations(ProxyAuthorization[] proxyAuthorizations) throws
            SipException {
        setHeadersNorm(proxyAuthorizations, "Proxy-Authorization");
    }

    public final ProxyAuthorization getProxyAuthorization(boolean last) throws SipException {
        return (ProxyAuthorization) getParsedHeaderNorm("Proxy-Authorization", last);
    }

    public final ProxyAuthorization[] getProxyAuthorizations() throws SipException {
        return (ProxyAuthorization[]) getParsedHeadersNorm("Proxy-Authorization", SipHeader
                .emptyProxyAuthorization);
    }

    public final boolean hasProxyAuthorization() {
        return hasHeaderNorm("Proxy-Authorization");
    }


    public final void removeProxyAuthorizations() throws SipException {
        removeHeadersNorm("Proxy-Authorization");
    }

    /**
     * replace Max-Forwards header or add new
     *
     * @param maxForwards
     * @throws SipException message is locked
     */
    public final void setMaxForwards(MaxForwards maxForwards) throws SipException {
        setHeader(maxForwards);
    }

    public final MaxForwards getMaxForwards() throws SipException {
        return (MaxForwards) getParsedHeaderNorm("Max-Forwards", true);
    }

    public final boolean hasMaxForwards() {
        return hasHeaderNorm("Max-Forwards");
    }


    public final void removeMaxForwards() throws SipException {
        removeHeadersNorm("Max-Forwards");
    }

    public final void setRequire(Require require) throws SipException {
        setHeader(require);
    }

    public final void setRequires(Require[] requires) throws SipException {
        setHeadersNorm(requires, "Require");
    }


    public final Require[] getRequires() throws SipException {
        // Require has only this array getter and no single-header getter.
        return (Require[]) getParsedHeadersNorm("Require", SipHeader.emptyRequire);
    }

    public final boolean hasRequire() {
        return hasHeaderNorm("Require");
    }

    public final void removeRequire() throws SipException {
        removeHeadersNorm("Require");
    }


    public final void setProxyRequire(ProxyRequire proxyRequire) throws SipException {
        setHeader(proxyRequire);
    }

    public final void setProxyRequires(ProxyRequire[] proxyRequires) throws SipException {
        setHeadersNorm(proxyRequires, "Proxy-Require");
    }


    public final ProxyRequire[] getProxyRequires() throws SipException {
        return (ProxyRequire[]) getParsedHeadersNorm("Proxy-Require", SipHeader.emptyProxyRequire);
    }

    public final boolean hasProxyRequire() {
        return hasHeaderNorm("Proxy-Require");
    }

    public final void removeProxyRequire() throws SipException {
        removeHeadersNorm("Proxy-Require");
    }

    public final void setWWWAuthenticate(WWWAuthenticate wwwAuthenticate) throws SipException {
        setHeader(wwwAuthenticate);
    }

    public final void setWWWAuthenticates(WWWAuthenticate[] wwwAuthenticates)
            throws SipException {
        setHeadersNorm(wwwAuthenticates, "WWW-Authenticate");
    }

    public final WWWAuthenticate getWWWAuthenticate(boolean last) throws SipException {
        return (WWWAuthenticate) getParsedHeaderNorm("WWW-Authenticate", last);
    }

    public final WWWAuthenticate[] getWWWAuthenticates() throws SipException {
        return (WWWAuthenticate[]) getParsedHeadersNorm("WWW-Authenticate", SipHeader
                .emptyWwwAuthenticate);
    }

    public final boolean hasWWWAuthenticate() {
        return hasHeaderNorm("WWW-Authenticate");
    }

    public final void removeWWWAuthenticates() throws SipException {
        removeHeadersNorm("WWW-Authenticate");
    }


    public final void setProxyAuthenticate(ProxyAuthenticate proxyAuthenticate)
            throws SipException {
        setHeader(proxyAuthenticate);
    }

    public final void setProxyAuthenticates(ProxyAuthenticate[] proxyAuthenticates)
            throws SipException {
        setHeadersNorm(proxyAuthenticates, "Proxy-Authenticate");
    }

    public final ProxyAuthenticate getProxyAuthenticate(boolean last) throws SipException {
        return (ProxyAuthenticate) getParsedHeaderNorm("Proxy-Authenticate", last);
    }

    public final ProxyAuthenticate[] getProxyAuthenticates() throws SipException {
        return (ProxyAuthenticate[]) getParsedHeadersNorm("Proxy-Authenticate", SipHeader
                .emptyProxyAuthenticate);
    }

    public final boolean hasProxyAuthenticate() {
        return hasHeaderNorm("Proxy-Authenticate");
    }


    public final void removeProxyAuthenticates() throws SipException {
        removeHeadersNorm("Proxy-Authenticate");
    }

    public final void setUnsupported(Unsupported[] unsupported) throws SipException {
        setHeadersNorm(unsupported, "Unsupported");
    }

    public final Unsupported[] getUnsupported() throws SipException {
        // Array-only accessor; there is no getter for a single Unsupported header.
        return (Unsupported[]) getParsedHeadersNorm("Unsupported", SipHeader.emptyUnsupported);
    }

    public final boolean hasUnsupported() {
        return hasHeaderNorm("Unsupported");
    }

    public final void removeUnsupported() throws SipException {
        removeHeadersNorm("Unsupported");
    }

    public final void setSupported(Supported[] supported) throws SipException {
        setHeadersNorm(supported, "Supported");
    }

    public final Supported[] getSupported() throws SipException {
        return (Supported[]) getParsedHeadersNorm("Supported", SipHeader.emptySupported);
    }

    public final boolean hasSupported() {
        return hasHeaderNorm("Supported");
    }

    public final void removeSupported() throws SipException {
        removeHeadersNorm("Supported");
    }

    public final void setReferTo(ReferTo referTo) throws SipException {
        setHeader(referTo);
    }

    public final void setReferTos(ReferTo[] referTos) throws SipException {
        setHeadersNorm(referTos, "Refer-To");
    }

    public final ReferTo getReferTo(boolean last) throws SipException {
        return (ReferTo) getParsedHeaderNorm("Refer-To", last);
    }

    public final ReferTo[] getReferTo() throws SipException {
        // Overloaded with getReferTo(boolean): without an argument it returns every Refer-To
        // header.
        return (ReferTo[]) getParsedHeadersNorm("Refer-To", SipHeader.emptyReferTo);
    }

    public final boolean hasReferTo() {
        return hasHeaderNorm("Refer-To");
    }

    public final void removeReferTo() throws SipException {
        removeHeadersNorm("Refer-To");
    }

    public final void setReferredBy(ReferredBy referredBy) throws SipException {
        setHeader(referredBy);
    }

    public final ReferredBy getReferredBy() throws SipException {
        return (ReferredBy) getParsedHeaderNorm("Referred-By", true);
    }

    public final boolean hasReferredBy() {
        return hasHeaderNorm("Referred-By");
    }

    public final void removeReferredBy() throws SipException {
        removeHeadersNorm("Referred-By");
    }

    public final void setReplaces(Replaces replaces) throws SipException {
        setHeader(replaces);
    }

    public final Replaces getReplaces() throws SipException {
        return (Replaces) getParsedHeaderNorm("Replaces", true);
    }

    public final boolean hasReplaces() {
        return hasHeaderNorm("Replaces");
    }

    public final void removeReplaces() throws SipException {
        removeHeadersNorm("Replaces");
    }

    public final void setEvent(Event event) throws SipException {
        setHeader(event);
    }

    public final void setEvents(Event[] event) throws SipException {
        setHeadersNorm(event, "Event");
    }

    public final Event getEvent(boolean last) throws SipException {
        return (Event) getParsedHeaderNorm("Event", last);
    }

    public final Event[] getEvents() throws SipException {
        return (Event[]) getParsedHeadersNorm("Event", SipHeader.emptyEvent);
    }

    public final boolean hasEvent() {
        return hasHeaderNorm("Event");
    }


    public final void removeEvents() throws SipException {
        removeHeadersNorm("Event");
    }

    public final void setReason(Reason event) throws SipException {
        setHeader(event);
    }

    public final void setReasons(Reason[] event) throws SipException {
        setHeadersNorm(event, "Reason");
    }

    public final Reason getReason(boolean last) throws SipException {
        return (Reason) getParsedHeaderNorm("Reason", last);
    }

    public final Reason[] getReasons() throws SipException {
        return (Reason[]) getParsedHeadersNorm("Reason", SipHeader.emptyReason);
    }

    public final boolean hasReason() {
        return hasHeaderNorm("Reason");
    }


    public final void removeReasons() throws SipException {
        removeHeadersNorm("Reason");
    }

    /******************************* prack versions, rseq ****************************/

    public final boolean hasRSeq() {
        return hasHeaderNorm("RSeq");
    }

    public final void setRSeq(RSeq rseq) throws SipException {
        setHeader(rseq);
    }

    public final RSeq getRSeq() throws SipException {
        return (RSeq) getParsedHeaderNorm("RSeq", true);
    }

    public final void removeRSeq() throws SipException {
        removeHeadersNorm("RSeq");
    }


    public final boolean hasRAck() {
        return hasHeaderNorm("RAck");
    }

    public final void setRAck(RAck rack) throws SipException {
        setHeader(rack);
    }

    public final RAck getRAck() throws SipException {
        return (RAck) getParsedHeaderNorm("RAck", true);
    }

    public final void removeRAck() throws SipException {
        removeHeadersNorm("RAck");
    }


    /**************************** event package ***************************/

    public final boolean hasSubscriptionState() {
        return hasHeaderNorm("Subscription-State");
    }

    public final void setSubscriptionState(SubscriptionState subscriptionState)
            throws SipException {
        setHeader(subscriptionState);
    }

    public final SubscriptionState getSubscriptionState() throws SipException {
        return (SubscriptionState) getParsedHeaderNorm("Subscription-State", true);
    }

    public final void removeSubscriptionState() throws SipException {
        removeHeadersNorm("Subscription-State");
    }

    /********************* Session timer ******************/

    public final boolean hasSessionExpires() {
        return hasHeaderNorm("Session-Expires");
    }

    public final void setSessionExpires(SessionExpires sessionExpires)
            throws SipException {
        setHeader(sessionExpires);
    }

    public final SessionExpires getSessionExpires() throws SipException {
        return (SessionExpires) getParsedHeaderNorm("Session-Expires", true);
    }

    public final void removeSessionExpires() throws SipException {
        removeHeadersNorm("Session-Expires");
    }


    /**************** session timer header Min-SE *****************/

    public final boolean hasMinSE() {
        return hasHeaderNorm("Min-SE");
    }


    public final void setMinSE(MinSE minSE) throws SipException {
        setHeader(minSE);
    }

    public final MinSE getMinSE() throws SipException {
        return (MinSE) getParsedHeaderNorm("Min-SE", true);
    }

    public final void removeMinSE() throws SipException {
        removeHeadersNorm("Min-SE");
    }

    /************************* SIP callerprefs ************************/

    public final void setAcceptContact(AcceptContact contact) throws SipException {
        setHeader(contact);
    }

    public final void setAcceptContacts(AcceptContact[] contacts) throws SipException {
        setHeadersNorm(contacts, "Accept-Contact");
    }

    public final AcceptContact getAcceptContact(boolean last) throws SipException {
        return (AcceptContact) getParsedHeaderNorm("Accept-Contact", last);
    }

    public final AcceptContact[] getAcceptContacts() throws SipException {
        return (AcceptContact[]) getParsedHeadersNorm("Accept-Contact", SipHeader.emptyAcceptContact);
    }

    public final boolean hasAcceptContact() {
        return hasHeaderNorm("Accept-Contact");
    }


    public final void removeAcceptContacts() throws SipException {
        removeHeadersNorm("Accept-Contact");
    }

    public final void setRejectContact(RejectContact contact) throws SipException {
        setHeader(contact);
    }

    public final void setRejectContacts(RejectContact[] contacts) throws SipException {
        setHeadersNorm(contacts, "Reject-Contact");
    }

    public final RejectContact getRejectContact(boolean last) throws SipException {
        return (RejectContact) getParsedHeaderNorm("Reject-Contact", last);
    }

    public final RejectContact[] getRejectContacts() throws SipException {
        return (RejectContact[]) getParsedHeadersNorm("Reject-Contact", SipHeader.emptyRejectContact);
    }

    public final boolean hasRejectContact() {
        return hasHeaderNorm("Reject-Contact");
    }


    public final void removeRejectContacts() throws SipException {
        removeHeadersNorm("Reject-Contact");
    }

    public final void setRequestDisposition(RequestDisposition disposition) throws SipException {
        setHeader(disposition);
    }

    public final void setRequestDispositions(RequestDisposition[] dispositions) throws SipException {
        setHeadersNorm(dispositions, "Request-Disposition");
    }

    public final RequestDisposition getRequestDisposition(boolean last) throws SipException {
        return (RequestDisposition) getParsedHeaderNorm("Request-Disposition", last);
    }

    public final RequestDisposition[] getRequestDispositions() throws SipException {
        return (RequestDisposition[]) getParsedHeadersNorm("Request-Disposition", SipHeader.emptyRequestDisposition);
    }

    public final boolean hasRequestDisposition() {
        return hasHeaderNorm("Request-Disposition");
    }

    public final void removeRequestDispositions() throws SipException {
        removeHeadersNorm("Request-Disposition");
    }


    /**
     * Write message to stream. Adds "Content-Length: 0" if Content-Length is absent.
     */
    public final void writeTo(OutputStream out) throws SipException, IOException {
        // forceContentLength runs before regeneration so that an added Content-Length: 0 appears
        // in the written bytes.
        forceContentLength();
        regenerateIfNeed();
        resultBuffer.writeTo(out);
    }

    /**
     * Get bytes of message. If you need writeTo socket output stream, use
     * writeTo(OutputStream) instead of getMessageAsBytes(). DO NOT TOUCH RESULT BUFFER !!!!
     *
     * @return
     * @throws SipException
     */
    public final byte[] getMessageAsBytesInternalBuffer() throws SipException {
        regenerateIfNeed();
        // Returns the buffer's backing array; getMessageLength() gives the number of bytes
        // regenerate wrote into it.
        return resultBuffer.buffer();
    }

    public final int getMessageLength() throws SipException {
        regenerateIfNeed();
        return resultBuffer.size();
    }

    public final byte[] getMessageAsBytes() throws SipException {
        regenerateIfNeed();
        // Unlike writeTo, this does not add a missing Content-Length.
        return resultBuffer.getTrimArray();
    }

    /**
     * Get message as string.
     *
     * @return (return \"exception.message\" if exception in process)
     */
    public final String toString() {
        // Any failure, such as a missing mandatory header in regenerate, is caught and its
        // toString() returned, so this method does not throw; otherwise the buffer is decoded as
        // UTF-8 from offset 0 to size().
        try {
            regenerateIfNeed();
            return resultBuffer.readUTF8(0, resultBuffer.size());
        } catch (Throwable e) {
            return e.toString();
        }
    }

    /**
     * Universal method for writing header or list of headers.
     *
     * @param h        header object (SipHeader or List)
     * @param concat   if h is List and concat is true then convert list into single
     *                 header with concatenated(,) subheaders
     */
    private void writeHeader(Object h, boolean concat) {
        // A null value, meaning an absent optional header, writes nothing.
        if (h == null) {
            return;
        }

        if (h instanceof SipHeader) {
            SipHeader header = (SipHeader) h;
            // The compact name is used only when compactForm is set, for single headers here and
            // for concatenated lists below.
            resultBuffer.writeUTF8(compactForm ? header.getCompactName() : header.getName());
            resultBuffer.write(COLON);
            resultBuffer.writeUTF8(header.getBody());
            resultBuffer.write(CRLF);
            return;
        }

        List headersList = (List) h;

        if (concat) {
            //first header
            SipHeader header = (SipHeader) headersList.get(0);
            resultBuffer.writeUTF8(compactForm ? header.getCompactName() : header.getName());
            resultBuffer.write(COLON);

            boolean writeComma = false;
            for (int i = 0, n = headersList.size(); i < n; i++) {
                header = ((SipHeader) headersList.get(i));
                // Bodies are trimmed and empty ones skipped, and a comma goes only between written
                // bodies, so the bodies "<a>", " ", "<b>" give the value "<a>,<b>".
                String body = header.getBody().trim();
                if (body.length() == 0) {
                    continue;
                }
                if (writeComma) {
                    resultBuffer.write(',');
                }
                resultBuffer.writeUTF8(body);
                writeComma = true;
            }
            resultBuffer.write(CRLF);
            return;
        }

        // Without concatenation, each header is written on its own line in list order.
        for (int i = 0, n = headersList.size(); i < n; i++) {
            SipHeader header = (SipHeader) headersList.get(i);
            resultBuffer.writeUTF8(header.getName());
            resultBuffer.write(COLON);
            resultBuffer.writeUTF8(header.getBody());
            resultBuffer.write(CRLF);
        }
    }

    /**
     * Regenerate buffer if need (if message has been modified)
     *
     * @throws SipException (see addHeader)
     */
    public final void regenerateIfNeed() throws SipException {
        // changed is cleared only after regenerate() returns, so a failed rebuild leaves it set
        // and the next call tries again.
        if (resultBuffer == null || changed) {
            regenerate();
            changed = false;
        }
    }

    /**
     * Builds the whole message into a new buffer in fixed order: start line, Via, To, From,
     * Call-ID, CSeq, Contact, Route and Record-Route. Then come the headers that
     * SipHeader.isBasicHeader rejects, in map iteration order, then Content-Type and
     * Content-Length, the blank line and the body. A missing To, From, Call-ID or CSeq throws.
     */
    void regenerate() throws SipException {
        // Initial capacity 2048, with a fresh buffer each time, so a rebuild never appends to old
        // output.
        resultBuffer = new ByteBuffer(2048);          //todo system property

        // start line and basic headers in fixed order
        resultBuffer.writeUTF8(getStartLine());
        // The start line text comes from getStartLine() of the runtime class; the version in this
        // class returns null.
        resultBuffer.write(CRLF);

        // add header Via
        // xxx revisy

        Object h = headersMap.get("Via");
        writeHeader(h, false);

        //add header To
        h = headersMap.get("To");
        if (h == null) {
            throw new SipException("SipMessage without 'To'");
        }
        writeHeader(h, false);

        //add header From
        h = headersMap.get("From");
        if (h == null) {
            throw new SipException("SipMessage without 'From'");
        }
        writeHeader(h, false);


        //add header Call-ID
        h = headersMap.get("Call-ID");
        if (h == null) {
            throw new SipException("SipMessage without 'Call-ID'");
        }
        writeHeader(h, false);

        //add header CSeq
        h = headersMap.get("CSeq");
        if (h == null) {
            throw new SipException("SipMessage without 'CSeq'");
        }
        writeHeader(h, false);


        //Add Contact header
        h = headersMap.get("Contact");
        writeHeader(h, false);

        h = headersMap.get("Route");
        // Route and Record-Route lists are each folded into one comma-separated line.
        writeHeader(h, true);

        h = headersMap.get("Record-Route");
        writeHeader(h, true);

        // add all other headers
        for (Iterator i = headersMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            Object value = entry.getValue();
            // The first entry of a list stands for the whole entry in the basic-header and concat
            // checks.
            SipHeader header = (value instanceof SipHeader) ? (SipHeader) value :
                    (SipHeader) ((List) value).get(0);

            if (SipHeader.isBasicHeader(header)) {
                continue;
            }
            // isConcatHeader decides, by header, whether a list is folded into one line or written
            // line by line.
            writeHeader(value, SipHeader.isConcatHeader(header));
        }

        // headers describing the body go last
        writeHeader(headersMap.get("Content-Type"), false);
        // Content-Length follows Content-Type as the last header line.
        writeHeader(headersMap.get("Content-Length"), false);

        // The blank line ending the header section is written even when there is no body.
        resultBuffer.write(CRLF);
        // The body is written only when Content-Length is above zero, and then all body.length
        // bytes are written; checkBodyLength is where the two are compared.
        if (getContentLength() > 0) {
            resultBuffer.write(getBodyAsBytes());       //todo if body is null?
        }
    }

    public abstract String toShortString(boolean direction);

    public static SipMessage parse(InputStream in, boolean tolerateEmptyStrings) throws IOException, SipException {
        // Returns null only when tolerateEmptyStrings is true and an empty line stands where the
        // start line should be.
        SipMessage m = parseHeaders(in, tolerateEmptyStrings);
        if (m == null) {
            return null;
        }

        m.parseBody(in);

        // The message is locked before messageCheck; the check still works because the parsed
        // getters it calls do not go through change().
        m.lock();
        m.messageCheck();
        return m;
    }

    /**
     * Parse start line and headers of SIP message from input stream. Body is not read.
     * For requests the request URI is kept in headersMap under the "&lt;url&gt;" key
     * until parseBody() is called.
     * <p/>
     * Reading from stream will be done until the empty line that ends the header section.
     *
     * @param in
     * @return null if tolerateEmptyLines is set and an empty CRLF line is read instead of start line
     * @throws IOException       if access error has been recieved.
     * @throws SipException      if start line or headers are malformed
     */
    public static SipMessage parseHeaders(InputStream in, boolean tolerateEmptyLines) throws
            IOException, SipException {

        // Initial capacity 1024; the same buffer is reset and reused for the start line and for
        // every header.
        ByteBuffer buffer = new ByteBuffer(1024);
        // One-byte push-back shared by all readNextHeader calls. Reading a header ends one byte
        // into the next line, and that byte is parked here for the following call.
        byte[] chBack = new byte[1];

        SipMessage m = parseStartLine(in, buffer, tolerateEmptyLines);
        if (m == null) {
            return null;
        }

        for (;;) {
            // xxx this is not correct ending header mechanism
            SipHeader h = readNextHeader(in, chBack, buffer);
            if (h == null) {
                return m;
            }
            // Appending keeps each stored list in wire order, so index 0 is the first occurrence.
            m.addHeader(h, false);
        }
    }

    /**
     * Parse SIP message body from input stream.  Reading from stream will be done until
     * number of body bytes will be same as Content-Length field.
     * Start line and headers must be already parsed. If Content-Length is absent, body is not read.
     * If actual bytes available in strean not much than Content-Length bytes, then
     * not error will occure, body length will be set to actual value of bytes available.
     *
     * @param in
     * @throws IOException       if access error has been recieved.
     * @throws SipException          if there are some error like bad Content-Length or request URI.
     */
    public final void parseBody(InputStream in) throws IOException, SipException {
        if (isRequest()) {
            // The request URI parked under "<url>" by parseStartLine is removed here and turned
            // into the request URL, so this must run exactly once, after the start line has been
            // parsed.
            String requestURI = (String) headersMap.remove("<url>");
            ((SipRequest) this).setRequestURL(new SipURL(requestURI));
        }
        // A missing Content-Length yields 0, and then no body is read even if bytes remain in the
        // stream.
        int contentLength = getContentLength();
        if (contentLength > 0) {
            // Assigned directly rather than through setBody, so Content-Length keeps its parsed
            // value and change() is not called.
            body = readUpTo(in, contentLength);
        }
    }

    /**
     * Read at most len bytes from in, growing the result only as data actually arrives.
     */
    private static byte[] readUpTo(InputStream in, int len) throws IOException {
        // Reading in chunks of at most 8192 bytes means a large declared length alone does not
        // allocate that much; len 20000 reads at most 8192, 8192 and 3616 bytes.
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int r = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // EOF ends the read early, and the shorter array is returned without error.
            if (r == -1) {
                break;
            }
            out.write(chunk, 0, r);
            remaining -= r;
        }
        return out.toByteArray();
    }

    /**
     * Check that message has required headers.
     *
     * @throws SipException if message does not have mandatory headers
     */
    public final void messageCheck() throws SipException {
        // Checked in the order Call-ID, From, To, CSeq; the first missing one throws.
        if (getCallId() == null) {
            throw new SipException("message without header Call-ID");
        }

        if (getFrom() == null) {
            throw new SipException("message without header From");
        }

        if (getTo() == null) {
            throw new SipException("message without header To");
        }

        CSeq cSeq = getCSeq();
        if (cSeq == null) {
            throw new SipException("message without header CSeq");
        }

        if (isRequest()) {
            String startLineMethod = ((SipRequest) this).getMethod();
            String cSeqMethod = cSeq.getMethod();
            // The comparison is exact and case-sensitive, so a start-line method INVITE with CSeq
            // method invite fails.
            if (!startLineMethod.equals(cSeqMethod)) {
                throw new SipException("Request line method is '" + startLineMethod +
                        "',but CSeq method is different: '" + cSeqMethod + "'");
            }
        }
    }

    /**
     * Check that message body length is equal to Content-Length field.
     *
     * @throws SipException if mesage body is shorted or longer than Content-Length
     */
    public final void checkBodyLength() throws SipException {
        int contentLenght = getContentLength();
        // A zero or absent Content-Length passes whatever the body is.
        if (contentLenght == 0) {
            return;
        }

        if (body == null) {
            throw new SipException("Content-Length:" + contentLenght + ", but body is null");
        }

        // Both shorter and longer bodies throw, for example Content-Length 10 with an 8-byte body.
        if (body.length != contentLenght) {
            throw new SipException("Body is shorted than ContentLength: " + contentLenght +
                    " real length:" + body.length + "\nBody:\"" + new String(body) + "\"");
        }
    }

    /**
     * Read start line for parseStartLine, skipping leading empty lines.
     */
    private static String getStartLine(InputStream in, ByteBuffer sb, boolean tolerateEmptyLines)
            throws IOException, SipException {
        // todo strange algorithm
        sb.reset();
        // tolerant stays true until the first byte that is neither CR nor LF, so leading line
        // breaks are handled as blank lines rather than as part of the start line.
        boolean tolerant = true;    //todo move to outer function
        boolean crBefore = false;
        for (; ; ) {
            int ch = in.read();
            switch (ch) {
                case -1: {
                    if (tolerant) {
                        // EOF before any start-line byte is an IOException, such as a stream that
                        // ends between messages; EOF after some bytes is a SipException quoting
                        // them.
                        throw new IOException("EOF (before new message)");
                    }
                    throw new SipException("Unexpected EOF during reading start line: \"" + sb.readUTF8() + "\"");
                }
                case 13:
                    // CR bytes are never stored; they only record that the next LF completes a
                    // CRLF pair.
                    crBefore = true;
                    break;
                case 10:
                    if (tolerant) {
                        if (tolerateEmptyLines) {
                            // With tolerateEmptyLines, a CRLF before any text returns null to the
                            // caller, while a bare LF is skipped.
                            if (crBefore) {
                                // empty CRLF line instead of start line
                                return null;
                            }
                            break;
                        }

                        // Without tolerateEmptyLines, blank lines are skipped and the CR mark is
                        // cleared.
                        crBefore = false;
                        break;
                    }

                    // The LF is kept at the end of the returned line; the tokenizers in
                    // parseStartLine treat it as a delimiter.
                    sb.write(10);
                    return sb.readUTF8();

                default:
                    if (tolerant) {
                        tolerant = false;
                    }
                    sb.write(ch);
            }
        }
    }

    static SipMessage parseStartLine(InputStream in, ByteBuffer sb, boolean tolerateEmptyLines)
            throws IOException, SipException {
        //reading start line
        String startLine = getStartLine(in, sb, tolerateEmptyLines);

        if (startLine == null) {
            return null;
        }

        SipMessage m;

        //xxx i this start line ok?
        StringTokenizer tokens = new StringTokenizer(startLine);
        // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
        // feed, so the trailing LF and repeated spaces never form tokens.
        int nTokens = tokens.countTokens();
        if (nTokens < 2) {
            throw new SipException("Bad start line: '" + startLine + "'");
        }
        String token0 = tokens.nextToken();
        String token1 = tokens.nextToken();

        // now we can determine type of message
        if (token0.toUpperCase().startsWith("SIP/")) {
            // response
            SipResponse r = new SipResponse();
            int statusCode = 0;
            try {
                // The second token must be an integer; any other text becomes a SipException
                // naming it.
                statusCode = Integer.parseInt(token1);
            } catch (NumberFormatException e) {
                //todo can be restriction
                throw new SipException("Response status line, must be number, not: " + token1);
            }
            r.setStatusCode(statusCode);
            if (nTokens > 2) {
                // Switching the delimiter to LF returns the rest of the line after the status
                // code, and trim() drops the leading space, so the status line SIP/2.0 180 Ringing
                // yields the reason Ringing.
                r.setReasonPhrase(tokens.nextToken("\n").trim());
            } else {
                r.setReasonPhrase("");
            }
            m = r;
        } else {
            // request
            if (nTokens < 3) {
                // A request needs method, URI and version tokens; the content of the third token
                // is not checked.
                throw new SipException("Bad request line: '" + startLine + "'");
            }
            SipRequest r = new SipRequest();
            r.setMethod(token0);
            // The URI string is parked in headersMap under "<url>" until parseBody converts it.
            r.headersMap.put("<url>", token1);
            m = r;
        }
        return m;
    }

    /**
     * Parse start line into this message (which must already be a request or a response
     * matching the start line).
     *
     * @param in          input stream
     * @param sb          buffer for string accummulation
     * @param tolerateEmptyLines
     * @throws IOException
     * @throws SipException
     */
    private void parseStartLine2(InputStream in, ByteBuffer sb, boolean tolerateEmptyLines)
            throws IOException, SipException {
        //reading start line
        String startLine = getStartLine(in, sb, tolerateEmptyLines);

        // Mirrors parseStartLine but fills this existing message, cast to SipResponse or
        // SipRequest to match the start line; a null start line leaves the message untouched.
        if (startLine == null) {
            return;
        }

        //xxx i this start line ok?
        StringTokenizer tokens = new StringTokenizer(startLine);
        int nTokens = tokens.countTokens();
        if (nTokens < 2) {
            throw new SipException("Bad start line: '" + startLine + "'");
        }
        String token0 = tokens.nextToken();
        String token1 = tokens.nextToken();

        // now we can determine type of message
        if (token0.toUpperCase().startsWith("SIP/")) {
            // response
            SipResponse r = (SipResponse) this;
            int statusCode = 0;
            try {
                statusCode = Integer.parseInt(token1);
            } catch (NumberFormatException e) {
                //todo can be restriction
                throw new SipException("Response status line, must be number, not: " + token1);
            }
            r.setStatusCode(statusCode);
            if (nTokens > 2) {
                r.setReasonPhrase(tokens.nextToken("\n").trim());
            } else {
                r.setReasonPhrase("");
            }
        } else {
            // request
            if (nTokens < 3) {
                throw new SipException("Bad request line: '" + startLine + "'");
            }
            SipRequest r = (SipRequest) this;
            r.setMethod(token0);
            r.headersMap.put("<url>", token1);
        }
    }

    /**
     * Read one byte
     *
     * @param in
     * @param chBack may contain maximum one byte
     * @return
     * @throws IOException
     */
    private static int ungetcRead(InputStream in, byte[] chBack) throws IOException {
        // A zero in chBack means nothing is parked, so the stream is read. Otherwise the parked
        // byte is returned as an unsigned value; the assignment inside the expression empties
        // chBack, and the & 0x00 makes that assignment add nothing to the result.
        return chBack[0] == 0 ? in.read() : ((chBack[0] & 0xff) | ((chBack[0] = 0) & 0x00));   //hack
    }

    /**
     * Auxiliary function, reads next header from input stream. Internal use.
     *
     * @param in
     * @param chBack
     * @param buffer     buffer will be cleared before filling
     * @return parsed header or null if end of header section detected.
     * @throws IOException
     * @throws SipException
     */
    public static SipHeader readNextHeader(InputStream in, byte[] chBack, ByteBuffer buffer)
            throws IOException, SipException {
        // Reads one header line into buffer, including folded continuation lines, and hands it to
        // createSipHeader. A line ending may be CRLF or a bare LF. The byte after it is inspected
        // and, unless it is a space or tab continuing the header, parked in chBack for the next
        // call. For example, "Subject: a" CRLF " b" CRLF "To" yields the header text "Subject: a
        // b" and parks the T.
        int ch;
        buffer.reset();

        // Only the first byte of a call can come from chBack; later bytes are read directly from
        // the stream.
        ch = ungetcRead(in, chBack);

        for (int state = BEFORE_HEADER; ; ) {
            switch (state) {
                case BEFORE_HEADER:
                    switch (ch) {
                        case 32:
                        case 9:
                            // A line starting with space or tab cannot begin a header, since there
                            // is no header before it to continue.
                            throw new SipException("header continue in BEFORE_HEADER state");
                        case -1:
                            // EOF, or a bare LF at the start of a line, ends the header section.
                            return null;
                        case 13:
                            state = CR_BEFORE_HEADER;
                            break;
                        case 10:
                            return null;
                        default:
                            buffer.write(ch);
                            state = IN_HEADER;
                    }
                    break;

                case IN_HEADER:
                    switch (ch) {
                        default:
                            buffer.write(ch);
                            break;
                        case 13:
                            state = CR_AFTER_HEADER;
                            break;
                        case -1:
                            // EOF inside a header still returns what has been collected as a
                            // header.
                            return createSipHeader(buffer, 0, buffer.size());
                        case 10:
                            state = CRLF_AFTER_HEADER;
                            break;
                    }
                    break;

                case CR_AFTER_HEADER:
                    switch (ch) {
                        default:
                            // A CR must be followed by LF; any other byte, or a second CR, is
                            // rejected.
                            throw new SipException("Illegal end of header: CR");
                        case 13:
                            throw new SipException("Illegal end of header: CR CR");
                        case -1:
                            return createSipHeader(buffer, 0, buffer.size());
                        case 10:
                            state = CRLF_AFTER_HEADER;
                            break;
                    }
                    break;

                // Every branch returns or throws, so this state never runs into the next case.
                case CR_BEFORE_HEADER:
                    switch (ch) {
                        default:
                            // A CR that opens a line must complete a CRLF, which is the blank line
                            // ending the headers.
                            throw new SipException("Illegal end of header list: should be CRLF CRLF");
                        case 10:
                        case -1:
                            return null;
                    }

                case CRLF_AFTER_HEADER:
                    switch (ch) {
                        default:
                            // The byte begins the next line, or is the CR of the closing blank
                            // line, so it is parked in chBack for the next call before the current
                            // header is returned.
                            chBack[0] = (byte) ch;
                            //now fall in case -1 : (yes, really)
                        case -1:
                            return createSipHeader(buffer, 0, buffer.size());
                        case 32:
                        // Space or tab after a line ending folds the next line into this header;
                        // the whitespace byte is kept and the line break dropped.
                        case 9:                 //continues header (see RFC 3261 7.3 Header Fields)
                            buffer.write(ch);
                            state = IN_HEADER;
                            break;
                    }
                    break;
            }
            ch = in.read();
        }

    }

    /**
     * Create SipHeader object.
     *
     * @param buffer
     * @param offset
     * @param len
     * @return
     * @throws SipException if there are no ':' in this string
     */
    static SipHeader createSipHeader(ByteBuffer buffer, int offset, int len) throws SipException {
        //todo refactor
        int c0 = -1;
        // Example: buffer "To: x" with offset 0 and len 5 finds the colon at 2, gives the name
        // "To", skips the space at 3 so offset1 becomes 4, and reads 5 - 4 = 1 byte as the body
        // "x".
        int offset1 = offset;
        int offset2 = offset + len;
        final byte[] data = buffer.buffer();

        for (int i = offset1; i < offset2; i++) {
            // Only the first colon splits the line; any later colons stay in the body.
            if (data[i] == ':') {
                c0 = i;
                break;
            }
        }
        if (c0 == -1) {
            throw new SipException("Header without ':'");
        }

        // The name is decoded with the platform default charset and trimmed, while the body is
        // read through readUTF8.
        String name = new String(data, offset1, c0 - offset1).trim();

        // skipping spaces and tabs after ':'
        for (offset1 = c0 + 1; offset1 < offset2; offset1++) {
            if (data[offset1] != 32 && data[offset1] != 9) {
                break;
            }
        }

        return new SipHeader(name, buffer.readUTF8(offset1, len - (offset1 - offset)));
    }

    /**
     * Read from in to buffer exctly len bytes
     *
     * @param in
     * @param buffer
     * @param len
     * @return
     * @throws IOException
     */
    private static int readExactly(InputStream in, byte[] buffer, int len) throws IOException {
        // Each pass asks for the bytes still missing at the current offset; on EOF the count read
        // so far is returned, which can be below the requested len.
        int readen = 0;
        do {
            int r = in.read(buffer, readen, len);
            if (r == -1) {
                return readen;
            }
            readen += r;
            len -= r;
        } while (len != 0);
        return readen;
    }

    /**
     * Parse buffer into SipMessage object with all checks
     * (parse(InputStream, false) shortcut)
     *
     * @param buffer
     * @param offset
     * @param length
     * @return
     * @throws IOException io error, socket error, etc
     * @throws SipException bad start line or headers, or mandatory headers absent
     */
    public static SipMessage parse(byte[] buffer, int offset, int length) throws IOException, SipException {
        // tolerateEmptyStrings is false here, so blank lines before the start line are skipped
        // rather than producing null.
        return parse(new ByteArrayInputStream(buffer, offset, length), false);
    }

    /**
     * A powerful variant of {@link #parse(byte[] buffer, int offset, int length)} which takes a whole array
     *
     * @param buffer
     * @return
     * @throws IOException
     * @throws SipException
     */
    public static SipMessage parse(byte[] buffer) throws IOException, SipException {
        return parse(buffer, 0, buffer.length);
    }

    /**
     * A variant of {@link #parse(byte[] buffer)} which deos not perform check headers and length
     *
     * @param buffer
     * @return
     * @throws IOException
     * @throws SipException
     */
    public static SipMessage parseWithoutCheck(byte[] buffer) throws IOException, SipException {

        // Unlike parse, the result is left unlocked and messageCheck is skipped; parseHeaders
        // cannot return null here because empty lines are not tolerated.
        InputStream bin = new ByteArrayInputStream(buffer, 0, buffer.length);

        SipMessage m = parseHeaders(bin, false);

        m.parseBody(bin);

        return m;
    }

    /**
     * Deep copy: super.clone copies every field, then the buffer is dropped and the clone unlocked
     * so it can be edited and rebuilt. The map, each list, each header and the body array are
     * duplicated, so the clone holds its own header objects.
     */
    public Object clone() {
        SipMessage cloned;
        try {
            cloned = (SipMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reached while the class implements Cloneable.
            throw new InternalError();
        }

        cloned.clearResultBuffer();
        cloned.unlock();

        cloned.headersMap = (Map) ((HashMap) this.headersMap).clone();
        
        if (this.body != null) {
            cloned.body = new byte[this.body.length];
            System.arraycopy(this.body, 0, cloned.body, 0, this.body.length);
        }

        // Each entry is replaced through entry.setValue, which does not change the map's structure
        // and so is allowed during iteration.
        for (Iterator i = cloned.headersMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            Object value = entry.getValue();
            if (value instanceof SipHeader) {
                entry.setValue(((SipHeader) value).clone());
            } else if (value instanceof ArrayList) {
                ArrayList list = (ArrayList) ((ArrayList) value).clone();
                for (int j = 0; j < list.size(); j++) {
                    list.set(j, ((SipHeader) list.get(j)).clone());
                }
                entry.setValue(list);
            }
        }
        return cloned;
    }

    /**
     * Shallow clone of SipMessage.
     */
    public Object shallowClone() {
        // Copies the map and every list but shares the header objects. Adding or removing headers
        // in the clone leaves this message alone, while a change made inside a header object is
        // seen by both. The body array is still copied.
        SipMessage cloned;
        try {
            cloned = (SipMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError();
        }

        cloned.clearResultBuffer();
        cloned.unlock();

        cloned.headersMap = (Map) ((HashMap) this.headersMap).clone();

        if (this.body != null) {
            cloned.body = new byte[this.body.length];
            System.arraycopy(this.body, 0, cloned.body, 0, this.body.length);
        }

        for (Iterator i = cloned.headersMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            Object value = entry.getValue();
            if (value instanceof ArrayList) {
                entry.setValue(((ArrayList) value).clone());
            }
        }
        return cloned;
    }

    /**
     * For debugging purpose.
     *
     * @return
     */
    public final String toStringDebug() {
        // Each line is tagged h for a plain SipHeader or e for a subclass instance, with ~ added
        // when readOnly is set; parentheses mark a single stored header and brackets mark the
        // entries of a list.
        StringBuilder sb = new StringBuilder();
        sb.append("--------- message debug -----------\n");

        for (Iterator i = headersMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();
            Object value =entry.getValue();
            if (value instanceof SipHeader) {
                SipHeader header = (SipHeader) value;
                sb.append('(');
                sb.append(header.getClass() == SipHeader.class ? 'h' : 'e');
                sb.append(header.readOnly ? "~ " : " ");
                sb.append(name);
                sb.append(") ");
                sb.append(header.toString());
                sb.append('\n');
            } else if (value instanceof ArrayList) {
                ArrayList list = (ArrayList) value;
                for (int j = 0; j < list.size(); j++) {
                    SipHeader header = (SipHeader) list.get(j);
                    sb.append('[');
                    sb.append(header.getClass() == SipHeader.class ? 'h' : 'e');
                    sb.append(header.readOnly ? "~ " : " ");
                    sb.append(name);
                    sb.append("] ");
                    sb.append(header.toString());
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    /**
     * Compares by reference, not by content. For each key of this message it reports whether the
     * other message holds the same object; for lists it checks both the list itself and each
     * element at the same index, which shows what clone or shallowClone shared.
     */
    public final String compareHeadersDebug(SipMessage msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("--------- message compare -----------\n");

        for (Iterator i = headersMap.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String name = (String) entry.getKey();

            Object value = entry.getValue();

            Object value2 = msg.headersMap.get(name);

            if (value instanceof SipHeader) {
                SipHeader header = (SipHeader) value;
                sb.append('(');
                sb.append(header.getClass() == SipHeader.class ? 'h' : 'e');
                sb.append(header.readOnly ? "~ " : " ");
                sb.append(name);
                sb.append(") ");
                sb.append(header.toString());
                if (value == value2) {
                    sb.append(" /== ref/");
                } else {
                    sb.append(" /!= ref/");
                }
                sb.append("\n");
            } else if (value instanceof ArrayList) {
                ArrayList list = (ArrayList) value;
                if (value == value2) {
                    sb.append(" ArrayList entry /==ref/\n");
                } else {
                    sb.append(" ArrayList entry /!=ref/\n");
                }
                for (int j = 0; j < list.size(); j++) {
                    SipHeader header = (SipHeader) list.get(j);
                    sb.append('[');
                    sb.append(header.getClass() == SipHeader.class ? 'h' : 'e');
                    sb.append(header.readOnly ? "~ " : " ");
                    sb.append(name);
                    sb.append("] ");
                    sb.append(header.toString());
                    if (value2 instanceof ArrayList) {
                        if (((ArrayList) value2).get(j) == header) {
                            sb.append(" /==ref/");
                        } else {
                            sb.append(" /!=ref/");
                        }
                    } else {
                        sb.append("other entry is not array list");
                    }
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    protected void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads a two-byte unsigned length and then that many bytes, the layout writeExternal
        // produces, and parses them into this message. SipException is rethrown as IOException
        // with its message, and the result is neither locked nor checked, unlike with parse().
        int n = in.readUnsignedShort();
        byte[] buffer = new byte[n];
        in.readFully(buffer);
        InputStream in2 = new ByteArrayInputStream(buffer);
        ByteBuffer sb = new ByteBuffer(n);
        byte[] chBack = new byte[1];

        try {
            // parseStartLine2 is used because the object to fill is this instance rather than a
            // new one.
            parseStartLine2(in2, sb, false);

            for (; ; ) {
                SipHeader h = readNextHeader(in2, chBack, sb);
                if (h == null) {
                    break;
                }
                this.addHeader(h, false);
            }
            parseBody(in2);
        } catch (SipException e) {
            throw new IOException(e.getMessage());
        }
    }

    protected void writeExternal(ObjectOutput out) throws IOException {
        try {
            // Unlike writeTo, no Content-Length is forced here.
            byte[] data = getMessageAsBytes();
            // Written with writeShort and read back with readUnsignedShort in readExternal.
            out.writeShort(data.length);
            out.write(data);
        } catch (SipException e) {
            throw new IOException(e.getMessage());
        }

    }

    /**
     * Returns null here; regenerate() writes whatever the runtime class returns as the first line.
     */
    public String getStartLine() throws SipException {
        return null;
    }
}
