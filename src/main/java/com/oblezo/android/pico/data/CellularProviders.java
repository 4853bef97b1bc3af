/*
 * Holds one cellular provider record with its name, prefix, country prefix and hint, filled by
 * either constructor and changed through setters.
 */
package com.oblezo.android.pico.data;

public class CellularProviders {

    private static final String TAG = "MVCountriesPrefix";

    private String name;
    private String prefix;
    private String countryPrefix;
    private String hint;

    public CellularProviders(String name, String prefix, String countryPrefix, String hint) {
        super();
        this.name = name;
        this.prefix = prefix;
        this.countryPrefix = countryPrefix;
        this.hint = hint;
    }

    /**
     * Takes fields by position as name, prefix, countryPrefix, hint; fewer than four elements
     * throws ArrayIndexOutOfBoundsException, and extra elements are ignored.
     */
    public CellularProviders(String[] arr) {
        super();
        this.name = arr[0];
        this.prefix = arr[1];
        this.countryPrefix = arr[2];
        this.hint = arr[3];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getCountryPrefix() {
        return countryPrefix;
    }

    public void setCountryPrefix(String countryPrefix) {
        this.countryPrefix = countryPrefix;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
