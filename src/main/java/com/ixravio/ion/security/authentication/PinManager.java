package com.ixravio.ion.security.authentication;

import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;

/**
 * The PIN Manager provides the PIN setup and entry workflow.
 */
public interface PinManager {

    /**
     * Returns true if the current user has a pin configured or not.
     *
     * @return true if this user has a PIN setup.
     */
    boolean currentUserHasPin();

    /**
     * @return true if the current user has exceeded the maximum number of PIN attempts.
     */
    boolean currentUserHasExceededMaxAttempts();

    /**
     * Launches a PinUnlock activity for re-authenticating to the application.
     *
     * @param callingActivity - The calling activity for the pin
     */
    void startPinUnlock(IonActivity callingActivity);

    /**
     * Show the PIN entry screen to change the pin for the current user.
     * @param callingActivity the Activity to use to push the PIN entry screen to.
     */
    void startChangePin(IonActivity callingActivity);

    /**
     * Show the PIN entry screen to create a pin for the current user.
     * @param callingActivity the Activity to use to push the PIN entry screen to.
     */
    void startCreatePin(IonActivity callingActivity);

    /**
     * Show the PIN screen required to delete a pin.
     * @param callingActivity the Activity to use to push the PIN entry screen to.
     */
    void startDeletePin(IonActivity callingActivity);

    /**
     * Starts the PIN wizard.
     *
     * @param callingActivity the activity that wll be used to push the PIN wizard.
     *
     * @return returns true if activity was started successfully
     */
    boolean startPinWizard(IonActivity callingActivity);

    /**
     * Let's the PIN manager know whether or not to remind user for setting up a PIN on login.
     *
     * @param shouldRemind set to true if we should remind the user to set up a PIN on login. Set false if we should not remind the user.
     */
    void setRemindForPinOnLogin(boolean shouldRemind);

    /**
     * Looks up the PIN manager through the application's AuthenticationManager.
     */
    final class Factory {
        public static PinManager get() {
            // Stays null when the application has no AuthenticationManager, so callers must handle
            // a null result.
            PinManager pinManager = null;
            IonApplication ionApplication = IonApplication.getInstance();
            AuthenticationManager authManager = ionApplication.getAuthenticationManager();
            if (authManager != null) {
                // Passes on whatever the authentication manager returns, null included.
                pinManager = authManager.getPinManager();
            }

            return pinManager;
        }
    }
}
