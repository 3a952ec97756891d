/*
 * Sends session requests to the authorization server named in the current authentication response:
 * user-activity reports and single logout. Each builds its target from the stored authz URI,
 * swapping its path for a fixed endpoint path, posts a small JSON body keyed by the session id,
 * and queues the request on the application's request queue. Logout replies go to
 * LogoutResponseListener, which either opens SSOLogoutActivity with a server-given URL or removes
 * the tenant and logs out the client locally. The static isLoggingOut flag is set when logout
 * starts and cleared only by finishLoggingOut.
 */
package com.ixravio.ion.security.authentication;

import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.security.SSOLogoutActivity;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;

/**
 * Manager class to encapsulate specific methods to the SSO Authentication flow of IonSDK.
 */
public class SSOAuthzManager {

    public static final String TAG = SSOAuthzManager.class.getSimpleName();

    /**
     * JSON property names for request bodies; session_id goes in both requests, csrf_token and
     * elapsed_time only in the activity report.
     */
    public static final String SESSION_ID_PROPERTY = "session_id";
    public static final String CSRF_PROPERTY = "csrf_token";
    public static final String ELAPSED_PROPERTY = "elapsed_time";

    /**
     * Each replaces the whole path of the authz URI; scheme, host, query and fragment of that URI
     * are kept by buildUpon().
     */
    public static final String AUTHZ_LOGOUT_URL = "/session-api/v2/slo";
    public static final String AUTHZ_USER_ACTIVITY_URL = "/session-api/v2/activity";

    public static SSOAuthzManager authzManager;

    /**
     * Set while a logout is in progress; cleared by {@link #finishLoggingOut()}.
     */
    public static boolean isLoggingOut = false;

    /**
     * Delegates to getAuthzManager, so callers share the one lazily created instance.
     */
    public static final class Factory {
        public static SSOAuthzManager get() {
            return SSOAuthzManager.getAuthzManager();
        }
    }

    /**
     * Does nothing unless an authentication response with an authz URI exists; a successful reply
     * updates the unlock mode through IonAuthnSessionUtils.
     */
    public void sendUserActivity(final long elapsedTime) {

        final AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        if (authnResponse != null && authnResponse.getAuthzURI() != null) {

            final String logoutURI = Uri.parse(authnResponse.getAuthzURI())
                    .buildUpon().encodedPath(AUTHZ_USER_ACTIVITY_URL).build().toString();

            JsonObject json = new JsonObject();

            // properties required by the domain
            json.addProperty(SESSION_ID_PROPERTY, authnResponse.getSessionId());
            json.addProperty(CSRF_PROPERTY, authnResponse.getCsrfToken());
            // The elapsed time is sent unchanged as a JSON number.
            json.addProperty(ELAPSED_PROPERTY, elapsedTime);

            CernRequest<JsonObject> request;
            final IonApplication ionApp = IonApplication.getInstance();

            request = new CernJsonRequest<JsonObject>(
                    Request.Method.POST,
                    logoutURI,
                    new CernResponseListenerImpl<CernResponse<JsonObject>>() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.w(TAG, "onErrorResponse() of sendUserActivity");
                        }

                        @Override
                        public void onResponse(CernResponse<JsonObject> response) {
                            Logger.d(TAG, "onResponse() of sendUserActivity");
                            // With no parsed body the unlock mode is left untouched.
                            JsonObject unlockModeJson = response.data;
                            if (unlockModeJson != null) {
                                // A missing unlock_by_secret key is passed on as null, and a
                                // missing duration key is passed on as 31.
                                String unlockByAuth = unlockModeJson.has("unlock_by_secret") ?
                                        unlockModeJson.get("unlock_by_secret").getAsString() : null;
                                int allowedDurationSeconds =
                                        unlockModeJson.has("unlock_by_secret_allowed_duration_seconds") ?
                                        unlockModeJson.get(
                                                "unlock_by_secret_allowed_duration_seconds").getAsInt() : 31;
                                IonAuthnSessionUtils.setShouldShowUnlockMode(
                                        unlockByAuth,
                                        allowedDurationSeconds);
                            }
                        }
                    },
                    json.toString().getBytes(Charsets.UTF_8),
                    JsonObject.class,
                    ionApp) {

                // Declares the body sent with the request as JSON.
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }
            };

            // Accept any response type; the body is sent as JSON
            request.getHeaders().put("Accept", "*/*");
            // Sending is asynchronous, so this method returns before either callback runs.
            ionApp.getQueue().add(request);
        }
    }

    /**
     * Holds the calling activity weakly so a pending logout request does not keep it alive; get()
     * returns null once it has been collected.
     */
    public static class LogoutResponseListener extends CernResponseListenerImpl<CernResponse<JsonObject>> {
        public final WeakReference<IonActivity> weakIonActivity;
        public final boolean removeTenant;
        public final boolean logoutClient;

        public LogoutResponseListener(final IonActivity aCallingActivity, final boolean removeTenant, final boolean logoutClient) {
            weakIonActivity = new WeakReference<>(aCallingActivity);
            this.removeTenant = removeTenant;
            this.logoutClient = logoutClient;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.w(TAG, "onErrorResponse() of SSOAuthzManager:logout");
            final IonActivity callingActivity = weakIonActivity.get();
            IonApplication ionApplication = IonApplication.getInstance();
            AuthenticationManager authenticationManager = ionApplication.getAuthenticationManager();
            // On any error the client is logged out locally, whatever logoutClient was set to;
            // callingActivity may be null here.
            authenticationManager.logoutClientOnly(callingActivity);
        }

        @Override
        public void onResponse(CernResponse<JsonObject> response) {
            Logger.d(TAG, "onResponse() of SSOAuthzManager:logout");
            final IonActivity callingActivity = weakIonActivity.get();
            JsonObject authzJsonResponse = response.data;
            // The reply must carry a string "result"; only "browser_required" is treated
            // specially, every other value takes the local path below.
            String responseResult = authzJsonResponse.get("result").getAsString();

            if ("browser_required".equals(responseResult)) {
                String logoutURLStr = authzJsonResponse.get("logout_url").getAsString();
                // If the activity is gone, the browser case does nothing at all: no logout screen,
                // no tenant removal and no client logout.
                if (logoutURLStr != null && callingActivity != null) {
                    // Show the logout url view and then logout of client.
                    Intent toLogoutIntent = new Intent(callingActivity, SSOLogoutActivity.class);
                    // SINGLE_TOP reuses an SSOLogoutActivity already at the top of the stack
                    // instead of stacking a second one.
                    toLogoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    toLogoutIntent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA, logoutURLStr);
                    // Client logout is requested from the logout screen even when this listener
                    // was built with logoutClient false.
                    toLogoutIntent.putExtra(SSOLogoutActivity.LOGOUT_EXTRA_CLIENT, true);
                    callingActivity.startActivityForResult(
                            toLogoutIntent,
                            0);
                }
            } else {
                //if we are not about to show the logout view, clear the tenant Store if needed.
                if (removeTenant) {
                    // The tenant is removed before the client logout so the logout runs without it
                    // in the store.
                    ProvisionedTenantStore.remove(IonAuthnSessionUtils.getTenant());
                }

                if (logoutClient) {
                    IonApplication ionApplication = IonApplication.getInstance();
                    AuthenticationManager authenticationManager = ionApplication.getAuthenticationManager();
                    authenticationManager.logoutClientOnly(callingActivity);
                }
            }
        }
    }

    /**
     * Logs out without removing the tenant, logging out the client afterwards.
     *
     * @param callingActivity the calling Activity.
     */
    public void logout(final IonActivity callingActivity) {
        // Keeps the tenant and logs out the client once the server replies.
        logout(callingActivity, false, true);
    }

    /**
     * Same as the three-argument form with logoutClient true.
     */
    public void logout(final IonActivity callingActivity, final boolean removeTenant) {
        logout(callingActivity, removeTenant, true);
    }

    /**
     * Calls the provider logout URL to terminate the application session.
     * If there is no valid session to the provider, a force logout is started
     * for the cached tenant, if any.
     *
     * @param callingActivity the caller activity.
     */
    public void logout(final IonActivity callingActivity, boolean removeTenant, boolean logoutClient) {

        // Set before any check, so it stays set even on the early return below until
        // finishLoggingOut is called.
        isLoggingOut = true;
        final AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
        // Missing any of response, authz URI or session id means no server call; with a cached
        // tenant a force logout goes to that tenant's region URL, and with none nothing more
        // happens.
        if (authnResponse == null
            || authnResponse.getAuthzURI() == null
            || authnResponse.getSessionId() == null) {
            //if we do not have a valid session id to the provider, we at least can use a cached tenant
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
            if (tenant != null) {
                SSOLoginManager.startForceLogout(callingActivity,
                        IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
            }
            return;
        }

        final String logoutURI = Uri.parse(authnResponse.getAuthzURI())
                .buildUpon().encodedPath(AUTHZ_LOGOUT_URL).build().toString();

        // Only the session id is sent here; the CSRF token is not part of the logout body.
        JsonObject json = new JsonObject();

        // properties required by the domain
        json.addProperty(SESSION_ID_PROPERTY, authnResponse.getSessionId());

        CernRequest<JsonObject> request;
        final IonApplication ionApp = IonApplication.getInstance();

        request = new CernJsonRequest<JsonObject>(
                Request.Method.POST,
                logoutURI,
                new LogoutResponseListener(callingActivity, removeTenant, logoutClient),
                json.toString().getBytes(Charsets.UTF_8),
                JsonObject.class,
                ionApp) {

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };

        // Accept any response type; the body is sent as JSON
        request.getHeaders().put("Accept", "*/*");
        // Queued asynchronously; LogoutResponseListener carries on the logout when the reply or
        // error arrives.
        ionApp.getQueue().add(request);
    }

    /**
     * Clears the logging out flag.
     */
    public static void finishLoggingOut() {
        isLoggingOut = false;
    }

    public static boolean isLoggingOut() {
        return isLoggingOut;
    }

    /**
     * Returns the shared SSOAuthzManager instance, creating it on first use.
     *
     * @return
     *          The shared SSOAuthzManager.
     */
    public static SSOAuthzManager getAuthzManager() {
        // Created on first call and reused afterwards; Factory.get() returns the same object.
        if (authzManager == null) {
            authzManager = new SSOAuthzManager();
        }
        return authzManager;
    }
}
