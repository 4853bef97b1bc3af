package com.ixlator.android.media.countries;

import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Countries {
	
	private List<Country> countries;

	public List<Country> getCountries() {
		return countries;
	}

	public void setCountries(List<Country> countries) {
		this.countries = countries;
	}

	//Sorts countries by the Country compareTo implementation
	public void sortCountries() {
		Collections.sort(countries);
	}

	/**
	 * Returns the index of the first country whose iso code matches, ignoring case; a missing code
	 * yields 0, so callers cannot tell "not found" from the first entry.
	 */
	public int getCountryIndex(String country) {
		int i;
		//Find the position where the iso code matches
		for (i = 0; i < countries.size(); i++) {			
		    if (country.equalsIgnoreCase(countries.get(i).getIsoCode())) {
		    	break; //Whenever we find the index we break
		    }
		}
		if (i < countries.size()) {
			return i;
		}
		return 0;  //In case we cannot find the country we give as default the first one in the list.			
	}
	
	/**
	 * Indexes at or past the end give null, while negative indexes fall back to the first country.
	 */
	public Country getCountry(int index) {
		
		if (index >= countries.size()) {
			return null;
		}
		if (index < 0) {
			return countries.get(0);
		}
		return countries.get(index);
	}
	
	/**
	 * Unknown iso codes fall back to the "ZZ" entry; if "ZZ" itself is missing the lookup recurses
	 * on "ZZ" forever.
	 */
	public Country getCountry(String isoCode) {
		Country countryObject = null;
		for (Country current : countries) {
			if (isoCode.equalsIgnoreCase(current.getIsoCode())) {
				countryObject = current;
				break;
			}
		}
		if (countryObject == null) {
			android.util.Log.d("Countries", "could not find country object for iso - "+ isoCode);
			android.util.Log.d("Countries", "will return a default country that hold just english...");
			countryObject = getCountry("ZZ");
		}
		android.util.Log.d("Countries","getCountry for iso <"+isoCode+"> return --> "+ countryObject);
		return countryObject; 
	}

	/**
	 * this function will take the phone number that was entered and based on its
	 * international prefix will return the Country object that this prefix belongs to.
	 */
	public Country findCountryByPhoneNumber(String phoneNumber) {
		// Drops everything up to and including the first "+"; with no "+", indexOf gives -1 and
		// the whole number is kept.
		String number = phoneNumber.substring(phoneNumber.indexOf("+")+1);
		Country returnCountry = null;
		// The first country whose code is a prefix wins, so list order decides between codes like
		// "1" and "12"; returns null when none match.
		for (Country current : countries) {
			returnCountry = current;
			if (!number.startsWith(String.valueOf(current.getInternationalPhoneCode()))) {
				returnCountry =  null;
			} else {
				returnCountry =  current;
				break;
			}
		}
		return returnCountry;
	}
	
	
}
