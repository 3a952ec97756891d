package com.ixravio.ion.request;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Class that handles String requests.
 */
public class CernStringRequest extends CernRequest<String> {

    public CernStringRequest(int method, String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorListener, byte[] body, Context context) {
        this(method, url, listener, errorListener, body, context, null, null, null);
    }

    public CernStringRequest(int method, String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorListener, byte[] body,
            Context context, Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        super(method, url, listener, errorListener, body, context, timeoutMs, retryCount, backOffMultiplier);
    }

    @Override
    public String parseResponseBody(NetworkResponse response) {
        try {
            // For example, 'text/plain; charset=utf-8' yields utf-8; with no charset parameter,
            // Volley's default charset is returned.
            String charset = HttpHeaderParser.parseCharset(response.headers);
            return new String(response.data, charset);
        } catch (UnsupportedEncodingException e) {
            // A charset name the platform cannot load falls back to the platform default instead
            // of failing the request.
            return new String(response.data, Charset.defaultCharset());
        }
    }

    /**
     * Passes the single CernResponseListener to CernRequest, whose wrappers send empty bodies to
     * onNoContent and then call onRequestFinished.
     */
    public CernStringRequest(int method, String url, CernResponseListener<CernResponse<String>> cernResponseListener, byte[] body, Context context) {
        this(method, url, cernResponseListener, body, context, null, null, null);
    }

    public CernStringRequest(int method, String url, CernResponseListener<CernResponse<String>> cernResponseListener, byte[] body, Context context,
            Integer timeoutMs, Integer retryCount, Float backOffMultiplier) {
        super(method, url, cernResponseListener, body, context, timeoutMs, retryCount, backOffMultiplier);
    }

    public CernStringRequest(String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorListener, Context context) {
        this(url, listener, errorListener, context, null, null, null);
    }

    public CernStringRequest(String url, Response.Listener<CernResponse<String>> listener, Response.ErrorListener errorListener, Context context, Integer timeoutMs,
            Integer retryCount, Float backOffMultiplier) {
        // Chains to the nine-argument constructor with GET and a null body; GET stays cacheable,
        // because CernRequest turns caching off only for other methods.
        this(Method.GET, url, listener, errorListener, null, context, timeoutMs, retryCount, backOffMultiplier);
    }

    public CernStringRequest(String url, CernResponseListener<CernResponse<String>> cernResponseListener, Context context) {
        this(url, cernResponseListener, context, null, null, null);
    }

    public CernStringRequest(String url, CernResponseListener<CernResponse<String>> cernResponseListener, Context context, Integer timeoutMs,
            Integer retryCount, Float backOffMultiplier) {
        // Resolves to the eight-argument CernResponseListener constructor with GET and a null
        // body.
        this(Method.GET, url, cernResponseListener, null, context, timeoutMs, retryCount, backOffMultiplier);
    }
}
