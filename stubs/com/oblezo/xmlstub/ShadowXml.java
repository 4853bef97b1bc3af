package com.oblezo.xmlstub;

/*
 * STAND-IN for the platform's native expat parser behind android.util.Xml.parse, which
 * Robolectric does not have (ExpatParser's native methods are missing). This Robolectric shadow
 * of Xml reads the stream with the JDK's SAX parser instead, namespace aware as expat is, so the
 * content handler gets the same elements, local names, attributes and text as on a device.
 *
 * Register it with {@code @Config(shadows = ShadowXml.class)} or the shadows line of
 * robolectric.properties.
 */

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler) throws IOException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader;
        try {
            reader = factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
        reader.setContentHandler(contentHandler);
        InputSource source = new InputSource(in);
        // US_ASCII, UTF_8, UTF_16, ISO_8859_1: the charset names with a dash
        source.setEncoding(encoding.name().replace('_', '-'));
        reader.parse(source);
    }
}
