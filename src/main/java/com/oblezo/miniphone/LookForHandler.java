/*
 * Runs several SaxElementPath matchers over one SAX parse by keeping a single stack of local
 * element names and forwarding every event to each matcher in array order. On element start the
 * name is pushed before the matchers see the path; on element end it is popped before they are
 * told, and character data goes to all matchers unchanged.
 */
package com.oblezo.miniphone;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class LookForHandler extends DefaultHandler {
	
	// ----------------------- INSTANCE variables
	final List<String> currentPath = new ArrayList<String>();
	final SaxElementPath seps[];
	
	LookForHandler(final SaxElementPath sep) {
		this.seps = new SaxElementPath[] { sep };
	}
	LookForHandler(final SaxElementPath[] seps) {
		this.seps = seps;
	}
	// ----------------------- implementation of ContentHandler
	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void characters(char ch[], int start, int length) {
		for (SaxElementPath sep : seps) {
			sep.characters(ch, start, length);
		}
	}

	@Override
	public void startElement(String namespaceURI,
							 String localName,
							 String qName,
							 Attributes atts) {
		SaxElementPath.pushCurrentPath(currentPath, localName);
		for (SaxElementPath sep : seps) {
			sep.startElement(currentPath, atts);
		}
	}

	@Override
	public void endElement(String namespaceURI,
			String localName,
			String qName) {
		SaxElementPath.popCurrentPath(currentPath);
		for (SaxElementPath sep : seps) {
			sep.endElement();
		}
	}
} // LookForHandler
