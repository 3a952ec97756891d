/*
 * Builds and queues the Volley requests that provision a device: looking up an access code's
 * region at the default base URL, claiming the code at that region's URL, fetching tenant
 * credentials for the stored tenant, and deleting the device authorization. Each request is added
 * uncached through IonRequestContext.addRequest. ProvisioningJsonRequest intercepts HTTP 410 and
 * 422, the latter forcing an SSO logout or showing an access code dialog and deleting the session,
 * while DeprovisioningJsonRequest deletes the server session before clearing local session state
 * on any error. parseProvisioningError turns an error body into its first ProvisioningError or a
 * negative local code.
 */
package com.ixravio.ion.apiclient.provisioning;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.gson.IonModel;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.AccessCodeActivity;
import com.ixravio.ion.security.SSOLoginActivity;
import com.ixravio.ion.security.SSOLoginManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * APIs to provisionTenant a device
 * 
 */
@Instrumented
public class ProvisioningApiClient {
    
    public static final String TAG = "ProvisioningApiClient";

    /**
     * Claiming posts to /devices/claim/access_codes/<code>, while the lookups use
     * /devices/access_codes/<code>.
     */
    private static final String ACCESS_CODE_REQUEST_PATH = "/devices/claim/access_codes";
    private static final String ACCESS_CODE_REGION_CHECK_REQUEST_PATH = "/devices/access_codes";
    /**
     * Last segment of the region lookup URL; the 422 handler in ProvisioningJsonRequest checks for
     * it to find the access code one segment earlier.
     */
    private static final String REGION_CHECK_PATH = "region";
    /**
     * Same value as ACCESS_CODE_REGION_CHECK_REQUEST_PATH; the 422 handler matches the URL prefix
     * against this one.
     */
    private static final String DEVICE_CHECK_REQUEST_PATH = "/devices/access_codes";
    private static final String DEVICE_DESCRIPTION = "device_description";
    private static final String DELETE_PROVISIONING_REQUEST_PATH = "/devices/authorization";

    /**
     * Check to see what region the access code is tied to
     */
    public static IonJsonRequest<RegionCheckAccessCodeResponse> discoverRegionForAccessCode(String accessCode,
                                                                                            boolean prodApp,
                                                                                            CernResponseListener<CernResponse<RegionCheckAccessCodeResponse>> listener,
                                                                                            IonRequestContext context) {
        // Uses the default base URL chosen by prodApp rather than a region URL, as the other calls
        // in this class do.
        String url = IonSecurityRequestHelper.getDefaultBaseUrl(prodApp);

        // appendPath encodes the access code as a single segment, so code AB12 gives
        // /devices/access_codes/AB12/region.
        url = Uri.parse(url).buildUpon()
                .encodedPath(DEVICE_CHECK_REQUEST_PATH)
                .appendPath(accessCode)
                .appendPath(REGION_CHECK_PATH)
                .build()
                .toString();

        ProvisioningJsonRequest<RegionCheckAccessCodeResponse> deviceCheckJsonRequest =
            new ProvisioningJsonRequest<RegionCheckAccessCodeResponse>(
                "Check Region for access Code",
                Request.Method.GET,
                url,
                listener,
                null,
                RegionCheckAccessCodeResponse.class,
                context.getIonContext()) {

                @Override
                public RegionCheckAccessCodeResponse parseResponseBody(NetworkResponse response) throws VolleyError {
                    try {
                        // Volley's parseCharset falls back to ISO-8859-1 when the response headers
                        // name no charset.
                        String charset = HttpHeaderParser.parseCharset(response.headers);
                        Type type = new TypeToken<ArrayList<RegionCheckAccessCodeResponse>>() {
                        }.getType();
                        List<RegionCheckAccessCodeResponse> listResp = GsonInstrumentation.fromJson(new Gson(),new InputStreamReader(
                                new ByteArrayInputStream(response.data),
                                charset), type);
                        return listResp != null && !listResp.isEmpty() ? listResp.get(0) : null;
                    }
                    catch (UnsupportedEncodingException | JsonSyntaxException e) {
                        // Both failures become a ParseError so Volley routes them through
                        // deliverError instead of the success path.
                        throw new ParseError(e);
                    }
                }
            };
        // No request in this class takes its response from Volley's cache.
        deviceCheckJsonRequest.setShouldCache(false);
        return context.addRequest(deviceCheckJsonRequest);
    }

    /**
     * Claim an access code
     */
    public static IonJsonRequest<ClaimAccessCodeResponse> claimAccessCode(String accessCode,
                                                                           CernResponseListener<CernResponse<ClaimAccessCodeResponse>> listener,
                                                                           IonRequestContext context, boolean prodApp, String regionId) {

        // Unlike region discovery, claiming targets the URL of the given region, for example
        // /devices/claim/access_codes/AB12 on that host.
        String url = IonSecurityRequestHelper.getRegionUrl(prodApp, regionId);

        url = Uri.parse(url)
                .buildUpon()
                .encodedPath(ACCESS_CODE_REQUEST_PATH)
                .appendPath(accessCode)
                .build()
                .toString();

        // POST with an empty, non-null body; the response is parsed straight into
        // ClaimAccessCodeResponse.
        ProvisioningJsonRequest<ClaimAccessCodeResponse> claimAccessCodeJsonRequest = new ProvisioningJsonRequest<ClaimAccessCodeResponse>(
                "Claim access Code", Request.Method.POST, url, listener, new byte[0], ClaimAccessCodeResponse.class, context.getIonContext());
        claimAccessCodeJsonRequest.setShouldCache(false);
        return context.addRequest(claimAccessCodeJsonRequest);
    }

    /**
     * Looks up credentials for an access code against the stored tenant's region, sending the
     * device's manufacturer and model as a device_description query parameter.
     */
    public static CernJsonRequest<TenantCredential> getTenantCredentials(String accessCode,  CernResponseListener<CernResponse<TenantCredential>> listener,
                                                                         IonRequestContext context) {

        String url = null;

        try{
            // Region and prod flag come from the stored tenant info, not from parameters.
            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
            url = IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId);
            // URLEncoder turns the space between manufacturer and model into a plus, so
            // manufacturer maker with model M1 gives device_description=maker+M1.
            url = Uri.parse(url)
                    .buildUpon()
                    .encodedPath(ACCESS_CODE_REGION_CHECK_REQUEST_PATH)
                    .appendPath(accessCode)
                    .encodedQuery(DEVICE_DESCRIPTION + "=" + URLEncoder.encode(Build.MANUFACTURER+" "+Build.MODEL, "utf-8"))
                    .build()
                    .toString();

            Logger.d(TAG, url);
        } catch (UnsupportedEncodingException e){
            Logger.e(TAG, "Unsupported encoding exception", e);
            // On an encoding failure the listener receives a ParseError directly.
            listener.onErrorResponse(new ParseError(e));
        }

        Logger.d(TAG, url);


        // GET with no body; the response is parsed into TenantCredential.
        ProvisioningJsonRequest<TenantCredential> deviceDescriptionRequest = new ProvisioningJsonRequest<TenantCredential>(
                "Get Device Description", Request.Method.GET, url, listener, null, TenantCredential.class, context.getIonContext());

        deviceDescriptionRequest.setShouldCache(false);
        return context.addRequest(deviceDescriptionRequest);
    }


    /**
     * Deletes the device authorization at the given region's /devices/authorization URL; errors go
     * through DeprovisioningJsonRequest's session cleanup.
     */
    public static CernJsonRequest<DeprovisioningError> deprovisionTenant(CernResponseListener<CernResponse<DeprovisioningError>> responseListener,
                                                                         IonRequestContext context,
                                                                         boolean prod,
                                                                         String regionId) {

        String url = IonSecurityRequestHelper.getRegionUrl(prod, regionId);

        url = Uri.parse(url)
                .buildUpon()
                .encodedPath(DELETE_PROVISIONING_REQUEST_PATH)
                .build()
                .toString();

        DeprovisioningJsonRequest delProvJsonRequest = new DeprovisioningJsonRequest(
                url, responseListener, context.getIonContext());
        delProvJsonRequest.setShouldCache(false);
        return context.addRequest(delProvJsonRequest);
    }

    /**
     * Shared request type for the provisioning calls; it only changes how HTTP 410 and 422 errors
     * are delivered.
     */
    public static class ProvisioningJsonRequest<T> extends IonJsonRequest<T> {

        public ProvisioningJsonRequest(String tag, int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body, Class<T> clazz,
                Context context) {
            super(tag, method, url, listener, body, clazz, context);
        }

        @Override
        public void deliverError(VolleyError error) {
            // Errors without an HTTP response, such as connection failures, skip both special
            // cases and go to the base class.
            if (error.networkResponse != null) {
                // if 410 is returned during provisioning and has a valid error listener, notify it. Do not trigger any other error handling
                if (error.networkResponse.statusCode == HttpURLConnection.HTTP_GONE) {
                    // A 410 goes only to the error listener and bypasses the base class handling;
                    // with no error listener it falls through to super.deliverError.
                    Logger.i(TAG, "410 status encountered during provisioning request");
                    if (this.errorListener != null) {
                        this.errorListener.onErrorResponse(error);
                        return;
                    }
                }
                // if 422 is returned, force a logout (SSO) or show an access code error
                else if (error.networkResponse.statusCode == 422) {
                    // Every 422 returns without calling the base class, even when no access code
                    // or tenant is found and nothing is shown.
                    Logger.i(TAG, "422 status encountered during provisioning request");
                    if (getUrl() != null) {
                        // A claim URL ending /devices/claim/access_codes/AB12 yields AB12
                        // directly, and a credentials URL keeps its query outside the path, so it
                        // also yields AB12.
                        Uri uri = Uri.parse(getUrl());
                        // try to get the access code from the request url
                        String accessCode = uri.getLastPathSegment();
                        List<String> segments = uri.getPathSegments();
                        // For the region lookup the last segment is region, so with segments
                        // devices, access_codes, AB12, region the code is taken from index 2.
                        if (REGION_CHECK_PATH.equals(accessCode) && segments.size() == 4
                                && uri.getEncodedPath().startsWith(DEVICE_CHECK_REQUEST_PATH + "/")) {
                            accessCode = segments.get(segments.size() - 2);
                        }
                        if (accessCode != null) {
                            // Without stored tenant info neither the logout nor the dialog
                            // happens.
                            ProvisionedTenant tenant = IonAuthnSessionUtils.getTenantInfo();
                            if (tenant != null){
                                if (IonAuthnApplication.isSSOEnabled()) {
                                    // With SSO the user is logged out against the stored tenant's
                                    // region URL instead of seeing the access code dialog.
                                    SSOLoginManager.startForceLogout(IonActivity.getCurrentIONBaseActivity(), IonSecurityRequestHelper.getRegionUrl(tenant.prod, tenant.regionId));
                                }
                                else{
                                    // We're not dealing with SSO
                                    ProvisioningJsonRequest.handleUnprocessableEntity(IonActivity.getCurrentIONBaseActivity(), accessCode);
                                }
                            }
                        }
                    }
                    return;
                }
            }
            super.deliverError(error);
        }

        /**
         * 
         * Handle Unprocessable Entity error
         * 
         * @param currentActivity the activity showing the error
         * @param accessCode the access code taken from the request url
         */
        public static void handleUnprocessableEntity(final IonActivity currentActivity, String accessCode) {
            // Logs the access code, then builds the strings; the message resource takes the access
            // code as its format argument.
            Logger.i(TAG, "UnprocessableEntity: begin method, access code " + accessCode);
            String title = currentActivity.getString(R.string.access_code_error);
            String message = currentActivity.getString(R.string.access_code_intended_for_another_user_message, accessCode);
            String retry = currentActivity.getString(R.string.retry);
            String cancel = currentActivity.getString(android.R.string.cancel);

            // Existing dialogs are cleaned up first so the error is not stacked on an older
            // dialog.
            if(currentActivity.getDialogs() != null) {
                currentActivity.getDialogs().cleanup();
            }

            // One listener serves both buttons, so Retry and Cancel behave the same; on activities
            // other than the two login screens they only dismiss the dialog.
            final DialogInterface.OnClickListener listener = (dialog, which) -> {
                dialog.dismiss();
                if (currentActivity instanceof LoginActivity
                        || currentActivity instanceof SSOLoginActivity) {
                    // On either login screen, both buttons finish the activity with the retry result
                    // and its original intent.
                    currentActivity.setResult(AccessCodeActivity.RESULT_RETRY, currentActivity.getIntent());
                    currentActivity.finish();
                }

            };
            // Without a dialog helper nothing is shown, but the session is still deleted below.
            if(currentActivity.getDialogs() != null) {
                currentActivity.getDialogs().showError(title, message,
                        null, null,
                        cancel, listener,
                        retry, listener);

            }
            // Runs right after showing the dialog, not on a button press, and passes no listener,
            // so its outcome is not reported here.
            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(null);
        }
    }

    /**
     * Extracts the error information from the http response of the server.
     * 
     * @param networkResponse
     *            http response got from the server.
     * @return the error reported by the server, or a local error if it could not be read
     */
    public static ProvisioningError parseProvisioningError(NetworkResponse networkResponse) {
        // Null data gives NO_ERROR_RESPONSE_FROM_SERVER without any parsing.
        if (networkResponse.data != null) {
            try {
                String jsonString =
                        new String(networkResponse.data,
                                HttpHeaderParser.parseCharset(networkResponse.headers));
                Logger.d(TAG, "error response: " + jsonString);
                // Expects a body like {"errors":[{"code":103,"message":"..."}]}; that example
                // returns the first entry, code 103, which matches ACCESS_CODE_EXPIRED.
                ProvisioningErrors errors = GsonInstrumentation.fromJson(new Gson(), jsonString, ProvisioningErrors.class);

                // A missing or empty errors list is reported as INVALID_ERROR_JSON, the same code
                // used for malformed JSON.
                if (errors != null && errors.errors != null && !errors.errors.isEmpty()) {
                    return errors.errors.get(0);
                }
                return new ProvisioningError(ProvisioningError.INVALID_ERROR_JSON,
                        "could not parse error json");

            }
            catch (UnsupportedEncodingException e) {
                // Each failure maps to its own negative code so callers can tell local parse
                // problems from server codes.
                return new ProvisioningError(ProvisioningError.UNSUPPORTED_ENCODING,
                        "UnsupportedEncodingException while parsing error json");
            }
            catch (JsonSyntaxException syntaxException) {
                return new ProvisioningError(ProvisioningError.INVALID_ERROR_JSON,
                        "JsonSyntaxException while parsing error json");
            }
        }
        return new ProvisioningError(ProvisioningError.NO_ERROR_RESPONSE_FROM_SERVER,
                "no error response from server");
    }

    /**
     * DELETE request whose error handling always tries to delete the server session before
     * clearing local session state.
     */
    public static class DeprovisioningJsonRequest extends IonJsonRequest<DeprovisioningError> {

        public DeprovisioningJsonRequest(String url,
                                         CernResponseListener<CernResponse<DeprovisioningError>> listener, Context context) {
            super("Deprovision Tenant", Request.Method.DELETE, url, listener, null, DeprovisioningError.class, context);
        }

        /**
         * Runs from every deleteSession callback, with the original deprovisioning error rather
         * than the delete error.
         */
        private void handleDeprovisioningError(VolleyError volleyError) {
            // Override and Clear session for all HTTP errors.
            IonSessionUtils.clear(IonApplication.getInstance());
            CernVolley.clearSessionCookie(IonApplication.getInstance());
            CookieUtil.copyCookiesToWebview(IonApplication.getInstance());

            if (volleyError.networkResponse != null) {
                // Only a 401 shows a dialog, and it does not reach super.deliverError, so the
                // request listener gets no error callback for it.
                if (volleyError.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    // A non-empty body picks the unauthorized message with a single OK button; an
                    // empty body picks the general message with Retry and Cancel.
                    boolean hasApiErrors = volleyError.networkResponse.data.length > 0;
                    IonActivity currentActivity = IonActivity.getCurrentIONBaseActivity();
                    String title = currentActivity.getString(hasApiErrors ? R.string.access_deprovision_error_unauthorized : R.string.access_deprovision_error_message);
                    String okButton = currentActivity.getString(hasApiErrors ? android.R.string.ok : R.string.retry);
                    String cancelButton = currentActivity.getString(android.R.string.cancel);

                    // Clears earlier dialogs before showing this one.
                    if (currentActivity.getDialogs() != null) {
                        currentActivity.getDialogs().cleanup();
                    }

                    // Every button only dismisses the dialog.
                    final DialogInterface.OnClickListener listener = (dialog, which) -> {
                        dialog.dismiss();
                    };

                    if (currentActivity.getDialogs() != null) {
                        // No title is passed; the chosen string is shown as the dialog message.
                        currentActivity.getDialogs().showError(null, title,
                                null, null,
                                hasApiErrors ? null : cancelButton, hasApiErrors ? null : listener,
                                okButton, listener);
                    }

                } else {
                    // Other HTTP errors, and errors without a response, use the base class
                    // delivery after the local cleanup.
                    super.deliverError(volleyError);
                }
            } else {
                super.deliverError(volleyError);
            }
        }

        /**
         * Starts an asynchronous server session delete; whether it succeeds, fails or returns no
         * content, handleDeprovisioningError then runs with the error captured here, so local
         * cleanup waits for that call to finish.
         */
        @Override
        public void deliverError(VolleyError volleyError) {
            // Override and Clear session for all HTTP errors.
            //
            // The deprovision error may or may not be caused by session expiration on the server, since
            // we are about to clear these sessions anyway we should make sure to try and destroy the server
            // session first.

            IonAuthnApplication.getInstance().getAuthenticationManager().deleteSession(new CernResponseListenerImpl<CernResponse<String>>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.d(TAG, "deleteSession onErrorResponse");
                    handleDeprovisioningError(volleyError);
                }

                @Override
                public void onNoContent(CernResponse<String> response) {
                    Logger.d(TAG, String.format("deleteSession onNoContent: statusCode = %s", response.statusCode));
                    handleDeprovisioningError(volleyError);
                }

                @Override
                public void onResponse(CernResponse<String> response) {
                    Logger.d(TAG, String.format("deleteSession success: statusCode = %s", response.statusCode));
                    handleDeprovisioningError(volleyError);
                }
            });
        }
    }

    /**
     * Response model for deprovisioning; its error field holds a raw JSON object.
     */
    public static class DeprovisioningError extends IonModel {
        public JSONObject error;
    }

    /**
     * Wrapper for an error body's top-level errors array; parseProvisioningError reads only its
     * first entry.
     */
    public static class ProvisioningErrors extends IonModel {
        public List<ProvisioningError> errors;
    }

    /**
     * class to hold the error details
     * 
     */
    public static class ProvisioningError extends IonModel {

        /**
         * 102
         */
        public static final int ACCESS_CODE_ALREADY_CLAIMED = 102;
        /**
         * 103
         */
        public static final int ACCESS_CODE_EXPIRED = 103;
        /**
         * 104
         */
        public static final int ACCESS_CODE_REVOKED = 104;

        /**
         * -3
         */
        public static final int NO_ERROR_RESPONSE_FROM_SERVER = -3;
        /**
         * -1
         */
        public static final int UNSUPPORTED_ENCODING = -1;
        /**
         * -2
         */
        public static final int INVALID_ERROR_JSON = -2;

        /**
         * Either a code read from the server's error body or one of the negative codes that
         * parseProvisioningError creates when the body is missing or unreadable.
         */
        public final int code;
        public final String message;

        public ProvisioningError(int code, String message) {
            super();
            this.code = code;
            this.message = message;
        }

    }

}
