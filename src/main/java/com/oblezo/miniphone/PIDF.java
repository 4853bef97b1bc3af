/*
 * Builds and reads minimal presence XML bodies. generate writes a one-tuple document from an
 * entity and a basic status. parseBasic pulls that basic status back out of a received body in a
 * single SAX pass.
 */
package com.oblezo.miniphone;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Presence documents (application/pidf+xml, RFC 3863) with one tuple and its basic status.
 */
class PIDF {

	/**
	 * @param entity the user the document is about, e.g. "alice@example.com"
	 * @param basic "open" or "closed"
	 */
	static String generate(String entity, String basic) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"pres:").append(entity).append("\">\r\n");
		sb.append("<tuple id=\"t1\">\r\n");
		sb.append("<status><basic>").append(basic).append("</basic></status>\r\n");
		sb.append("</tuple>\r\n");
		sb.append("</presence>\r\n");
		return sb.toString();
	}

	/**
	 * Returns the basic status of the first tuple, or null when the document has none.
	 */
	static String parseBasic(byte[] body) throws Exception {
		SaxElementPath basic = new SaxElementPath(new String[] { "presence", "tuple", "status", "basic" });
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// LookForHandler matches local names
		factory.setNamespaceAware(true);
		// External entities are turned off so the parser loads nothing that the received body
		// names.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.newSAXParser().parse(new ByteArrayInputStream(body), new LookForHandler(basic));
		// Surrounding whitespace is dropped, so <basic> open </basic> gives "open". Parse errors
		// are not caught here and reach the caller.
		return basic.isFound() ? basic.getValue().trim() : null;
	}
}
