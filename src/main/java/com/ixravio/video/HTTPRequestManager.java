package com.ixravio.video;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.ixravio.ion.request.CernResponse;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Used for communicating with the Video Service.
 */
public class HTTPRequestManager {
    /**
     * RequestManager instance.
     */
    public static HTTPRequestManager instance = null;

    /**
     * Lock object.
     */
    public static final Object lock = new Object();

    /**
     * Log message tag for the class.
     */
    public static final String logTag = HTTPRequestManager.class.getSimpleName();

    /**
     * The HTTP request queue.
     */
    public static RequestQueue requestQueue;

    /**
     * The base URL of the Video Service.
     */
    public static String baseUrl;

    /**
     * Map of key-value pairs to use as HTTP headers.
     */
    public static HashMap<String, String> headerCache = new HashMap<>();

    /**
     * Generic method for preparing and sending requests to the Video Service.
     *
     * @param context  The application context in which to queue the request.
     * @param method   The HTTP method to use with the request.
     * @param path     The path of the request to send.
     * @param payload  The JSON object to send.
     * @param handler  The response handler.
     * @param error    The error handler.
     */
    public void sendRequest(Context context,
                            int method,
                            String path,
                            JsonObject payload,
                            Response.Listener<CernResponse> handler,
                            Response.ErrorListener error) {
        // With a null context, neither the handler nor the error listener is called, so the caller
        // receives no callback.
        if (context == null) {
            VideoLogger.error(logTag, logTag + "received null Context. Not making request: " + path);
            return;
        }

        byte[] requestBody = null;
        if (payload != null) {
            // The payload is sent as UTF-8 JSON. A null payload sends no body.
            requestBody = payload.toString().getBytes(Charsets.UTF_8);
        }

        // This is plain concatenation. It relies on baseUrl ending in a slash and on path not
        // starting with one. "base/" plus "conferences/7/participants" joins correctly.
        String requestUrl = String.format("%s%s", baseUrl, path);

        VideoLogger.info(logTag, "sending request to: " + requestUrl);

        VideoJsonRequest request = new VideoJsonRequest(
                method,
                requestUrl,
                handler,
                error,
                requestBody,
                JsonObject.class,
                context);
        // The static requestQueue and baseUrl must be set before the first call. Listeners are
        // called later, when the queue delivers the response.
        requestQueue.add(request);
    }
}
