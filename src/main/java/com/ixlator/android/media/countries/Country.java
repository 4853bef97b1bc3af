/*
 * A read-only data object with no constructor and no setters, so its private fields are filled
 * only through reflection, such as a JSON parser reading the countries resource.
 */
package com.ixlator.android.media.countries;

import java.util.Arrays;

/**
 * One country of the countries resource: its ISO code, international dialling code and the
 * recognition dialects spoken there, most used first (e.g. "he_il", "en_us").
 */
public class Country implements Comparable<Country> {

	private String isoCode;
	private int internationalPhoneCode;
	private String[] supportedLanguages;

	public String getIsoCode() {
		return isoCode;
	}

	public int getInternationalPhoneCode() {
		return internationalPhoneCode;
	}

	/**
	 * Returns the array itself, not a copy, so callers must not change its elements.
	 */
	public String[] getSupportedLanguages() {
		return supportedLanguages;
	}

	/**
	 * Orders countries by ISO code, ignoring case.
	 */
	@Override
	public int compareTo(Country another) {
		// Throws NullPointerException when either isoCode is null; "il" and "IL" compare as equal.
		return isoCode.compareToIgnoreCase(another.isoCode);
	}

	@Override
	public String toString() {
		return "Country [isoCode=" + isoCode + ", internationalPhoneCode=" + internationalPhoneCode
				+ ", supportedLanguages=" + Arrays.toString(supportedLanguages) + "]";
	}
}
