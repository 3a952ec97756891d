package com.ixravio.ion.security.zenvovo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.User;
import com.zenvovo.imda.sdk.client.MdaClientFactory;
import com.zenvovo.imda.sdk.client.IMdaClient;
import com.zenvovo.imda.sdk.client.callbacks.IMdaServiceConnectionListener;
import com.zenvovo.imda.sdk.common.CredentialField;
import com.zenvovo.imda.sdk.common.MdaEvent;
import com.zenvovo.imda.sdk.common.MdaSdkResult;
import com.zenvovo.imda.sdk.exceptions.MdaSdkException;
import com.zenvovo.imda.sdk.models.IMdaUserCredentials;

/**
 * Process-wide holder for one connection to the Zenvovo MDA service. State is kept in public
 * fields. The static hasBeenConnected flag is set on the first successful connect and is never
 * cleared in this class.
 */
public class ZenvovoManager {
    /**
     * Tag used to identify log messages for this component
     */
    public static final String TAG = ZenvovoManager.class.getName();

    /**
     * Singleton instance of the Zenvovo manager.
     */
    public static ZenvovoManager instance = new ZenvovoManager();

    /**
     * Flag to note has Zenvovo been started on the device.
     */
    public static boolean hasBeenConnected;

    /**
     * The Android application context.
     */
    public Context applicationContext = null;

    /**
     * The MDA client instance.  This is the interface to the connected Zenvovo service.
     */
    public IMdaClient mdaClient = null;

    /**
     * Retrieves the Zenvovo Manager singleton instance.
     *
     * @return instance of Zenvovo manager
     */
    public static ZenvovoManager getInstance() {
        return instance;
    }

    /**
     * Retrieves the user identity using Zenvovo. This will attempt to retrieve the user identity
     * only if the Zenvovo service is connected. Otherwise this will return a null.
     *
     * @return null if user identity is not available, otherwise the username stored by Zenvovo
     */
    private String getUserIdentity() {
        String userIdentity = null;

        //only query credentials while connected to the Zenvovo service
        if (isImdaConnected()) {

            try {
                // getUserCredentials can throw MdaSdkException. The exception is logged and the
                // method returns null, which callers treat as no Zenvovo user.
                IMdaUserCredentials credentials = mdaClient.getUserCredentials();
                if (credentials != null) {
                    //an IMUserCredentials object can contain more than just username, only store username
                    userIdentity = credentials.get(CredentialField.username).toInsecureString();
                }
            } catch (MdaSdkException mdaException) {
                Logger.e(TAG, mdaException.getMessage(), mdaException);
            }

        }

        return userIdentity;

    }

    /**
     * Returns if Zenvovo has ever been started
     *
     * @return true if Zenvovo has been started, or false if it has not been
     */
    public static boolean hasImdaBeenConnected() {
        return hasBeenConnected;
    }

    /**
     * Returns true if the Zenvovo build flag is true
     * and we are running on a device supporting Zenvovo.
     */

    public static boolean isZenvovoSupported() {
        // Supported only on API levels 25 through 27 (N_MR1 to O_MR1 inclusive), and only when the
        // build flag is also on.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) &&
                IonAuthnApplication.getZenvovoBuildFlag();
    }


    /**
     * This method checks if there is an Zenvovo session in progress. If there is, we need to
     * determine if the Zenvovo session is resyncing with a new user.
     *
     * It will determine this by checking if the Zenvovo service is connected and if the username
     * from the userContext equals the Zenvovo user. If YES, we continue within this IonActivity.
     *
     * If there is an Zenvovo session AND the
     * user no longer has a valid Zenvovo session, we need to logout and invalidate.
     *
     * @param ionActivity             the activity that needs to be shut down
     * @param zenvovoUserContextUser the user from the IMP user context
     * @return boolean whether the activity should be shut down or not
     */
    public static boolean shouldResync(final IonActivity ionActivity, final User zenvovoUserContextUser) {
        boolean shouldLogout;

        final ZenvovoManager zenvovoManager = ZenvovoManager.getInstance();

        //Zenvovo should only be checked if it has been connected before
        if (ZenvovoManager.hasImdaBeenConnected()) {

            // Short-circuit order matters: when the service is disconnected, the username is never
            // read. When connected, zenvovoUserContextUser must be non-null.
            shouldLogout = !zenvovoManager.isImdaConnected() || !zenvovoManager.isCorrectIMDAUser(zenvovoUserContextUser.getUsername());

            if (shouldLogout) {
                final IonAuthnApplication application = IonAuthnApplication.getInstance();

                // Log out first, then mark login required. The activity then finishes with
                // RESULT_CANCELED so its caller sees a cancellation.
                application.getAuthenticationManager().logout(application.getApplicationContext());
                application.setAuthnState(AuthnState.LOGIN_REQUIRED);

                // set the activity result to cancelled
                ionActivity.setResult(Activity.RESULT_CANCELED, ionActivity.getIntent());
                ionActivity.finish();
            }
        } else {
            // If the service was never connected, there is nothing to compare against, so the
            // activity keeps running.
            shouldLogout = false;
        }

        return shouldLogout;
    }

    /**
     * Checks to make sure that the user that is trying to login through Zenvovo is actually the
     * same user that zenvovo has stored in its internal state.
     *
     * @param usernameToCheck username to check to be the same as username in Zenvovo
     * @return boolean true if the user we are trying to resync is the same as the user stored in Zenvovo
     */
    public boolean isCorrectIMDAUser(final String usernameToCheck) {
        // equalsIgnoreCase returns false for a null identity, so an unreadable Zenvovo user
        // counts as a mismatch. usernameToCheck must be non-null.
        return isImdaConnected() && usernameToCheck.equalsIgnoreCase(getUserIdentity());
    }

    /**
     * Checks if Zenvovo is currently connected.
     *
     * @return true if Zenvovo is connected to the service component, false if Zenvovo is not connected
     */
    public boolean isImdaConnected() {
        // mdaClient stays null until startConnection runs on a supported device.
        return mdaClient != null && mdaClient.isConnected();
    }

    /**
     * If Zenvovo has been started on this device, attempts to reconnect to Zenvovo.
     * If Zenvovo has never been connected on this device, no action is performed.
     *
     * @param applicationContext the application context used to connect to the Zenvovo service
     */
    public void restartConnection(final Context applicationContext) {
        // Reconnects only after an earlier onConnected. Before that, this call does nothing.
        if (hasImdaBeenConnected()) {
            startConnection(applicationContext);
        }
    }

    /**
     * Attempts to connect to the Zenvovo service.
     *
     * @param applicationContext the application context used to connect to the Zenvovo service
     */
    public void startConnection(final Context applicationContext) {
        Logger.d(TAG, "Attempting to create MDA Client connection");
        // Skips creating a client when the device is unsupported or a live client already exists,
        // so a connected client is never replaced.
        if(isZenvovoSupported() && !isImdaConnected()) {
            // Stored before connecting because the disconnect and event callbacks log out with
            // this field, not with the parameter.
            this.applicationContext = applicationContext;
            this.mdaClient = MdaClientFactory.create(applicationContext);

            mdaClient.connect(new IMdaServiceConnectionListener() {

                @Override
                public void onConnectionFailed(MdaSdkResult mdaSdkResult) {
                    // A failure is only logged. hasBeenConnected is unchanged and no retry happens
                    // here.
                    Logger.w(TAG, new StringBuilder("Error occurred during client connection: ").append(mdaSdkResult.name()).toString());
                }

                @Override
                public void onConnected() {
                    Logger.d(TAG, "MDA client connected.");
                    // Set before subscribing. Once true, it stays true for the life of the
                    // process.
                    hasBeenConnected = true;
                    subscribeForMdaEvents();
                }

                @Override
                public void onDisconnected() {
                    Logger.d(TAG, "Client connection received disconnect event");
                    final IonAuthnApplication application = IonAuthnApplication.getInstance();
                    final AuthnState authnState = application.getAuthnState();

                    //if the app thought the device was logged in, then log them out
                    if((AuthnState.LOGGED_IN == authnState) || (AuthnState.PIN_REQUIRED == authnState)) {
                        application.getAuthenticationManager().logout(ZenvovoManager.this.applicationContext);
                    }
                }

            });
        }

    }

    /**
     * Registers a callback to be notified of user-related state changes
     */
    public void subscribeForMdaEvents() {
        try {
            // Called from onConnected, so mdaClient is non-null here. A subscription failure is
            // logged, and connection state is left as it is.
            mdaClient.subscribeForMdaEvents(mdaEvent -> {
                Logger.i(TAG, new StringBuilder("Received MDA event: ").append(mdaEvent.name()).append(", id: ").append(mdaEvent.getId()).toString());

                // Events are matched by id, not by enum identity.
                if(MdaEvent.userLogout.getId() == mdaEvent.getId()) {
                    final IonAuthnApplication application = IonAuthnApplication.getInstance();
                    final AuthnState authnState = application.getAuthnState();

                    //if the app thought the device was logged in, then log them out
                    if((AuthnState.LOGGED_IN == authnState) || (AuthnState.PIN_REQUIRED == authnState)) {
                        application.getAuthenticationManager().logout(applicationContext);
                    }
                }
                else if (MdaEvent.userDataReady.getId() == mdaEvent.getId()) {
                    // userDataReady is only logged. No state changes.
                    Logger.e(TAG, "Received an Zenvovo userDataReady event");

                }

            });
        } catch(MdaSdkException mdaException) {
            Logger.e(TAG, mdaException.getMessage(), mdaException);
        }
    }
    
}
