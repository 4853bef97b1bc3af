/*
 * Describes a country by name, ISO code, short name and dialing prefix. createCountriesPrefixList
 * builds records from comma-separated lines. checkCountryCode then returns the first record whose
 * prefix, preceded by "+", starts a given number.
 */
package com.oblezo.android.pico.data;

import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class CountriesPrefix {

    private static final String TAG = "MVCountriesPrefix";

    private String name;
    private String isoCode;
    private String shortName;
    private String prefix;


    public CountriesPrefix(String name, String isoCode, String shortName, String prefix) {
        super();
        this.name = name;
        this.isoCode = isoCode;
        this.shortName = shortName;
        this.prefix = prefix;
    }

    /**
     * Fields are taken by position as name, isoCode, shortName, prefix, so the array needs at
     * least four elements.
     */
    public CountriesPrefix(String[] arr) {
        super();
        this.name = arr[0];
        this.isoCode = arr[1];
        this.shortName = arr[2];
        this.prefix = arr[3];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public static List<CountriesPrefix> createCountriesPrefixList(String[] grammarsStr) {
        List<CountriesPrefix> countriesPrefix = new ArrayList<CountriesPrefix>();
        for (String str : grammarsStr) {
            // Only lines that split into exactly four fields, such as "France,FR,FRA,33", become
            // records; others are logged by their first field and skipped. String.split drops
            // trailing empty fields, so "X,,," counts as one field.
            String[] arr = str.split(",");
            if (arr.length == 4)
                countriesPrefix.add(new CountriesPrefix(arr));
            else
                Log.w(TAG, "Skipped invalid country prefix line: " + arr[0]);
        }
        return countriesPrefix;
    }
    
    /**
     * Scans in list order and returns the first match, so if prefixes "1" and "12" are both
     * listed, whichever comes first wins for "+1234". Returns null when nothing matches, including
     * any number without a leading "+"; "+33123" matches prefix "33".
     */
    public static CountriesPrefix checkCountryCode(List<CountriesPrefix> countriesPrefix, String number) {
        for (CountriesPrefix countryPrefix: countriesPrefix) {
            if (number.startsWith("+" + countryPrefix.getPrefix())) {
                return countryPrefix;
            }
        }
        return null;
    }
}
