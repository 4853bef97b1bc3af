package com.oblezo.mvutil;

/**
 * Utility class for String handling
 */
public class StringUtils {

    /**
     * Creates a uri
     *
     * @param firstPart  First part of the uri
     * @param secondPart Second part of the uri
     * @return The uri
     */
    public static String makeUri(String firstPart, String secondPart) {

        // Null parts are treated as empty strings.
        firstPart = ((firstPart == null) ? "" : firstPart);
        secondPart = ((secondPart == null) ? "" : secondPart);

        // An empty first part always gives "", even when a second part exists.
        if (!firstPart.equals("") && secondPart.equals("")) {
            return firstPart;
        } else if (!firstPart.equals("") && !secondPart.equals("")) {
            return firstPart + "@" + secondPart;
        } else {
            return "";
        }
    }

    /**
     * Returns the first part of a uri
     *
     * @param uri The uri to be split
     * @return First part of the uri
     */
    public static String getFirstFromUri(String uri) {
        if (uri == null) {
            return "";
        }
        // The argument is a regex. With several '@', later parts after index 1 are dropped. For
        // example "a@b@c" gives "a" here and "b" below.
        String[] aux = uri.split("@");

        if (aux.length > 1) {
            return aux[0];
        } else {
            return uri;
        }
    }

    /**
     * Returns the second part of a uri
     *
     * @param uri The uri to be split
     * @return Second part of the uri
     */
    public static String getSecondFromUri(String uri) {
        if (uri == null) {
            return "";
        }
        String[] aux = uri.split("@");

        if (aux.length > 1) {
            return aux[1];
        } else {
            return "";
        }
    }

    public static String checkEmptyString(String value) {
        if (value == null)
            return null;
        if (value.equals(""))
            return null;
        else
            return value;
    }

    /**
     * char_ is a regex, so '.' or '|' need escaping. A null input throws. For example ("a-b-c",
     * "-") gives "abc".
     */
    public static String splitAndUnitByChar(String input, String char_) {
        String[] splitResult = input.split(char_);
        String output = splitResult[0];
        for (int i = 1; i < splitResult.length; i++)
            output += splitResult[i];
        return output;
    }
}
