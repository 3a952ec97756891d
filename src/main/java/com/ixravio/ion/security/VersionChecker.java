package com.ixravio.ion.security;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.ixravio.ion.apiclient.versioning.VersioningResponse;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.app.BuildSettings;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.util.PreferenceHelper;
import com.ixravio.ion.util.PreferenceHelperImpl;

/**
 * Helper class for checking for version information. If current version is outdated, this class
 * will present the update Dialog
 *
 * <p>The {@code fallbackUpdateUrl} must be configured in the local {@code assets/buildsettings.json} file.</p>
 */
public final class VersionChecker {

    public static final String TAG = "VersionChecker";

    /**
     * Parsed once at class load. There is no later way to change it.
     */
    public static final Uri fallbackUpdateUrl;

    /**
     * This field is read directly by the dialog listeners, so getPreferences or setPreferences
     * must run before those listeners fire.
     */
    public static PreferenceHelper preferenceHelper = null;

    static {
        BuildSettings buildSettings = new BuildSettings(IonApplication.getInstance());
        String fallback = buildSettings.getValue("fallbackUpdateUrl");
        if (fallback == null) {
            // Throwing in a static initializer makes the first use of this class fail with
            // ExceptionInInitializerError.
            throw new IllegalArgumentException("fallbackUpdateUrl must be configured in assets/buildsettings.json");
        }
        fallbackUpdateUrl = Uri.parse(fallback);
    }

    /**
     * Performs the ION version check, unless one was done within the last 24 hours.
     *
     * @param currentActivity activity to use during checking of versions.
     * @param callback OnClickListener that will get fired if the user should be allowed to
     * continue
     */
    public static void checkVersion(final IonActivity currentActivity,
                             final DialogInterface.OnClickListener callback) {
        Logger.d(TAG, "checkVersion");
        if (getPreferences(currentActivity).isLastVersionCheckWithin24Hours()) {
            Logger.d(TAG, "already checked version recently, continuing without check");
            if (callback != null) {
                callback.onClick(null, 0);
            }
            return;
        }

        final Response.Listener<CernResponse<VersioningResponse>> listener = response -> {
            Logger.d(TAG, "version response: " + (response == null ? null : response.data));
            // if there is a data object, and it's not the latest version, kick the user to the update dialog.
            if (response != null && response.data != null && !response.data.isLatestVersion()) {
                VersionChecker.showUpdateRequiredDialog(currentActivity, currentActivity, false, response.data, callback);
            } else {
                Logger.d(TAG, "version check passed, continuing");
                if (currentActivity.getDialogs() != null)
                    currentActivity.getDialogs().cleanup();
                // run the original callback to continue with the app
                preferenceHelper.setLastVersionCheck();
                if (callback != null) {
                    callback.onClick(null, 0);
                }
            }
        };
        // On error checking the version, we prompt the user with an error dialog
        // with a retry button.
        final Response.ErrorListener errorListener = error -> {
            CernVolley.logVolleyError("error checking version", error);
            // prompt the user to retry the volley request
            final DialogInterface.OnClickListener retryCallback = (dialog, which) -> {
                Logger.d(TAG, "retrying version check...");
                // A retry re-enters checkVersion. Nothing was stored, so it sends a new request
                // instead of skipping.
                VersionChecker.checkVersion(currentActivity, callback);
            };
            IonActivity activity = currentActivity;
            // Log them out on cancel
            activity.getDialogs().showVolleyError(error, (dialog, which) -> {
                activity.finish();
                IonAuthnHelper.attemptAutoLogin = false;
                AuthenticationManager.Factory.get().logout(activity);
            }, retryCallback);
        };
        Logger.d(TAG, "performing version check");
        currentActivity.getDialogs().showProgressDialog();
        // make the request, if it could not be sent, go to the main activity
        if (!VersionChecker.getVersionInfo(listener, errorListener)) {
            // getVersionInfo returns false only when there is no provisioned tenant. In that case
            // no listener runs.
            IonAuthnHelper.launchMainActivity(IonApplication.getInstance().getBaseContext());
        }
    }

    /**
     * Gets the shared preferences (and initializes if not already initialized)
     */
    public static synchronized PreferenceHelper getPreferences(Context context) {
        if (preferenceHelper == null)
        preferenceHelper = new PreferenceHelperImpl(context);
        return preferenceHelper;
    }

    /**
     * Send a version check to Version Check Service, returns false if it could not be sent
     */
    public static Boolean getVersionInfo(
            final Response.Listener<CernResponse<VersioningResponse>> listener,
            final Response.ErrorListener errorListener) {
        IonApplication application = IonApplication.getInstance();

        String versionStr = AppUtils.getAppVersionString(application.getApplicationContext());
        ProvisionedTenant t = IonAuthnSessionUtils.getTenantInfo();
        if (t == null) {
            Logger.d(TAG, "ProvisionedTenant was null, could not get version");
            return false;
        }
        // For version 2.3.1 the path ends in /application/versions/2.3.1 on the region URL.
        String url = String.format("%s/application/versions/%s",
                IonSecurityRequestHelper.getRegionUrl(t.prod, t.regionId), versionStr);


        Request request = new CernJsonRequest<>(Request.Method.GET, url, listener,
                errorListener, null, VersioningResponse.class, application.getApplicationContext());
        Logger.d(TAG, "getVersionInfo calling GET on " + url);
        // Caching is off, so every check reaches the server.
        request.setShouldCache(false);
        application.getQueue().add(request);
        return true;
    }

    /**
     * Sets the shared preferences
     */
    public static void setPreferences(PreferenceHelper preferenceHelper) {
        VersionChecker.preferenceHelper = preferenceHelper;
    }

    /**
     * Shows the update required dialog to this activity
     * @param currentActivity activity that can prompt users for input
     * @param invokingActivity activity that starts the update and is then finished
     * @param hasMadeChanges whether or not the invoking activity has made changes to server objects and therefore would show hold on messages<br>
     * @param response response from server
     * @param callback called when the user chooses to update later
    */
    public static AlertDialog showUpdateRequiredDialog(IonActivity currentActivity, final IonActivity invokingActivity, final boolean hasMadeChanges,
                                            final VersioningResponse response, final DialogInterface.OnClickListener callback) {
        Logger.d(TAG, "showUpdateRequiredDialog");

        //Depending upon how the dialog is called; the dialog's properties text will vary.
        String title = currentActivity.getString(R.string.version_expired_title);
        String cancelLabel = null;
        String namedAction = currentActivity.getString(R.string.version_update_button_label);
        String bodyMessage;

        //show the expiration dialog
        if (response == null || response.getDaysTillExpired() <= 0) {
            if (hasMadeChanges) {
                bodyMessage = currentActivity.getString(R.string.version_expired_body_unsaved);
            } else {
                bodyMessage = currentActivity.getString(R.string.version_expired_body);
            }
            IonAuthnCheckpointLogger.logEvent(currentActivity, "APP_VERSION_EXPIRED_ALERT_DISPLAYED");
        } else {
            cancelLabel = currentActivity.getString(R.string.version_later_button_label);
            if (hasMadeChanges) {
                // The day count selects the plural form and also fills the format argument, e.g. 3
                // gives the plural wording for 3 days.
                bodyMessage = currentActivity.getResources().getQuantityString(R.plurals.version_expiring_body_unsaved, response.getDaysTillExpired(), response.getDaysTillExpired());
            } else {
                bodyMessage = currentActivity.getResources().getQuantityString(R.plurals.version_expiring_body, response.getDaysTillExpired(), response.getDaysTillExpired());
            }
            IonAuthnCheckpointLogger.logEvent(currentActivity, "APP_VERSION_SUPPORTED_ALERT_DISPLAYED");
        }

        //Normal register of the Positive Button click listener.
        DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
            // open the update url, defaulting to the fallback url
            Intent intent = new Intent(Intent.ACTION_VIEW, fallbackUpdateUrl);
            if(response != null && response.getUpdateUrl() != null){
                PackageManager packageManager = currentActivity.getPackageManager();
                intent.setData(Uri.parse(response.getUpdateUrl()));
                // if we can't resolve the update url, use the fallback
                if (packageManager.queryIntentActivities(intent, 0).isEmpty()) {
                    intent.setData(fallbackUpdateUrl);
                }
            }
            IonAuthnCheckpointLogger.logEvent(currentActivity, "APP_VERSION_SUPPORTED_UPDATE_NOW");
            invokingActivity.startActivity(intent);
            // The invoking activity is finished after the update screen is launched.
            invokingActivity.finish();
        };

        //Normal register of the Negative Button click listener.
        DialogInterface.OnClickListener negativeListener = (dialog, which) -> {
            // update the last time we checked version, no more dialogs for 24 hours
            preferenceHelper.setLastVersionCheck();
            if (callback != null) {
                // The "later" checkpoint is logged only when there is a callback. The check time
                // is stored either way.
                IonAuthnCheckpointLogger.logEvent(currentActivity, "APP_VERSION_SUPPORTED_UPDATE_LATER");
                callback.onClick(dialog, which);
            }
        };

        return currentActivity.getDialogs().showError(title, bodyMessage, cancelLabel, negativeListener, namedAction, positiveListener, null, null);
    }

}
