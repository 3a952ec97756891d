package com.ixravio.ion.request.security;

import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.CheckpointExecutorDelivery;
import com.ixravio.ion.request.CernResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Delivers responses like CheckpointExecutorDelivery and records each exchange to disk so that
 * DiskNetwork can play it back: under "<directory><url path>/" it writes "<requestKey>" (a
 * ResponseRecord), "<requestKey>.reply" (response body) and "<requestKey>.request" (request body),
 * and the same under the plain method name ("GET", "POST", ...) as the fallback for that path.
 */
public class RecordingExecutorDelivery extends CheckpointExecutorDelivery {
    public static final String TAG = RecordingExecutorDelivery.class.getSimpleName();

    /**
     * Volley's request methods by name.
     */
    public enum HTTPMethod {
        DEPRECATED_GET_OR_POST(Request.Method.DEPRECATED_GET_OR_POST), GET(Request.Method.GET), POST(Request.Method.POST),
        PUT(Request.Method.PUT), DELETE(Request.Method.DELETE), HEAD(Request.Method.HEAD), OPTIONS(Request.Method.OPTIONS),
        TRACE(Request.Method.TRACE), PATCH(Request.Method.PATCH);

        public final int method;

        HTTPMethod(int method) {
            this.method = method;
        }

        public static HTTPMethod get(int method) {
            for (HTTPMethod httpMethod : values()) {
                if (httpMethod.method == method) {
                    return httpMethod;
                }
            }
            throw new IllegalArgumentException("Unknown request method " + method);
        }
    }

    public final String directory;
    public final Gson gson = new Gson();

    public RecordingExecutorDelivery(Handler handler, String directory) {
        super(handler);
        this.directory = directory;
    }

    /**
     * The name a request's records are kept under: its method followed by a hash of its whole URL
     * and body, so requests to one path with other queries or bodies are kept apart.
     */
    public static String getRequestKey(Request<?> request) {
        byte[] body = null;
        try {
            body = request.getBody();
        } catch (AuthFailureError e) {
            Logger.w(TAG, "no body for request key", e);
        }
        StringBuilder content = new StringBuilder(request.getUrl());
        if (body != null) {
            content.append('\n').append(new String(body, StandardCharsets.UTF_8));
        }
        return HTTPMethod.get(request.getMethod()) + "_" + DigestUtils.md5Hex(content.toString());
    }

    @Override
    public void postResponse(Request<?> request, Response<?> response) {
        if (response.result instanceof CernResponse) {
            record(request, ((CernResponse<?>) response.result).response);
        }
        super.postResponse(request, response);
    }

    @Override
    public void postError(Request<?> request, VolleyError error) {
        if (error != null && error.networkResponse != null) {
            record(request, error.networkResponse);
        }
        super.postError(request, error);
    }

    /**
     * Writes the records of one exchange. Failures are logged only; delivery goes on.
     */
    public void record(Request<?> request, NetworkResponse networkResponse) {
        if (networkResponse == null) {
            return;
        }
        try {
            File path = new File(directory + new URL(request.getUrl()).getPath());
            ResponseRecord record = new ResponseRecord();
            record.statusCode = networkResponse.statusCode;
            record.responseHeaders = networkResponse.headers;
            record.requestHeaders = request.getHeaders();
            byte[] requestBody = request.getBody();
            String json = gson.toJson(record);
            byte[] reply = networkResponse.data != null ? networkResponse.data : new byte[0];
            for (String name : new String[] { getRequestKey(request), HTTPMethod.get(request.getMethod()).toString() }) {
                FileUtils.writeStringToFile(new File(path, name), json, StandardCharsets.UTF_8);
                FileUtils.writeByteArrayToFile(new File(path, name + ".reply"), reply);
                if (requestBody != null) {
                    FileUtils.writeByteArrayToFile(new File(path, name + ".request"), requestBody);
                }
            }
        } catch (IOException | AuthFailureError e) {
            Logger.e(TAG, "Could not record response for url " + request.getUrl(), e);
        }
    }
}
