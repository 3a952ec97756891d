package com.ixravio.ion.request.security;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernStringRequest;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonCommonResponseHandler;

/**
 * A extension of the CernStringRequest Android volley implementation. This component of Ion will add a number of headers to the request.
 * The headers are as follows:
 *
 * <ul>
 *    <li>Ixravio-Tenant-Key - The tenant key used to identify the tenant</li>
 *    <li>Ixravio-User-Name - The username of the user that was authenticated</li>
 *    <li>IXRAVIO-DEVICE-ID - The serial number of the device certificate, only added when a certificate exists</li>
 *    <li>Ixravio-User - The username of the user that was authenticated qualified with the tenant. Example, user@tenant</li>
 *    <li>IXRAVIO-ANDROID-ID - The device ID that identifies this android device</li>
 * </ul>
 *
 */
public class IonStringRequest extends CernStringRequest {

    /**
     * Deprecated form that takes a separate error listener and a fixed description. Timeout, retry
     * count and backoff come from the build settings.
     */
    @Deprecated
    public IonStringRequest(int method, String url, final Response.Listener<CernResponse<String>> responseListener,
                            final Response.ErrorListener errorListener, byte[] requestBody, Context context) {
        super(method, url, responseListener, errorListener, requestBody, context,
                IonApplication.getInstance().getBuildSettings().getIntegerValue( "requestTimeout" ),
                IonApplication.getInstance().getBuildSettings().getIntegerValue( "numberOfRetries" ),
                IonApplication.getInstance().getBuildSettings().getFloatValue( "backoffMultiplier" ));
        setDescription("Deprecated IonStringRequest service call");
        // Headers are added after the superclass is built and replace same-named entries. Their
        // values are fixed at construction time.
        IonSecurityRequestHelper.addSecurityHeaders(this);
    }

    /**
     * Returns a String Request object using the timeout, retry and backoff settings from the build settings.
     *
     * @param description the description of this request.
     * @param method HTTP code GET, POST, PUT, DELETE
     * @param url URL to access
     * @param responseListener the listener to the response of this request.
     * @param requestBody the request body for a PUT or POST. Can be null if the request does not have a body.
     * @param context the Context of the current application
     */
    public IonStringRequest(final String description, int method, String url, final CernResponseListener<CernResponse<String>> responseListener,
                            byte[] requestBody, Context context) {
        // Defaults come from the build setting keys "requestTimeout", "numberOfRetries" and
        // "backoffMultiplier". The application instance must already exist.
        this(description, method, url, responseListener, requestBody, context,
                IonApplication.getInstance().getBuildSettings().getIntegerValue( "requestTimeout" ),
                IonApplication.getInstance().getBuildSettings().getIntegerValue( "numberOfRetries" ),
                IonApplication.getInstance().getBuildSettings().getFloatValue( "backoffMultiplier" ));
    }

    /**
     * Returns a String Request object
     *
     * @param description the description of this request.
     * @param method HTTP code GET, POST, PUT, DELETE
     * @param url URL to access
     * @param responseListener the listener to the response of this request.
     * @param requestBody the request body for a PUT or POST. Can be null if the request does not have a body.
     * @param context the Context of the current application
     * @param timeoutMs The timeout in milliseconds for a request
     * @param numRetries The number of time to retry a request before giving up.
     * @param backoffMultiplier The back-off multiplier.
     */
    public IonStringRequest(final String description, int method, String url, final CernResponseListener<CernResponse<String>> responseListener,
                            byte[] requestBody, Context context, Integer timeoutMs, Integer numRetries, Float backoffMultiplier) {
        super(method, url, responseListener, requestBody, context, timeoutMs, numRetries, backoffMultiplier);
        setDescription(description);
        // Security headers are added after the superclass has been built, so they reflect the
        // session state at construction time.
        IonSecurityRequestHelper.addSecurityHeaders(this);
    }

    /**
     * The common handler gets the error first. The caller's listener sees it only when the handler
     * returns false.
     */
    @Override
    public void deliverError(VolleyError error) {
        if (!IonCommonResponseHandler.handleStatus(this, error)) {
            super.deliverError(error);
        }
    }
}
