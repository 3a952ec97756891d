/*
 * Holds the process-wide authentication state for the app. It chooses between an SSO and a non-SSO
 * authentication manager, and during setupAuthentication it switches service components on or off
 * and registers broadcast receivers. It builds the Volley request queue in one of three forms
 * (disk-backed mock, recording, or checkpoint delivery) and answers web-layer capability queries.
 * Whether SSO is in use comes from a device denylist, a build setting, any known SSO session, an
 * SSO-possible marker and the static ssoFeatureFlagFound. The enable and disable methods clear the
 * cached manager so the next call rebuilds it. Timeout broadcasts re-derive the state through
 * restoreAuthentication and setAuthnState.
 */
package com.ixravio.ion.security;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointExecutorDelivery;
import com.ixravio.ion.operations.IonAuthnRemoteErrorLog;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.reporting.ProcessUtil;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.DelaySimulatingStack;
import com.ixravio.ion.request.MemoryCache;
import com.ixravio.ion.request.security.DiskNetwork;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.RecordingExecutorDelivery;
import com.ixravio.ion.request.security.ResponseRecord;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.IonAuthenticationManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.security.authentication.pin.PinUnlockActivity;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.SharedInactivityReceiver;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.SDCardUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * Application class which manages the active global state of ION applications. In particular, it is responsible for
 * managing the user's authentication.
 */
@Instrumented
public class IonAuthnApplication extends IonApplication {

    /**
     * Compared case-insensitively against Build.DEVICE by isDeviceSSOBlackListed. A match makes
     * both isSSOEnabled and isSSOEnabledRemote return false before anything else is checked.
     */
    public static final String DEVICE_MC40 = "MC40";
    public static final String DEVICE_MC40N0 = "MC40N0";

    public static final String TAG = IonAuthnApplication.class.getSimpleName();

    /**
     * Extra keys for the SSO state broadcast built in setAuthnState. Each extra is attached only
     * when its source value is non-null.
     */
    public static final String PRINCIPAL_KEY_EXTRA = "com.ixravio.ion.session.PRINCIPAL_KEY";
    public static final String USER_NAME_EXTRA = "com.ixravio.ion.session.USER_NAME";
    public static final String TENANT_ID_EXTRA = "com.ixravio.ion.session.TENANT_ID";
    public static final String REGION_ID_EXTRA = "com.ixravio.ion.session.REGION_ID";
    public static final String REALM_KEY_EXTRA = "com.ixravio.ion.session.REALM_KEY";
    public static final String SESSION_ID_EXTRA = "com.ixravio.ion.session.SESSION_ID";
    
    public static final HashMap<String, Boolean> frameworkJSCapabilities = new HashMap<>();

    /**
     * Set only in debug builds during setupAuthentication. It is the root for the mock disk
     * network and the mock session files, so it stays null outside debug.
     */
    public String recordsDirectory;

    /**
     * Debug-only base URL override read from the debug settings. When non-null it takes precedence
     * over the regional URL in getBaseUrl.
     */
    public String customBaseUrl;

    /**
     * Used to see if the sso feature flag is enabled.
     * true: The sso feature flag has been enabled
     * false: The feature flag has been explicitly disabled
     * null:  We don't know what the feature flag's state is
     */
    public static Boolean ssoFeatureFlagFound = null;
    /**
     * Built lazily by getAuthenticationManager. It is cleared by resetSSOState,
     * disableSSOFeatureFlag and enableSSOFeatureFlag so that the next call re-picks the SSO or
     * non-SSO implementation.
     */
    public AuthenticationManager authenticationManager;
    
    /**
     * The cast holds only when the running application object is this class or a subclass;
     * otherwise it throws ClassCastException.
     */
    public static IonAuthnApplication getInstance() {
        return (IonAuthnApplication)IonApplication.getInstance();
    }


    @Override
    public AuthenticationManager getAuthenticationManager() {
        // The SSO choice is made once per cached instance. Later changes to isSSOEnabled's inputs
        // do not swap the manager until the field is set back to null.
        if (authenticationManager == null) {
            if (isSSOEnabled()) {
                authenticationManager = new SSOAuthenticationManager(this);
            } else {
                authenticationManager = new IonAuthenticationManager(this);
            }
        }
        return authenticationManager;
    }

    @Override
    public void setupAuthentication() {
        PackageManager packageManager = getPackageManager();

        // The checkpoint service is set to enabled or disabled on every call to match the debug
        // setting. DONT_KILL_APP keeps the process running while the component state changes.
        int enablementCheckPoint = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (!DebugModeSettingsActivity.isCheckpointsEnabled(this)) {
            enablementCheckPoint = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        packageManager.setComponentEnabledSetting(new ComponentName(getPackageName(), "com.ixravio.ion.operations.IonAuthnCheckpointService"), enablementCheckPoint, PackageManager.DONT_KILL_APP);

        // enable reporting only if they explicitly ask to
        int enablementErrorReporting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (!DebugModeSettingsActivity.isErrorReportingEnabled(this)) {
            enablementErrorReporting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }
        packageManager.setComponentEnabledSetting(new ComponentName(getPackageName(), "com.ixravio.ion.operations.IonAuthnReportingService"), enablementErrorReporting, PackageManager.DONT_KILL_APP);
        // The remote error log is installed on the reporter whether or not the reporting service
        // component was just enabled.
        reporter.log = new IonAuthnRemoteErrorLog();

        // Only register the receiver on the main process
        if (!ProcessUtil.isRemote(this)) {

            // Reacts to provisioning changes by refreshing regional device storage for the region
            // and environment carried in the intent. When that finishes, it may bring the user
            // back to the main activity.
            final BroadcastReceiver provisionedTenantsChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // One-shot suppression: a set flag swallows exactly one broadcast and is
                    // cleared here, so the broadcast after it is handled normally.
                    if (ProvisionedTenantStore.ignoreProvisionBroadcast) {
                        ProvisionedTenantStore.ignoreProvisionBroadcast = false;
                        return;
                    }

                    String regionId = intent.getStringExtra("REGION_EXTRA");
                    // A missing environment extra counts as production.
                    boolean prod = intent.getBooleanExtra("ENVIRONMENT_EXTRA", true);

                    DeviceStorageUtil.getInstance().retrieveRegionalDeviceStorageFromService(new DeviceStorageUtil.DeviceStorageListener() {
                        @Override
                        public void alreadyInProgress() {
                            Logger.i(TAG, "Region retrieval of data map already in progress");
                        }

                        @Override
                        public void onComplete(boolean isEphemeralUser) {

                            //launch main activity if not authenticated
                            if(appInForeground.get()) {
                                // Read once into a local so the three comparisons below all test
                                // the same value.
                                AuthnState authnState = currentAuthnState;
                                // The main activity is relaunched only while the app is in the
                                // foreground and the state is outside the three session states
                                // counted by isLoggedInState. For example, LOGIN_REQUIRED or
                                // NO_CERTIFICATE triggers a launch, while PIN_REQUIRED does not.
                                if(authnState != AuthnState.LOGGED_IN &&
                                        authnState != AuthnState.PIN_REQUIRED &&
                                        authnState != AuthnState.REAUTH_REQUIRED) {
                                    Logger.d(TAG, "Launching main activity from device information retrieval completion");
                                    IonAuthnHelper.launchMainActivity(IonAuthnApplication.getInstance().getApplicationContext());
                                }
                            }
                        }
                    }, prod, regionId);

                }
            };

            // Registered on the context so broadcasts from other processes arrive. The app-state
            // receiver below goes through LocalBroadcastManager, which delivers only in-process
            // broadcasts.
            registerReceiver(provisionedTenantsChangedReceiver, new IntentFilter(ProvisionedTenantStore.PROVISIONS_CHANGED_ACTION));

            IntentFilter appStateChangeIntentFilter = new IntentFilter("com.ixravio.ion.security.action.APP_IN_BACKGROUND");

            LocalBroadcastManager.getInstance(this).registerReceiver(appStateChangeReceiver, appStateChangeIntentFilter);
        }

        if (isDebug) {

            // Configure the debug settings shortcut
            createShortcut();

            // customBaseUrl is assigned only here, so release builds always fall through to the
            // regional URL.
            customBaseUrl = DebugModeSettingsActivity.getConfiguredBaseUrl(this);

            DebugModeSettingsActivity.configureLogADB(this);
            // recordsDirectory must be set before setMockUser runs, because setMockUser builds its
            // file paths from this field.
            recordsDirectory = getConfiguredRecordingDirectory();
            if (isMockMode()) {
                setMockUser();
                // Re-seeds the mock user after every logout broadcast, so mock mode never stays
                // without a session.
                registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (AuthnState.isLogout(intent)) {
                            setMockUser();
                        }
                    }
                }, new IntentFilter("com.ixravio.ion.security.AuthnState"));
            }
        }

        // The timeout receiver is not registered in debug mock mode
        if (!isDebug || !isMockMode()) {
            // onTerminate unregisters under exactly the same condition. Keep the two in step,
            // because unregisterReceiver throws IllegalArgumentException for a receiver that was
            // never registered.
            registerReceiver(timeoutStatusReceiver, TimeoutTracker.createTimeoutFilter());
        }
        // Registered unconditionally, in every process and in mock mode, and unregistered
        // unconditionally in onTerminate.
        registerReceiver(inactivityReceiver, new IntentFilter("com.ixravio.ion.session.USER_ACTIVITY"));
    }

    @Override
    public boolean isMockMode() {
        return DebugModeSettingsActivity.isMockMode(this);
    }

    /**
     * Reads the folder name from the default preferences, falling back to a fixed default. It
     * returns "<external storage root>/<name>/" with a trailing slash.
     */
    private String getConfiguredRecordingDirectory() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String recordsDirectoryName = sharedPreferences.getString("transactions_directory_key", "IxravioTraffic");
        return Environment.getExternalStorageDirectory() + "/" + recordsDirectoryName + "/";
    }

    /**
     * Two-step lookup. The first GET recording in authn/session supplies the tenant header. Then
     * the first .reply file under authn/<tenant>/session_complete is loaded as an AuthnResponse
     * and stored along with a tenant labelled "Mock". Any exception is logged and leaves the
     * session as it was.
     */
    private void setMockUser() {
        try {
            File mocksDirectory = new File(recordsDirectory + "/authn/session");

            if (mocksDirectory.exists()) {
                Gson gson = new Gson();
                String tenantId = null;
                File[] mockFiles = mocksDirectory.listFiles();
                if (mockFiles != null) {
                    for (File file : mockFiles) {
                        // Only the first GET file that is neither a .reply nor a .request file is
                        // read. The break stops the loop even if that file carries no tenant key.
                        if (file.getName().startsWith("GET") && !file.getName().contains(".reply") && !file.getName().contains(".request")) {

                            try (JsonReader reader = new JsonReader(new FileReader(file))) {
                                ResponseRecord mock = gson.fromJson(reader, ResponseRecord.class);
                                // A record without request headers throws a NullPointerException
                                // here, which the outer catch logs.
                                tenantId = mock.requestHeaders.get("Ixravio-Tenant-Key");
                            }
                            break;
                        }
                    }

                    if (tenantId != null) {
                        // The tenant id read from the recording becomes a path segment, so each
                        // tenant's mock session lives in its own folder.
                        File sessionDirectory = new File(recordsDirectory + "/authn/" + tenantId + "/session_complete");

                        File[] sessionFiles = sessionDirectory.listFiles();
                        if (sessionFiles != null) {
                            for (File file : sessionFiles) {
                                if (file.getName().contains(".reply")) {

                                    AuthnResponse authnResponse;
                                    try (JsonReader reader = new JsonReader(new FileReader(file))) {
                                        authnResponse = gson.fromJson(reader, AuthnResponse.class);
                                    }

                                    // The response is stored before the tenant is set, and only
                                    // the first .reply file found is used.
                                    IonAuthnSessionUtils.setAuthnResponse(this, authnResponse);

                                    ProvisionedTenant tenant = new ProvisionedTenant();
                                    tenant.tenantId = tenantId;
                                    tenant.tenantDisplay = "Mock";

                                    IonAuthnSessionUtils.setTenant(tenant);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "Could not set user from file. No user will be in the session", e);
            return;
        }
        Logger.w(TAG, "Could not set user from file. No user will be in the session");
    }

    @Override
    public String getBaseUrl() {
        // The debug override wins whenever it is set; otherwise the URL comes from the current
        // region.
        if (customBaseUrl != null) {
            return customBaseUrl;
        }
        return IonSecurityRequestHelper.getRegionUrl();
    }

    @Override
    public JsonObject getFrameworkJSCapabilities() {
        // The object returned by super is modified in place and then nested, giving the shape
        // {"capabilities":{...},"headers":{...}}.
        JsonObject curJsCapabilities = super.getFrameworkJSCapabilities();

        JsonObject baseJSCapabilities = new JsonObject();
        if (curJsCapabilities == null) curJsCapabilities = new JsonObject();
        curJsCapabilities.add("authentication", new JsonPrimitive(Boolean.TRUE));
        curJsCapabilities.add("authentication.logout", new JsonPrimitive(Boolean.TRUE));
        curJsCapabilities.add("authentication.showSecuritySettings", new JsonPrimitive(Boolean.TRUE));
        // Evaluated on each call, so the lock capability follows the current SSO decision.
        curJsCapabilities.add("authentication.lock", new JsonPrimitive(IonAuthnApplication.isSSOEnabled()));

        baseJSCapabilities.add("capabilities", curJsCapabilities);

        // include header values in the headers object
        Map<String, String> curHeaders = CernRequest.commonHeaders(getApplicationContext());
        JsonObject baseJSHeaders = new JsonObject();

        // Gson's JsonPrimitive rejects null strings, so these six common headers must be present
        // or this method throws. App-Version is the only one that defaults to an empty string.
        baseJSHeaders.add("Ixravio-App-Build", new JsonPrimitive(curHeaders.get("Ixravio-App-Build")));
        baseJSHeaders.add("Ixravio-App-ID", new JsonPrimitive(curHeaders.get("Ixravio-App-ID")));
        baseJSHeaders.add("Ixravio-App-Name", new JsonPrimitive(curHeaders.get("Ixravio-App-Name")));
        baseJSHeaders.add("Ixravio-Device-Model", new JsonPrimitive(curHeaders.get("Ixravio-Device-Model")));
        baseJSHeaders.add("Ixravio-Device-OS", new JsonPrimitive(curHeaders.get("Ixravio-Device-OS")));
        baseJSHeaders.add("Ixravio-Time-Zone", new JsonPrimitive(curHeaders.get("Ixravio-Time-Zone")));
        baseJSHeaders.add("Ixravio-App-Version",
                new JsonPrimitive(curHeaders.get("Ixravio-App-Version") != null ? curHeaders.get("Ixravio-App-Version") : ""));

        // Security headers depend on the session, so each is added only when present.
        Map<String, String> curSecHeaders = IonSecurityRequestHelper.getSecurityHeaders();
        if (curSecHeaders.get("IXRAVIO-DEVICE-ID") != null) {
            baseJSHeaders.add("IXRAVIO-DEVICE-ID", new JsonPrimitive(curSecHeaders.get("IXRAVIO-DEVICE-ID")));
        }
        baseJSHeaders.add("IXRAVIO-CLIENT-ID", new JsonPrimitive("Android-1.0.0"));

        if (curSecHeaders.get("Ixravio-Tenant-Key") != null) {
            baseJSHeaders.add("Ixravio-Tenant-Key", new JsonPrimitive(curSecHeaders.get("Ixravio-Tenant-Key")));
        }
        if (curSecHeaders.get("Ixravio-User-Name") != null) {
            baseJSHeaders.add("Ixravio-User-Name", new JsonPrimitive(curSecHeaders.get("Ixravio-User-Name")));
        }
        baseJSCapabilities.add("headers", baseJSHeaders);

        return baseJSCapabilities;
    }

    @Override
    public synchronized RequestQueue getQueue() {
        // The queue is cached and its mode is chosen on first use. invalidateRequestQueue, or code
        // that sets queue to null, forces a rebuild on the next call. Synchronization is on the
        // application instance.
        if (queue == null) {
            if (isDebug && isMockMode()) {
                queue = getMockQueue();
            } else {
                queue = getNonMockQueue();
            }
        }

        return queue;
    }

    private synchronized RequestQueue getMockQueue() {
        Logger.d(TAG, "getMockQueue");
        // Pairs an in-memory cache with a network that serves recorded responses from
        // recordsDirectory. It is started here because it is constructed directly rather than
        // through a factory.
        RequestQueue requestQueue = new RequestQueue(new MemoryCache(), new DiskNetwork(recordsDirectory));
        requestQueue.start();
        return requestQueue;
    }

    private synchronized RequestQueue getNonMockQueue() {
        Logger.d(TAG, "getNonMockQueue");
        // A static setting that turns off redirect following for every HttpURLConnection in the
        // process, not just for this queue.
        HttpURLConnection.setFollowRedirects(false);

        ProvisionedTenant tenantInfo = IonAuthnSessionUtils.getTenantInfo();

        SSLSocketFactory socketFactory = null;

        // A tenant-specific socket factory is used only when a tenant and its region are known;
        // otherwise null is passed on.
        if (tenantInfo != null && tenantInfo.regionId != null) {
            socketFactory = CertUtil.getSSLSocketFactory(tenantInfo.prod, tenantInfo.regionId);
        }

        String packageName = getPackageName();
        // Recording applies only to debug builds with recording turned on and a package name
        // containing staging, sandbox or dev. For example, a package ending in ".staging"
        // qualifies. The directory is re-read from preferences rather than taken from
        // recordsDirectory.
        if (isDebug && DebugModeSettingsActivity.recordTransactions(this) && (packageName.contains("staging") || packageName.contains("sandbox") || packageName.contains("dev"))) {
            DelaySimulatingStack stack = new DelaySimulatingStack(socketFactory);
            stack.setNetworkDelay(DebugModeSettingsActivity.getNetworkDelay(this));
            return CernVolley.newRequestQueue(this, new RecordingExecutorDelivery(new Handler(Looper.getMainLooper()), getConfiguredRecordingDirectory()), stack);
        }

        return CernVolley.newRequestQueue(this, socketFactory, new CheckpointExecutorDelivery(new Handler(Looper.getMainLooper())));
    }

    public synchronized void invalidateRequestQueue() {
        // Clears the session cookie and then drops the queue, so the next getQueue call builds a
        // new one using the tenant's current certificate.
        CernVolley.clearSessionCookie(this);
        queue = null;
    }

    @Override
    public void reset() {
        super.reset();
        // Certificates are cleared after the base reset, so connections opened afterwards cannot
        // reuse old certificate state.
        CertUtil.resetAll();
    }

    /**
     * Handles timeout alarms and cross-process login or logout notices for the non-SSO flow. It
     * re-derives the state, clears caches on cross-process changes, and for local alarms steers
     * the current ION activity to logout, unlock or re-login.
     */
    public final BroadcastReceiver timeoutStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "timeoutStatusReceiver Received Broadcast from process:" + ProcessUtil.getProcessName(context));
            // In SSO mode this receiver does nothing.
            if (isSSOEnabled()) {
                return;
            }

            // Initialize the timeout state
            final AuthnState oldAuthState = getAuthnState();
            TimeoutTracker.initializeCachedUserRecord();
            final boolean shouldBroadCast = intent.getBooleanExtra(TimeoutTracker.LOGIN_LOGOUT, false);
            // setAuthnState may refuse LOGGED_IN when there is no user. In that case
            // currentAuthnState keeps its old value and the comparison below sees no change.
            setAuthnState(restoreAuthentication(false, true));
            Logger.d(TAG, "timeoutStatusReceiver old:" + oldAuthState + " new:" + currentAuthnState);

            // the authentication state changed in another process
            // Clear our state accordingly
            if(oldAuthState != currentAuthnState && shouldBroadCast) {

                Logger.d(TAG, "received state change from another process:" + ProcessUtil.getProcessName(context));

                // A change to LOGGED_IN from any state except PIN_REQUIRED drops the queue so it
                // is rebuilt. NO_CERTIFICATE or LOGIN_REQUIRED also clears the certificates and
                // the session.
                if(currentAuthnState == AuthnState.LOGGED_IN && oldAuthState != AuthnState.PIN_REQUIRED) {
                    queue = null;
                } else if(currentAuthnState == AuthnState.NO_CERTIFICATE || currentAuthnState == AuthnState.LOGIN_REQUIRED) {
                    CertUtil.resetAll();
                    queue = null;
                    IonSessionUtils.clear(context);
                }
            }

            // When not logged in or no Ixravio certificate, then ignore the alarm
            if(oldAuthState == AuthnState.LOGIN_REQUIRED || oldAuthState == AuthnState.NO_CERTIFICATE) {
                // This test uses the state from before the restore, so an alarm that finds the
                // user already logged out does nothing further.
                Logger.d(TAG, "Ignoring Alarm due to not logged in");
                return;
            }

            // Only Ion activities are handled
            Activity myAct = getCurrentActivity();
            if (!(myAct instanceof IonActivity)) {
                return;
            }

            // Checked to make sure this is an Ion Activity to enable these further checks
            IonActivity currentActivity = (IonActivity)myAct;
            // Cross-process notices stop here. Only local alarms drive UI actions.
            if(shouldBroadCast) {
                return;
            }

            boolean isAuthActivity = currentActivity instanceof IonAuthnActivity;
            boolean isUnlockActivity = currentActivity instanceof PinUnlockActivity;

            // For NO_CERTIFICATE, any ION activity logs out. For LOGIN_REQUIRED, only an auth or
            // unlock activity logs out. For PIN_REQUIRED on a non-unlock auth activity, a splash
            // is shown and a session check runs. For REAUTH_REQUIRED on an auth activity, re-login
            // is forced.
            if (currentAuthnState == AuthnState.NO_CERTIFICATE ||
                    (currentAuthnState == AuthnState.LOGIN_REQUIRED && (isUnlockActivity || isAuthActivity))) {
                // If we are in either one of the above states, log out from within the current context
                getAuthenticationManager().logout(currentActivity);
            }
            else if (currentAuthnState == AuthnState.PIN_REQUIRED &&  isAuthActivity &&
                    !isUnlockActivity) {
                // A PIN is required, trigger the lock screen
                currentActivity.showSplash();
                // The handler starts the unlock flow only if the server session check succeeds.
                IonSessionHelper.checkSession(currentActivity, new IonSessionCheckHandler(IonAuthnApplication.this));
            } else if(currentAuthnState == AuthnState.REAUTH_REQUIRED && isAuthActivity) {
                getAuthenticationManager().forceLogin(currentActivity, null, false);
                if(isUnlockActivity) {
                    // After a forced login the unlock screen is closed so it does not stay on the
                    // back stack.
                    myAct.finish();
                }
            }
        }
    };

    /**
     * Acts only in SSO mode. Going to the background stops SSO state tracking. Coming to the
     * foreground resumes it only for the three states counted by isLoggedInState.
     */
    public final BroadcastReceiver appStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "App background state broadcast received with Intent :" + intent.getAction());
            // A missing extra reads as false, so it is treated as a move to the foreground.
            boolean isCalledFromBackground = intent.getBooleanExtra("com.ixravio.ion.security.background.extra.IS_APP_IN_BACKGROUND", false);
            Logger.d(TAG, "App state has changed to : " + ((isCalledFromBackground) ? "APP_IN_BACKGROUND" : "APP_IN_FOREGROUND"));

            //SSO case
            if(isSSOEnabled()) {
                if (isCalledFromBackground) {
                    SSOAuthnStateTracker.track(false);
                } else {
                    AuthnState authState = getAuthnState();

                    if (authState == AuthnState.LOGGED_IN || authState == AuthnState.PIN_REQUIRED || authState == AuthnState.REAUTH_REQUIRED) {
                        SSOAuthnStateTracker.track(true);
                    }
                }
            }
        }
    };

    /**
     * The constructor is private, so only this outer class creates the handler. Each callback
     * reads the current activity when it runs, not when the handler was created.
     */
    public static class IonSessionCheckHandler implements SessionCheckHandler {

        public final IonApplication ionApplication;

        private IonSessionCheckHandler(IonApplication ionApplication) {
            this.ionApplication = ionApplication;
        }

        @Override
        public void onSuccess(Status sessionStatus) {

            Activity activity = ionApplication.getCurrentActivity();

            if (activity instanceof IonActivity) {
                IonActivity ionActivity = (IonActivity)activity;

                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }

                // The progress dialog is hidden first so it does not sit on top of the unlock
                // screen.
                ionApplication.getAuthenticationManager().startUnlock(ionActivity);
            }

        }

        @Override
        public boolean onFailure() {
            Activity activity = ionApplication.getCurrentActivity();

            if (activity instanceof IonActivity) {
                IonActivity ionActivity = (IonActivity)activity;

                if (ionActivity.getDialogs() != null) {
                    ionActivity.getDialogs().hideProgressDialog();
                }
            }

            // On failure the dialog is hidden and no unlock is started; this handler always
            // returns false.
            return false;
        }
    }

    public final SharedInactivityReceiver inactivityReceiver = new SharedInactivityReceiver();

    //returns true if the device is not blacklisted, the sso build flag is set and an sso session or sso possibility exists
    public static boolean isSSOEnabled() {
        boolean isFlagBlackListed = isDeviceSSOBlackListed();

        if(isFlagBlackListed)
            return false;

        // A non-null session answer decides the result outright, bypassing isSSOPossible and the
        // feature flag. For example, a false answer yields false even when ssoFeatureFlagFound is
        // true.
        Boolean doesSessionExist = SSOAuthenticationManager.doesSSOSessionExist(IonApplication.getInstance(), false);

        if(doesSessionExist != null)
            return getSSOBuildFlag() && doesSessionExist;

        boolean isFlagEnabled;
        if(ssoFeatureFlagFound != null) {
            isFlagEnabled = ssoFeatureFlagFound;
        } else {
            // An unknown flag counts as enabled. With the build flag set and SSO possible, SSO
            // stays on until disableSSOFeatureFlag sets the flag to false.
            isFlagEnabled = true;
        }

        return getSSOBuildFlag() && isSSOPossible() && isFlagEnabled;
    }


    /**
     * A tri-state form of isSSOEnabled. It returns null when the session state is unknown, with no
     * fallback to the possibility or feature-flag checks, and it asks doesSSOSessionExist with
     * true instead of false.
     */
    public static Boolean isSSOEnabledRemote() {
        boolean isFlagBlackListed = isDeviceSSOBlackListed();

        if(isFlagBlackListed)
            return false;

        Boolean doesSessionExist = SSOAuthenticationManager.doesSSOSessionExist(IonApplication.getInstance(), true);

        if(doesSessionExist == null)
            return null;
        else
            return getSSOBuildFlag() && doesSessionExist;
    }

    public static boolean isSSOPossible() {

        // Before Android R the marker is a hidden file in the shared directory. From R onward it
        // is a stored boolean, and a missing value counts as false. setSSOPossible writes both
        // forms.
        if (DeviceStorageUtil.isBeforeR()) {
            File ixravioDirectory = SDCardUtil.getIxravioDirectory();

            File sharedFile = new File(ixravioDirectory.getAbsolutePath(), "/.sso_possible");

            Logger.d(TAG, "Looking for SSOPossible file");
            return sharedFile.exists();
        } else {
            Type isPossibleType = new TypeToken<Boolean>() {}.getType();
            Boolean result = (Boolean) DeviceStorageUtil.getInstance().getKeyValue("IS_POSSIBLE_KEY", isPossibleType);

            if(result != null) {
                return result;
            } else {
                return false;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createShortcut() {
        Logger.d(TAG, "createShortcut");
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs once per install. The first-run flag is cleared before any shortcut work, so a
        // failure below is not retried on the next launch.
        if (!pref.getBoolean("ixravio_preference_first_run", true)) {
            return;
        }
        pref.edit().putBoolean("ixravio_preference_first_run", false).apply();

        // On API 26 and above, all dynamic shortcuts are replaced by one pointing to debug
        // settings, but only when the launcher supports pinning.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

            ShortcutManager shortcutManager = getApplicationContext().getSystemService(ShortcutManager.class);

            if (shortcutManager == null ) {
                Logger.d(TAG, "shortcutManager is null");
                return;
            }
            shortcutManager.removeAllDynamicShortcuts();

            if (shortcutManager.isRequestPinShortcutSupported()) {
                Intent intent = new Intent(getApplicationContext(), DebugModeSettingsActivity.class);
                intent.setAction(Intent.ACTION_VIEW);

                ShortcutInfo shortcut = new ShortcutInfo.Builder(getApplicationContext(), "debugSettings")
                        .setShortLabel("Debug Settings")
                        .setLongLabel("Settings for Debugging")
                        .setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ixravio_logo_cropped))
                        .setIntent(intent)
                        .build();

                shortcutManager.addDynamicShortcuts(Collections.singletonList(shortcut));

            } else {
                // Shortcut pinning is not enabled
                Logger.d(TAG, "Shortcuts not supported");
            }
        }
        else {
            // Working on Android API <= 25
            Logger.d(TAG, "API level <= 25: reverting to old strategy");

            // Older launchers take install and uninstall broadcasts. Removing first, with
            // duplicate set to false, avoids stacking a second icon.
            Intent deleteIntent = new Intent();
            deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), DebugModeSettingsActivity.class));
            deleteIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getPackageName());
            deleteIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            deleteIntent.putExtra("duplicate", false);
            sendBroadcast(deleteIntent);

            Intent shortcutIntent = new Intent(this, DebugModeSettingsActivity.class);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent intent = new Intent();
            intent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
            intent.putExtra("android.intent.extra.shortcut.NAME", getPackageName());
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this , R.drawable.ixravio_logo_cropped);
            intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconResource);
            intent.putExtra("duplicate", false);
            intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            sendBroadcast(intent);
        }
    }

    /**
     * Check to see if this session is LOGGED_IN or one of the temporary states
     * allowing access within an Ion application
     */
    public static boolean isLoggedInState() {
        IonApplication ionApplication = IonAuthnApplication.getInstance();
        // Reads the cached state directly without restoring it, so the answer can lag until the
        // next restore.
        AuthnState authState = ionApplication.currentAuthnState;

        return authState == AuthnState.LOGGED_IN ||
                authState == AuthnState.PIN_REQUIRED ||
                authState == AuthnState.REAUTH_REQUIRED;
    }

    public void resetSSOState() {
        // Clearing both makes the next isSSOEnabled call treat the feature flag as unknown and the
        // next getAuthenticationManager call pick again.
        authenticationManager = null;
        ssoFeatureFlagFound = null;
    }

    public static boolean getSSOBuildFlag() {
        String useSSOString = IonApplication.getInstance().getBuildSettings().getValue("useSSOAuthentication");

        // Boolean.parseBoolean yields true only for "true" in any letter case. A missing setting
        // or null gives false.
        return Boolean.parseBoolean(useSSOString);
    }

    public static boolean getZenvovoBuildFlag() {
        String enableZenvovo = IonApplication.getInstance().getBuildSettings().getValue("enableZenvovoIntegration");

        return Boolean.parseBoolean(enableZenvovo);

    }

    public String getCustomBaseUrl() {
        return customBaseUrl;
    }

    public void disableSSOFeatureFlag() {
        Logger.i(TAG, "Disabling SSO");

        // Tracking stops first. Clearing the cached session answer makes isSSOEnabled fall through
        // to ssoFeatureFlagFound, which is now false.
        SSOAuthnStateTracker.track(false);

        SSOAuthenticationManager.doesSSOSessionExist = null;
        isSSOAuthnStatePending = false;
        currentAuthnState = null;
        ssoFeatureFlagFound = false;

        // The stored response is reloaded and its server session id becomes the active session id
        // before it is saved back marked as non-SSO.
        IonAuthnSessionUtils.reloadAuthnResponse(this, false);

        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        if (authnResponse != null){
            IonSecurityRequestHelper.setSessionId(authnResponse.getIonServerSessionId());
            authnResponse.setIsSSOSession(false);
            IonAuthnSessionUtils.setAuthnResponse(IonApplication.getInstance(), authnResponse);
        }

        authenticationManager = null;
    }

    public void enableSSOFeatureFlag() {

        // Clearing the cached session answer makes isSSOEnabled use the flag set here together
        // with the possibility marker written by setSSOPossible.
        ssoFeatureFlagFound = true;
        SSOAuthenticationManager.doesSSOSessionExist = null;

        AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();

        if (authnResponse != null) {
            authnResponse.setIsSSOSession(true);
            IonAuthnSessionUtils.setAuthnResponse(IonApplication.getInstance(), authnResponse);
        }

        setSSOPossible();
        authenticationManager = null;
    }

    public static boolean isDeviceSSOBlackListed() {
        return Build.DEVICE.equalsIgnoreCase(DEVICE_MC40) ||
                Build.DEVICE.equalsIgnoreCase(DEVICE_MC40N0);
    }

    /**
     * Before R, the marker file is created if missing, and a failure is only logged. The stored
     * key is written on every Android version, so isSSOPossible on R and later reads true.
     */
    public static void setSSOPossible() {
        if (DeviceStorageUtil.isBeforeR()) {
            File ixravioDirectory = SDCardUtil.getIxravioDirectory();

            File sharedFile = new File(ixravioDirectory.getAbsolutePath(), "/.sso_possible");

            Logger.d(TAG, "Looking for SSOPossible file");
            if (!sharedFile.exists()) {
                // Create the sso possible file and mark as possible
                try {
                    boolean result = sharedFile.createNewFile();
                    if (!result) {
                        Logger.i(TAG, "Tried to create an already created file");
                    }
                } catch (IOException e) {
                    Logger.w(TAG, "Could not create the shared file for Chrome Custom Tab");
                }
            }
        }

        DeviceStorageUtil.getInstance().setKeyValue("IS_POSSIBLE_KEY", true, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The connection is started only in the main process, as is the receiver setup in
        // setupAuthentication.
        if (!ProcessUtil.isRemote(this)) {
            ZenvovoManager zenvovoManager = ZenvovoManager.getInstance();
            zenvovoManager.startConnection(this);
        }
    }

    @Override
    public void onTerminate() {
        // Mirrors the registration condition in setupAuthentication.
        if (!isDebug || !isMockMode()) {
            unregisterReceiver(timeoutStatusReceiver);
        }
        unregisterReceiver(inactivityReceiver);
        super.onTerminate();
    }

    @Override
    public AuthnState restoreAuthentication(boolean force, boolean alwaysRestore) {
        // Mock mode reloads the mock user on every call and always reports LOGGED_IN without
        // asking the authentication manager.
        if (isDebug && isMockMode()) {
            Logger.d(TAG, "restoreAuthentication: debug and mock mode");
            setMockUser();
            return AuthnState.LOGGED_IN;
        }
        return getAuthenticationManager().restoreAuthentication(force, alwaysRestore);
    }

    @Override
    public void setAuthnState(AuthnState nextAuthnState) {
        Logger.d(TAG, "setAuthnState - nextState = " + nextAuthnState);

        User user = IonAuthnSessionUtils.getUser();

        // This guard applies in both modes: a LOGGED_IN request with no user is dropped and
        // currentAuthnState is left unchanged.
        if (user == null && nextAuthnState == AuthnState.LOGGED_IN) {
            Logger.e(TAG, "Not broadcasting LOGGED_IN because user is null - " +
                    "authnResponse is " + IonAuthnSessionUtils.getAuthnResponse() +
                    " and current state is " + currentAuthnState);
            return;
        }

        //non sso login
        if(!isSSOEnabled()) {
            super.setAuthnState(nextAuthnState);
            return;
        }

        // In SSO mode AUTH_PENDING only raises the pending flag. currentAuthnState keeps its
        // previous value.
        if(nextAuthnState == AuthnState.AUTH_PENDING) {
            isSSOAuthnStatePending = true;
        } else {
            isSSOAuthnStatePending = false;

            AuthnState oldState = currentAuthnState;
            currentAuthnState = nextAuthnState;
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            AuthnResponse currentResponse = IonAuthnSessionUtils.getAuthnResponse();
            String currentSessionId = currentResponse != null ? currentResponse.getSessionId() : null;

            // A broadcast is sent only on a real change, from the authenticating app, into
            // LOGGED_IN, LOGIN_REQUIRED or PIN_REQUIRED. For example, PIN_REQUIRED to LOGGED_IN
            // broadcasts, but LOGGED_IN to REAUTH_REQUIRED does not.
            if (currentAuthnState != oldState && isAuthenticatingApplication && (currentAuthnState == AuthnState.LOGGED_IN || currentAuthnState == AuthnState.LOGIN_REQUIRED || currentAuthnState == AuthnState.PIN_REQUIRED)) {
                Logger.d(TAG, "SSO Login state change from " + oldState + " to " + currentAuthnState);

                // Remote processes update their state but never broadcast it.
                if (!ProcessUtil.isRemote(this)) {
                    Intent notifyLogin = new Intent("com.ixravio.ion.security.SSOAuthnState");

                    if (oldState != null) {
                        notifyLogin.putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, oldState.name());
                    }
                    // Identity extras are attached only for states accepted by isSSOAuthnState.
                    // Otherwise the intent carries just the previous state.
                    if (currentAuthnState != null && AuthnState.isSSOAuthnState(currentAuthnState)) {
                        notifyLogin.putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, currentAuthnState.name());

                        if (user != null && user.getUsername() != null) {
                            notifyLogin.putExtra(USER_NAME_EXTRA, user.getUsername());
                        }
                        if (IonAuthnSessionUtils.getTenantId() != null) {
                            notifyLogin.putExtra(TENANT_ID_EXTRA, IonAuthnSessionUtils.getTenantId());
                        }
                        if (tenant != null && tenant.regionId != null) {
                            notifyLogin.putExtra(REGION_ID_EXTRA, tenant.regionId);
                        }
                        if (user != null && user.getGlobalId() != null) {
                            notifyLogin.putExtra(PRINCIPAL_KEY_EXTRA, user.getGlobalId());
                        }
                        if (currentSessionId != null) {
                            notifyLogin.putExtra(SESSION_ID_EXTRA, currentSessionId);
                        }
                        if (tenant != null && tenant.idsp != null) {
                            notifyLogin.putExtra(REALM_KEY_EXTRA, tenant.idsp);
                        }
                    }


                    SSOAuthnStateTracker.sendLoginStateBroadcast(this, notifyLogin);
                }
            }
        }
    }


}
