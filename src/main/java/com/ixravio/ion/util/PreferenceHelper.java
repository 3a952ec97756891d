package com.ixravio.ion.util;

/**
 * The user's ION preferences: reminders and biometric use per tenant and user, and the time of the
 * last version check.
 */
public interface PreferenceHelper {
    void clear();

    boolean isLastVersionCheckWithin24Hours();

    boolean remindForBiometric();

    boolean remindForLogout();

    boolean remindForPin();

    void setLastVersionCheck();

    void setRemindForBiometric(boolean doRemind);

    void setRemindForLogout(boolean doRemind);

    void setRemindForPin(boolean doRemind);

    void setUseBiometrics(boolean useBiometrics);

    boolean useBiometrics();
}
