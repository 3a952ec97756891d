/*
 * Adapts Volley requests to OkHttp by building a new OkHttp client for each call. The constructor
 * looks up the platform's default X509 trust manager once, and only when an SSL socket factory is
 * given. executeRequest then applies that factory, a cookie jar wrapping the current default
 * CookieHandler, and the request's timeout. It copies the headers, chooses the method and body
 * through setConnectionParametersForRequest, runs the call synchronously, and converts the status,
 * headers and body stream into Volley's HttpResponse.
 */
package com.ixravio.ion.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.ixravio.ion.log.Logger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.okhttp3.OkHttp3Instrumentation;

import java.io.IOException;
import java.net.CookieHandler;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A {@link BaseHttpStack} based on {@link okhttp3.Request}.
 */
@Instrumented
public class OkHttpStack extends BaseHttpStack {

    public static final String TAG = OkHttpStack.class.getSimpleName();

    public final SSLSocketFactory mSslSocketFactory;

    /**
     * Paired with mSslSocketFactory when the client is configured; it stays null when no factory
     * is given or the lookup fails.
     */
    public X509TrustManager xtm = null;

    public OkHttpStack(SSLSocketFactory sslSocketFactory) {

        mSslSocketFactory = sslSocketFactory;

        if (mSslSocketFactory != null) {

            String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            try {
                TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(defaultAlgorithm);
                // A null KeyStore makes the factory use the system's default trust store.
                tmFactory.init((KeyStore) null);
                // Takes the first X509TrustManager the factory returns and ignores the rest.
                for (TrustManager trustManager : tmFactory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        xtm = (X509TrustManager) trustManager;
                        break;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException ex) {

                // The exception is only logged, so construction still succeeds with xtm left null.
                Logger.d(TAG, "Unable to create Trust Manager when SSL Socket Factory is not null: " + ex.getMessage());
            }
        }
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        // A new builder on every request means each call gets its own client, so connection pools
        // and settings are not shared between requests.
        OkHttpClient.Builder client = new OkHttpClient.Builder();

        if (mSslSocketFactory != null) {

            client.sslSocketFactory(mSslSocketFactory, xtm);
        }

        // The handler is read at call time, so a cookie manager installed after this stack was
        // created still applies.
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler != null) {

            client.cookieJar(new JavaNetCookieJar(cookieHandler));
        }

        // The same value bounds all three phases; for example, 2500 ms allows 2500 ms each for
        // connecting, reading and writing.
        int timeoutMs = request.getTimeoutMs();
        client.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.writeTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
        okHttpRequestBuilder.url(request.getUrl());

        Map<String, String> headers = request.getHeaders();
        // The request's own headers are added first and Volley's additional headers after them.
        // addHeader keeps duplicate names, and entries with null values are dropped.
        for (final String name : headers.keySet()) {

            String value = headers.get(name);
            if (value != null) {

                okHttpRequestBuilder.addHeader(name, value);
            }
        }

        for (final String name : additionalHeaders.keySet()) {

            String value = additionalHeaders.get(name);
            if (value != null) {

                okHttpRequestBuilder.addHeader(name, value);
            }
        }

        setConnectionParametersForRequest(okHttpRequestBuilder, request);

        Call call;
        // Both the request and the call are created through the instrumentation helper instead of
        // directly on OkHttp.
        okhttp3.Request okHttpRequest = OkHttp3Instrumentation.build(okHttpRequestBuilder);
        OkHttpClient origClient = client.build();

        if (origClient instanceof OkHttpClient) {
            call = OkHttp3Instrumentation.newCall((OkHttpClient) origClient, okHttpRequest);
        } else {
            call = origClient.newCall(okHttpRequest);
        }

        // the execute() method throws an IOException - the BaseHttpStack Volley expects so the method signature
        // can just be propagated up
        Response okHttpResponse = call.execute();

        Headers responseHeaders = okHttpResponse.headers();
        ArrayList<com.android.volley.Header> wrapperResponse = new ArrayList<>();

        // Each name/value pair becomes its own Volley Header, so repeated header names are kept as
        // separate entries.
        int size = responseHeaders.size();
        for (int i = 0; i < size; i++) {
            String name = responseHeaders.name(i);
            String value = responseHeaders.value(i);
            wrapperResponse.add(new com.android.volley.Header(name, value));
        }

        ResponseBody body = okHttpResponse.body();
        // OkHttp reports -1 when the length is unknown, and the long is narrowed to int. The body
        // stream is passed on unread for Volley to consume.
        return new HttpResponse(okHttpResponse.code(), wrapperResponse, body == null ? -1 : (int) body.contentLength(),
                body == null ? null : body.byteStream());
    }

    /**
     * A null body is logged and replaced by an empty array, so POST, PUT and PATCH always send a
     * body with the request's content type.
     */
    public static RequestBody createRequestBody(Request request) throws AuthFailureError {

        byte[] body = request.getBody();
        if (body == null) {

            Logger.e(OkHttpStack.class.getSimpleName(), "Sending empty body for request method "
                    + request.getMethod() + " that requires a body but null was provided");

            body = new byte[0];
        }

        return RequestBody.create(MediaType.parse(request.getBodyContentType()), body);
    }

    public static void setConnectionParametersForRequest(okhttp3.Request.Builder builder, Request<?> request)
        throws AuthFailureError {
        // Maps each Volley method constant to the matching OkHttp builder call. POST, PUT and
        // PATCH build their bodies through createRequestBody.
        switch (request.getMethod()) {
            case Request.Method.DEPRECATED_GET_OR_POST: {
                byte[] postBody = request.getPostBody();
                // With no legacy post body, the builder keeps OkHttp's default method, GET.
                if (postBody != null) {
                    builder.post(RequestBody.create(
                            MediaType.parse(request.getPostBodyContentType()), postBody));
                }
                break;
            }
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.POST:
                builder.post(createRequestBody(request));
                break;
            case Request.Method.PUT:
                builder.put(createRequestBody(request));
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            case Request.Method.OPTIONS:
                // OPTIONS and TRACE are set by name with no body.
                builder.method("OPTIONS", null);
                break;
            case Request.Method.TRACE:
                builder.method("TRACE", null);
                break;
            case Request.Method.PATCH:
                builder.patch(createRequestBody(request));
                break;
            default:
                // Any method constant not listed here fails before a call is created.
                throw new IllegalStateException("Unknown method type.");
        }
    }
}
