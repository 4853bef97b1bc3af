/*
 * Holds number-manipulation settings as a tree of data holders with no behavior of their own. The
 * root holds country codes, exception regexes and a rule set. Each rule set groups Rule lists by
 * stage and by domestic, non-domestic or international scope. Every list starts empty, so a new
 * tree has no null lists.
 */
package com.oblezo.android.pico.NumberManipulation;

import com.oblezo.android.pico.data.HashSetExt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NumberManipulationObject implements Serializable {

    public boolean settingsVisible;
    public boolean enabledByDefault;

    /**
     * Defaults to -1 rather than 0 until a caller assigns it.
     */
    public int version = -1;

    ////////////////// ROOT ////////////////
    CountryCodes cnls = new CountryCodes();
    Exceptions exceptions = new Exceptions();
    ManipulationRules manipulationRules = new ManipulationRules();
    ////////////////////////////////////////



    /////////////// LEVEL-2 classes /////////////////////

    public class CountryCodes implements Serializable {
        String countryCode;
        String cnlPosition;
        List<CountryCode> cnlList = new ArrayList<>();
        /**
         * A per-country rule set, separate from the root's manipulationRules instance.
         */
        ManipulationRules mnipulationRule = new ManipulationRules();
    }

    /**
     * Inner non-static classes keep a hidden reference to their enclosing root, so serializing one
     * also writes the whole root.
     */
    public class Exceptions implements Serializable {
        List<RegRule> rules = new ArrayList<>();
    }

    public class ManipulationRules implements Serializable {
        StageZero stageZero = new StageZero();
        Preparsing preparsing = new Preparsing();
        PreparsingFailure preparsingFailure = new PreparsingFailure();
        Domestic domestic = new Domestic();
        NonDomestic nonDomestic = new NonDomestic();
        International international = new International();
    }

    //////////////// DOMESTIC ////////////////////

    class Domestic implements Serializable {
        /**
         * Domestic, NonDomestic and International share one shape: an address-book rule list and a
         * dialer rule list.
         */
        AddressBook addressBook = new AddressBook();
        Dialer dialer = new Dialer();
    }

    class NonDomestic implements Serializable {
        AddressBook addressBook = new AddressBook();
        Dialer dialer = new Dialer();
    }

    class International implements Serializable {
        AddressBook addressBook = new AddressBook();
        Dialer dialer = new Dialer();
    }

    class StageZero implements Serializable {
        /**
         * These five list wrappers are identical apart from their type name.
         */
        List<Rule> rules = new ArrayList<>();
    }

    class Preparsing implements Serializable {
        List<Rule> rules = new ArrayList<>();
    }

    class PreparsingFailure implements Serializable {
        List<Rule> rules = new ArrayList<>();
    }

    class Dialer implements Serializable {
        List<Rule> rules = new ArrayList<>();
    }

    class AddressBook implements Serializable {
        List<Rule> rules = new ArrayList<>();
    }

    //////////////////////////////////////////////////////

    /////////////// LEVEL-3 classes /////////////////////
    public static class CountryCode implements Serializable {
        String prefix;
        List<DomesticZone> dzs = new ArrayList<>();
    }

    /**
     * Static, so zones carry no root link; prefixesList starts null, so readers must check it
     * before use.
     */
    public static class DomesticZone implements Serializable {
        String name;
        String prefixes;
        String regex;
        // special add fields
        HashSetExt prefixesList = null;
    }

    public static class RegRule implements Serializable {
        String regex;
    }
    ////////////////////////////////////////////////////

    /////////////// LEVEL-4 classes /////////////////////
    public static class Rule implements Serializable {
        String pattern;
        String sourcePattern;
        String action;
        String sourceAction;
        /**
         * Defaults to 0, so rules built without an explicit order all share the same value.
         */
        int order;
    }
    ///////////////////////////////////////////////////
}
