package com.ixravio.ion.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utility class for HTTP header manipulation.
 */

public final class HeaderUtil {

    /**
     * Returns a new map with all the keys as lower case.
     * <p/>
     * The use case is that HTTP Request Headers are supposed to be case insensitive, however, {@link Map} is not.
     * This forces the developers to be acutely aware of the casing, or code a helper function.
     * To avoid this, if we enforce all the keys to be lowercase, we are ensured to have consistent keys.
     *
     * @param headers Headers to be lower cased.
     * @return A new map with <b>all</b> the keys lower cased, with no casing (<i>pun intended</i>).
     */
    public static Map<String, String> lowerCaseHeaders(final Map<String, String> headers) {
        Map<String, String> lowerCased = new HashMap<>();
        for (String key : headers.keySet()) {
            // Locale.US keeps the case mapping the same on every device locale. Keys that differ
            // only in case collapse to one entry, and which value wins depends on HashMap
            // iteration order. A null key throws.
            lowerCased.put(key.toLowerCase(Locale.US), headers.get(key));
        }

        return lowerCased;
    }
}
