package com.ixravio.ion.util;

/**
 * Fixes for the weak default SecureRandom of Android 4.1 to 4.3 (API 16 to 18). The app needs
 * API 21 or later, which is not affected, so there is nothing to apply.
 */
public final class PRNGFixes {
    private PRNGFixes() {
    }

    /** Applies the fixes where the platform needs them; none does from API 21 on. */
    public static void apply() {
    }
}
