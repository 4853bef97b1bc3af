/*
 * Immutable row value: the three fields are set once in the constructor and only read back.
 */
package com.oblezo.android.pico.data;

/**
 * One row of the country list of the login: the country's name, the domain it logs in to and its
 * flag (a drawable resource id).
 */
public class CountrySelectionRow {

    private final String countryName;
    private final String countryID;
    /**
     * A drawable resource id, so it must be resolved through resources before drawing; 0 names no
     * resource.
     */
    private final int countryImage;

    public CountrySelectionRow(String countryName, String countryID, int countryImage) {
        this.countryName = countryName;
        this.countryID = countryID;
        this.countryImage = countryImage;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryID() {
        return countryID;
    }

    public int getCountryImage() {
        return countryImage;
    }
}
