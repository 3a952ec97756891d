package com.ixravio.ion.request;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.app.AppUtils;
import com.ixravio.ion.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Base request class that attaches a common set of headers and a retry policy to each request.
 */
public abstract class CernRequest<T> extends Request<CernResponse<T>> {
    public static final String HTTP_CONTENT_TYPE_JSON = "application/json";
    public static final String HTTP_CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type";
    public static final String HTTP_ACCEPT_HEADER = "Accept";
    public static final String HTTP_ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    public static final String HTTP_ACCEPT_ALL_HEADER_VALUE = "*/*";
    public static final int HTTP_REQUEST_TIMEOUT_MS = 10000;
    public static final String DEFAULT_ENCODING = "utf-8";

    public static final String IXRAVIO_CORRELATION_ID = "Ixravio-Correlation-ID";
    public static final String IXRAVIO_DEVICE_OS = "Ixravio-Device-OS";
    public static final String IXRAVIO_DEVICE_MODEL = "Ixravio-Device-Model";
    public static final String IXRAVIO_APP_VERSION = "Ixravio-App-Version";
    public static final String IXRAVIO_APP_BUILD = "Ixravio-App-Build";
    public static final String IXRAVIO_APP_NAME = "Ixravio-App-Name";
    public static final String IXRAVIO_APP_ID = "Ixravio-App-ID";
    public static final String USER_AGENT = "User-Agent";
    public static final String IXRAVIO_TIME_ZONE_HEADER = "Ixravio-Time-Zone";

    public static final String TAG = CernRequest.class.getSimpleName();
    /**
     * The context is held weakly so a queued request does not keep it alive. getContext() returns
     * null once it has been collected.
     */
    public final WeakReference<Context> context;
    /**
     * The header map is built once per request by commonHeaders. Subclass constructors, addHeader
     * and regenerateCorrelationId then change it in place.
     */
    public final HashMap<String, String> headers;
    public final byte[] body;
    /**
     * Index 0 is the title and index 1 is the message. Both start empty. The getter hands out a
     * copy.
     */
    public final String[] serverErrorMessage = new String[] { "", "" };
    public Priority priority;
    public Response.Listener<CernResponse<T>> responseListener;
    public Response.ErrorListener errorListener;
    public CernResponseListener<CernResponse<T>> cernResponseListener = null;
    public String serviceDescription;
    public CancelHandler cancelHandler;
    public boolean background;
    /**
     * This stays null until Volley adds the "network-queue-take" marker. The value is on the
     * elapsedRealtime clock, not wall time.
     */
    public Long networkStartTimeMillis;

    /**
     * Used by classes that extend the cern request base class. Expects all appropriate headers to
     * be included by user.
     *
     * @param method The HTTP Method for the type of network request, i.e Method.GET or
     *        Method.POST
     * @param url The URL of the resource.
     * @param listener Optional listener for valid responses.
     * @param errorListener Optional listener for errors.
     * @param body Byte array of the request body, may be null.
     * @param context Context of this request. Weakly referenced.
     */
    public CernRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body, Context context,
            Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        // super keeps its own copy of the error listener, but deliverError and getErrorListener
        // use the field below. Reassigning the field therefore redirects errors.
        super(method, url, errorListener);
        priority = Priority.NORMAL;
        this.errorListener = errorListener;
        this.responseListener = listener;
        this.body = body;
        this.context = new WeakReference<Context>(context);
        // Headers exist only after this line, so subclasses may add to getHeaders() only after
        // calling super.
        headers = commonHeaders(context);

        // The defaults are 10000 ms, 3 retries and a multiplier of 0. With 0 the timeout stays at
        // 10 s on every retry, so at worst there are 4 attempts, about 40 s, before the error is
        // delivered.
        setRetryPolicy(new CernDefaultRetryPolicy(timeoutMs != null ? timeoutMs : HTTP_REQUEST_TIMEOUT_MS, retryCount != null ?
                retryCount : 3, backOffMultiplier != null ? backOffMultiplier :
                0.0F));

        // Non-GET requests are never written to Volley's cache.
        if (method != Method.GET) {
            // Only GET responses may be cached
            setShouldCache(false);
        }
    }

    /**
     * Retry policy that will retry on timeouts, but NOT on any response from the server.
     */
    public static class CernDefaultRetryPolicy extends DefaultRetryPolicy {

        /**
         * Constructs a new retry policy using the default timeouts.
         */
        public CernDefaultRetryPolicy() {
            super();
        }

        /**
         * Constructs a new retry policy.
         *
         * @param initialTimeoutMs The initial timeout for the policy.
         * @param maxNumRetries The maximum number of retries.
         * @param backoffMultiplier Backoff multiplier for the policy.
         */
        public CernDefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
            super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
        }

        /**
         * Prepares for the next retry by applying a backoff to the timeout.
         * 
         * @param error The error code of the last attempt.
         */
        @Override
        public void retry(VolleyError error) throws VolleyError {
            /*
             * check if the error contains a network response that isn't null and if the status code
             * is a valid http status code, then rethrow the error as the retry policy is to NOT
             * retry on valid responses from the server, even non 200 responses is deemed a valid
             * response (like 4xx and 5xx).
             */
            if (error != null && error.networkResponse != null && error.networkResponse.statusCode > 0) {
                throw error;
            }
            super.retry(error);
        }
    }

    /**
     * Returns a set of common headers, in addition to allowing user to set their own headers.
     *
     * @param context Context of the application.
     * @return Fully cultivated set of Http Headers.
     */
    public static HashMap<String, String> commonHeaders(Context context) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put(HTTP_ACCEPT_HEADER, HTTP_ACCEPT_ALL_HEADER_VALUE);
        headers.put(HTTP_ACCEPT_LANGUAGE_HEADER, getAcceptLanguage());
        headers.put(IXRAVIO_DEVICE_OS, String.format(Locale.getDefault(), "Android %d", Build.VERSION.SDK_INT));
        headers.put(IXRAVIO_DEVICE_MODEL, Build.MODEL);
        // Each request gets a fresh random ID. Volley retries resend the same map, so they keep
        // this ID.
        headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
        headers.put(IXRAVIO_TIME_ZONE_HEADER, Calendar.getInstance().getTimeZone().getID());

        // With a null context the app version, build, User-Agent, app ID and app name headers are
        // left out.
        if (context != null) {
            headers.put(IXRAVIO_APP_VERSION, AppUtils.getAppVersionString(context));
            headers.put(IXRAVIO_APP_BUILD, AppUtils.getBuildDate(context));
            headers.put(USER_AGENT, getUserAgent(context));
            headers.put(IXRAVIO_APP_ID, context.getPackageName());

            /*
             * If the appKey is available from AppUtils, use that. Otherwise just use
             * the short app name, as we have no better data available
             */
            headers.put(IXRAVIO_APP_NAME, AppUtils.getAppkey() != null ? AppUtils.getAppkey() : AppUtils.getAppName(context));
        }

        return headers;
    }

    /**
     * Returns the Accept-Language Header from the locale.
     * 
     * @return the accept header value.
     */
    public static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // For example, a default locale of en_US gives "en-US, en;q=0.8, *;q=0.7".
        return language + "-" + country + ", " + language + ";q=0.8, *;q=0.7";
    }

    /**
     * Returns the user agent value.
     * 
     * @param context App context that we'll use to pull app version information
     * @return the computed user agent value.
     */
    public static String getUserAgent(Context context) {
        String packageName = context.getPackageName();
        int versionCode = AppUtils.getVersionCode(context);
        // For example, a version code of 42 gives "<package name>/42".
        return packageName + "/" + versionCode;
    }

    /**
     * Adds a custom header to this request
     * 
     * @param key name of the header
     * @param value value of the header
     */
    public void addHeader(String key, String value) {
        // Null names and values are rejected. A header with an existing name, including a common
        // one, is replaced.
        if (key == null) {
            throw new IllegalArgumentException("headerName was null");
        }
        if (value == null) {
            throw new IllegalArgumentException("headerValue was null");
        }
        headers.put(key, value);
    }

    @Override
    public void addMarker(String tag) {
        super.addMarker(tag);
        // These strings must match Volley's own marker names exactly. Otherwise the start time is
        // never recorded.
        if ("network-queue-take".equals(tag)) {
            networkStartTimeMillis = SystemClock.elapsedRealtime();
            Logger.d(TAG, "Network start time " + networkStartTimeMillis);
        } else if ("network-http-complete".equals(tag)) {
            Logger.d(TAG, "Network end time " + SystemClock.elapsedRealtime());
        }
    }

    @Override
    public void cancel() {
        // A cancel handler can refuse the cancellation by returning false; the request then keeps
        // running. Without a handler, cancel always goes through.
        if (cancelHandler == null || cancelHandler.cancel(this)) {
            super.cancel();
        }
    }

    /**
     * Delivers errors to the user's supplied error listener.
     * 
     * @param error The error that occured
     */
    @Override
    public void deliverError(VolleyError error) {
        // With no error listener the error is dropped.
        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    /**
     * Delivers successful HTTP responses to the user's supplied success listener
     * 
     * @param response The response from the server
     */
    @Override
    public void deliverResponse(CernResponse<T> response) {
        if (responseListener != null) {
            responseListener.onResponse(response);
        }
    }

    @Override
    public byte[] getBody() {
        return body;
    }

    public CernResponseListener<CernResponse<T>> getCernResponseListener() {
        return cernResponseListener;
    }

    public Context getContext() {
        return this.context.get();
    }

    /**
     * Get an optional text label describing the service call that issued this request.
     * 
     * @return added by caller when created
     */
    public String getDescription() {
        return serviceDescription;
    }

    @Override
    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }

    /**
     * Returns the headers that will be attached to this request.
     * 
     * @return map of headers for this request.
     */
    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Get the time (since boot) when the request was taken from the network queue.
     * 
     * @return the time when the network became "busy" for this request
     */
    public Long getNetworkStartTimeMillis() {
        return networkStartTimeMillis;
    }

    /**
     * Gets the priority of the request
     */
    @Override
    public Priority getPriority() {
        return priority;
    }

    public Response.Listener<CernResponse<T>> getResponseListener() {
        return responseListener;
    }

    public String[] getServerErrorMessage() {
        // A copy is returned so callers cannot write into this request's array.
        return serverErrorMessage.clone();
    }

    /**
     * Whether this request was flagged as a background request.
     * 
     * @return true if flagged as background
     */
    public boolean isBackground() {
        return background;
    }

    /**
     * Wraps the raw network response in a CernResponse and parses its body.
     * 
     * @param response Response from the network
     * @return The parsed response, or an error response if the body could not be parsed
     */
    @Override
    public Response<CernResponse<T>> parseNetworkResponse(NetworkResponse response) {

        CernResponse<T> cernResponse = new CernResponse<T>();
        cernResponse.request = this;
        cernResponse.response = response;

        if (response != null) {
            cernResponse.statusCode = response.statusCode;
            cernResponse.headers = response.headers;

            // Cacheable GET responses ignore the server's Cache-Control header
            if (cernResponse.headers != null && shouldCache() && getMethod() == Method.GET) {
                // Cache-Control is removed before parseCacheHeaders runs below, so the cache entry
                // ignores the server's Cache-Control directives. cernResponse.headers is the same
                // map, so it loses the header too.
                response.headers.remove("Cache-Control");
            }
        }

        try {
            // A VolleyError from the subclass parser becomes an error result instead of a success.
            cernResponse.data = parseResponseBody(response);
        } catch (VolleyError e) {
            return Response.<CernResponse<T>> error(e);
        }
        // A null response gives a null cache entry, so nothing is cached.
        return Response.<CernResponse<T>> success(cernResponse, response == null ? null : HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Regenerates the Correlation ID and places it into the HTTP headers.
     */
    public void regenerateCorrelationId() {
        // Called on restart so the new attempt can be told apart from the old one on the server
        // side.
        headers.put(IXRAVIO_CORRELATION_ID, UUID.randomUUID().toString());
    }

    /**
     * Interface the derived request classes must implement to parse their raw Http responses.
     * 
     * @param response The raw response from the server.
     * @return a parsed response in the data field of the CernResponse.
     * @throws VolleyError if the response body cannot be parsed
     */
    public abstract T parseResponseBody(NetworkResponse response) throws VolleyError;

    public void setBackground(boolean background) {
        this.background = background;
    }

    public void setCancelHandler(CancelHandler cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    public void setDescription(String description) {
        this.serviceDescription = description;
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    public void setResponseListener(Response.Listener<CernResponse<T>> responseListener) {
        this.responseListener = responseListener;
    }

    public void setServerErrorMessage(String title, String message) {
        this.serverErrorMessage[0] = title;
        this.serverErrorMessage[1] = message;
    }

    /**
     * Used for requests that are interested in handling the network response.
     * 
     * @param method - The HTTP method for the request.
     * @param url - URL of the endpoint.
     * @param cernResponseListener - The response listener for receiving the data from the network.
     * @param body - The body for POST/PUT request.
     * @param context - The current context of the application.
     */
    public CernRequest(int method, String url, final CernResponseListener<CernResponse<T>> cernResponseListener, byte[] body,
            Context context, Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {

        // This chains with null listeners, then installs wrappers. The wrappers read
        // cernResponseListener when a result is delivered, not when the request is built.
        this(method, url, null, null, body, context, timeoutMs, retryCount, backOffMultiplier);

        // On error, onErrorResponse is followed by onRequestFinished.
        errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {
                CernResponseListener<CernResponse<T>> listener = CernRequest.this.cernResponseListener;
                if (listener != null) {
                    listener.onErrorResponse(error);
                    CernRequest.this.cernResponseListener.onRequestFinished();
                }
            }
        };

        responseListener = new Response.Listener<CernResponse<T>>() {

            @Override
            public void onResponse(CernResponse<T> cernResponse) {
                CernResponseListener<CernResponse<T>> listener = CernRequest.this.cernResponseListener;
                if (listener != null) {
                    // A non-empty body goes to onResponse. A missing or zero-length body goes to
                    // onNoContent. onRequestFinished follows either one, so each delivery ends
                    // with exactly one finish call.
                    if (cernResponse.response != null && cernResponse.response.data != null && cernResponse.response.data.length > 0) {
                        listener.onResponse(cernResponse);
                    } else {
                        CernRequest.this.cernResponseListener.onNoContent(cernResponse);
                    }
                    CernRequest.this.cernResponseListener.onRequestFinished();
                }
            }
        };

        this.cernResponseListener = cernResponseListener;
    }

    public CernRequest(int method, String url, Response.Listener<CernResponse<T>> responseListener, Response.ErrorListener errorListener, byte[] body, Context context) {
        this(method, url, responseListener, errorListener, body, context, null, null, null);
    }

    public CernRequest(int method, String url, final CernResponseListener<CernResponse<T>> cernResponseListener, byte[] body, Context context) {
        this(method, url, cernResponseListener, body, context, null, null, null);
    }

}
