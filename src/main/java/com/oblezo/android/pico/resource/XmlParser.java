/*
 * Parses the fixed language.xml file in the app's database directory with XmlHandler, which
 * installs and saves the resulting sto. It then records the file's language and the device
 * language in preferences and calls LanguageManager. Any failure is printed and swallowed, so the
 * steps after the failing one are skipped.
 */
package com.oblezo.android.pico.resource;

import android.util.Xml;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

import java.io.FileInputStream;

public class XmlParser {

	public enum FileEncoding {

		PL("pl"),
		EN("en"),
		OTHER("");

		private final String value;

		FileEncoding(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public static FileEncoding findValue(String value) {
			for (FileEncoding fileEncoding : FileEncoding.values()) {
				if (fileEncoding.value.equals(value))
					return fileEncoding;
			}
			return OTHER;
		}
	}

	private static final String TAG = "XmlParser";

	/**
	 * Resolved once when the class loads, so the Android context must already be available by
	 * then.
	 */
	public static String xmlfileName = AndroidAdapter.getContext().getDatabasePath("language.xml").getPath();

	public void parse(String languageId) {

		try {
			Xml.Encoding encoding = getEncodingByLanguage(languageId);
			XmlHandler review = new XmlHandler();
			FileInputStream is = new FileInputStream(xmlfileName);
			Xml.parse(is, encoding, review);
			// The handler's language ID is set only by a parsed file_info element, so otherwise
			// these preferences stay unchanged.
			if (review.getLanguageId() != null) {
				Log.d("LanguageManager", "saving langID: " + review.getLanguageId() + ", OS language: " + ResourceManager.getLocalLanguage());
				Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_FILE, review.getLanguageId());
				Prefs2.setString(Prefs2.PF.LAST_LANGUAGE_LOCAL, ResourceManager.getLocalLanguage());
			}
			ResourceManager.getInstance().printCurrentVersionInfo();
			LanguageManager.getInstance().setCurrentLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Every language, known or not, maps to UTF-8; the enum only names the cases.
	 */
	private Xml.Encoding getEncodingByLanguage(String language) {
		FileEncoding fileEncoding = FileEncoding.findValue(language);
		Xml.Encoding encoding;
		switch (fileEncoding) {
			case EN:
				encoding = Xml.Encoding.UTF_8;
				break;
			case PL:
				encoding = Xml.Encoding.UTF_8;
				break;
			case OTHER:
				encoding = Xml.Encoding.UTF_8;
				break;
			default:
				encoding = Xml.Encoding.UTF_8;
				break;
		}
		return encoding;
	}


}
