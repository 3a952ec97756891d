package com.ixravio.ion.security.authentication;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;

/**
 * The biometric manager helps us manage the biometric authentication workflow.
 */
public interface BiometricManager {

    /**
     * Starts the biometric unlock screen.
     *
     * @param callingActivity the activity that wll be used to push the BiometricWizard.
     */
    void startBiometricUnlock(IonActivity callingActivity);

    /**
     * Starts the biometric wizard.
     *
     * @param callingActivity the Activity to use to push biometric wizard onto the view stack.
     *
     * @return returns true if activity was started successfully
     */
    boolean startBiometricWizard(IonActivity callingActivity);

    /**
     * Let's the biometric manager know whether or not to remind the user to set up biometrics on login.
     *
     * @param shouldRemind set to true if we should remind the user to set up a biometric on login for an eligible device. Set false if we should
     *                     not remind the user.
     */
    void setRemindForBiometricOnLogin(boolean shouldRemind);

    /**
     * Sets if the the app should enable Biometrics for the current user.
     *
     * @param shouldUseBiometrics use true if the app should enable Biometrics for the current user. Use false if we should not enable Biometrics
     */
    void setUseBiometrics(boolean shouldUseBiometrics);

    /**
     * Looks up the biometric manager through the application's AuthenticationManager.
     */
    final class Factory {
        public static BiometricManager get() {
            // Stays null when the application has no AuthenticationManager, so callers must handle
            // a null result.
            BiometricManager biometricManager = null;
            IonApplication ionApplication = IonApplication.getInstance();
            AuthenticationManager authManager = ionApplication.getAuthenticationManager();

            if (authManager != null) {
                // Passes on whatever the authentication manager returns, null included.
                biometricManager = authManager.getBiometricManager();
            }

            return biometricManager;
        }
    }
}
