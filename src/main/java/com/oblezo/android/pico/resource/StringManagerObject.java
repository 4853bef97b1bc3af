/*
 * Serializable container for one downloaded language: its ID, display name, version and domain,
 * plus maps of named strings and named string arrays. ResourceManager writes and reads it whole
 * with Java object streams, and XmlHandler fills it while parsing. A version of -1, the default,
 * marks an object that was not loaded from a real file.
 */
package com.oblezo.android.pico.resource;

import com.oblezo.android.pico.preferences.Prefs2;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class StringManagerObject implements Serializable {

	private String domainID = "";
	private String languageID = "";
	private String languageName = "";
	private int version = -1;
	private HashMap<String, String> stringList = new HashMap<String, String>();
	private HashMap<String, List<String>> stringArrayList = new HashMap<String, List<String>>();

	public StringManagerObject() {

	}

	public StringManagerObject(String languageID, String languageName, int version) {
		super();
		this.languageID = languageID;
		this.languageName = languageName;
		this.version = version;
	}

	public StringManagerObject(String languageID, String languageName, int version, HashMap<String, String> stringList,
			HashMap<String, List<String>> stringArrayList) {
		super();
		this.languageID = languageID;
		this.languageName = languageName;
		this.version = version;
		this.stringList = stringList;
		this.stringArrayList = stringArrayList;
	}

	public String getLanguageID() {
		return languageID;
	}

	public void setLanguageID(String languageID) {
		this.languageID = languageID;
	}

	public String getLanguageName() {
		return languageName;
	}

	public void setLanguageName(String languageName) {
		this.languageName = languageName;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Returns the live map, not a copy; ResourceManager.setStringValue and XmlHandler change it
	 * and then set it back.
	 */
	public HashMap<String, String> getStringList() {
		return stringList;
	}

	public void setStringList(HashMap<String, String> stringList) {
		this.stringList = stringList;
	}

	/**
	 * When the login country code preference is set, it overrides the stored domainID, so
	 * setDomainID has no visible effect while that preference exists.
	 */
	public String getDomainID() {
		
		String domain = Prefs2.getString(Prefs2.PF.COUNTRY_CODE_BY_LOGIN);
		if(domain != null){
			return domain;
		}
		
		return domainID;
	}

	public void setDomainID(String domainID) {
		this.domainID = domainID;
	}

	public HashMap<String, List<String>> getStringArrayList() {
		return stringArrayList;
	}

	public void setStringArrayList(HashMap<String, List<String>> stringArrayList) {
		this.stringArrayList = stringArrayList;
	}
}
