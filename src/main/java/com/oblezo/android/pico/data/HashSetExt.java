package com.oblezo.android.pico.data;

import java.util.HashSet;

/**
 * Set of prefixes; isPrefix checks every element, so cost grows with the set size.
 */
public class HashSetExt extends HashSet<String> {

    // Basically, check if the number (value) start with a prefix, which means it was found in the set
    public boolean isPrefix(String val) {
        for (String prefix : this)
            if (val.startsWith(prefix))
                return true;
        return false;
    }
}
