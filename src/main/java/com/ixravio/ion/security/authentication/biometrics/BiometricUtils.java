package com.ixravio.ion.security.authentication.biometrics;

import android.content.Context;
import android.os.Build;

import androidx.biometric.BiometricManager;

import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Class that checks the device's biometric capabilities,
 * and stores and retrieves the user biometric authentication preference.
 */

public class BiometricUtils {
    /**
     * Created when the class loads, so IonApplication.getInstance() must already be set before any
     * method here is first used.
     */
    final public static PreferenceHelper preferenceHelper = new PreferenceHelperImpl(IonApplication.getInstance());
    /**
     * Held in memory only, unlike the preferences, so it resets whenever the process restarts.
     */
    public static boolean tooManyAttempts;

    /**
     * Returns true if the device hardware and operating system has the
     * ability to run biometric authentication, false otherwise.
     *
     */
    public static boolean deviceHasBiometricAbility(final Context context) {
        // Order matters: the null check on getUser() must come before hasPin() is called on it.
        return IonAuthnSessionUtils.isPINEnabled()
                && hasSDK()
                && hasHardware(context)
                && IonAuthnSessionUtils.getUser() != null
                && IonAuthnSessionUtils.getUser().hasPin()
                && !(IonAuthnSessionUtils.getTenant().isSharedTenant());
    }

    /**
     * Returns true if a fingerprint record is configured and available on the phone
     * Returns false if no fingerprint identity exists or it is not accessible
     *
     */
    public static boolean hasBiometricsEnrolled(final Context context) {
        int biometricsAvailable =
                BiometricManager.from(context).
                        canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

        return (biometricsAvailable != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
                && biometricsAvailable != BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    }

    /**
     * Returns true if the device has biometric hardware, false otherwise.
     */
    public static boolean hasHardware(final Context context) {
        int biometricStatus = BiometricManager.from(context).
                canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK);

        return (biometricStatus != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE);
    }

    /**
     * Returns true if the device operating system is at API level 28 (Pie) or greater,
     * false otherwise.
     */
    public static boolean hasSDK() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Returns true if too many attempts to unlock the session using biometric have been made,
     * false otherwise
     */
    public static boolean hasTooManyAttempts() {return tooManyAttempts;}

    /**
     * Returns true - the user should be reminded to use biometric unlock for this session
     */
    public static boolean remindForBiometric() {
        // All three conditions must hold. Users of a shared tenant are never reminded.
        return (preferenceHelper.remindForBiometric()
                && (!IonAuthnSessionUtils.getTenant().isSharedTenant())
                && IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock"));
    }

    /**
     * Indicate if the user should be reminded to use biometric unlock for the session
     */
    public static void setRemindForBiometric(boolean reminder) {preferenceHelper.setRemindForBiometric(reminder);}

    /**
     * Indicates that the user attempted too many biometric unlocks
     * used in BiometricAuthenticationActivity
     */
    public static void setTooManyAttempts(boolean tooManyUnlocks) {tooManyAttempts = tooManyUnlocks;}

    /**
     * Stores whether the user wants to use biometrics.
     */
    public static void setUserBiometricPreference(boolean preference) {
        preferenceHelper.setUseBiometrics(preference);
    }

    /**
     * Returns true if the user chose to use biometrics and biometric unlock is enabled.
     */
    public static boolean userBiometricPreference() {
        // With the feature flag off this returns false, but the stored choice is kept and applies
        // again once the flag is on.
        return (preferenceHelper.useBiometrics()
                && IonAuthnSessionUtils.isFeatureEnabled("authn/android/enable_biometric_unlock"));
    }
}
