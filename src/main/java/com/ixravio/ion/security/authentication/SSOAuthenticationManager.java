/*
 * Drives the client side of an SSO login session: restoring and checking authentication state,
 * locking and unlocking, reauthentication, and logout. The application object holds the current
 * AuthnState, and SSOAuthnStateTracker holds a second, inactivity-driven state that
 * isLoggedInWithInactivityCheck copies back into it. enforceSecurity validates locally, asks the
 * server for session status through SessionCheckJsonRequest, maps that status to an AuthnState,
 * and enforceAuthnState then launches the matching screen. Logout runs logoutAndClear on the main
 * thread, then pre-logout hooks, then an optional server delete, then clearAndFinishSession or
 * finishSession. Static flags carry state between these steps: checkingSecurity,
 * userInitiatedLogout, loggedOutWithoutLaunch and the cached doesSSOSessionExist.
 */
package com.ixravio.ion.security.authentication;

import static com.ixravio.ion.security.AuthnState.LOGGED_IN;
import static com.ixravio.ion.security.AuthnState.LOGIN_REQUIRED;
import static com.ixravio.ion.security.AuthnState.NO_CERTIFICATE;
import static com.ixravio.ion.security.AuthnState.PIN_REQUIRED;
import static com.ixravio.ion.security.AuthnState.REAUTH_REQUIRED;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.DeviceStorageUtil;
import com.ixravio.ion.security.DialogController;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.IonCommonResponseHandler;
import com.ixravio.ion.security.IonPlatformActivity;
import com.ixravio.ion.security.IonSessionHelper;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.SSOActivityTransmitter;
import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.SSOLockInterstitialActivity;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.SSOLogoutActionDialog;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.PermissionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.ixravio.ion.util.Validate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * This class provides common implementation for creation, validation, restoration, and describing state for SSO objects.
 */
public class SSOAuthenticationManager implements AuthenticationManager, IonResponseHandler {
    /**
     * Log tag shared by the outer class and its nested request classes.
     */
    public static final  String                    TAG                         = SSOAuthenticationManager.class.getSimpleName();

    /**
     * Relative paths that are joined to the region or base URL with Uri.Builder.encodedPath; that
     * call replaces any path the base URL had.
     */
    public static final String SESSION_URL          = "api/v2/authn/session";
    public static final String SESSION_LOCK_URL     = "api/v2/authn/session/lock";
    public static final String SESSION_UNLOCK_URL   = "api/v2/authn/session/unlock";

    /**
     * Static re-entry guard for enforceSecurity; while true, further calls return at once. The
     * session-check success callback and setCurrentlyCheckingSecurity clear it.
     */
    public static boolean checkingSecurity;
    /**
     * Set by userInitiatedLogout and passed on to the session-ended screen; it is reset to false
     * each time that screen is launched.
     */
    public static boolean userInitiatedLogout;

    /**
     * Tri-state cache read by the static doesSSOSessionExist method: null means not yet known, and
     * clearAndFinishSession resets it to null.
     */
    public static Boolean doesSSOSessionExist;

    /**
     * Set by finishSession when no activity was in the foreground, so the session-ended screen
     * could not be shown; the LOGIN_REQUIRED branch of enforceAuthnState shows it later and clears
     * the flag.
     */
    public static boolean loggedOutWithoutLaunch;

    /**
     * Holds the authoritative AuthnState through getAuthnState and setAuthnState and supplies the
     * foreground activity.
     */
    public final IonApplication    application;
    public final PreferenceHelper preferenceHelper;

    /**
     * Lazily created by getBiometricManager; stays null until first requested.
     */
    public BiometricManager biometricManager;
    /**
     * Lazily created by getPinManager; startUnlock does not use this field and gets its own
     * instance from PinManager.Factory.
     */
    public PinManager pinManager;

    /**
     * The cast requires the passed Application to be an IonApplication; any other type throws
     * ClassCastException here.
     */
    public SSOAuthenticationManager(Application application) {
        this.application = (IonApplication) application;
        this.preferenceHelper = new PreferenceHelperImpl(application);
    }

    /**
     * Starts one join for the current region URL plus a set of other region URLs, one per distinct
     * prod/region pair among the provisioned tenants. Returns false only when no current region
     * URL exists and no tenant is provisioned.
     */
    @Override
    public boolean initializeAuthSession(IonActivity context) {
        // When a current region URL exists, every tenant goes into the auto-login map. When none
        // exists, the first tenant supplies the base URL and the later tenants fill the map.
        String baseUrl = IonSecurityRequestHelper.getRegionUrl();
        Map<ProdRegionKey, String> autoLoginMap = new HashMap<>();
        //provisionedTenants
        List<ProvisionedTenant> tenants = ProvisionedTenantStore.getAll();
        // Example with no current region and tenants (true,"1"), (true,"1"), (false,"2"): the base
        // URL comes from the first tenant, and the map ends up holding (true,"1") and (false,"2").
        // The duplicate collapses because ProdRegionKey defines equals and hashCode.
        for (ProvisionedTenant tenant : tenants) {
            boolean prod = tenant.prod;
            String region = tenant.regionId;

            if (baseUrl == null) {
                baseUrl = IonSecurityRequestHelper.getRegionUrl(prod, region);
            } else {
                // Keying by ProdRegionKey keeps one URL for each prod/region pair; a later tenant
                // with the same pair overwrites the earlier entry with the same URL.
                ProdRegionKey key = new ProdRegionKey(prod, region);
                autoLoginMap.put(key, IonSecurityRequestHelper.getRegionUrl(prod, region));
            }
        }

        // A null base URL at this point means there was no current region and the tenant list was
        // empty.
        if (baseUrl != null) {
            SSOLoginManager.startJoinAny(context, baseUrl, autoLoginMap.values());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clear the session data from the Ion libraries preference data. Stop the old session timer.
     *
     * @param context
     * @param response response from server on sessions/delete call
     */
    private void clearAndFinishSession(Context context, String response) {
        Logger.i(TAG, "clearAndFinishSession()");
        // Tenant and user are read before IonSessionUtils.clear runs, so finishSession receives
        // the values held at logout time.
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
        User user = IonAuthnSessionUtils.getUser();
        IonSessionUtils.clear(IonApplication.getInstance());
        // Dropping the cache makes the next doesSSOSessionExist call decrypt the stored authn
        // response again.
        doesSSOSessionExist = null;
        IonAuthnApplication.getInstance().resetSSOState();
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());
        // The static userInitiatedLogout flag is passed by value here; finishSession clears the
        // static copy only after it has launched the ended screen.
        finishSession(context, response, tenant, user, userInitiatedLogout);
    }

    /**
     * Final client step of any logout: tracker notification, new AuthnState, session-ended screen
     * or deferred flag, release of the logging-out token, UI cleanup, and an optional follow-up
     * logout page.
     */
    private void finishSession(Context context, String response, ProvisionedTenant tenant, User user, boolean userInitiated) {
        Logger.d(TAG, "finishSession");
        IonAuthnSessionUtils.setProvisioningWorkflow(null);
        SSOAuthnStateTracker.onUserLogout(tenant, user);

        String regionId = null;
        boolean isProd = true;
        if (tenant != null) {
            regionId = tenant.regionId;
            isProd = tenant.prod;
        }
        // Without a tenant, regionId stays null and isProd defaults to true for the certificate
        // lookup. With a client cert the user can log in again, so LOGIN_REQUIRED is set;
        // otherwise NO_CERTIFICATE is set.
        AuthnState nextState = CertUtil.hasClientCert(isProd, regionId) ? LOGIN_REQUIRED : NO_CERTIFICATE;
        this.application.setAuthnState(nextState);

        // With no foreground activity the ended screen cannot be started now, so
        // loggedOutWithoutLaunch defers it to enforceAuthnState, and userInitiatedLogout is kept
        // for that later call.
        Activity currentActivity = this.application.getCurrentActivity();
        if (currentActivity != null) {
            IonAuthnHelper.startSSOSessionEndedActivity(
                    context, tenant, userInitiated);
            userInitiatedLogout = false;
        } else {
            loggedOutWithoutLaunch = true;
        }

        Logger.d(TAG, "finishSession: resetting logging out token");
        // Releasing the token ends the single-entry window set in logoutAndClear, so later logouts
        // can run again.
        IonSessionUtils.setLoggingOutToken(null);

        // The foreground activity is read a second time, after the ended screen may have been
        // started.
        Activity ionActivity = this.application.getCurrentActivity();
        if (ionActivity instanceof IonActivity) {
            final IonActivity activity = (IonActivity) ionActivity;
            activity.hideSplash();
            if (activity.getDialogs() != null) {
                activity.getDialogs().hideProgressDialog();
            }
        }

        // The server response must be a JSON object for Gson to parse it. Only a follow_up_url
        // field is used, and only when an activity is available to open SSOLogoutActivity.
        if (response != null) {
            JsonObject logoutData = new Gson().fromJson(response, JsonObject.class);
            if (logoutData.has("follow_up_url")) {
                String followUpUrl = logoutData.get("follow_up_url").getAsString();
                if (followUpUrl != null && ionActivity != null){
                    Intent done = new Intent(ionActivity, SSOLogoutActivity.class);
                    // SINGLE_TOP reuses an SSOLogoutActivity that is already on top instead of
                    // stacking a second one.
                    done.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    done.putExtra(SSOLogoutActivity.LOGOUT_EXTRA, followUpUrl);

                    ionActivity.startActivityForResult(done, 0);
                }
            }
        }
    }

    /**
     * Results arrive asynchronously through the handler's onSuccess or onFailure callbacks, which
     * SessionCheckJsonRequest calls.
     */
    @Override
    public void checkSession(IonActivity activity, SessionCheckHandler handler) {
        IonApplication.getInstance().getQueue().add(new SessionCheckJsonRequest(activity, handler, SESSION_URL));
    }

    /**
     * Throws through Validate when activity is null; otherwise the shared response handler decides
     * the result.
     */
    @Override
    public boolean handleStatus(int statusCode, IonActivity activity) {
        Validate.notNull(activity, "activity");
        return IonCommonResponseHandler.handleStatus(statusCode, activity);
    }

    @Override
    public boolean isLoggedIn() {
        return getAuthnState() == LOGGED_IN;
    }

    /**
     * Combines the application state with the inactivity tracker, writes the tracker's state back
     * when it reports something other than LOGGED_IN, and then answers from the application state.
     */
    @Override
    public boolean isLoggedInWithInactivityCheck() {
        //Get our Application state
        AuthnState currentState = getAuthnState();
        // LOGIN_REQUIRED is never overridden by the tracker, so the method returns false here
        // without consulting it.
        if (currentState == LOGIN_REQUIRED) {
            return false;
        }

        //Get tracker state
        AuthnState timeoutState = SSOAuthnStateTracker.getCurrentAuthnState();

        // Example: application LOGGED_IN and tracker PIN_REQUIRED differ, so the application is
        // set to PIN_REQUIRED and the method returns false. When the tracker reports LOGGED_IN,
        // the application state is left as it is.
        if ((timeoutState != LOGGED_IN) && (currentState != timeoutState)) {
            Logger.d(TAG, "checkInactivity:" + currentState + " timeoutState:" + timeoutState);
            currentState = timeoutState;
            application.setAuthnState(currentState);
        }

        return isLoggedIn();
    }

    /**
     * The progress dialog is shown only for authn activities; LockSessionJsonRequest hides it and
     * starts unlock once the server confirms the lock.
     */
    @Override
    public void lockSession(IonActivity activity) {
        if ((activity instanceof IonAuthnActivity) && (activity.getDialogs() != null)) {
            activity.getDialogs().showProgressDialog();
        }
        IonApplication.getInstance().getQueue().add(new LockSessionJsonRequest(activity));
    }

    /**
     * Entry point called from runAuthnLifeCycle; it validates locally, sets the state, and for a
     * session that may still be live it also checks it with the server.
     */
    @Override
    public void enforceSecurity(final IonActivity ionActivity) {
        Logger.d(TAG, "enforceSecurity: Enforcing");

        Validate.notNull(ionActivity, "ionActivity");
        // During logout the splash and progress stay up, and finishSession or an aborted logout
        // removes them.
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceSecurity: isLoggingOut is true");
            ionActivity.showSplash();
            ionActivity.getDialogs().showProgressDialog();
            return;
        }
        // Stops overlapping checks while a server session check is still outstanding.
        if (checkingSecurity) {
            Logger.d(TAG, "enforceSecurity: checkingSecurity returns true to stop multiples");
            return;
        }
        checkingSecurity = true;

        // Returns while permissions are still missing, with checkingSecurity already set to true.
        boolean permissionFlag = PermissionUtils.checkForPermissions(ionActivity).isEmpty();
        if (!permissionFlag) {
            return;
        }

        // A missing tenant or session id forces LOGIN_REQUIRED before any server call.
        AuthnState currentState = validateSession();
        this.application.setAuthnState(currentState);

        // Only states that might still have a live server session get a server check; the others
        // go directly to enforceAuthnState below.
        if (currentState != NO_CERTIFICATE && currentState != REAUTH_REQUIRED &&
            currentState != LOGIN_REQUIRED) {
            ionActivity.getDialogs().showProgressDialog();
            IonSessionHelper.checkSession(
                    ionActivity,
                    new SessionCheckHandler() {

                        @Override
                        public void onSuccess(Status status) {
                            // The guard is cleared first so that any early return below still
                            // allows later checks.
                            checkingSecurity = false;

                            AuthnState currentState = SSOAuthenticationManager.this.application.getAuthnState();

                            // A reauthentication already in progress is left to run and no screen
                            // is launched from this callback.
                            if (currentState == REAUTH_REQUIRED) {
                                return;
                            }

                            // Example: status locked while the state is LOGGED_IN gives
                            // PIN_REQUIRED. The same status while the state is LOGIN_REQUIRED
                            // leaves LOGIN_REQUIRED, so the user is not sent to unlock a session
                            // that needs a full login.
                            switch (status) {
                                case locked:
                                case unknown_error:
                                    if (currentState != LOGIN_REQUIRED) {
                                        SSOAuthenticationManager.this.application.setAuthnState(PIN_REQUIRED);
                                    }
                                    break;
                                case unlocked:
                                    SSOAuthenticationManager.this.application.setAuthnState(LOGGED_IN);
                                    break;
                                case logged_off:
                                case invalid_session:
                                case terminated_session:
                                    SSOAuthenticationManager.this.application.setAuthnState(LOGIN_REQUIRED);
                                    break;
                            }
                            if (ionActivity.getDialogs() != null) {
                                ionActivity.getDialogs().hideProgressDialog();
                            }
                            // A second enforcement with the state the server decided; the call
                            // below this callback has already acted on the earlier local state.
                            enforceAuthnState(ionActivity);
                            checkingSecurity = false;
                        }

                        @Override
                        public boolean onFailure() {
                            // A failed check, with no server answer, is treated as locked unless a
                            // full login is already required.
                            AuthnState currentState = getAuthnState();
                            if (currentState != LOGIN_REQUIRED) {
                                SSOAuthenticationManager.this.application.setAuthnState(PIN_REQUIRED);
                            }

                            if (ionActivity.getDialogs() != null) {
                                ionActivity.getDialogs().hideProgressDialog();
                            }
                            enforceAuthnState(ionActivity);

                            // Returning false tells SessionCheckJsonRequest that no cookie was
                            // missing, so its own error handling may still show a dialog.
                            return false;
                        }
                    }
            );
        }

        // Runs at once on every path that gets past the guards, so the user sees a screen for the
        // local state while the server check is pending.
        enforceAuthnState(ionActivity);
    }

    /**
     * Needs both a tenant and a session id; only when both exist is the application's stored state
     * kept.
     */
    public AuthnState validateSession() {
        if (IonAuthnSessionUtils.getTenant() != null) {
            if (IonSecurityRequestHelper.getSessionId() == null) {
                return LOGIN_REQUIRED;
            } else {
                return getAuthnState();
            }
        }
        return LOGIN_REQUIRED;
    }

    /**
     * Maps the current AuthnState to a screen or dialog; it is called from enforceSecurity, its
     * session-check callbacks and other callers.
     */
    @Override
    public void enforceAuthnState(final IonActivity ionActivity) {

        // Before discovery finishes the tenant and storage data may be incomplete, so nothing is
        // launched.
        if (DeviceStorageUtil.getInstance().isDiscoveryInitializationInProgress()) {
            Logger.d(TAG, "enforceSecurity: Discovery not yet completed");
            return;
        }

        // Logout owns the UI at this point; launching screens now would race with finishSession.
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceAuthnState: in the process of logging out.");
            return;
        }

        switch (getAuthnState()) {
            case LOGGED_IN:
                // Platform activities exist only to route authentication, so once logged in they
                // finish and return to the app.
                if (ionActivity instanceof IonPlatformActivity) {
                    ionActivity.finish();
                }
                if (ionActivity.getDialogs() != null) {
                    ionActivity.hideSplash();
                    ionActivity.getDialogs().hideProgressDialog();
                }
                SSOAuthnStateTracker.setCurrentAuthnState(AuthnState.LOGGED_IN);
                ionActivity.hideSplash();
                break;
            case PIN_REQUIRED:
                Logger.d(TAG, "enforceSecurity: AuthnState = PIN_REQUIRED");
                // Platform activities never start unlock themselves.
                if (!(ionActivity instanceof IonPlatformActivity)) {
                    startUnlock(ionActivity);
                }
                break;
            case LOGIN_REQUIRED:
                Logger.d(TAG, "enforceSecurity: AuthnState = LOGIN_REQUIRED");
                // If we still have an authn response, complete a silent logout
                if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                    // A stored authn response means local session data is still present, so a full
                    // logout runs first; its finishSession then decides the next screen.
                    logoutAndClear(ionActivity, true);
                } else {
                    // Otherwise, display credentials
                    if (loggedOutWithoutLaunch) {
                        // Shows the ended screen that finishSession could not show, using the
                        // userInitiatedLogout value it left in place.
                        loggedOutWithoutLaunch = false;
                        IonAuthnHelper.startSSOSessionEndedActivity(ionActivity,
                                IonAuthnSessionUtils.getTenant(), userInitiatedLogout);
                        userInitiatedLogout = false;

                    } else {
                        if (ionActivity instanceof IonPlatformActivity) {
                            ionActivity.finish();
                        }
                        // With no provisioned tenants the user starts onboarding; otherwise the
                        // badge screen opens with auto-login enabled.
                        if (ProvisionedTenantStore.getAll().isEmpty()) {
                            IonAuthnHelper.startGettingStarted(ionActivity);
                        } else {
                            IonAuthnHelper.attemptAutoLogin = true;
                            startBadgeScreen(ionActivity);
                        }
                    }
                }
                break;
            case REAUTH_REQUIRED:
                Logger.d(TAG, "enforceSecurity: AuthnState = REAUTH_REQUIRED");
                // startReauthentication returns early when the tracker already says
                // REAUTH_REQUIRED, so repeated enforcement does not stack screens.
                startReauthentication(ionActivity, null);
                break;
            case NO_CERTIFICATE:
                Logger.i(TAG, "No Client Cert. Starting GettingStartedActivity.");
                IonAuthnHelper.startGettingStarted(ionActivity);
                break;
            // Authentication is still in flight, so only the progress dialog is shown and nothing
            // is launched.
            case AUTH_PENDING:
                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().showProgressDialog();
                }
                break;
            default:
                Logger.d(TAG, "enforceSecurity: AuthnState = default");
                // Any other state is treated as an invalid session: the session-reset dialog's
                // button disables auto-login and logs out.
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        IonAuthnHelper.attemptAutoLogin = false;
                        IonApplication.getInstance().getAuthenticationManager().logout(IonApplication.getInstance());
                    }
                };

                Logger.w(TAG, "No valid session. Logging out...");
                ionActivity.getDialogs().showSessionReset(onClickListener);
        }
    }

    @Override
    public void setCurrentlyCheckingSecurity(boolean isCheckingSecurity) {
        checkingSecurity = isCheckingSecurity;
    }

    /**
     * Validates the context and forwards the event to SSOActivityTransmitter; the context itself
     * is not otherwise used.
     */
    @Override
    public void setUserActivity(Context context) {
        Validate.notNull(context, "context");
        SSOActivityTransmitter.onUserActivity();
    }

    @Override
    public void userInitiatedLogout(Context activity) {
        userInitiatedLogout(activity, null);
    }

    /**
     * Sets the user-initiated flag, then either asks for confirmation or logs out directly,
     * depending on the logout-reminder preference.
     */
    public void userInitiatedLogout(final Context activity, final View.OnClickListener onCancelListener) {
        Logger.d(TAG, "User has selected to log out");
        userInitiatedLogout = true;
        // Confirming dismisses the dialog and calls logout through the application's manager;
        // onCancelListener, which may be null, is passed to the dialog for the cancel action.
        if (preferenceHelper.remindForLogout()) {
            SSOLogoutActionDialog.showLogoutAlertDialog(activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SSOLogoutActionDialog.dismissLogoutAlertDialog();
                    IonAuthnApplication.getInstance().getAuthenticationManager().logout(activity);
                }
            }, onCancelListener);
        } else {
            logout(activity);
        }
    }

    /*
     * Starts the INTERNAL log out function for using a session, logs out and deletes the session from the server
     * @param context
     */
    @Override
    public void logout(Context context) {
        Logger.d(TAG, "logout");

        Validate.notNull(context, "context");
        logoutAndClear(context, true);
        // logoutAndClear returns after scheduling its work, so this flag is set while the logout
        // is still running.
        IonAuthnHelper.attemptAutoLogin = true;
    }

    /*
    * Logs out on the client only, without deleting the session on the server.
    * @param context
    */
    @Override
    public void logoutClientOnly(IonActivity context) {
        Logger.d(TAG, "logoutClientOnly");
        IonAuthnCheckpointLogger.logEvent(context, "LOGOUT");
        Validate.notNull(context, "activity");
        // The false flag skips the server delete in completeLogout.
        logoutAndClear(context, false);
    }

    /**
     * Single-entry logout: it moves itself to the main thread, shows the busy UI, takes the
     * logging-out token, runs the pre-logout hooks, and continues only if they return true.
     */
    private void logoutAndClear(final Context context, final boolean deleteRemoteSession) {
        // Check thread state
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posting to the main looper lets callers on any thread start logout while UI and
            // token handling stay on the main thread.
            Handler uiThreadHandler = new Handler(Looper.getMainLooper());
            uiThreadHandler.post(() -> logoutAndClear(context, deleteRemoteSession));
            return;
        }
        // Unauthorized state is cleared before the re-entry check, so it is cleared on duplicate
        // calls too.
        IonCommonResponseHandler.clearUnauthorizedState();

        Logger.d(TAG, "logoutAndClear");
        Activity ionActivity = this.application.getCurrentActivity();
        if (ionActivity instanceof IonActivity) {
            final IonActivity activity = (IonActivity) ionActivity;
            activity.showSplash();
            activity.getDialogs().showProgressDialog();
        }

        // The logging-out token makes logout single-entry. A second call while one is in progress
        // only shows the splash and progress dialog. finishSession, or an aborted logout, sets the
        // token back to null.
        if (IonSessionUtils.getLoggingOutToken() != null) {
            return;
        }
        // A random UUID marks the logout as in progress; IonSessionUtils.isLoggingOut is checked
        // by enforceSecurity and enforceAuthnState.
        IonSessionUtils.setLoggingOutToken(UUID.randomUUID().toString());

        // The hooks can veto the logout; their Boolean result decides whether completeLogout runs.
        final ListenableFuture<Boolean> future = IonAuthnHelper.executePreLogoutHooks();

        // UIExecutor runs the listener once the future completes, so dialogs and the splash can be
        // changed inside it.
        future.addListener(new Runnable() {

            @Override
            public void run() {
                Logger.d(TAG, "logout#run() cancelled = " + future.isCancelled() + " done = " + future.isDone() + " future = " + future);
                try {
                    Boolean logoutCanceled = future.get();
                    Logger.d(TAG, "logout#run() get = " + logoutCanceled);
                    // Only a true result from a future that was not cancelled continues the
                    // logout. A false result, a cancellation or an exception falls through to the
                    // abort path below.
                    if (!future.isCancelled() && logoutCanceled) {
                        Logger.d(TAG, "future not canceled and returned normally, completing logout");
                        completeLogout(context, deleteRemoteSession);
                        return;
                    }
                } catch (ExecutionException | InterruptedException | CancellationException e) {
                    Logger.e(TAG, "error running logout hooks", e);
                }
                // Abort path: the token is released and the busy UI removed, leaving the session
                // as it was.
                Logger.e(TAG, "canceling logout");
                IonSessionUtils.setLoggingOutToken(null);

                Activity ionActivity = SSOAuthenticationManager.this.application.getCurrentActivity();
                if (ionActivity instanceof IonActivity) {
                    IonActivity activity = (IonActivity) ionActivity;
                    activity.hideSplash();
                    if (activity.getDialogs() != null) {
                        activity.getDialogs().hideProgressDialog();
                    }
                }
            }
        }, new UIExecutor());

    }

    /*
    * Notify the server to delete the session.
    * @param context
    * @param deleteOnServer whether session should be logged out and cleared (true) or only cleared (false)
    */
    private void completeLogout(final Context context, final boolean deleteOnServer) {
        Logger.d(TAG, "completeLogout");

        // Every server outcome, whether no content, a response body or an error, ends in
        // clearAndFinishSession, so local logout happens even when the server call fails.
        if (deleteOnServer) {

            deleteSession(new CernResponseListenerImpl<CernResponse<String>>() {
                @Override
                public void onNoContent(CernResponse<String> response) {
                    Logger.d(TAG, String.format("deleteSession success: statusCode = %s", response.statusCode));
                    clearAndFinishSession(context, null);
                }

                @Override
                public void onResponse(CernResponse<String> response) {
                    Logger.d(TAG, String.format("deleteSession success: statusCode = %s", response.statusCode));
                    // Only this callback passes the response body, which finishSession reads for
                    // follow_up_url.
                    clearAndFinishSession(context, response.data);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    IonActivity ionActivity = IonActivity.getCurrentIONBaseActivity();
                    if (ionActivity != null) {
                        IonAuthnCheckpointLogger.logEvent(ionActivity, "LOGOUT_REQUEST_FAILED");
                    }

                    CernVolley.logVolleyError("error deleting session", error);

                    clearAndFinishSession(context, null);
                }
            });
        } else {

            // Client-only path: finishSession runs without clearAndFinishSession, so the
            // session-data clear, cookie reset and SSO-state reset are not done here.
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            User user = IonAuthnSessionUtils.getUser();
            finishSession(context, null, tenant, user, userInitiatedLogout);
        }
    }

    /**
     * Sends a delete to the tenant's regional session endpoint; without tenant info the listener,
     * if given, gets an empty VolleyError at once.
     */
    @Override
    public void deleteSession(CernResponseListener<CernResponse<String>> listener) {

        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();

        // Check that there is a real session to delete
        if (tenant != null) {
            // Inactivity tracking is turned off before the delete request is sent.
            SSOAuthnStateTracker.track(false);
            boolean isProd = tenant.prod;
            String regionId = tenant.regionId;
            //get the current region for this session.
            String regionUrl = IonSecurityRequestHelper.getRegionUrl(isProd, regionId);
            Uri regionUri = Uri.parse(regionUrl);

            //overwrite the old region Uri to the destination Url.
            regionUri = regionUri.buildUpon().encodedPath(SESSION_URL).build();

            // The region URL keeps its scheme and host, and its path is replaced with SESSION_URL.
            IonSessionHelper.deleteSession(regionUri.toString(), listener);
        } else if (listener != null) {
            listener.onErrorResponse(new VolleyError());
        }
    }

    @Override
    public void deprovisioningLogin(IonActivity context) {
        Logger.d(TAG, "deprovisioningLogin");

        Validate.notNull(context, "activity");
        Intent deprovisioningIntent = new Intent(context, SSOLoginActivity.class);
        deprovisioningIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // COMPLETE_LOGIN false is put into the SSOLoginActivity intent, and the activity is
        // started with request code 202.
        deprovisioningIntent.putExtra("COMPLETE_LOGIN", false);

        context.startActivityForResult(deprovisioningIntent, 202);
    }

    /**
     * Opens the tenant badge screen; SINGLE_TOP stops a second copy when it is already on top.
     */
    public static void startBadgeScreen(Context context) {
        Logger.d(TAG, "startBadgeScreen");
        Intent intent = new Intent(context, TenantManagementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public void startReauthentication(IonActivity ionActivity, String titleMessage) {
        // The tracker state is the guard; it is set below, before the launch, so a second call
        // during the same reauthentication returns here.
        if (SSOAuthnStateTracker.getCurrentAuthnState() == REAUTH_REQUIRED) {
            return;
        }
        IonAuthnCheckpointLogger.logEvent(ionActivity, "SECURITY_REAUTHENTICATION");
        SSOAuthnStateTracker.setCurrentAuthnState(REAUTH_REQUIRED);
        // When the caller is already the interstitial, only the tracker state changes.
        if (!(ionActivity instanceof SSOLockInterstitialActivity)) {
            Intent reauthIntent = new Intent(ionActivity, SSOLockInterstitialActivity.class);
            reauthIntent.setAction("com.ixravio.ion.security.REAUTHENTICATION_ACTION");
            reauthIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            ionActivity.startActivityForResult(reauthIntent, 203);
        }
    }

    /**
     * Uses request code 201, not user initiated and not forced, so the login screen opens only
     * when the caller is an authn or SSO login activity.
     */
    @Override
    public void startLogin(IonActivity ionActivity, String titleMessage) {
        IonAuthnCheckpointLogger.logEvent(ionActivity, "USER_LOGIN");
        this.startLogin(ionActivity, 201, titleMessage, false, false);
    }

    /**
     * The checkpoint event depends on isUserInitiated, and forced true means the login screen
     * opens whatever the caller's type.
     */
    @Override
    public void forceLogin(IonActivity ionActivity, String titleMessage, boolean isUserInitiated) {
        if (isUserInitiated) {
            IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION");
        } else {
            IonAuthnCheckpointLogger.logEvent(ionActivity, "USER_LOGIN");
        }
        this.startLogin(ionActivity, 201, titleMessage, isUserInitiated, true);
    }

    /**
     * Throws through Validate when activity is null or requestCode is not positive. Launches
     * nothing unless forced or the caller is an IonAuthnActivity or SSOLoginActivity.
     */
    public void startLogin(IonActivity activity, int requestCode, String titleMessage, boolean isUserInitiated, boolean forced) {
        Validate.notNull(activity, "activity");
        Validate.isPositive(requestCode, "requestCode");
        Logger.d(TAG, "startLogin");

        // CLEAR_TOP with SINGLE_TOP brings back an existing SSOLoginActivity and removes the
        // activities above it rather than opening a new one.
        if (forced || (activity instanceof IonAuthnActivity) || (activity instanceof SSOLoginActivity)) {
            Intent loginIntent = new Intent(activity, SSOLoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            loginIntent.putExtra(LoginActivity.TITLE_EXTRA, titleMessage);
            loginIntent.putExtra(LoginActivity.UNLOCKING_EXTRA, isUserInitiated);

            // Request code 203 selects the reauthentication action, the same code
            // startReauthentication uses; any other code selects the authentication action.
            String action = (requestCode == 203)
                    ? "com.ixravio.ion.security.REAUTHENTICATION_ACTION" : "com.ixravio.ion.security.AUTHENTICATION_ACTION";
            loginIntent.setAction(action);

            activity.startActivityForResult(loginIntent, requestCode);
        }
    }

    @Override
    public void startUnlock(IonActivity ionActivity) {
        Validate.notNull(ionActivity, "activity");
        // Non-authn activities are ignored, so platform screens never show unlock UI.
        if (ionActivity instanceof IonAuthnActivity) {
            if (ionActivity.getDialogs() != null) {
                ionActivity.getDialogs().hideProgressDialog();
            }

            PinManager pinManager = PinManager.Factory.get();

            /**
             * There are 4 possible unlock scenarios to check for when ShouldShowSSOUnlock = true
             * 1.) device has biometric and tries to unlock with biometric
             * 2.) device has biometric user preferred no biometrics for unlock - user unlocks via PIN if provisioned
             * 3.) device does not have biometric user unlocks via PIN - if provisioned
             * 4.) user does not provision a pin (we still want to allow unlock via credentials)
             */

            if (IonAuthnSessionUtils.shouldShowSSOUnlock()) {
                // Biometrics win when the device supports them, the user prefers them and attempts
                // are not exhausted. PIN is next when a PIN exists and its attempt limit is not
                // exceeded.
                if (BiometricUtils.deviceHasBiometricAbility(ionActivity)
                        && BiometricUtils.userBiometricPreference()
                        && !BiometricUtils.hasTooManyAttempts()) {
                    IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION_WITH_BIOMETRICS");
                    BiometricManager biometricManager = BiometricManager.Factory.get();
                    biometricManager.startBiometricUnlock(ionActivity);
                    return;
                } else if (pinManager.currentUserHasPin() && !pinManager.currentUserHasExceededMaxAttempts()) {
                    IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION_WITH_PIN");
                    pinManager.startPinUnlock(ionActivity);
                    return;
                }
            }

            // Fallback when SSO unlock is not offered or neither biometric nor PIN applies: the
            // interstitial opens in unlocking mode.
            IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION");
            Intent unlockIntent = new Intent(ionActivity, SSOLockInterstitialActivity.class);
            unlockIntent.setAction("com.ixravio.ion.security.AUTHENTICATION_ACTION");
            unlockIntent.putExtra(LoginActivity.UNLOCKING_EXTRA, true);
            unlockIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ionActivity.startActivity(unlockIntent);
        }
    }

    /**
     * Final, so subclasses cannot change how unlock requests are queued; the listener receives the
     * server result.
     */
    @Override
    public final void unlockSession(IonActivity activity,
                                    CernResponseListener<CernResponse<JSONObject>> listener) {
        if ((activity instanceof IonAuthnActivity) && (activity.getDialogs() != null)) {
            activity.getDialogs().showProgressDialog();
        }
        IonApplication.getInstance().getQueue().add(new UnlockSessionJsonRequest(activity, listener));
    }

    /**
     * Returns the cached flag unless forceRecheck is set or nothing is cached yet. A null from
     * decryption returns null and leaves the cache unchanged.
     */
    public static Boolean doesSSOSessionExist(Context context, boolean forceRecheck) {
        if ((doesSSOSessionExist == null) || forceRecheck) {
            AuthnResponse response = IonAuthnSessionUtils.decryptAuthnResponse(context);
            if (response == null) {
                return null;
            }
            doesSSOSessionExist = response.getIsSSOSession();
        }
        return doesSSOSessionExist;
    }

    /**
     * POSTs the unlock secret to the base URL's unlock path and shows retry dialogs on errors that
     * are not handled elsewhere.
     */
    public static class UnlockSessionJsonRequest extends IonJsonRequest<JSONObject> {
        public final CernResponseListener<CernResponse<JSONObject>> listener;
        public final AuthenticationManager authenticationManager;

        /**
         * Dialog action that disables auto-login and re-issues the unlock for whatever activity is
         * current when it is clicked.
         */
        public final DialogInterface.OnClickListener unlockListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                IonAuthnHelper.attemptAutoLogin = false;
                authenticationManager.unlockSession(IonActivity.getCurrentIONBaseActivity(), listener);
            }
        };

        public UnlockSessionJsonRequest(final IonActivity activity, CernResponseListener<CernResponse<JSONObject>> listener) {
            super(
                    "Unlock Session",
                    Request.Method.POST,
                    Uri.parse(IonApplication.getInstance().getBaseUrl()).buildUpon().encodedPath(SESSION_UNLOCK_URL).build().toString(),
                    listener,
                    requestBody(),
                    JSONObject.class,
                    activity
            );
            // Caching is off so each unlock reaches the server.
            this.setShouldCache(false);
            this.listener = listener;
            this.authenticationManager = AuthenticationManager.Factory.get();
        }

        /**
         * Built once, in the constructor call, from the authn response stored at that moment. With
         * no response or no secret the body still has the secret key, with nothing after the
         * equals sign.
         */
        public static byte[] requestBody() {
            String body;
            AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();

            if (authnResponse != null) {
                String secret = authnResponse.getUnlockSecret();
                if (secret != null) {
                    body = "secret=" + secret;
                } else {
                    body = "secret=";
                }
            } else {
                body = "secret=";
            }

            // String.getBytes() uses the platform default charset.
            return body.getBytes();
        }

        /**
         * A dialog is shown for communication and server errors, and for any other error the
         * shared handler does not take.
         */
        @Override
        public void deliverError(VolleyError volleyError) {
            if (RequestHelper.isCommunicationError(volleyError) || RequestHelper.isServerError(volleyError) || !IonCommonResponseHandler.handleStatus(UnlockSessionJsonRequest.this, volleyError)) {
                showError(volleyError);
            }
        }

        /**
         * The dialog goes to the activity that is current now, not the one the request was created
         * with; with no current activity the error is dropped.
         */
        private void showError(VolleyError error) {
            final IonActivity activity = IonActivity.getCurrentIONBaseActivity();
            if (activity == null) {
                //Cant show error because IonActivity is null
                return;
            }
            if (activity.getDialogs() != null) {
                activity.getDialogs().hideProgressDialog();
            }

            // Retry action bound to the activity found above, reusing the original listener.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    authenticationManager.unlockSession(activity, UnlockSessionJsonRequest.this.listener);
                }
            };

            final DialogController dialogs = activity.getDialogs();
            if (dialogs != null) {
                if (RequestHelper.isCommunicationError(error)) {
                    dialogs.showCommunicationError(listener);
                } else {
                    dialogs.showVolleyErrorWithLogoutOption(error, unlockListener, listener);
                }
            }
        }
    }

    /**
     * Base for bodiless SSO session requests against the application's base URL. Subclasses
     * override retry and deliverResponse; error dialogs offer retry or logout.
     */
    public static class SSOIonJsonRequest extends IonJsonRequest<JsonObject> {

        public final AuthenticationManager authenticationManager;
        public final IonActivity ionActivity;
        public final DialogInterface.OnClickListener logoutListener;

        public SSOIonJsonRequest(final IonActivity activity, String url, String requestType, int httpMethod) {
            // The listener and body are null, so results reach subclasses only through their
            // deliverResponse overrides; the application, not the activity, is passed as the last
            // argument.
            super(requestType,
                    httpMethod,
                    Uri.parse(IonApplication.getInstance().getBaseUrl()).buildUpon().encodedPath(url).build().toString(),
                    null,
                    null,
                    JsonObject.class,
                    IonApplication.getInstance()
            );
            this.setShouldCache(false);
            this.authenticationManager = AuthenticationManager.Factory.get();
            // For this manager type, cancelling the logout confirmation calls retry, so the failed
            // request is tried again instead of leaving the user stuck.
            logoutListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IonAuthnHelper.attemptAutoLogin = false;
                    if (authenticationManager instanceof SSOAuthenticationManager) {
                        View.OnClickListener onCancelListener = new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                retry(activity);
                            }
                        };
                        ((SSOAuthenticationManager) authenticationManager).userInitiatedLogout(activity, onCancelListener);
                    } else {
                        authenticationManager.userInitiatedLogout(activity);
                    }
                }
            };

            this.ionActivity = activity;
        }

        /**
         * Does nothing here; SessionCheckJsonRequest and LockSessionJsonRequest override it to
         * re-issue their requests.
         */
        public void retry(IonActivity context) {
        }

        @Override
        public void deliverError(VolleyError volleyError) {
            if (RequestHelper.isCommunicationError(volleyError) || RequestHelper.isServerError(volleyError) || !IonCommonResponseHandler.handleStatus(SSOIonJsonRequest.this, volleyError)) {
                showError(volleyError);
            }
        }

        /**
         * Uses the activity captured at construction and skips the dialog when that activity is
         * null or finishing.
         */
        private void showError(VolleyError error) {
            if (ionActivity == null || this.ionActivity.isFinishing()) {
                //Cant show error because Activity is null or finishing
                return;
            }
            final DialogController dialogs = ionActivity.getDialogs();
            if (dialogs != null) {
                dialogs.hideProgressDialog();

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retry(ionActivity);
                            }
                        };

                if (RequestHelper.isCommunicationError(error)) {
                    dialogs.showCommunicationError(onClickListener);
                } else {

                    dialogs.showVolleyErrorWithLogoutOption(error, logoutListener, onClickListener);
                }
            }
        }
    }

    /**
     * GET of the session status. It stores PIN and unlock-mode fields and hands the status to the
     * SessionCheckHandler, which maps it to an AuthnState.
     */
    public static class SessionCheckJsonRequest extends SSOIonJsonRequest {

        /**
         * Status code that is handed straight to the shared response handler instead of the
         * session-check failure path.
         */
        public static final int DEAUTHORIZED_STATUS = 419;
        public final SessionCheckHandler handler;

        public SessionCheckJsonRequest(final IonActivity activity, final SessionCheckHandler handler, String url) {
            super(activity, url, "Session check", Request.Method.GET);
            this.handler = handler;
        }

        @Override
        public void deliverError(VolleyError volleyError) {
            Logger.i(TAG, "Failed to check session ...", volleyError);
            // Example: a 419 goes to IonCommonResponseHandler and handler.onFailure is not called.
            // A timeout has no network response, so it takes the else branch.
            if ((volleyError != null) && (volleyError.networkResponse != null)
                    && (volleyError.networkResponse.statusCode == DEAUTHORIZED_STATUS)) {
                IonCommonResponseHandler.handleStatus(SessionCheckJsonRequest.this, volleyError);
            } else {
                // onFailure runs first so the state is updated. Its return value reports a missing
                // cookie, which suppresses the error dialog.
                boolean missingCookie = handler.onFailure();
                AuthnState currentState = authenticationManager.getAuthnState();
                // No dialog appears when the user must log in, has no certificate, or either
                // manager is logging out; the state change from onFailure is enough.
                if (missingCookie || (currentState == LOGIN_REQUIRED)
                        || (currentState == NO_CERTIFICATE) || IonSessionUtils.isLoggingOut() || SSOAuthzManager.isLoggingOut()) {
                    return;
                }
                super.deliverError(volleyError);
            }
        }

        /**
         * Called from the retry and logout-cancel dialog actions; re-queues a check with the same
         * handler.
         */
        @Override
        public void retry(IonActivity context) {
            authenticationManager.checkSession(context, handler);
        }

        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            // A response without data is treated as an invalid session and offers the
            // session-reset dialog.
            if (response != null && response.data != null) {
                Logger.d(TAG, "check session response: " + response.data);
            } else {
                Logger.w(TAG, "No valid session. Received check session response with no data.  Logging out...");
                if (ionActivity != null) {
                    ionActivity.getDialogs().showSessionReset(logoutListener);
                }
                return;
            }
            JsonObject session = response.data;
            if (session != null) {
                if (session.has("userHasPin")) {
                    // getAsString returns the text form of a JSON boolean too, so "unknown" marks
                    // the PIN service as down, and any other value is read as a boolean.
                    if (session.get("userHasPin").getAsString().equals("unknown")) {
                        IonAuthnSessionUtils.persistPinServiceDown(IonApplication.getInstance(), true);
                        Logger.d(TAG, "session pinServiceDown true");
                    } else {
                        boolean hasPin = session.get("userHasPin").getAsBoolean();
                        IonAuthnSessionUtils.persistHasPin(IonApplication.getInstance(), hasPin);
                        Logger.d(TAG, "session hasPin = " + hasPin);
                    }
                }

                if (handler != null) {
                    // When a field is absent the unlock mode gets null and the remaining time gets
                    // 31.
                    IonAuthnSessionUtils.setShouldShowUnlockMode(
                            session.has("unlockRestrictionMode") ?
                                    session.get("unlockRestrictionMode").getAsString() : null,
                            session.has("timeRemainingForUnlock") ?
                            session.get("timeRemainingForUnlock").getAsInt() :
                            31);

                    if (session.has("status")) {
                        // The status text must match a SessionCheckHandler.Status constant name
                        // exactly, because valueOf rejects any other name; with no status field
                        // onSuccess is not called.
                        handler.onSuccess(SessionCheckHandler.Status.valueOf(session.get("status").getAsString()));
                    }
                }

            } else {
                Logger.w(TAG, "No valid session. Logging out...");
                if (ionActivity != null) {
                    ionActivity.getDialogs().showSessionReset(logoutListener);
                }
            }
        }
    }

    /**
     * POST to the lock path; on success it moves the state to PIN_REQUIRED and opens unlock.
     */
    public static class LockSessionJsonRequest extends SSOIonJsonRequest {

        public LockSessionJsonRequest(final IonActivity activity) {
            super(activity, SESSION_LOCK_URL, "Lock Session", Request.Method.POST);
        }

        @Override
        public void retry(IonActivity activity) {
            authenticationManager.lockSession(activity);
        }

        /**
         * The application state is set even without an activity; the tracker update and unlock
         * launch need one.
         */
        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            IonApplication.getInstance().setAuthnState(PIN_REQUIRED);
            if (ionActivity != null) {
                if (ionActivity.getDialogs() != null) {
                    this.ionActivity.getDialogs().hideProgressDialog();
                }
                SSOAuthnStateTracker.setCurrentAuthnState(PIN_REQUIRED);
                authenticationManager.startUnlock(ionActivity);
            }
        }
    }

    /**
     * Lazily creates an IonPinManager on first use and returns the same one afterward.
     */
    @Override
    public PinManager getPinManager() {
        if (pinManager == null) {
            pinManager = new IonPinManager(IonApplication.getInstance());
        }

        return pinManager;
    }

    @Override
    public AuthnState getAuthnState() {
        return this.application.getAuthnState();
    }

    /**
     * Writes only the inactivity tracker; the application's state changes when
     * isLoggedInWithInactivityCheck copies it over.
     */
    @Override
    public void setAuthnTrackerState(AuthnState authnState) {
        SSOAuthnStateTracker.setCurrentAuthnState(authnState);
    }

    @Override
    public IonResponseHandler getResponseHandler() {
        return this;
    }

    /**
     * Initializes cookies, then returns LOGIN_REQUIRED when any client certificate exists and
     * NO_CERTIFICATE otherwise; LOGGED_IN is never returned.
     */
    @Override
    public AuthnState restoreAuthentication(boolean manualLaunch, boolean sourceDeepLink) {
        AuthnState currentState;

        CernVolley.initCookies(this.application);
        currentState = CertUtil.hasAnyClientCerts() ? LOGIN_REQUIRED : NO_CERTIFICATE;

        return currentState;
    }

    /**
     * Called from authn activity lifecycle steps. It sets the activity's authenticated flag, fires
     * create, start and resume callbacks once each, and then enforces security from START on.
     */
    @Override
    public void runAuthnLifeCycle(IonAuthnActivity activity, IonAuthnActivity.State authnState) {
        // Storage migration and discovery run only on the first activity access and only outside
        // the remote process.
        if (IonAuthnActivity.isFirstActivityAccess() && !ProcessUtil.isRemote(IonApplication.getInstance())) {
            // migrate device storage only once during the lifecycle of a process
            DeviceStorageUtil deviceStorageUtil = DeviceStorageUtil.getInstance();
            if (DeviceStorageUtil.isBeforeR()) {
                deviceStorageUtil.migrateDeviceStorageFromSharedFiles();
            }
            deviceStorageUtil.initializeDeviceStorageMapFromLocalAndDiscover();
        }

        // A finishing activity only gets authenticated set to false; none of the later steps,
        // including enforceSecurity, run.
        if (activity.isFinishing()) {
            Logger.i(TAG, "runAuthnLifeCycle:isFinishing");
            activity.authenticated = false;
            return;
        } else if (getAuthnState() != AuthnState.LOGGED_IN) {
            // When not logged in, a platform activity hides the splash and others show it while
            // enforceSecurity decides what to launch.
            if (activity instanceof IonPlatformActivity) {
                activity.hideSplash();
            } else {
                activity.showSplash();
            }
            activity.authenticated = false;
        } else {
            //handle authenticated callbacks
            activity.authenticated = true;
            // authnCreate makes onAuthnCreate fire at most once per activity instance.
            if (!activity.authnCreate) {
                activity.authnCreate = true;
                activity.onAuthnCreate();
            }
            // Ordinal comparison depends on the declaration order of IonAuthnActivity.State: every
            // state declared at or after START counts as started. authnStart keeps this block to
            // one run.
            if ((authnState.ordinal() >= IonAuthnActivity.State.START.ordinal())
                    && !activity.authnStart) {
                activity.authnStart = true;
                // The PIN wizard flag is cleared before the wizard starts, so it runs at most once
                // per request.
                if (activity.showPinWizard) {
                    activity.showPinWizard = false;
                    getPinManager().startPinWizard(activity);
                }
                //Show biometric pin wizard
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && BiometricUtils.deviceHasBiometricAbility(IonApplication.getInstance().getApplicationContext()) && BiometricUtils.remindForBiometric()) {
                    // The biometric wizard is offered only on Android P or later, on hardware with
                    // biometrics and when the reminder preference is set.
                    getBiometricManager().startBiometricWizard(activity);
                }
                activity.onAuthnStart();
            }
            // States declared before RESUME mark the activity not authenticated even though it is
            // logged in, so authenticated is true only from RESUME on.
            if ((authnState.ordinal() >= IonAuthnActivity.State.RESUME.ordinal())) {
                activity.onAuthnResume();
            } else {
                activity.authenticated = false;
            }
        }

        // Runs after the logged-in branches, so a started activity re-checks the session even
        // while the user is logged in.
        if (authnState.ordinal() >= IonAuthnActivity.State.START.ordinal()) {
            if (!(activity instanceof IonPlatformActivity)) {
                if (activity.getDialogs() != null) {
                    activity.getDialogs().showProgressDialog();
                }
            }
            enforceSecurity(activity);
        }
    }

    /**
     * Lazily creates an IonBiometricManager on first use and returns the same one afterward.
     */
    @Override
    public BiometricManager getBiometricManager() {
        if (biometricManager == null) {
            biometricManager = new IonBiometricManager(IonApplication.getInstance());
        }
        return biometricManager;
    }

    /**
     * Map key for one prod flag and region pair; equals ignores case in the region.
     */
    public static class ProdRegionKey {
        public final boolean prod;
        public final String  region;

        public ProdRegionKey(boolean mProd, String mRegion) {
            prod = mProd;
            region = mRegion;
        }

        /**
         * Two keys are equal when prod matches and the regions match ignoring case.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof ProdRegionKey)) {
                return false;
            }

            ProdRegionKey that = (ProdRegionKey) o;

            return (prod == that.prod) && region.equalsIgnoreCase(that.region);

        }

        @Override
        public int hashCode() {
            // Example: prod true with region "2" gives (10 + 2) * 31 = 372. Region must parse as a
            // decimal integer, since Integer.parseInt throws NumberFormatException otherwise.
            int result = prod ? 10 : 0;
            result += Integer.parseInt(region);
            result *= 31;
            return result;
        }
    }
}
