package com.ixravio.ion.request.security;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonCommonResponseHandler;
import com.google.gson.Gson;

/**
 *
 * An extension of the CernJsonRequest Android volley implementation. This component of Ion will add a number of headers to the request.
 * The headers are as follows:
 *
 * <ul>
 *    <li>Ixravio-Tenant-Key - The tenant key used to identify the tenant</li>
 *    <li>Ixravio-User-Name - The username of the user that was authenticated</li>
 *    <li>Ixravio-User - The username of the user that was authenticated qualified with the tenant. Example, user@tenant</li>
 *    <li>IXRAVIO-ANDROID-ID - The device ID that identifies this android device</li>
 *    <li>IXRAVIO-DEVICE-ID - The serial number of the device certificate, only added when a certificate exists</li>
 * </ul>
 *
 */
public class IonJsonRequest<T> extends CernJsonRequest<T> {

    /**
     * Deprecated form that takes a separate error listener and a fixed description. Timeout, retry
     * count and backoff come from the build settings.
     */
    @Deprecated
    public IonJsonRequest(int method, String url, final Response.Listener<CernResponse<T>> responseListener,
                           final Response.ErrorListener errorListener, byte[] requestBody, Class<T> type, Gson gson, Context context) {
        super(method,
                url,
                responseListener,
                errorListener,
                requestBody,
                type,
                gson,
                context,
                IonApplication.getInstance().getBuildSettings().getIntegerValue("requestTimeout"),
                IonApplication.getInstance().getBuildSettings().getIntegerValue("numberOfRetries"),
                IonApplication.getInstance().getBuildSettings().getFloatValue("backoffMultiplier")
        );
        setDescription("Deprecated IonJsonRequest service call");
        // Security headers are added after the superclass is built, so they go into its header map
        // and replace any same-named entries. They reflect the session state at construction time,
        // not at send time.
        IonSecurityRequestHelper.addSecurityHeaders(this);
    }

    /**
     * Same as the deprecated constructor above, but without a custom Gson.
     */
    @Deprecated
    public IonJsonRequest(int method, String url, final Response.Listener<CernResponse<T>> responseListener,
                           final Response.ErrorListener errorListener, byte[] requestBody, Class<T> type, Context context) {
        super(method,
                url,
                responseListener,
                errorListener,
                requestBody,
                type,
                context,
                IonApplication.getInstance().getBuildSettings().getIntegerValue("requestTimeout"),
                IonApplication.getInstance().getBuildSettings().getIntegerValue("numberOfRetries"),
                IonApplication.getInstance().getBuildSettings().getFloatValue("backoffMultiplier")
        );
        setDescription("Deprecated IonJsonRequest service call");
        IonSecurityRequestHelper.addSecurityHeaders(this);
    }

    /**
     * Returns a Json Request object
     *
     * @param description the description of this request.
     * @param method HTTP code GET, POST, PUT, DELETE
     * @param url URL to access
     * @param responseListener the listener to the response of this request.
     * @param requestBody the request body for a PUT or POST. Can be null if the request does not have a body.
     * @param type The class that the response is deserialized into.
     * @param context the Context of the current application
     */
    public IonJsonRequest(final String description, int method, String url, final CernResponseListener<CernResponse<T>> responseListener,
                          byte[] requestBody, Class<T> type, Context context) {

        // Defaults come from the build setting keys "requestTimeout", "numberOfRetries" and
        // "backoffMultiplier". IonApplication.getInstance() must already return the application
        // when this runs.
        this(description, method, url, responseListener, requestBody, type, context,
                IonApplication.getInstance().getBuildSettings().getIntegerValue("requestTimeout"),
                IonApplication.getInstance().getBuildSettings().getIntegerValue("numberOfRetries"),
                IonApplication.getInstance().getBuildSettings().getFloatValue("backoffMultiplier"));
    }

    /**
     * Returns a Json Request object
     *
     * @param description the description of this request.
     * @param method HTTP code GET, POST, PUT, DELETE
     * @param url URL to access
     * @param responseListener the listener to the response of this request.
     * @param requestBody the request body for a PUT or POST. Can be null if the request does not have a body.
     * @param type The class that the response is deserialized into.
     * @param context the Context of the current application
     * @param timeoutMs The timeout in milliseconds for a request
     * @param numRetries The number of time to retry a request before giving up.
     * @param backoffMultiplier The back-off multiplier.
     */
    public IonJsonRequest(final String description, int method, String url, final CernResponseListener<CernResponse<T>> responseListener,
                          byte[] requestBody, Class<T> type, Context context, Integer timeoutMs, Integer numRetries, Float backoffMultiplier) {
        // Headers are added only after the superclass has been built, so later changes to the
        // session do not update this request.
        super(method, url, responseListener, requestBody, type, context, timeoutMs, numRetries, backoffMultiplier);
        setDescription(description);
        IonSecurityRequestHelper.addSecurityHeaders(this);
    }

    /**
     * Returns a Json Request object
     *
     * @param description the description of this request.
     * @param method HTTP code GET, POST, PUT, DELETE
     * @param url URL to access
     * @param responseListener the listener to the response of this request.
     * @param requestBody the request body for a PUT or POST. Can be null if the request does not have a body.
     * @param type The class that the response is deserialized into.
     * @param gson a custom Gson that will deserialize the JSON object.
     * @param context the Context of the current application
     */
    public IonJsonRequest(final String description, int method, String url, final CernResponseListener<CernResponse<T>> responseListener,
                          byte[] requestBody, Class<T> type, Gson gson, Context context) {
        // Same build setting defaults as the constructor without Gson, passed to the constructor
        // that takes a custom Gson.
        this(description, method, url, responseListener, requestBody, type, gson, context,
                IonApplication.getInstance().getBuildSettings().getIntegerValue("requestTimeout"),
                IonApplication.getInstance().getBuildSettings().getIntegerValue("numberOfRetries"),
                IonApplication.getInstance().getBuildSettings().getFloatValue("backoffMultiplier"));
    }

    /**
     * Returns a Json Request object
     *
     * @param description the description of this request.
     * @param method HTTP code GET, POST, PUT, DELETE
     * @param url URL to access
     * @param responseListener the listener to the response of this request.
     * @param requestBody the request body for a PUT or POST. Can be null if the request does not have a body.
     * @param type The class that the response is deserialized into.
     * @param gson a custom Gson that will deserialize the JSON object.
     * @param context the Context of the current application
     * @param timeoutMs The timeout in milliseconds for a request
     * @param numRetries The number of time to retry a request before giving up.
     * @param backoffMultiplier The back-off multiplier.
     */
    public IonJsonRequest(final String description, int method, String url, final CernResponseListener<CernResponse<T>> responseListener,
                          byte[] requestBody, Class<T> type, Gson gson, Context context, Integer timeoutMs, Integer numRetries, Float backoffMultiplier) {
        // The custom Gson goes to the superclass, which uses it to deserialize the response into
        // the given type.
        super(method, url, responseListener, requestBody, type, gson, context, timeoutMs, numRetries, backoffMultiplier);
        setDescription(description);
        IonSecurityRequestHelper.addSecurityHeaders(this);
    }

    /**
     * The common handler gets the error first. The caller's listener sees it only when the handler
     * returns false, so a handled status never reaches the caller.
     */
    @Override
    public void deliverError(VolleyError error) {
        if (!IonCommonResponseHandler.handleStatus(this, error)) {
            super.deliverError(error);
        }
    }
}
