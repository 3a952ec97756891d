package com.ixravio.ion.security.authentication;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.session.SessionCheckHandler;

import org.json.JSONObject;

/**
 * The Authentication Manager manages the top level of the authentication and session management workflow.
 */
public interface AuthenticationManager {

    /**
     * The result is delivered to sessionHandler rather than returned.
     */
    void checkSession(IonActivity callingActivity, SessionCheckHandler sessionHandler);

    /**
     * Completion or failure is reported only through responseListener.
     */
    void deleteSession(CernResponseListener<CernResponse<String>> responseListener);

    void deprovisioningLogin(IonActivity callingActivity);

    void enforceAuthnState(IonActivity callingActivity);

    void enforceSecurity(IonActivity callingActivity);

    /**
     * Forces a login for the calling activity.
     *
     * @param callingActivity
     *            - The calling activity
     * @param loginExtra
     *            - an optional string parameter needed by the caller
     * @param promptSessionSwitch
     *            - whether to prompt for a session switch
     */
    void forceLogin(IonActivity callingActivity, String loginExtra, boolean promptSessionSwitch);

    /**
     * @return The current authentication state of the app.
     */
    AuthnState getAuthnState();

    /**
     * @return the current BiometricManager in use
     */
    BiometricManager getBiometricManager();

    /**
     * @return whether the current user is logged in, taking the inactivity timer into account
     */
    boolean isLoggedInWithInactivityCheck();

    /**
     * This contract, unlike isLoggedInWithInactivityCheck, says nothing about the inactivity
     * timer.
     */
    boolean isLoggedIn();

    /**
     * @return the current PinManager in use
     */
    PinManager getPinManager();

    /**
     * Re-checks the authentication state and restores it as needed.
     */
    AuthnState restoreAuthentication(boolean isPinUnlockNeeded, boolean isBiometricUnlockNeeded);

    /**
     * Call through from the IonAuthnActivity lifecycle methods (onResume, onPause, etc)
     *
     * @param authnActivity
     * @param state
     */
    void runAuthnLifeCycle(IonAuthnActivity authnActivity, IonAuthnActivity.State state);

    /**
     * Sets the state of the authentication tracker.
     */
    void setAuthnTrackerState(AuthnState authnTrackerState);

    /**
     * sets the state of whether the security checks for inactivity checking is occurring
     *
     * @param currentlyCheckingSecurity
     */
    void setCurrentlyCheckingSecurity(boolean currentlyCheckingSecurity);

    /**
     * Logs out the client only
     *
     * @param callingActivity IonActivity
     */
    void logoutClientOnly(IonActivity callingActivity);

    /**
     * The outcome arrives asynchronously through listener as a JSON response.
     */
    void unlockSession(IonActivity callingActivity, CernResponseListener<CernResponse<JSONObject>> listener);

    /**
     * Starts the login flow.
     *
     * @param callingActivity - The calling activity
     * @param loginExtra - an optional string parameter needed by the caller
     */
    void startLogin(IonActivity callingActivity, String loginExtra);

    /**
     * Starts the reauthentication flow.
     *
     * @param callingActivity - The calling activity
     */
    void startReauthentication(IonActivity callingActivity, String loginExtra);

    /**
     * Starts the unlock flow for the calling activity.
     */
    void startUnlock(IonActivity callingActivity);

    /**
     * Always call lockSession from the UI thread
     */
    void lockSession(IonActivity callingActivity);

    /**
     * Logs out the current user.
     * <p>
     * NOTE: to manage logouts initiated by the user please call {@link #userInitiatedLogout(Context)}
     *
     * @param loginContext
     */
    void logout(Context loginContext);

    /**
     * Manages logout logic for specifically a user initiated logout.
     *
     * @param context
     */
    void userInitiatedLogout(Context context);

    /**
     * Sets the user activity.
     */
    void setUserActivity(Context currentActivityContext);

    /**
     * Looks up the application's AuthenticationManager.
     */
    final class Factory {
        /**
         * Returns the application's manager as is. The Biometric and Pin factories check this
         * value for null; this one does not.
         */
        public static AuthenticationManager get() {
            return IonApplication.getInstance().getAuthenticationManager();
        }
    }

    /**
     * Handler for the shared authentication response codes; see IonResponseHandler.handleStatus.
     */
    IonResponseHandler getResponseHandler();

    boolean initializeAuthSession(IonActivity ionActivity);
}
