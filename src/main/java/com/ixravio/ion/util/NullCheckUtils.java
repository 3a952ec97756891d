package com.ixravio.ion.util;

/**
 * Null checks shared by the ION classes.
 */
public final class NullCheckUtils {

    private NullCheckUtils() {
    }

    /**
     * @return true when the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
