package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Class for JSON requests where a POJO is the parsed response.
 */
@Instrumented
public class CernJsonRequest<T> extends CernRequest<T> {
    /**
     * Raw class that Gson deserializes into; it is set once, in the constructors that call super.
     */
    public final Class<T> responseTypeClass;

    /**
     * When null, parseResponseBody creates a new default Gson for each response.
     */
    public Gson customGsonInstance;

    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body,
            Class<T> responseTypeClass, Context context) {
        this(method, url, listener, errorListener, body, responseTypeClass, context, null, null, null);
    }

    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body,
            Class<T> responseTypeClass, Context context, Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        super(method, url, listener, errorListener, body, context, timeoutMs, retryCount, backOffMultiplier);
        // getHeaders returns the same map that commonHeaders built, so this put overwrites its
        // Accept entry instead of adding a second one.
        getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);
        this.responseTypeClass = responseTypeClass;
    }

    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body,
            Class<T> responseTypeClass, Gson gson, Context context) {
        this(method, url, listener, errorListener, body, responseTypeClass, gson, context, null, null, null);
    }

    public CernJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] body,
            Class<T> responseTypeClass, Gson customGsonInstance, Context context, Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        // Runs the header and type setup of the constructor above first; the Gson is assigned
        // afterwards because the this(...) call must come first.
        this(method, url, listener, errorListener, body, responseTypeClass, context, timeoutMs, retryCount, backOffMultiplier);
        this.customGsonInstance = customGsonInstance;
    }

    public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> listener, Class<T> responseTypeClass, Context context) {
        this(url, listener, responseTypeClass, context, null, null, null);
    }

    public CernJsonRequest(String url, CernResponseListener<CernResponse<T>> listener, Class<T> responseTypeClass, Context context,
            Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        // Fixes the method to GET and the body to null, which resolves to the constructor taking a
        // CernResponseListener and a byte array.
        this(Method.GET, url, listener, null, responseTypeClass, context, timeoutMs, retryCount, backOffMultiplier);
    }

    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body, Class<T> responseTypeClass,
            Context context) {
        this(method, url, listener, body, responseTypeClass, context, null, null, null);
    }

    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body, Class<T> responseTypeClass,
            Context context, Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        super(method, url, listener, body, context, timeoutMs, retryCount, backOffMultiplier);
        getHeaders().put(HTTP_ACCEPT_HEADER, HTTP_CONTENT_TYPE_JSON);
        this.responseTypeClass = responseTypeClass;
    }

    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body, Class<T> responseTypeClass,
            Gson customGsonInstance, Context context) {
        this(method, url, listener, body, responseTypeClass, customGsonInstance, context, null, null, null);
    }

    public CernJsonRequest(int method, String url, CernResponseListener<CernResponse<T>> listener, byte[] body, Class<T> responseTypeClass,
            Gson customGsonInstance, Context context, Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        this(method, url, listener, body, responseTypeClass, context, timeoutMs, retryCount, backOffMultiplier);
        this.customGsonInstance = customGsonInstance;
    }

    @Override
    public T parseResponseBody(NetworkResponse response) throws VolleyError {
        try {
            // Chosen at parse time, so a Gson set with setCustomGsonInstance before the response
            // arrives is the one used.
            Gson parser = this.customGsonInstance != null ? customGsonInstance : new Gson();
            // The charset comes from the Content-Type header: 'application/json; charset=utf-8'
            // gives utf-8, and with no charset parameter Volley's default is used.
            String charset = HttpHeaderParser.parseCharset(response.headers);
            InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(response.data), charset);
            return GsonInstrumentation.fromJson(parser, reader, this.responseTypeClass);
        } catch (UnsupportedEncodingException e) {
            throw new ParseError(e);
        } catch (JsonSyntaxException e) {
            throw new ParseError(e);
        }
    }

    public void setCustomGsonInstance(Gson customGsonInstance) {
        this.customGsonInstance = customGsonInstance;
    }
}
