/*
 * Stores the app's version-check time and per-user reminder and biometric flags in the default
 * SharedPreferences. The version-check time sits under one fixed key. Each per-user flag lives
 * under a key built from this class's name, the session's tenant ID, the username and a suffix, so
 * different users on one device keep separate values. The four key builders read
 * IonAuthnSessionUtils on every call and return null when no tenant or user is present, so the
 * per-user getters and setters depend on a signed-in session.
 */
package com.ixravio.ion.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.session.IonAuthnSessionUtils;

/**
 * Default PreferenceHelper implementation for ION internal usage.
 */
public final class PreferenceHelperImpl implements PreferenceHelper {

    public static final String TAG = PreferenceHelperImpl.class.getSimpleName();

    public static final String LAST_VERSION_CHECK_KEY = PreferenceHelperImpl.class.getName() + ".LAST_VERSION_CHECK_KEY";
    public static final String HAS_BIOMETRICS_SUFFIX = ".HAS_BIOMETRICS_KEY";
    public static final String PIN_REMINDER_SUFFIX = ".PIN_REMINDER_KEY";
    public static final String LOGOUT_REMINDER_SUFFIX = ".LOGOUT_REMINDER_KEY";
    public static final String BIOMETRIC_REMINDER_SUFFIX = ".BIOMETRIC_REMINDER_KEY";
    /**
     * The default preferences file for the context's package, shared with any other code that uses
     * it.
     */
    public final SharedPreferences preferences;

    /**
     * Constructor.
     *
     * @param context Context to be used for preference manager.
     */
    public PreferenceHelperImpl(final Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the key for a user's biometric reminder preference.
     */
    public static String getBiometricReminderKey() {
        // The checks run left to right, so getUsername is only called once getUser is known to be
        // non-null.
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null) {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the biometric flag");
            return null;
        }

        String tenantId = IonAuthnSessionUtils.getTenantId();
        String userId = IonAuthnSessionUtils.getUser().getUsername();

        // Example: tenant t1 and user ann give
        // com.ixravio.ion.util.PreferenceHelperImplt1ann.BIOMETRIC_REMINDER_KEY.
        return new StringBuilder(PreferenceHelperImpl.class.getName()).append(tenantId).append(userId).append(BIOMETRIC_REMINDER_SUFFIX).toString();
    }

    /**
     * Returns the key for a user's logout reminder preference.
     */
    public static String getLogoutReminderKey() {
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null) {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the Logout flag");
            return null;
        }

        String tenantId = IonAuthnSessionUtils.getTenantId();
        String userId = IonAuthnSessionUtils.getUser().getUsername();

        return new StringBuilder(PreferenceHelperImpl.class.getName()).append(tenantId).append(userId).append(LOGOUT_REMINDER_SUFFIX).toString();
    }

    /**
     * Returns the key for a user's PIN reminder preference.
     */
    public static String getPinReminderKey() {
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null) {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the PinReminder flag");
            return null;
        }

        String tenantId = IonAuthnSessionUtils.getTenantId();
        String userId = IonAuthnSessionUtils.getUser().getUsername();

        return new StringBuilder(PreferenceHelperImpl.class.getName()).append(tenantId).append(userId).append(PIN_REMINDER_SUFFIX).toString();
    }

    /**
     * Returns the key for a user's hasBiometrics preference.
     */
    public static String getUseBiometricsKey() {
        if (IonAuthnSessionUtils.getTenantId() == null || IonAuthnSessionUtils.getUser() == null || IonAuthnSessionUtils.getUser().getUsername() == null) {
            Logger.e(TAG, "The TenantID or UserId were null when attempting to pull the hasBiometric flag");
            return null;
        }

        String tenantId = IonAuthnSessionUtils.getTenantId();
        String userId = IonAuthnSessionUtils.getUser().getUsername();

        return new StringBuilder(PreferenceHelperImpl.class.getName()).append(tenantId).append(userId).append(HAS_BIOMETRICS_SUFFIX).toString();
    }

    @Override
    public void clear() {
        // Removes every entry in the default preferences, not only the keys this class writes.
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        // apply updates memory at once and writes to disk in the background, so a later read in
        // the same process sees the change.
        editor.apply();
    }

    @Override
    public boolean isLastVersionCheckWithin24Hours() {
        // -1 marks a time that was never saved, which counts as outside the window.
        long savedTime = preferences.getLong(LAST_VERSION_CHECK_KEY, -1);
        if (savedTime == -1) {
            return false;
        }

        // 24 hours in milliseconds = 86400000
        long checkWindow = savedTime + 86400000;
        // Example: saved at 1,000 ms, the window ends at 86,401,000 ms; a check at 86,400,999 is
        // within it and one at 86,401,000 is not.
        return checkWindow > System.currentTimeMillis();
    }

    @Override
    public boolean remindForBiometric() {
        // Defaults to true, so a user with no stored flag is reminded.
        return preferences.getBoolean(getBiometricReminderKey(), true);
    }

    @Override
    public boolean remindForLogout() {
        return preferences.getBoolean(getLogoutReminderKey(), true);
    }

    @Override
    public boolean remindForPin() {
        return preferences.getBoolean(getPinReminderKey(), true);
    }

    @Override
    public void setLastVersionCheck() {
        // Records the current wall-clock time; the overload below takes any time, and that value
        // then drives the 24-hour check.
        setLastVersionCheck(System.currentTimeMillis());
    }

    public void setLastVersionCheck(final long timeInMillis) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(LAST_VERSION_CHECK_KEY, timeInMillis);
        editor.apply();
    }

    @Override
    public void setRemindForBiometric(final boolean doRemind) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getBiometricReminderKey(), doRemind);
        editor.apply();
    }

    @Override
    public void setRemindForLogout(final boolean doRemind) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getLogoutReminderKey(), doRemind);
        editor.apply();
    }

    @Override
    public void setRemindForPin(final boolean doRemind) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getPinReminderKey(), doRemind);
        editor.apply();
    }

    @Override
    public void setUseBiometrics(final boolean useBiometrics) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(getUseBiometricsKey(), useBiometrics);
        editor.apply();
    }

    @Override
    public boolean useBiometrics() {
        // Defaults to false, unlike the reminder flags, so biometrics stay off until set.
        return preferences.getBoolean(getUseBiometricsKey(), false);
    }
}
