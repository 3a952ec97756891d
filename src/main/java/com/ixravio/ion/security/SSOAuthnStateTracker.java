package com.ixravio.ion.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.BiometricManager;
import com.ixravio.ion.security.authentication.PinManager;
import com.ixravio.ion.security.authentication.SSOAuthzManager;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;

import java.net.CookieHandler;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Requests the session status every {@link #STALE_SESSION_PERIOD} seconds once tracking is
 * enabled.
 * <p>&nbsp;&nbsp;&nbsp;&nbsp;
 * Updates the authentication state according to the session status retrieved and, if it
 * changed, enforces the updated authentication state on the current Activity when it is an
 * instance of {@link com.ixravio.ion.security.IonAuthnActivity}.
 * <p>&nbsp;&nbsp;&nbsp;&nbsp;
 * Has to be started by calling {@link #track(boolean)}.
 *
 */
public final class SSOAuthnStateTracker {
    /**
     * Logging identifier.
     */
    public static final String TAG = SSOAuthnStateTracker.class.getSimpleName();
    /**
     * The last known authentication state of this app.
     */
    public static AuthnState currentAuthnState = AuthnState.AUTH_PENDING;
    /**
     * Interval in seconds between session retrievals.
     */
    public static final int STALE_SESSION_PERIOD = 30;
    /**
     * Used to schedule session status retrieval in a specific interval.
     */
    public static ScheduledExecutorService scheduler;

    /**
     * Retrieves the current authentication state of the app.
     *
     * @return the current authentication state
     */
    public static AuthnState getCurrentAuthnState() {
        // Returns the tracker's copy of the state, which can differ from IonApplication's state
        // where only the application was updated.
        return currentAuthnState;
    }

    /**
     * Updates the authentication state of the app when a state change is received.
     *
     * @param isLoggedIn
     *        if {@code true}, update the authentication state to
     *        {@link AuthnState#LOGGED_IN}. Otherwise, update to
     *        {@link AuthnState#LOGIN_REQUIRED}.
     */
    public static void onStateChangeReceived(final boolean isLoggedIn) {
        final IonApplication application = IonApplication.getInstance();
        // Sets the tracker field and the application state together.
        if (isLoggedIn) {
            application.setAuthnState(currentAuthnState = AuthnState.LOGGED_IN);
        } else {
            application.setAuthnState(currentAuthnState = AuthnState.LOGIN_REQUIRED);
        }
        // Enforces on every call, even when the state did not change, unlike the periodic check,
        // which enforces only on a change.
        if (application.getCurrentActivity() instanceof IonAuthnActivity) {
            final IonAuthnActivity foreground =
                    (IonAuthnActivity) application.getCurrentActivity();
            application.getAuthenticationManager().enforceAuthnState(foreground);
        }
    }

    /**
     * Called after the user logs in in order notify the authentication manager of a login and send
     * any necessary broadcasts.
     *
     * @param forcePinCreation whether the PIN wizard should be started
     * @return the result of the PIN or biometric wizard, false if none was started
     */
    public static synchronized boolean onUserLogin(boolean forcePinCreation) {
        Logger.d(TAG, "onUserLogin");
        // With no session user this returns before any state change, broadcast or wizard.
        User loggedInUser = IonAuthnSessionUtils.getUser();
        // sanity check
        if (loggedInUser == null) {
            Logger.d(TAG, "onUserLogin: user not set, ignoring login");
            return false;
        }
        final ProvisionedTenant provTenant = IonAuthnSessionUtils.getTenantInfo();
        // A missing tenant still lets the login go through; the broadcast then carries a null
        // tenant id.
        final String tenantId = (provTenant != null ? provTenant.tenantId : null);

        final IonApplication application = IonApplication.getInstance();
        // Assigns the tracker field and the application state together so getCurrentAuthnState
        // agrees with the application.
        application.setAuthnState(currentAuthnState = AuthnState.LOGGED_IN);

        final Intent loggedInBroadcast = SharedInactivityReceiver.createAuthIntent(
                loggedInUser.getUsername(), loggedInUser.getOpenId(), tenantId, true);
        // Other apps hear of the login before activity reporting starts and the remote error log
        // is flushed.
        sendLoginStateBroadcast(application, loggedInBroadcast);
        SSOActivityTransmitter.onUserActivity();
        (new IonAuthnRemoteErrorLog()).flush(application);
        // only start the PIN wizard if requested
        boolean pinCreatedOnLogin = false;
        if (forcePinCreation) {
            // The current activity must be an IonActivity here; any other non-null activity makes
            // this cast throw.
            final IonActivity currActivity = (IonActivity) application.getCurrentActivity();
            if (currActivity != null) {
                pinCreatedOnLogin = ((IonPinManager) PinManager.Factory.get())
                        .startPinWizard(currActivity);

                // Needs API 28 or newer, biometric hardware and remindForBiometric() to be true.
                // When the biometric wizard then runs, its result replaces the PIN wizard's
                // result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                        BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext()) && BiometricUtils.remindForBiometric()) {
                    ProvisionedTenant currentTenant = new ProvisionedTenant();

                    //should not start the biometric wizard for a shared tenant
                    if (!currentTenant.isSharedTenant()) {
                        //return true if participate Biometric Wizard
                        pinCreatedOnLogin = ((IonBiometricManager) BiometricManager.Factory.get())
                                .startBiometricWizard(IonActivity.getCurrentIONBaseActivity());
                    }
                }

            }
        }

        return pinCreatedOnLogin;
    }

    /**
     * Convenience function that logs out the current tenant and user of the session.
     */
    public static synchronized void onUserLogout() {
        // Either value may be null; the two-argument overload then only clears the session.
        onUserLogout(IonAuthnSessionUtils.getTenant(), IonAuthnSessionUtils.getUser());
    }

    /**
     * Called when the user is logged out.
     *
     * @param loggedOutTenant tenant of the user that was logged out
     * @param loggedOutUser the user that logged out
     */
    public static synchronized void onUserLogout(final ProvisionedTenant loggedOutTenant,
            final User loggedOutUser) {
        Logger.d(TAG, "onUserLogout");
        final IonAuthnApplication application = IonAuthnApplication.getInstance();
        // These two calls run before the null check, so they happen even when nobody is logged in.
        application.invalidateRequestQueue();
        SSOAuthzManager.finishLoggingOut();
        // sanity check
        if (loggedOutTenant == null || loggedOutUser == null) {
            Logger.d(TAG, "onUserLogout: no user logged in!");
            IonSessionUtils.clear(application);
            return;
        }
        // Only reached when both tenant and user are known, so the broadcast below always has a
        // username and tenant id.
        application.setAuthnState(currentAuthnState = AuthnState.LOGIN_REQUIRED);

        // broadcast the logout event to other apps
        final Intent loggedInBroadcast = SharedInactivityReceiver.createAuthIntent(
                loggedOutUser.getUsername(),
                loggedOutUser.getOpenId(),
                loggedOutTenant.tenantId, false);
        sendLoginStateBroadcast(application, loggedInBroadcast);
        // The class lock is already held by this synchronized method; the block takes the same
        // lock track uses. shutdown() lets a check that is already running finish. Clearing the
        // field lets a later track(true) start a new scheduler.
        synchronized (SSOAuthnStateTracker.class) {
            if (scheduler != null) {
                scheduler.shutdown();
                scheduler = null;
            }
        }
        SSOActivityTransmitter.stopActivityScheduler();
    }

    /**
     * Encompasses the logic for periodically updating the authentication state from the
     * retrieved session status.
     */
    public static void retrieveSessionStatus() {
        // Skip while a logout is in progress.
        if (IonSessionUtils.getLoggingOutToken() != null || SSOAuthzManager.isLoggingOut()) {
            return;
        }
        final IonApplication application = IonApplication.getInstance();
        // This reload runs on every tick, even when no session check follows.
        final boolean idsExist =
                IonAuthnSessionUtils.reloadAuthnResponse(application, true);

        // Installs cookie handling only if none is set yet, so the session check runs with it in
        // place.
        if (CookieHandler.getDefault() == null) {
            CernVolley.initCookies(application);
        }

        // Without reloaded ids and a session id no request is made and the state stays as it is.
        if (idsExist && IonSecurityRequestHelper.getSessionId() != null) {
            IonSessionHelper.checkSession(null, new SessionCheckHandler() {
                @Override
                public void onSuccess(Status status) {
                    final AuthnState prevAuthnState = application.getAuthnState();
                    // REAUTH_REQUIRED is never overwritten by the periodic check; only other flows
                    // leave it.
                    if (prevAuthnState == AuthnState.REAUTH_REQUIRED) {
                        return;
                    }

                    // Any other status leaves the state unchanged, so no enforcement follows.
                    switch (status) {
                        case locked:
                            application.setAuthnState(currentAuthnState = AuthnState.PIN_REQUIRED);
                            break;
                        case unlocked:
                            application.setAuthnState(currentAuthnState = AuthnState.LOGGED_IN);
                            break;
                        case logged_off:
                            application.setAuthnState(currentAuthnState = AuthnState.LOGIN_REQUIRED);
                            break;
                    }

                    // Enforce the new authn state on the foreground activity if it changed
                    final Activity currActivity = application.getCurrentActivity();
                    // Compares the application's earlier state with the tracker field just set, so
                    // enforcement happens only on a real change.
                    if (currActivity instanceof IonAuthnActivity
                            && prevAuthnState != currentAuthnState) {
                        final IonAuthnActivity foreground = (IonAuthnActivity) currActivity;
                        application.getAuthenticationManager().enforceAuthnState(foreground);
                    }
                }

                @Override
                public boolean onFailure() {
                    Logger.w(TAG, "onFailure() of periodic session status retrieval.");
                    // A failed check changes no state; the next tick tries again.
                    return false;
                }
            });
        }
    }

    /**
     * Convenience function that provides a single place where the authentication state is
     * broadcasted to reduce code redundancy.
     *
     * @param context
     *        ION app context
     * @param broadcast
     *        Intent broadcasted to other apps holding the broadcast permission.
     */
    public static void sendLoginStateBroadcast(final Context context, final Intent broadcast){
        // Only receivers holding this permission get the login state broadcast.
        context.sendBroadcast(broadcast, "com.ixravio.ion.INACTIVITY");
    }

    /**
     * Updates the current authentication state of the tracker and the application.
     *
     * @param currentAuthnState authentication state of the application
     */
    public static void setCurrentAuthnState(final AuthnState currentAuthnState) {
        IonApplication application = IonApplication.getInstance();
        // Sets the tracker field first, then the application, so both hold the same value.
        SSOAuthnStateTracker.currentAuthnState = currentAuthnState;
        application.setAuthnState(currentAuthnState);
    }

    /**
     * If enabled, schedules a new process for periodic session status retrieval. Otherwise,
     * if the application had previously scheduled a session status retriever process, it
     * shuts that down.
     *
     * @param isEnabled
     *        true to start periodic session status retrieval, false to stop it
     */
    public static void track(final boolean isEnabled) {
        if (isEnabled) {
            // Start thread to refresh the session continuously
            synchronized (SSOAuthnStateTracker.class) {
                // Repeated track(true) calls reuse the running scheduler instead of starting a
                // second one. The first check runs 30 s after start, then at 60 s, 90 s and so on.
                // One thread means runs never overlap; a slow run delays the next one. If a run
                // throws, all later runs are dropped.
                if (scheduler == null) {
                    scheduler = Executors.newSingleThreadScheduledExecutor();
                    scheduler.scheduleAtFixedRate(
                            SSOAuthnStateTracker::retrieveSessionStatus,
                            STALE_SESSION_PERIOD,
                            STALE_SESSION_PERIOD,
                            TimeUnit.SECONDS
                    );
                }
            }
        } else {
            // Shutdown the session status retriever if it has been running
            synchronized (SSOAuthnStateTracker.class) {
                // A check already in progress is allowed to finish. Clearing the field lets
                // tracking be started again.
                if (scheduler != null) {
                    scheduler.shutdown();
                    scheduler = null;
                }
            }
        }
    }
}
