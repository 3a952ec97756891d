/*
 * Decodes HTTP response bodies into Bitmaps for the CernRequest pipeline:
 * CernRequest.parseNetworkResponse calls parseResponseBody and stores the result in
 * CernResponse.data. The constructors forward listeners, body, context and retry settings to
 * CernRequest and may also store decode options. Null timeout, retry and backoff values fall back
 * to CernRequest's defaults of 10000 ms, 3 retries and 0.0. Every decode from every instance takes
 * one static lock, so this class never decodes two bitmaps at the same time.
 */
package com.ixravio.ion.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

/**
 * Class for handling Bitmap requests. Decoding is serialized through a shared lock.
 */
@Instrumented
public class CernBitmapRequest extends CernRequest<Bitmap> {
    /**
     * Static, so all instances share it, and it is held for the whole decode so concurrent network
     * threads decode one image at a time.
     */
    public static final Object synchDecodeLock = new Object();
    public static final String TAG = CernBitmapRequest.class.getSimpleName();

    /**
     * Passed unchanged to the decoder; null means the decode uses default options.
     */
    public BitmapFactory.Options bitmapOptions = null;

    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener, byte[] body,
            Context context) {
        // Resolves to the nine-argument constructor below, so bitmapOptions stays null.
        this(method, url, listener, errorListener, body, context, null, null, null);
    }

    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener, byte[] body,
            Context context, BitmapFactory.Options bitmapOptions) {

        this(method, url, listener, errorListener, body, context, bitmapOptions, null, null, null);
    }

    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener, byte[] body,
            Context context, Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        super(method, url, listener, errorListener, body, context, timeoutMs, retryCount, backOffMultiplier);
    }

    public CernBitmapRequest(int method, String url, Response.Listener<CernResponse<Bitmap>> listener, Response.ErrorListener errorListener, byte[] body,
            Context context, BitmapFactory.Options bitmapOptions, Integer timeoutMs,
            Integer retryCount, Float backOffMultiplier) {
        super(method, url, listener, errorListener, body, context, timeoutMs, retryCount, backOffMultiplier);
        this.bitmapOptions = bitmapOptions;
    }

    /**
     * These constructors take one CernResponseListener, which CernRequest wraps: a non-empty body
     * goes to onResponse, an empty one goes to onNoContent, and onRequestFinished follows either.
     */
    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> cernResponseListener, byte[] body,
            Context context) {
        this(method, url, cernResponseListener, body, context, null, null, null);
    }

    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> cernResponseListener, byte[] body,
            Context context, Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        super(method, url, cernResponseListener, body, context, timeoutMs, retryCount, backOffMultiplier);
    }

    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> cernResponseListener, byte[] body,
            Context context, BitmapFactory.Options bitmapOptions) {
        this(method, url, cernResponseListener, body, context, bitmapOptions, null, null, null);
    }

    public CernBitmapRequest(int method, String url, CernResponseListener<CernResponse<Bitmap>> cernResponseListener, byte[] body,
            Context context, BitmapFactory.Options bitmapOptions, Integer timeoutMs,
            Integer retryCount, Float backOffMultiplier) {
        super(method, url, cernResponseListener, body, context, timeoutMs, retryCount, backOffMultiplier);
        this.bitmapOptions = bitmapOptions;
    }

    public BitmapFactory.Options getOptions() {
        return bitmapOptions;
    }

    @Override
    public Bitmap parseResponseBody(NetworkResponse response) throws VolleyError {
        // An empty or missing body yields null data without taking the lock, so a 0-byte response
        // reaches the listener with data set to null.
        if (response.data == null || response.data.length <= 0) {
            return null;
        }
        Bitmap bitmapResult = null;

        synchronized (synchDecodeLock) {
            try {
                bitmapResult = BitmapFactoryInstrumentation.decodeByteArray(response.data, 0, response.data.length, bitmapOptions);
            } catch (OutOfMemoryError e) {
                throw new ParseError(e);
            }
        }
        return bitmapResult;
    }
}
