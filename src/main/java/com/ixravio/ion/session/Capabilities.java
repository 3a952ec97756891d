/*
 * A HashMap from path-like capability keys to untyped values, with factories that fill it and
 * getters that read typed results. The getters cast timeouts to Double, so timeouts must be stored
 * as Double, as the factories do. Each getter turns stored seconds into Integer milliseconds. The
 * shorter factories delegate to the eight-argument one with a null kiosk timeout.
 */
package com.ixravio.ion.session;

import java.util.Collection;
import java.util.HashMap;

/**
 * Values are untyped Objects, so each getter's cast fails with ClassCastException if a key holds a
 * different type than the factory stores.
 */
public final class Capabilities extends HashMap<String, Object> {

    public static final String KEY_TENANT = "tenant";
    public static final String KEY_INACTIVITY_SESSION_LOCK_MAX_SEC = "authn/inactivity_session_lock_max_sec";
    /**
     * The kiosk key differs from the general session key only by its "kiosk/" segment, so the two
     * must not be confused when reading timeouts.
     */
    public static final String KEY_INACTIVITY_KIOSK_LOCK_MAX_SEC = "authn/kiosk/inactivity_session_lock_max_sec";
    public static final String KEY_INACTIVITY_PERSONAL_SESSION_LOCK_MAX_SEC = "authn/personal/inactivity_session_lock_max_sec";
    public static final String KEY_INACTIVITY_SHARED_SESSION_LOCK_MAX_SEC = "authn/shared/inactivity_session_lock_max_sec";
    public static final String KEY_AUTHORIZED_APPS = "authz/authorized_apps";
    public static final String KEY_SCREEN_CAPTURE_ENABLE = "authn/enable_screen_capture";
    public static final String KEY_UTC = "utc";

    public static Capabilities newCapabilities(final Collection<String> authorizedApps,
                                               final Integer sessionTimeOutSeconds,
                                               final Integer personalSessionLockMaxSeconds,
                                               final Integer sharedSessionLockMaxSeconds,
                                               final Integer kioskSessionLockMaxSeconds,
                                               final String tenant,
                                               final boolean isUTCSupported,
                                               final boolean screenCaptureEnabled) {
        final Capabilities capabilities = new Capabilities();
        // The authorized apps are stored even when null, so containsKey reports true for this key
        // while get returns null.
        capabilities.put(KEY_AUTHORIZED_APPS, authorizedApps);

        // A null timeout leaves its key absent, so the matching getter returns null rather than 0.
        if (sessionTimeOutSeconds != null) {
            capabilities.put(KEY_INACTIVITY_SESSION_LOCK_MAX_SEC, sessionTimeOutSeconds.doubleValue());
        }
        if (personalSessionLockMaxSeconds != null) {
            capabilities.put(KEY_INACTIVITY_PERSONAL_SESSION_LOCK_MAX_SEC, personalSessionLockMaxSeconds.doubleValue());
        }
        if (sharedSessionLockMaxSeconds != null) {
            capabilities.put(KEY_INACTIVITY_SHARED_SESSION_LOCK_MAX_SEC, sharedSessionLockMaxSeconds.doubleValue());
        }
        if (kioskSessionLockMaxSeconds != null) {
            capabilities.put(KEY_INACTIVITY_KIOSK_LOCK_MAX_SEC, kioskSessionLockMaxSeconds.doubleValue());
        }

        // These three keys are always written; the tenant may be stored as a null value.
        capabilities.put(KEY_SCREEN_CAPTURE_ENABLE, screenCaptureEnabled);
        capabilities.put(KEY_TENANT, tenant);
        capabilities.put(KEY_UTC, isUTCSupported);
        return capabilities;
    }

    public Integer getKioskSessionLockTimeout() {
        final Object lockTime = get(KEY_INACTIVITY_KIOSK_LOCK_MAX_SEC);
        // intValue drops the fractional seconds before the multiplication, so 90.7 becomes 90 and
        // then 90000 ms. Values above 2147483 seconds exceed int range after the multiplication
        // and wrap.
        return (lockTime == null) ? null : (((Double) lockTime).intValue() * 1000);
    }

    public Integer getPersonalSessionLockTimeout() {
        final Object lockTime = get(KEY_INACTIVITY_PERSONAL_SESSION_LOCK_MAX_SEC);
        return (lockTime == null) ? null : (((Double) lockTime).intValue() * 1000);
    }

    /**
     * @return the session timeout in milliseconds; <code>null</code> if not set.
     */
    public Integer getSessionLockTimeout() {
        final Object lockTime = get(KEY_INACTIVITY_SESSION_LOCK_MAX_SEC);
        // A missing key yields null. A key holding an Integer rather than a Double throws
        // ClassCastException.
        return (lockTime == null) ? null : (((Double) lockTime).intValue() * 1000);
    }

    public Integer getSharedSessionLockTimeout() {
        final Object lockTime = get(KEY_INACTIVITY_SHARED_SESSION_LOCK_MAX_SEC);
        return (lockTime == null) ? null : (((Double) lockTime).intValue() * 1000);
    }

    /**
     * A missing key reads as false; a value that is not a Boolean throws ClassCastException.
     */
    public boolean screenCaptureEnabled() {
        final Boolean screenCaptureEnabled = (Boolean) get(KEY_SCREEN_CAPTURE_ENABLE);
        return (screenCaptureEnabled != null) && screenCaptureEnabled.booleanValue();
    }

    /**
     * Leaves out the kiosk timeout and stores screen capture as false.
     */
    public static Capabilities newCapabilities(final Collection<String> authorizedApps,
            final Integer sessionTimeOutSeconds, final Integer personalSessionLockMaxSeconds,
            final Integer sharedSessionLockMaxSeconds, final String tenant, final boolean isUTCSupported) {
        return newCapabilities(authorizedApps, sessionTimeOutSeconds, personalSessionLockMaxSeconds, sharedSessionLockMaxSeconds, null, tenant, isUTCSupported, false);
    }

    /**
     * Same as the eight-argument factory but with no kiosk timeout, so getKioskSessionLockTimeout
     * returns null.
     */
    public static Capabilities newCapabilities(final Collection<String> authorizedApps,
            final Integer sessionTimeOutSeconds, final Integer personalSessionLockMaxSeconds,
            final Integer sharedSessionLockMaxSeconds, final String tenant, final boolean isUTCSupported,
            final boolean screenCaptureEnabled) {
        return newCapabilities(authorizedApps, sessionTimeOutSeconds, personalSessionLockMaxSeconds, sharedSessionLockMaxSeconds, null, tenant, isUTCSupported, screenCaptureEnabled);
    }
}
