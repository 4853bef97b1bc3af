/*
 * Serializable holder for one language's text: id, display name, version, a domain id, and maps of
 * string and string-array overrides keyed by resource name. ResourceManager saves and loads whole
 * instances with Java serialization, compares versions before overwriting a stored file, and
 * checks these maps before packaged resources. No serialVersionUID is declared, so Java derives
 * one from the class shape, and changing the fields can make older files fail to load.
 * ResourceManager then falls back to an empty object.
 */
package com.ixlator.android.media.resources;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class StringManagerObject implements Serializable {

	private String				domainID		= "";							
	private String				languageID		= "";							
	private String					languageName	= "";							
	/**
	 * readSto gives a missing or unreadable file this same -1. A saved object with version 0 or
	 * more therefore blocks saveSto from overwriting it with a -1 object.
	 */
	private int						version			= -1;							
	private HashMap<String, String>	stringList		= new HashMap<String, String>();
	private HashMap<String, List<String>> stringArrayList = new HashMap<String, List<String>>();
	
	public StringManagerObject() {
	}

	public StringManagerObject(String languageID, String languageName, int version) {
		this.languageID = languageID;
		this.languageName = languageName;
		this.version = version;
	}
	
	/**
	 * The maps are kept as passed, not copied, so later changes the caller makes to them show up
	 * here.
	 */
	public StringManagerObject(String languageID, String languageName, int version, HashMap<String, String> stringList, HashMap<String, List<String>> stringArrayList) {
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
	 * Returns the live map; ResourceManager.setStringValue adds entries to it directly.
	 */
	public HashMap<String, String> getStringList() {
		return stringList;
	}

	public void setStringList(HashMap<String, String> stringList) {
		this.stringList = stringList;
	}
	
	public String getDomainID() {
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
