package com.ixravio.ion.util;

import android.os.Looper;
import android.text.TextUtils;

import java.util.Collection;

/**
 * Defensive coding utility that will allow code to fail-fast if invariants have been broken.
 */
public final class Validate {

    /**
     * Validate that a generic variable is not {@code null}.
     *
     * @param variable the generic object to validate against
     * @param valueName the name of the variable (used in exception message)
     */
    public static void notNull(final Object variable,
                               final String valueName) {
        if (variable == null) {
            throw new ValidateException("Argument '" + valueName + "' cannot be null");
        }
    }

    /**
     * Validate that a string is not blank.
     *
     * @param s the generic object to validate against
     * @param valueName the name of the variable (used in exception message)
     * @see TextUtils#isEmpty(CharSequence)
     */
    public static void notNullOrBlank(final String s,
                                      final String valueName) {
        // TextUtils.isEmpty rejects only null and "". A whitespace-only string such as " " passes.
        if (TextUtils.isEmpty(s)) {
            throw new ValidateException("Argument '" + valueName + "' cannot be null or empty");
        }
    }

    /**
     * Validate that a generic container is not null and not empty.
     *
     * @param container the generic collection type
     * @param valueName the name of the variable (used in exception message)
     */
    public static <T> void notNullOrEmpty(final Collection<T> container,
                                          final String valueName) {
        // The null check runs first, so a null container reports "cannot be null" rather than
        // failing on isEmpty.
        notNull(container, valueName);
        if (container.isEmpty()) {
            throw new ValidateException("Container '" + valueName + "' cannot be empty");
        }
    }

    /**
     * Validate that a generic container has no null values.
     *
     * @param container the container
     * @param valueName the name of the variable (used in exception message)
     */
    public static <T> void containsNoNulls(final Collection<T> container,
                                           final String valueName) {
        // An empty container passes. Only a null container or a null element fails.
        notNull(container, valueName);
        for (T item : container) {
            if (item == null) {
                throw new ValidateException("Container '" + valueName + "' cannot contain null values");
            }
        }
    }

    /**
     * Validate that an Object matches one of a list of allowed values.
     *
     * @param variable the variable to validate
     * @param valueName the name of the variable (used in exception message)
     * @param allowable the allowable values, {@code null} is allowed
     */
    public static void oneOf(final Object variable, final String valueName, final Object... allowable) {
        boolean found = false;
        // equals is always called on the candidate, never on variable, so a null variable cannot
        // cause a NullPointerException. An empty allowable list always throws.
        for (Object candidate : allowable) {
            if (candidate != null) {
                if (candidate.equals(variable)) {
                    found = true;
                    break;
                }
            } else {
                // allowable values can include null
                if (variable == null) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            throw new ValidateException("Argument '" + valueName + "' was not one of the allowed values");
        }
    }

    /**
     * Validate that an Integer is greater than zero.
     * 
     * @param variable the variable to validate
     * @param valueName the name of the variable (used in exception message)
     */
    public static void isPositive(final int variable, final String valueName) {
        if (variable <= 0) {
            throw new ValidateException("Argument '" + valueName + "' must be positive");
        }
    }

    /**
     * Validate that a Long is greater than zero.
     * 
     * @param variable the variable to validate
     * @param valueName the name of the variable (used in exception message)
     */
    public static void isPositive(final long variable, final String valueName) {
        if (variable <= 0L) {
            throw new ValidateException("Argument '" + valueName + "' must be positive");
        }
    }

    /**
     * Validate that a Double is greater than zero. NaN is not allowed.
     * 
     * @param variable the variable to validate
     * @param valueName the name of the variable (used in exception message)
     */
    public static void isPositive(final double variable, final String valueName) {
        // The NaN check is needed because NaN <= 0.0 is false, so NaN would otherwise pass. -0.0
        // fails because it compares equal to 0.0.
        if (Double.isNaN(variable) || variable <= 0.0) {
            throw new ValidateException("Argument '" + valueName + "' must be positive");
        }
    }
    
    /**
     * Validate that a the current Thread is the MainThread
     * 
     * @see Looper#getMainLooper()
     */
    public static void checkOnMainThread() {
        // Threads are compared by identity against the main looper's thread.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new ValidateException("This method should be called from the Main Thread");
        }
    }

}
