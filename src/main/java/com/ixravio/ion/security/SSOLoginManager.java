package com.ixravio.ion.security;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.SSOAuthnResponse;
import com.ixravio.ion.session.SessionCheckHandler;
import com.ixravio.ion.session.User;
import com.ixravio.ion.util.CertUtil;
import com.ixravio.ion.util.NullCheckUtils;
import com.ixravio.ion.util.RequestHelper;
import com.ixravio.ion.util.UIExecutor;
import com.ixravio.ion.util.Validate;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Static entry points for the Custom Tab login, unlock, token exchange and logout flows. The
 * mutable static fields are process-wide state shared by every caller.
 */
public final class SSOLoginManager {

    public static final String TAG = SSOLoginManager.class.getSimpleName();

    // Header fields sent as query params in the login URL in case we need them after coming back from CCT
    public static final String APP_ID_QUERY = "appId";
    public static final String SESSION_ID_PARAM = "assize";
    public static final String DEVICE_ID_QUERY = "deviceId";
    public static final String IDSP_QUERY = "idsp";
    public static final String REGION_URLS_QUERY = "regions";
    public static final String SSO_GLOBAL_ID_PARAM = "globalId";
    public static final String OS_ANDROID = "android";
    public static final String OS_QUERY = "os";
    public static final String PROVISIONING = "provisioning";
    public static final String TOKEN = "code";
    public static final String TENANT = "tenant_id";
    public static final String SHARED = "shared";

    /** url for creating a session */
    public static final String CREATE_SESSION_URL = "api/v2/authn/login/%s";
    /** url for initiating a session unlock */
    public static final String SESSION_UNLOCK_URL = "api/v2/authn/reauth/%s";
    /** url for exchanging the one-time-use token for the Authorization Response */
    public static final String EXCHANGE_TOKEN_URL = "api/v2/authn/session/create";
    /** url for forcing a logout */
    public static final String FORCE_LOGOUT_URL = "api/v2/authn/session/abdicate";

    public static boolean showedFirstPage;
    /**
     * Holds the last one-time token passed to completeLogin; the next token is compared with it to
     * detect a duplicate grant.
     */
    public static String oneTimeToken = "";

    public static final int CHROME_CUSTOM_TAB_REQUEST_CODE = 8;
    public static final int FORCE_LOGOUT_REQUEST_CODE = 99;
    public static final int FORCE_LOGOUT_RESULT_FAILURE = 11;
    public static final int FORCE_LOGOUT_RESULT_SUCCESS = 13;

    public static final String BASE_URL_EXTRA = "baseUrl";

    /*Custom Tab intent Join any related End points.*/
    public static final String JOIN_ANY_URL = "api/v2/authn/login";
    //Join Any Extras
    public static final String JOIN_ANY_EXTRAS_PRINCIPAL_URI = "principalUri";
    public static final String JOIN_ANY_EXTRAS_TENANT_ID = "tenantId";
    public static final String JOIN_ANY_EXTRAS_IDSP = "idsp";

    /**
     * Builds the login url and starts the login process
     * @param activity the hosting activity
     * @param isUnlock Is fresh login or an unlock login
     */
    public static void startLogin(IonActivity activity, final boolean isUnlock) {
        // Zenvovo is reconnected before login when it is supported but not connected.
        if(ZenvovoManager.isZenvovoSupported() && !ZenvovoManager.getInstance().isImdaConnected()) {
            ZenvovoManager.getInstance().restartConnection(IonAuthnApplication.getInstance());
        }

        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
        // Without a tenant id nothing happens: no progress dialog and no login page.
        if (tenant != null && !TextUtils.isEmpty(tenant.tenantId)) {
            String baseUrl = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
            // The tenant id is formatted into the path unencoded and replaces any path of the
            // region url. For example, tenant t1 on unlock gives <region>/api/v2/authn/reauth/t1.
            Uri.Builder builder = Uri.parse(baseUrl).buildUpon().encodedPath(
                    String.format(isUnlock ? SESSION_UNLOCK_URL : CREATE_SESSION_URL, tenant.tenantId));
            String loginUrl = appendQueryParams(activity, builder.build().toString(), isUnlock);
            activity.getDialogs().showProgressDialog();
            // Session cookies are cleared only when no user is stored, so an unlock with a stored
            // user keeps them.
            if (IonAuthnSessionUtils.getUser() == null) {
                Logger.d(TAG, "onResume clearing potential cookies by previous login attempt");
                CernVolley.clearSessionCookie(activity);
            }

            // The page opens only after the version check calls back and the pre-login hooks'
            // future completes. The progress dialog shown above stays up until showLoginPage calls
            // cleanup on the dialogs.
            VersionChecker.checkVersion(activity, (dialog, which) ->
                    IonAuthnHelper.executePreLoginHooks().addListener(() ->
                                    showLoginPage(activity, loginUrl),
                            new UIExecutor()));

        }
    }

    /**
     * Checks the session to complete an unlock.
     * @param activity the hosting activity
     * @param handler {@link SessionCheckHandler}
     */
    public static void completeUnlock(IonActivity activity, SessionCheckHandler handler) {
        IonSessionHelper.checkSession(activity, handler);
    }

    /**
     * Exchanges the one-time-use token for a session.
     * @param activity the hosting activity
     * @param listener {@link CernResponseListener}
     * @param oneTimeToken The token to be exchanged for an access token and refresh token
     * @return false if the token is a duplicate of the last one sent
     */
    public static boolean completeLogin(IonActivity activity, CernResponseListener<CernResponse<SSOAuthnResponse>> listener, String oneTimeToken) {
        boolean isCallingCSLogin = true;
        // The comparison ignores case, so a token that differs from the previous one only in
        // letter case also counts as a duplicate, and nothing is sent.
        if (!SSOLoginManager.oneTimeToken.equalsIgnoreCase(oneTimeToken)) {
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
            // Without a region id or a token, no request is made, yet the method still returns
            // true.
            if (tenant != null && !TextUtils.isEmpty(tenant.regionId) && !TextUtils.isEmpty(oneTimeToken)) {
                JsonObject bodyParams = new JsonObject();
                bodyParams.addProperty(TENANT, tenant.tenantId);
                if (!TextUtils.isEmpty(oneTimeToken)) {
                    bodyParams.addProperty(TOKEN, oneTimeToken);
                }
                // Both flags go into the body as the strings "true" or "false", not as JSON
                // booleans.
                String provisioning = IonAuthnSessionUtils.getProvisioningWorkflow() == null ? "false" : "true";
                bodyParams.addProperty(PROVISIONING, provisioning);
                bodyParams.addProperty(SHARED, String.valueOf(tenant.isSharedTenant()));
                String baseUrl = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
                // encodedPath replaces any path already on the region url.
                Uri.Builder builder = Uri.parse(baseUrl).buildUpon().encodedPath(EXCHANGE_TOKEN_URL);
                String url = builder.build().toString();
                // The body is encoded as UTF-8 bytes to match the charset in LoginJsonRequest's
                // content type.
                LoginJsonRequest completeLoginRequest = new LoginJsonRequest(url, listener, bodyParams.toString().getBytes(Charsets.UTF_8), activity);
                // The token is single use, so a cached response must not stand in for a fresh
                // exchange.
                completeLoginRequest.setShouldCache(false);
                activity.addRequest(completeLoginRequest);
            }
        } else {
            isCallingCSLogin = false;
            Logger.w(TAG, "A duplicate one-time-use token was sent.  Restarting the badge screen with existing intent is the best recovery.");
            IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_MANAGER_DUPLICATE_AUTHORIZATION_GRANT");
        }
        // The token is recorded even for a duplicate or when no request was made, so the next call
        // is always compared with the latest token.
        SSOLoginManager.oneTimeToken = oneTimeToken;

        return isCallingCSLogin;
    }

    /**
     * Opens the login page in a CCT Intent
     * @param activity the hosting activity
     * @param url the login URL
     */
    public static void showLoginPage(final IonActivity activity, String url) {

        // This static flag is never reset in this class, so LOGIN_SCREEN_DISPLAYED is logged once
        // per process however often the page opens.
        if (!showedFirstPage) {
            IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_SCREEN_DISPLAYED");
            showedFirstPage = true;
        }

        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // putAll lets security headers overwrite common headers of the same name. The bundle stays
        // null when there are no headers, so the headers extra is left off.
        Map<String, String> headers = CernRequest.commonHeaders(activity);
        headers.putAll(IonSecurityRequestHelper.getSecurityHeaders());
        Bundle headerBundle = null;
        for (String headerName : headers.keySet()) {
            if (headerBundle == null) {
                headerBundle = new Bundle();
            }
            headerBundle.putString(headerName, headers.get(headerName));
        }
        if (headerBundle != null) {
            customTabsIntent.intent.putExtra("com.android.browser.headers", headerBundle);
        }
        customTabsIntent.intent.setData(Uri.parse(url));
        // The tab is started for a result with CHROME_CUSTOM_TAB_REQUEST_CODE so the hosting
        // activity can tell when it returns from the tab.
        activity.startActivityForResult(customTabsIntent.intent, CHROME_CUSTOM_TAB_REQUEST_CODE, customTabsIntent.startAnimationBundle);
        if (activity.getDialogs() != null) {
            activity.getDialogs().cleanup();
        }
    }

    /**
     * Method to start the forced logout
     * @param context Activity context
     * @param baseUrl the URL from which user's cookies are to be cleared.
     */
    public static void startForceLogout(IonActivity context, String baseUrl) {
        Validate.notNull(context, "activity");
        IonAuthnCheckpointLogger.logEvent(context, "LOGOUT_FORCED");
        Logger.d(TAG, "forceLogout");
        Intent intent = new Intent(context, SSOForceLogoutActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an existing SSOForceLogoutActivity instead of stacking
        // a new one. The result comes back under FORCE_LOGOUT_REQUEST_CODE.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(BASE_URL_EXTRA, baseUrl);
        intent.setAction("FORCE_LOGOUT_START_ACTION");
        context.startActivityForResult(intent, FORCE_LOGOUT_REQUEST_CODE);
    }

    /**
     * Opens the force logout url of the given base url in a CCT Intent
     * @param activity the hosting activity
     * @param baseUrl the base URL of the force logout endpoint
     */
    public static void forceLogout(IonActivity activity, String baseUrl) {
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        // The base url's path is replaced by the abdicate endpoint. Only os and appId are added,
        // with no tenant or session data.
        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon().encodedPath(FORCE_LOGOUT_URL);
        builder.appendQueryParameter(OS_QUERY, OS_ANDROID);
        builder.appendQueryParameter(APP_ID_QUERY, activity.getPackageName());
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        final Uri build = builder.build();
        customTabsIntent.intent.setData(build);
        // This tab is started without a result, unlike the login tab.
        ContextCompat.startActivity(activity, customTabsIntent.intent, customTabsIntent.startAnimationBundle);
    }

    /**
     * starts log out by launching CCT with the follow-up url
     * @param activity the hosting activity
     * @param postLoutUrl URL to redirect the user to finish logging
     */
    public static void finishLogout(IonActivity activity, String postLoutUrl) {
        IonAuthnCheckpointLogger.logEvent(activity, "LOGOUT_FOLLOWUP_DISPLAYED");
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Uri data = Uri.parse(postLoutUrl);
        customTabsIntent.intent.setData(data);
        ContextCompat.startActivity(activity, customTabsIntent.intent, customTabsIntent.startAnimationBundle);
    }

    /**
     * sets the authn state of {@link IonAuthnApplication} to login or pin_required
     * @param response {@link AuthnResponse}
     */
    public static void setCompleteLoginStatus(AuthnResponse response) {
        IonAuthnApplication application = IonAuthnApplication.getInstance();
        // The state is reset to AUTH_PENDING first. A null response, a null status or the unlocked
        // case all leave it pending.
        application.setAuthnState(AuthnState.AUTH_PENDING);
        if (response != null && response.getStatus() != null) {
            // The lower-cased status must match a Status constant name exactly, or valueOf throws
            // IllegalArgumentException. Any constant not listed leaves the state pending.
            switch (SessionCheckHandler.Status.valueOf(response.getStatus().toLowerCase(Locale.ROOT))) {
                case unlocked:
                    IonAuthnHelper.setLoggedIn(true);
                    BiometricUtils.setTooManyAttempts(false);
                    break;
                case logged_off:
                    application.setAuthnState(AuthnState.LOGIN_REQUIRED);
                    break;
                case locked:
                    application.setAuthnState(AuthnState.PIN_REQUIRED);
                    break;
            }

        }
    }

    /**
     * Opens the join any login page in a CCT Intent.
     * @param activity host activity
     * @param joinAnyUrl url to be used for Join any login case.
     * @param regionUrls list of all available region urls.
     */
    public static void startJoinAny(IonActivity activity, String joinAnyUrl, Collection<String> regionUrls) {
        IonAuthnCheckpointLogger.logEvent(activity, "LOGIN_SCREEN_DISPLAYED");
        final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The join any url's path is replaced by the login endpoint, and regions are appended
        // before os and appId.
        final Uri.Builder builder = Uri.parse(joinAnyUrl).buildUpon().encodedPath(JOIN_ANY_URL);
        appendRegions(builder, regionUrls);
        builder.appendQueryParameter(OS_QUERY, OS_ANDROID);
        builder.appendQueryParameter(APP_ID_QUERY, activity.getPackageName());
        final Uri build = builder.build();
        customTabsIntent.intent.setData(build);
        ContextCompat.startActivity(activity, customTabsIntent.intent, customTabsIntent.startAnimationBundle);

        if (activity.getDialogs() != null) {
            activity.getDialogs().cleanup();
        }
    }

    // parse and append the region urls hosts as query parameters when building the LoginUrl
    public static void appendRegions(Uri.Builder builder, Collection<String> regionUrls) {
        String regionParameter = null;
        Uri regionUri;
        for (String url : regionUrls) {
            try {
                regionUri = Uri.parse(url);
            } catch (Exception e) {
                Logger.i(TAG, "Url not able to be parsed. " + e.getMessage());
                continue;
            }
            String host = regionUri.getHost();
            if (host != null) {
                StringBuilder sb = new StringBuilder(host);
                int port = regionUri.getPort();
                if (port > 0) {
                    sb.append(":").append(port);
                }
                if (regionParameter == null) {
                    regionParameter = sb.toString();
                } else {
                    regionParameter = StringUtils.join(new String[]{regionParameter, ";", sb.toString()});
                }
            }
        }
        if (regionParameter != null) {
            builder.appendQueryParameter(REGION_URLS_QUERY, regionParameter);
        }
    }

    // append query params in the login URL in case we need them after coming back from CCT
    public static String appendQueryParams(IonActivity activity, String url, boolean isUnlock) {

        Uri.Builder builder = Uri.parse(url).buildUpon();
        String username = null, openId = null;

        ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();

        if (IonAuthnSessionUtils.isInProvisioningWorkflow()) {
            builder.appendQueryParameter(PROVISIONING, "true");
        } else {
            builder.appendQueryParameter(PROVISIONING, "false");
            User user = IonAuthnSessionUtils.getUser();

            if (tenant != null && tenant.user != null) {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getTenant().user");
                username = tenant.user.username;
                // openId prefers the tenant user's globalId, then the stored user's openId.
                // Without a tenant user only the stored user's username is sent, and during
                // provisioning neither is sent.
                openId = tenant.user.globalId != null ? tenant.user.globalId : user != null ? user.getOpenId() : null;
            } else if (user != null) {
                Logger.d(TAG, "appendQueryParams using IonAuthnSessionUtils.getUser");
                username = user.getUsername();
            }
        }

        // don't send empty or null values as query parameters
        if (!NullCheckUtils.isNullOrEmpty(username)) {
            builder.appendQueryParameter("username", username);
        }

        if (!NullCheckUtils.isNullOrEmpty(openId)) {
            builder.appendQueryParameter(SSO_GLOBAL_ID_PARAM, openId);
        }

        builder.appendQueryParameter(OS_QUERY, OS_ANDROID);
        builder.appendQueryParameter(APP_ID_QUERY, activity.getPackageName());
        if (tenant != null) {
            // The device id is the certificate serial for the tenant's environment and region.
            // idsp is added only when it is set.
            String deviceId = CertUtil.getCertificateSerialNumber(tenant.prod, tenant.regionId);
            builder.appendQueryParameter(DEVICE_ID_QUERY, deviceId);
            String idsp = tenant.idsp;
            if (idsp != null) {
                builder.appendQueryParameter(IDSP_QUERY, idsp);
            }
        }
        // if we're doing a new login we won't have a session id to send
        if (isUnlock) {
            // An unlock with no stored authn response sends no session id.
            AuthnResponse authnResponse = IonAuthnSessionUtils.getAuthnResponse();
            if (authnResponse != null) {
                builder.appendQueryParameter(SESSION_ID_PARAM, authnResponse.getSessionId());
            }
        }
        String newUrl = builder.build().toString();
        // the query holds the session id and user details, so it is left out of the log
        Logger.d(TAG, String.format("appendQueryParams [ before : %s || after : %s ]", url,
                Uri.parse(newUrl).buildUpon().clearQuery().build().toString()));
        return newUrl;
    }

    /**
     * Extension of {@link IonJsonRequest} for the login token exchange
     */
    public static class LoginJsonRequest extends IonJsonRequest<SSOAuthnResponse> {

        public static final String CHARSET_PARAM = "; charset=";
        public static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

        public LoginJsonRequest(String url, CernResponseListener<CernResponse<SSOAuthnResponse>> listener, byte[] postBody, IonActivity activity) {
            super("Retrieve authentication info", Method.POST, url, listener, postBody, SSOAuthnResponse.class, activity.getIonContext());
        }

        /**
         * Communication and server errors go straight to the error listener when one is set.
         *
         * @param volleyError the error
         */
        @Override
        public void deliverError(VolleyError volleyError) {
            // Other errors, and these same errors when no error listener is set, take the base
            // class path.
            if (RequestHelper.isCommunicationError(volleyError) || RequestHelper.isServerError(volleyError)) {
                if (errorListener != null) {
                    errorListener.onErrorResponse(volleyError);
                    return;
                }
            }
            super.deliverError(volleyError);
        }

        /**
         * The body content type for this request.  This will always be
         * 'application/json; charset=utf-8'
         *
         * @return the full json content type
         */
        @Override
        public String getBodyContentType() {
            return PROTOCOL_CONTENT_TYPE;
        }
    }
}
