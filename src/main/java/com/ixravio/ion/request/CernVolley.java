/*
 * Builds Volley request queues that send traffic through the OkHttp-based stack, and keeps one
 * process-wide CookieManager that is also installed as the JVM default CookieHandler. OkHttpStack
 * reads that default handler on every request, so newRequestQueue sets up cookies before it builds
 * and starts the queue. clearSessionCookie works on the same shared store, and logVolleyError
 * formats any error response into a single warning.
 */
package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.ResponseDelivery;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ixravio.ion.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * A class to simplify networking requests for Android. This class encapsulates some common boiler plate code that
 * is needed to create a generic RequestQueue.
 */
public final class CernVolley {

    /* If using cookie management all the cookies are stored here */
    public static CookieManager cookieManager;

    /**
     * Passed only when a custom ResponseDelivery is supplied; with no delivery, the two-argument
     * RequestQueue constructor picks its own thread count.
     */
    public static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    public static final String TAG = CernVolley.class.getSimpleName();

    /**
     * Creates the manager in the same way initCookies does, so calling this first still installs
     * the default handler. Any cookie whose name starts with the session prefix is removed,
     * whatever its domain.
     */
    public static synchronized void clearSessionCookie(Context context) {
        if (cookieManager == null) {
            cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }
        CookieStore cookieStore = cookieManager.getCookieStore();
        for (URI uri : cookieStore.getURIs()) {
            for (HttpCookie cookie : cookieStore.get(uri)) {
                if (cookie.getName().startsWith(CookieUtil.SESSION_COOKIE_NAME_PREFIX)) {
                    cookieStore.remove(uri, cookie);
                }
            }
        }
        // A second pass over getCookies() catches matching cookies the per-URI pass did not reach;
        // these are removed with a null URI.
        for (HttpCookie cookie : cookieStore.getCookies()) {
            if (cookie.getName().startsWith(CookieUtil.SESSION_COOKIE_NAME_PREFIX)) {
                cookieStore.remove(null, cookie);
            }
        }
    }

    /**
     * Passing null keeps any manager that already exists, so repeated calls from newRequestQueue
     * don't replace the store.
     */
    public static synchronized  void initCookies(Context context) {
        initCookies(context, null);
    }

    /**
     * A supplied manager always replaces the current one and becomes the default handler. With no
     * supplied manager, one backed by PersistentCookieStore is created only on the first call.
     */
    public static synchronized void initCookies(Context context, CookieManager manager) {
        if (manager != null) {
            cookieManager = manager;
            CookieHandler.setDefault(cookieManager);
        } else if (cookieManager == null) {
            cookieManager = new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }
    }

    /**
     * Log all of the details about a VolleyError.
     * @param logString a String with a message to log with the VolleyError
     * @param volleyError a VolleyError
     */
    public static void logVolleyError(String logString, VolleyError volleyError) {

        // Three cases: no error at all, an error with no response (logged with its stack trace),
        // or a response whose status, reason header and body are logged.
        if (volleyError == null) {

            Logger.w(TAG, logString + ". null VolleyError");

        } else if (volleyError.networkResponse == null) {

            Logger.w(TAG, logString, volleyError);

        } else {

            String statusLine = "";

            if (volleyError.networkResponse.headers != null) {
                statusLine = volleyError.networkResponse.headers.get("StatusLineReason");
            }

            String body = "";

            if (volleyError.networkResponse.data != null) {

                // Without headers there is no Content-Type to read, so the platform default
                // charset decodes the body. Otherwise the charset named in the headers is used.
                if (volleyError.networkResponse.headers == null) {

                    body = new String(volleyError.networkResponse.data, Charset.defaultCharset());

                } else {

                    try {

                        body = new String(volleyError.networkResponse.data,
                                HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                    } catch (UnsupportedEncodingException ex) {

                        // An unsupported charset name in Content-Type falls back to the platform
                        // default instead of failing the log call.
                        body = new String(volleyError.networkResponse.data, Charset.defaultCharset());
                    }
                }
            }

            // For example, a 404 produces "msg statusCode: 404", then the reason header and the
            // decoded body, each on its own line.
            Logger.w(TAG, String.format("%s statusCode: %s%n statusLine: %s%n body: %s%n", logString,
                    volleyError.networkResponse.statusCode, statusLine, body), volleyError);
        }
    }

    public static RequestQueue newRequestQueue(Context context, SSLSocketFactory sslSocketFactory,
                                               ResponseDelivery responseDelivery) {

        // The DelaySimulatingStack starts with a delay of zero, so it acts as a plain OkHttpStack
        // until setNetworkDelay is called on it.
        return newRequestQueue(context, responseDelivery, new DelaySimulatingStack(sslSocketFactory));
    }

    public static RequestQueue newRequestQueue(Context context, ResponseDelivery responseDelivery,
                                               BaseHttpStack baseHttpStack) {
        // set up the cookie manager
        initCookies(context);

        BasicNetwork networkVar = new BasicNetwork(baseHttpStack);

        RequestQueue mQueue;
        // A null delivery means Volley's default delivery is used.
        if (responseDelivery == null) {
            mQueue = new RequestQueue(new MemoryCache(), networkVar);
        } else {
            mQueue = new RequestQueue(new MemoryCache(), networkVar, DEFAULT_NETWORK_THREAD_POOL_SIZE,
                    responseDelivery);
        }

        // Starting spawns the cache and network dispatcher threads, so the returned queue begins
        // processing added requests at once.
        mQueue.start();

        return mQueue;
    }
}
