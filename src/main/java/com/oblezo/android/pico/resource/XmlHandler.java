/*
 * SAX handler that builds a StringManagerObject from a language XML file and installs it as the
 * current sto. A file_info element creates the object from its domain_id, language and version
 * attributes. An id element adds one string, and an array element collects the text of its items
 * into a named list; each is keyed by its string_name attribute. Closing file_info hands the
 * object to ResourceManager and saves it, so entries must appear inside file_info to be included.
 * Text is gathered only while a string or item buffer is open.
 */
package com.oblezo.android.pico.resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlHandler extends DefaultHandler {

	private static final String NO_TRIM = "{NO_TRIM}";

	public enum XmlTags {

		VALUE_DOMAIN_ID("domain_id"),
		VALUE_LANGUAGE("language"),
		VALUE_OS("os"),
		VALUE_VERSION("version"),
		TAG_OTHER(""),
		TAG_ID("id"),
		TAG_ARRAY("array"),
		TAG_ARRAY_ITEM("item"),
		TAG_FILE_INFO("file_info"),
		VALUE_STRING_NAME("string_name");

		private final String value;

		XmlTags(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * Element names are matched against every constant's value, so attribute names such as
		 * version also match. Any other name, including an empty one, becomes TAG_OTHER, which
		 * both handlers ignore.
		 */
		public static XmlTags findValue(String value) {
			for (XmlTags xmlv : XmlTags.values()) {
				if (xmlv.value.equals(value))
					return xmlv;
			}
			return TAG_OTHER;
		}

	}

	private String currentID = null;
	private String currentValue = null;
	private StringBuffer stringBuffer = null;
	private List<String> arrayBuffer = null;
	private StringManagerObject stringManagerObject;
	private String languageId;

	public String getLanguageId() {
		return languageId;
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
		XmlTags xmlTags = XmlTags.findValue(localName);
		switch (xmlTags) {
			case TAG_FILE_INFO:
				stringManagerObject = new StringManagerObject();
				stringManagerObject.setDomainID(atts.getValue(XmlTags.VALUE_DOMAIN_ID.getValue()));
				languageId = atts.getValue(XmlTags.VALUE_LANGUAGE.getValue());
				stringManagerObject.setLanguageID(languageId);
				// A missing or non-numeric version attribute throws NumberFormatException, which
				// ends the parse.
				stringManagerObject.setVersion(Integer.valueOf(atts.getValue(XmlTags.VALUE_VERSION.getValue())));
				break;
			case TAG_ID:
				currentID = atts.getValue(XmlTags.VALUE_STRING_NAME.getValue());
				stringBuffer = new StringBuffer();
				break;
			case TAG_ARRAY:
				currentID = atts.getValue(XmlTags.VALUE_STRING_NAME.getValue());
				arrayBuffer = new ArrayList<String>();
				break;
			case TAG_ARRAY_ITEM:
				stringBuffer = new StringBuffer();
				break;
			default:
				break;
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		XmlTags xmlTags = XmlTags.findValue(localName);
		switch (xmlTags) {
			case TAG_FILE_INFO:
				ResourceManager.getInstance().setCurrentSto(stringManagerObject);
				ResourceManager.getInstance().saveSto();
				break;
			case TAG_ID:
				// A string without a string_name attribute leaves currentID null and is dropped.
				if (currentID != null) {
					currentValue = cleanBufferValue(stringBuffer.toString());
					HashMap<String, String> stringList = stringManagerObject.getStringList();
					stringList.put(currentID, currentValue);
					stringManagerObject.setStringList(stringList);
					currentID = null;
					currentValue = null;
				}
				stringBuffer = null;
				break;
			case TAG_ARRAY:
				if (currentID != null) {
					HashMap<String, List<String>> stringArrayList = stringManagerObject.getStringArrayList();
					stringArrayList.put(currentID, arrayBuffer);
					stringManagerObject.setStringArrayList(stringArrayList);
					currentID = null;
					currentValue = null;
				}
				arrayBuffer = null;
				break;
			case TAG_ARRAY_ITEM:
				// Items are kept only inside a named array; the item's buffer is not cleared here
				// and is replaced when the next item starts.
				if (currentID != null) {
					String itemValue = cleanBufferValue(stringBuffer.toString());
					arrayBuffer.add(itemValue);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several calls, so the characters are appended to
		// the open buffer. Newline, carriage return and tab characters are dropped, and spaces are
		// kept for cleanBufferValue.
		if (stringBuffer != null) {
			for (int i = start; i < start + length; i++) {
				String chString = String.valueOf(ch[i]).toLowerCase();
				if (!chString.startsWith("\n") && !chString.startsWith("\r") && !chString.startsWith("\t"))
					stringBuffer.append(ch[i]);
			}
		}
	}

	/**
	 * A value that starts with the marker keeps its spaces and has every marker occurrence
	 * removed, so "{NO_TRIM} Hi " gives " Hi ". Any other value is trimmed, so "  Hi " gives "Hi".
	 */
	public String cleanBufferValue(String value) {
		String newValue;
		if (value.startsWith(NO_TRIM)) {
			newValue = value.replace(NO_TRIM, "");
		} else {
			newValue = value.trim();
		}

		return newValue;
	}
}
