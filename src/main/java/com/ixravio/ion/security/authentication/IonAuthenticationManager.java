/*
 * Runs the app's authentication lifecycle: on each activity transition it decides whether the user
 * counts as logged in and, if not, sends them to login, PIN or biometric unlock, tenant selection
 * or the getting-started screen. runAuthnLifeCycle asks isLoggedInWithInactivityCheck, which folds
 * the TimeoutTracker state into the application's AuthnState. It then either fires the activity's
 * authn callbacks or calls enforceSecurity, which guards with the static checkingSecurity flag
 * before enforceAuthnState switches on the state. Logout moves to the main thread, drops repeats
 * with a logging-out token and runs pre-logout hooks before completeLogout resets state.
 * SessionCheckJsonRequest checks the server session and reports back through a
 * SessionCheckHandler.
 */
package com.ixravio.ion.security.authentication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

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
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.TenantManagementActivity;
import com.ixravio.ion.security.TimeoutTracker;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.authentication.biometrics.IonBiometricManager;
import com.ixravio.ion.security.authentication.pin.IonPinManager;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.PermissionUtils;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.ixravio.ion.util.Validate;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.JsonObject;

import java.net.CookieHandler;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Serves as its own IonResponseHandler: getResponseHandler returns this same instance.
 */
public class IonAuthenticationManager implements AuthenticationManager, IonResponseHandler{

    public static final String TAG = "IonAuthenticationManager";

    /**
     * Relative path set as the whole encoded path on a base or region URL, both for the session
     * check GET and for deleteSession.
     */
    public static final String SESSION_URL = "authn/session";
    /**
     * Absolute path used by forceLogin's SSO inquiry; the tenant id is appended to it as one more
     * path segment.
     */
    public static final String SSO_INQUIRY = "/api/v2/authn/sso/inquiry";

    /**
     * Static, so it is shared by every instance and activity. enforceSecurity sets it to block
     * re-entry. It is cleared only by the default branch of enforceAuthnState or through
     * setCurrentlyCheckingSecurity.
     */
    public static boolean checkingSecurity;
    /**
     * Set by completeLogout when there was no current activity to relaunch. It is read and cleared
     * once in the LOGIN_REQUIRED branch of enforceAuthnState, which then launches the main
     * activity.
     */
    public static boolean loggedOutWithoutLaunch;

    /**
     * The constructor casts its argument, so an Application that is not an IonApplication throws
     * ClassCastException here.
     */
    public final IonApplication application;
    /**
     * This field and pinManager are created lazily by their getters; read them through
     * getBiometricManager and getPinManager, not directly.
     */
    public BiometricManager biometricManager;
    public PinManager pinManager;

    public IonAuthenticationManager(Application application) {
        this.application = (IonApplication) application;
    }

    @Override
    public AuthnState getAuthnState() {
        return application.getAuthnState();
    }

    @Override
    public boolean isLoggedIn() {
        return getAuthnState() == AuthnState.LOGGED_IN;
    }

    @Override
    public void runAuthnLifeCycle(IonAuthnActivity activity, IonAuthnActivity.State desiredState) {
        // Device storage setup runs only on the first activity access and never in a remote
        // process. Migration from shared files happens only before Android R, and always ahead of
        // the map initialization.
        if (IonAuthnActivity.isFirstActivityAccess() && !ProcessUtil.isRemote(IonApplication.getInstance())) {
            DeviceStorageUtil deviceStorageUtil = DeviceStorageUtil.getInstance();
            if (DeviceStorageUtil.isBeforeR()) {
                deviceStorageUtil.migrateDeviceStorageFromSharedFiles();
            }
            deviceStorageUtil.initializeDeviceStorageMapFromLocalAndDiscover();
        }

        // A finishing activity is only marked unauthenticated: no callbacks run and no security is
        // enforced.
        if (activity.isFinishing()) {
            activity.authenticated = false;
        } else {
            DialogController dialogController = activity.getDialogs();
            if (dialogController != null) {
                dialogController.hideProgressDialog();
            }

            // This call can change the application's AuthnState as a side effect, so the
            // getAuthnState reads below see the updated value.
            boolean loggedIn = isLoggedInWithInactivityCheck();
            // An activity with override unlock proceeds even while a PIN or reauth is pending.
            // Only a real login records user activity with the timeout tracker.
            if (loggedIn || (activity.isOverrideUnlock() && 
                    (getAuthnState() == AuthnState.PIN_REQUIRED || getAuthnState() == AuthnState.REAUTH_REQUIRED))) {
                if (loggedIn) {
                    setUserActivity(activity);
                }
                activity.hideSplash();
                activity.authenticated = true;

                // authnCreate makes onAuthnCreate fire once per activity, even though this
                // lifecycle runs on every transition.
                if (!activity.authnCreate) {
                    activity.authnCreate = true;
                    activity.onAuthnCreate();
                }

                // State is an enum compared by declaration order, so START or any later state runs
                // the start stage, and authnStart keeps it to once per activity.
                if (desiredState.compareTo(IonAuthnActivity.State.START) >= 0 && !activity.authnStart) {
                    activity.authnStart = true;
                    if (activity.showPinWizard) {
                        activity.showPinWizard = false;
                        getPinManager().startPinWizard(activity);
                    }
                    // The biometric wizard is offered only on API 28 (P) or higher, on a device
                    // with biometric ability, and while the reminder preference is set.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P && 
                            BiometricUtils.deviceHasBiometricAbility(application.getApplicationContext()) &&
                            BiometricUtils.remindForBiometric()) {
                        getBiometricManager().startBiometricWizard(activity);
                    }

                    activity.onAuthnStart();
                }

                // When the desired state stops before RESUME, authenticated is reset to false even
                // though the create and start callbacks have already run.
                if (desiredState.compareTo(IonAuthnActivity.State.RESUME) >= 0) {
                    activity.onAuthnResume();
                } else {
                    activity.authenticated = false;
                }
            } else {
                // IonPlatformActivity instances keep their content; every other activity shows the
                // splash while unauthenticated.
                if (!(activity instanceof IonPlatformActivity)) {
                    activity.showSplash();
                }
                activity.authenticated = false;
                // Security is enforced only for START or later; a create-only pass just marks the
                // activity unauthenticated.
                if (desiredState.compareTo(IonAuthnActivity.State.START) >= 0) {
                    enforceSecurity(activity);
                }
            }
        }
    }

    @Override
    public void enforceSecurity(IonActivity ionActivity) {
        Logger.d(TAG, "enforceSecurity: Enforcing");
        Validate.notNull(ionActivity, "ionActivity");
        // While a logout is in progress, only the splash and a progress dialog are shown; the
        // state is not examined.
        if (IonSessionUtils.isLoggingOut()) {
            Logger.d(TAG, "enforceSecurity: isLoggingOut is true");
            ionActivity.showSplash();
            ionActivity.getDialogs().showProgressDialog();
        } else if (checkingSecurity) {
            Logger.d(TAG, "enforceSecurity: checkingSecurity returns true to stop multiples");
        } else {
            checkingSecurity = true;
            // If checkForPermissions reports any permission still outstanding, the method returns
            // before the state is enforced.
            if (!PermissionUtils.checkForPermissions(ionActivity).isEmpty()) {
                return;
            } 
            enforceAuthnState(ionActivity);
        }
    }

    @Override
    public void enforceAuthnState(IonActivity ionActivity) {
        // While discovery initialization is running, the state is not read and nothing is
        // launched.
        if (!DeviceStorageUtil.getInstance().isDiscoveryInitializationInProgress()) {
            AuthnState authnState = this.getAuthnState();
            switch (authnState) {
                // The checks run in order. A leftover authn response gets a full logout. A logout
                // that had no activity to relaunch gets the main activity. A known tenant gets
                // login. No provisioned tenants leads to getting started. Otherwise the badge
                // screen opens.
                case LOGIN_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = LOGIN_REQUIRED");
                    if (IonAuthnSessionUtils.getAuthnResponse() != null) {
                        logoutAndClear(ionActivity, true);
                    } else if (loggedOutWithoutLaunch) {
                        loggedOutWithoutLaunch = false;
                        IonAuthnHelper.launchMainActivity(ionActivity, false);
                    } else if (IonAuthnSessionUtils.getTenant() != null) {
                        this.startLogin(ionActivity);
                    } else {
                        if (ProvisionedTenantStore.getAll().isEmpty()) {
                            IonAuthnHelper.startGettingStarted(ionActivity);
                        } else {
                            startBadgeScreen(ionActivity);
                        }
                    }
                    break;

                // The server session is checked first. Unlock starts only if the state is still
                // PIN_REQUIRED when the check succeeds, and it starts on the current base activity
                // rather than the one that began the check.
                case PIN_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = PIN_REQUIRED");
                    ionActivity.getDialogs().showProgressDialog();
                    IonSessionHelper.checkSession(ionActivity, new SessionCheckHandler() {
                        @Override
                        public boolean onFailure() {
                            // Returning false marks the failure as not intercepted, so
                            // SessionCheckJsonRequest.deliverError goes on with its own error
                            // dialog.
                            if (ionActivity.getDialogs() != null) {
                                ionActivity.getDialogs().hideProgressDialog();
                            }
                            return false;
                        }

                        @Override
                        public void onSuccess(Status status) {
                            if (ionActivity.getDialogs() != null) {
                                ionActivity.getDialogs().hideProgressDialog();
                            }

                            if (getAuthnState() == AuthnState.PIN_REQUIRED) {
                                startUnlock(IonActivity.getCurrentIONBaseActivity());
                            }
                        }
                    });
                    break;

                case NO_CERTIFICATE:
                    Logger.i(TAG, "No Client Cert. Starting GettingStartedActivity.");
                    IonAuthnHelper.startGettingStarted(ionActivity);
                    break;

                // A reauth goes through the private startLogin overload, so it uses request code
                // 201 and a null message.
                case REAUTH_REQUIRED:
                    Logger.d(TAG, "enforceSecurity: AuthnState = REAUTH_REQUIRED");
                    this.startLogin(ionActivity);
                    break;

                // Covers LOGGED_IN and any other state not listed. It is the only branch that
                // clears checkingSecurity; the other branches leave it set while the screens they
                // launch run.
                default:
                    Logger.d(TAG, "enforceSecurity: AuthnState = default");
                    checkingSecurity = false;
                    break;
            }
        } else {
            Logger.d(TAG, "enforceSecurity: Discovery not yet completed");
        }
    }

    @Override
    public void setCurrentlyCheckingSecurity(boolean isCheckingSecurity) {
        checkingSecurity = isCheckingSecurity;
    }

    @Override
    public AuthnState restoreAuthentication(boolean lockedIfAuthAlreadySet, boolean isActivity) {
        // An active provisioning workflow forces LOGIN_REQUIRED without reloading the stored
        // session.
        if (IonAuthnSessionUtils.getProvisioningWorkflow() != null) {
            return AuthnState.LOGIN_REQUIRED;
        }

        boolean sessionFileFound = IonAuthnSessionUtils.reloadAuthnResponse(IonApplication.getInstance(),
                isActivity);
        // A cookie handler is installed only if none exists yet, so the session cookies are in
        // place before any request.
        if (CookieHandler.getDefault() == null) {
            CernVolley.initCookies(IonApplication.getInstance());
        }
        // Without a reloaded session file or a session id, the result depends only on whether any
        // client certificate exists.
        if (!sessionFileFound || IonSecurityRequestHelper.getSessionId() == null) {
            Logger.d(TAG, "restoreAuthentication: authn response not reloaded");
            return CertUtil.hasAnyClientCerts() ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE;
        }

        // With a restored session, the timeout tracker decides the state.
        AuthnState state = TimeoutTracker.getCurrentState();
        Logger.d(TAG, "restoreAuthentication: timeout tracker state was:" + state);

        // lockedIfAuthAlreadySet downgrades LOGGED_IN to PIN_REQUIRED. Any other state, such as
        // REAUTH_REQUIRED, is returned unchanged.
        if (lockedIfAuthAlreadySet) {
            Logger.d(TAG, "restoreAuthentication: forcePinIfValid was true, PIN lock");
            if (state == AuthnState.LOGGED_IN) {
                state = AuthnState.PIN_REQUIRED;
            }
        }

        return state;
    }

    @Override
    public boolean initializeAuthSession(IonActivity ionActivity) {
        return false;
    }

    @Override
    public void setAuthnTrackerState(AuthnState authnState) {
    }

    @Override
    public void lockSession(IonActivity ionActivity) {
    }

    @Override
    public void unlockSession(IonActivity ionActivity, CernResponseListener<CernResponse<JSONObject>> listener) {
    }

    /**
     * Records the checkpoint event and then takes the same path as logout, which also clears the
     * server session.
     */
    @Override
    public void userInitiatedLogout(Context context) {
        Logger.d(TAG, "User has selected to log out");
        IonAuthnCheckpointLogger.logEvent(context, "SECURITY_USER_INITIATED_LOGOUT");
        logout(context);
    }

    /**
     * attemptAutoLogin is set right after logoutAndClear returns. Because the hooks finish
     * asynchronously, that can happen before the logout itself completes.
     */
    @Override
    public void logout(Context ionActivity) {
        Validate.notNull(ionActivity, "context");
        logoutAndClear(ionActivity, true);
        IonAuthnHelper.attemptAutoLogin = true;
    }

    /**
     * Passes clearSession false, so completeLogout skips deleteSession and the server session is
     * not deleted.
     */
    @Override
    public void logoutClientOnly(IonActivity ionActivity) {
        IonAuthnCheckpointLogger.logEvent(ionActivity, "LOGOUT");
        Validate.notNull(ionActivity, "activity");
        logoutAndClear(ionActivity, false);
    }

    private void logoutAndClear(final Context context, final boolean clearSession) {
        // Off the main thread, the method reposts itself to the main looper and returns, so the UI
        // work and the token check below always run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    logoutAndClear(context, clearSession);
                }
            });
            return;
        }

        // Remove any unauth state before attempting new logout req
        IonCommonResponseHandler.clearUnauthorizedState();
        Logger.d(TAG, "logout");

        // The splash and progress are shown before the token check, so a duplicate request still
        // refreshes them.
        Activity activity = application.getCurrentActivity();
        if (activity instanceof IonActivity) {
            IonActivity ionActivity = (IonActivity) activity;
            ionActivity.showSplash();
            ionActivity.getDialogs().showProgressDialog();
        }

        // A non-null logging-out token means hooks are already running; this duplicate request
        // stops here.
        if (IonSessionUtils.getLoggingOutToken() != null) {
            // Already logging out, skip this request
            return;
        }

        // The random UUID only needs to be non-null; it marks a logout in progress until the
        // listener below clears it.
        IonSessionUtils.setLoggingOutToken(UUID.randomUUID().toString());
        // Execute pre-logout hooks
        final ListenableFuture<Boolean> future = IonAuthnHelper.executePreLogoutHooks();
        // Runs on UIExecutor once the hooks finish. The token is cleared first, so a later logout
        // can start whether or not this one completes.
        future.addListener(new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "logout#run() cancelled = " + future.isCancelled() +
                        " done = " + future.isDone() + " future = " + future);
                IonSessionUtils.setLoggingOutToken(null);

                try {
                    Boolean get = future.get();
                    Logger.d(TAG, "logout#run() get = " + get);

                    // The logout completes only if the hooks returned true and were not cancelled.
                    // A false result, an exception or a cancellation falls through to hide the
                    // splash and progress, leaving the session as it was.
                    if(!future.isCancelled() && get) {
                        Logger.d(TAG, "future not canceled and returned normally, completing logout");
                        completeLogout(context, clearSession);
                        return; // everything appears to be alright
                    }
                } catch (ExecutionException | InterruptedException | CancellationException e) {
                    Logger.e(TAG, "error running logout hooks", e);
                }

                Logger.e(TAG, "canceling logout");

                Activity activity = application.getCurrentActivity();
                if (activity instanceof IonActivity) {
                    IonActivity ionActivity = (IonActivity) activity;
                    ionActivity.hideSplash();
                    if(ionActivity.getDialogs() != null) {
                        ionActivity.getDialogs().hideProgressDialog();
                    }
                }
            }
        }, new UIExecutor());
    }

    /**
     * Runs only after the pre-logout hooks succeed. It resets provisioning, timeout and SSO state
     * and sets the AuthnState according to the client certificate.
     */
    private void completeLogout(Context context, boolean clearSession) {
        Logger.d(TAG, "completeLogout");

        // The tenant is read before the session is deleted and the workflow is reset, because the
        // certificate lookup below needs its prod and regionId.
        ProvisionedTenant tenantUsed = IonAuthnSessionUtils.getTenant();
        if (clearSession) {
            // No listener is passed, so the outcome of the server delete is not observed here.
            deleteSession(null);
        }
        IonAuthnSessionUtils.setProvisioningWorkflow(null);

        // Stop any timing logic that was being used for authentication.
        TimeoutTracker.onUserLogout();

        // Set the main state depending on whether a client certificate is present.
        boolean prod = true;
        String regionId = null;

        // With no tenant, the lookup uses prod true and a null region. A tenant with prod false
        // and a regionId instead checks that region's non-production certificate.
        if (tenantUsed != null) {
            prod = tenantUsed.prod;
            regionId = tenantUsed.regionId;
        }
        application.setAuthnState(
                CertUtil.hasClientCert(prod, regionId) ? AuthnState.LOGIN_REQUIRED : AuthnState.NO_CERTIFICATE);
        // Resets the cached SSO session flag and the application's SSO state, so no SSO state from
        // the old session carries over.
        SSOAuthenticationManager.doesSSOSessionExist = null;
        IonAuthnApplication.getInstance().resetSSOState();

        // Relaunch the main activity, if possible.
        if (application.getCurrentActivity() != null) {
            IonAuthnHelper.launchMainActivity(context, false);
        } else {
            // With no current activity nothing can be launched, so the relaunch is deferred to the
            // next LOGIN_REQUIRED enforcement.
            loggedOutWithoutLaunch = true;
        }
    }

    /**
     * Starts the login activity for the given request code.
     */
    public static void startLogin(IonActivity ionActivity, int requestCode, String message,
            boolean isUnlockFlow, boolean forceLogin) {
        Validate.notNull(ionActivity, "activity");
        Validate.isPositive(requestCode, "requestCode");

        Logger.d(TAG, "startLogin");

        // Without forceLogin, login starts only from an IonAuthnActivity or a LoginActivity; for
        // any other activity the call does nothing.
        if (forceLogin
                || ionActivity instanceof IonAuthnActivity
                || ionActivity instanceof LoginActivity) {
            Intent intent = new Intent(ionActivity, LoginActivity.class);
            // SINGLE_TOP makes an existing LoginActivity on top receive the intent instead of a
            // second copy being stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(LoginActivity.TITLE_EXTRA, message);
            intent.putExtra(LoginActivity.UNLOCKING_EXTRA, isUnlockFlow);
            // 203 is the code startReauthentication passes and selects the reauthentication
            // action. Every other code, such as 201 from startLogin, gets the authentication
            // action.
            String intentAction = requestCode == 203
                    ? "com.ixravio.ion.security.REAUTHENTICATION_ACTION" : "com.ixravio.ion.security.AUTHENTICATION_ACTION";
            intent.setAction(intentAction);
            ionActivity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Overload used by enforceAuthnState; its null message leaves the title extra unset in
     * content.
     */
    private void startLogin(IonActivity ionActivity) {
        startLogin(ionActivity, null);
    }

    @Override
    public void startLogin(IonActivity ionActivity, String message) {
        IonAuthnCheckpointLogger.logEvent(ionActivity, "USER_LOGIN");
        startLogin(ionActivity, 201, message, false, false);
    }

    @Override
    public void startReauthentication(IonActivity ionActivity, String message) {
        // If the state is already REAUTH_REQUIRED, nothing happens, so repeated calls neither log
        // again nor relaunch login.
        if (IonAuthnApplication.getInstance().getAuthnState() != AuthnState.REAUTH_REQUIRED) {
            IonAuthnCheckpointLogger.logEvent(ionActivity, "SECURITY_REAUTHENTICATION");
            IonAuthnApplication.getInstance().setAuthnState(AuthnState.REAUTH_REQUIRED);
            startLogin(ionActivity, 203, message, false, false);
        }
    }

    @Override
    public void forceLogin(final IonActivity ionActivity, String message, boolean unlock) {
        // Unlocking always forces the login screen with the unlock flag set, skipping the SSO
        // inquiry.
        if (unlock) {
            IonAuthnCheckpointLogger.logEvent(ionActivity, "UNLOCK_SESSION");
            startLogin(ionActivity, 201, message, true, true);
        } else {
            IonAuthnCheckpointLogger.logEvent(ionActivity, "USER_LOGIN");
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
            // The SSO inquiry runs only when tenant info exists and the SSO build flag is on;
            // otherwise a forced standard login starts at once.
            if (tenant != null && IonAuthnApplication.getSSOBuildFlag()) {
                String authnUrl = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
                // encodedPath replaces the region URL's whole path, then the tenant id is
                // appended. For example, tenant id t1 yields the region's origin plus
                // /api/v2/authn/sso/inquiry/t1.
                Request request = new IonJsonRequest<JsonObject>("SSO Inquiry",
                        Request.Method.GET, Uri.parse(authnUrl).buildUpon().encodedPath(SSO_INQUIRY).appendPath(tenant.tenantId).build().toString(), new CernResponseListenerImpl<CernResponse<JsonObject>>() {
                    @Override
                    public void onResponse(CernResponse<JsonObject> companyResponse) {
                        Logger.d(TAG, "SSO Inquiry Response");
                        // A true ssoEnabled turns on the SSO feature flag; a false one leaves the
                        // flag as it was.
                        boolean isSsoEnabled = companyResponse.data.get("ssoEnabled").getAsBoolean();
                        if (isSsoEnabled) {
                            IonAuthnApplication.getInstance().enableSSOFeatureFlag();
                        }
                        // The manager is looked up again after the flag may have changed. An SSO
                        // manager handles the forced login itself; otherwise standard login starts
                        // with forceLogin true.
                        AuthenticationManager authMgr = IonAuthnApplication.getInstance().getAuthenticationManager();
                        if (authMgr instanceof SSOAuthenticationManager) {
                            authMgr.forceLogin(ionActivity, message, false);
                        } else {
                            IonAuthenticationManager.startLogin(ionActivity, 201, message, false, true);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.e(TAG, "Force Login SSO Inquiry failed", error);
                        // On failure, an error dialog offers retry, and retry goes straight to a
                        // forced standard login rather than repeating the inquiry.
                        final DialogInterface.OnClickListener retryForceLoginListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                IonAuthenticationManager.startLogin(ionActivity, 201, message, false, true);
                            }
                        };
                        ionActivity.getDialogs().showError(ionActivity.getString(R.string.sso_inquiry_title),
                                ionActivity.getString(R.string.sso_inquiry_error_message), null, null, null, null,
                                ionActivity.getString(R.string.retry), retryForceLoginListener);
                    }
                }, null,  JsonObject.class, IonApplication.getInstance());

                // Caching is off, so every inquiry reaches the server.
                request.setShouldCache(false);
                IonApplication.getInstance().getQueue().add(request);
            } else {
                startLogin(ionActivity, 201, message, false, true);
            }
        }
    }

    @Override
    public void startUnlock(IonActivity ionActivity) {
        Validate.notNull(ionActivity, "activity");
        // Only an IonAuthnActivity that is not already a PinUnlockActivity proceeds; for any other
        // activity the method returns without showing the splash.
        if (!(ionActivity instanceof IonAuthnActivity) || (ionActivity instanceof PinUnlockActivity)) {
            return;
        }
            ionActivity.showSplash();

            PinManager pmgr = PinManager.Factory.get();
            BiometricManager bmgr = BiometricManager.Factory.get();
            // Biometrics are tried first: the device must support them, the user must prefer them
            // and the attempt limit must not be reached. Next comes the PIN, if one exists and its
            // attempts are under the maximum. Otherwise a full login starts in unlock mode with
            // request code 201.
            if (BiometricUtils.deviceHasBiometricAbility(ionActivity) &&
                    BiometricUtils.userBiometricPreference() &&
                    !BiometricUtils.hasTooManyAttempts()) {
                IonAuthnCheckpointLogger.logEvent(ionActivity,
                        "UNLOCK_SESSION_WITH_BIOMETRICS");
                bmgr.startBiometricUnlock(ionActivity);
            } else if (pmgr.currentUserHasPin() && !pmgr.currentUserHasExceededMaxAttempts()) {
                IonAuthnCheckpointLogger.logEvent(ionActivity,
                        "UNLOCK_SESSION_WITH_PIN");
                pmgr.startPinUnlock(ionActivity);
            } else {
                IonAuthnCheckpointLogger.logEvent(ionActivity,
                        "UNLOCK_SESSION");
                startLogin(ionActivity, 201, null, true, false);
            }
    }

    /**
     * Reports user activity to the TimeoutTracker, which restarts its inactivity timing.
     */
    @Override
    public void setUserActivity(Context ionActivity) {
        Validate.notNull(ionActivity, "context");
        TimeoutTracker.onUserActivity(ionActivity);
    }

    @Override
    public boolean isLoggedInWithInactivityCheck() {
        // LOGIN_REQUIRED returns false before the tracker is consulted, so the tracker cannot lift
        // it.
        AuthnState authnState = getAuthnState();
        if (authnState == AuthnState.LOGIN_REQUIRED) {
            return false;
        }

        // Check the inactivity state to see if auth needs to be updated.
        AuthnState trackerState = TimeoutTracker.getCurrentState();
        // The tracker only pulls the state away from LOGGED_IN. If the app is LOGGED_IN and the
        // tracker says PIN_REQUIRED, the state becomes PIN_REQUIRED and the result is false. If
        // the tracker says LOGGED_IN, nothing changes.
        if (trackerState != AuthnState.LOGGED_IN && authnState != trackerState) {
            Logger.d(TAG, "checkInactivity:" + authnState + " timeoutState:" + trackerState);
            application.setAuthnState(trackerState);
        }

        return isLoggedIn();
    }

    @Override
    public PinManager getPinManager() {
        // Created on the first call with the application singleton, then reused.
        if (pinManager == null) {
            pinManager = new IonPinManager(IonApplication.getInstance());
        }
        return pinManager;
    }

    @Override
    public BiometricManager getBiometricManager() {
        if (biometricManager == null) {
            biometricManager = new IonBiometricManager(IonApplication.getInstance());
        }
        return biometricManager;
    }

    /**
     * Static, so callers can open the tenant management screen without a manager instance.
     * SINGLE_TOP reuses it if it is already on top.
     */
    public static void startBadgeScreen(Context context) {
        Logger.d(TAG, "startBadgeScreen");
        Intent intent = new Intent(context, TenantManagementActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean handleStatus(int statusCode, IonActivity ionActivity) {
        Validate.notNull(ionActivity, "activity");
        return IonCommonResponseHandler.handleStatus(statusCode, ionActivity);
    }

    @Override
    public IonResponseHandler getResponseHandler() {
        return this;
    }

    @Override
    public void checkSession(IonActivity context, SessionCheckHandler handler) {
        // A missing session id is only logged; the request is still queued and the server answers
        // it.
        if (IonSecurityRequestHelper.getSessionId() == null) {
            Logger.d(TAG, "About to checkSession() with a null session identifier");
        }

        IonApplication.getInstance().getQueue().add(new SessionCheckJsonRequest(handler));
    }

    /**
     * Request that checks the current session on the server.
     */
    public static class SessionCheckJsonRequest extends IonJsonRequest<JsonObject> {

        public final SessionCheckHandler handler;
        public final AuthenticationManager authenticationManager;
        /**
         * Shared by the session-reset and error dialogs. It clears attemptAutoLogin, then runs a
         * user-initiated logout against the application context.
         */
        public final DialogInterface.OnClickListener logoutListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                IonAuthnHelper.attemptAutoLogin = false;
                authenticationManager.userInitiatedLogout(IonApplication.getInstance());
            }
        };

        public SessionCheckJsonRequest(SessionCheckHandler handler) {
            // The URL is the base URL with its path replaced by SESSION_URL. No body and no
            // listener are passed, because the deliver methods are overridden below.
            super("Session check", Method.GET, Uri.parse(IonApplication.getInstance().getBaseUrl())
                    .buildUpon().encodedPath(SESSION_URL).build()
                    .toString(), null, null, JsonObject.class, IonApplication.getInstance());
            setShouldCache(false);
            this.handler = handler;
            // The manager is captured at construction from the factory, and the deliver methods
            // check its state.
            this.authenticationManager = AuthenticationManager.Factory.get();
        }

        /**
         * Uses the current base activity, not the one that started the check, and shows nothing if
         * there is none. Retry queues a fresh check with the same handler.
         */
        private void showError(final VolleyError error) {
            final IonActivity context = IonActivity.getCurrentIONBaseActivity();
            if (context == null) {
                return;
            }

            DialogInterface.OnClickListener retryListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IonApplication.getInstance().getAuthenticationManager().checkSession(context, handler);
                }
            };
            context.getDialogs().showVolleyErrorWithLogoutOption(error, logoutListener, retryListener);
        }

        @Override
        public void deliverError(VolleyError error) {
            // The handler's onFailure is always called first. A true return, or a state of
            // LOGIN_REQUIRED or NO_CERTIFICATE, suppresses any dialog.
            boolean intercepted = handler.onFailure();
            Logger.i(TAG, "Failed to check session ...", error);
            if (intercepted || authenticationManager.getAuthnState() == AuthnState.LOGIN_REQUIRED
                    || authenticationManager.getAuthnState() == AuthnState.NO_CERTIFICATE) {
                return;
            }

            // The dialog appears for communication or server errors, or when the common handler
            // does not handle the status.
            if (RequestHelper.isCommunicationError(error) || RequestHelper.isServerError(error)
                    || !IonCommonResponseHandler.handleStatus(this, error)) {
                showError(error);
            }
        }

        @Override
        public void deliverResponse(CernResponse<JsonObject> response) {
            // A missing response or missing data is only logged here. The check below then treats
            // it as an invalid session.
            if (response == null || response.data == null) {
                Logger.d(TAG, "received check session response with no data");
            } else {
                Logger.d(TAG, "check session response: " + response.data);
            }

            // Once logged out or without a certificate, the response is ignored.
            if (!(authenticationManager.getAuthnState() == AuthnState.LOGIN_REQUIRED
                        || authenticationManager.getAuthnState() == AuthnState.NO_CERTIFICATE)) {
                IonActivity context = IonActivity.getCurrentIONBaseActivity();
                if (context == null) {
                    return;
                }

                if (context.getDialogs() != null) {
                    context.getDialogs().hideCancelRetryDialog();
                }

                // A response with a "user" object counts as a valid session: hasPin is persisted
                // and onSuccess(null) is called. Anything else shows the session-reset dialog with
                // the logout option.
                if (response != null && response.data != null && response.data.has("user")) {
                    JsonObject userElement = response.data.get("user").getAsJsonObject();
                    boolean hasPin = userElement.get("hasPin").getAsBoolean();
                    IonAuthnSessionUtils.persistHasPin(context.getApplicationContext(), hasPin);
                    Logger.d(TAG, "session hasPin = " + hasPin);
                    handler.onSuccess(null);
                } else {
                    Logger.w(TAG, "No valid session. Logging out...");
                    context.getDialogs().showSessionReset(logoutListener);
                }
            }
        }
    }

    @Override
    public void deleteSession(CernResponseListener<CernResponse<String>> listener) {
        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        // With no tenant, no request is sent and the listener gets an error.
        if (tenant != null) {
            // The region URL comes from the tenant's prod flag and regionId, with its path
            // replaced by SESSION_URL.
            String uri = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
            uri = Uri.parse(uri).buildUpon().encodedPath(SESSION_URL).build().toString();
            IonSessionHelper.deleteSession(uri, listener);
        } else if (listener != null) {
            listener.onErrorResponse(new VolleyError());
        }
    }

    /**
     * Opens LoginActivity directly with request code 202 and COMPLETE_LOGIN set to false, without
     * the activity-type checks that startLogin applies.
     */
    @Override
    public void deprovisioningLogin(IonActivity context) {
        Logger.d(TAG, "deprovisioningLogin");
        Validate.notNull(context, "activity");
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("COMPLETE_LOGIN", false);
        context.startActivityForResult(intent, 202);
    }
}
