/*
 * Posts operations data to the server. Each call splits the session string into a base URL and a
 * session id, and any part that is missing falls back to the application's base URL or the current
 * session id. It then queues a background JSON POST on the application's request queue. Results
 * come only through the listener: at once when nothing can be sent, otherwise later from the
 * queue.
 */
package com.ixravio.ion.security;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.ServerTransmitter;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernStringRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;

import java.nio.charset.StandardCharsets;

/**
 * Sends checkpoint batches and error reports to the operations-log server of the session's base
 * URL: POST {base}/operations/checkpoints and POST {base}/operations/reports, JSON bodies, with the
 * security headers and the session cookie.
 */
public class AeonOperationsLogsClient implements ServerTransmitter {
    public static final String TAG = AeonOperationsLogsClient.class.getSimpleName();
    public static final String CHECKPOINTS_PATH = "operations/checkpoints";
    public static final String REPORTS_PATH = "operations/reports";
    public static final String JSON_CONTENT_TYPE = "application/json; charset=utf-8";

    @Override
    public void sendCheckpoints(Context context, String session, String checkpoints, CernResponseListener<CernResponse<String>> listener) {
        send(context, session, CHECKPOINTS_PATH, "Operations checkpoints", checkpoints, listener);
    }

    @Override
    public void sendReport(Context context, String session, String report, CernResponseListener<CernResponse<String>> listener) {
        send(context, session, REPORTS_PATH, "Operations report", report, listener);
    }

    /**
     * @param session "&lt;baseUrl&gt;;&lt;sessionId&gt;", or null for the application's current session
     */
    public void send(Context context, String session, String path, String description, String json,
            CernResponseListener<CernResponse<String>> listener) {
        String baseUrl = null;
        String sessionId = null;
        if (session != null) {
            int separator = session.indexOf(';');
            baseUrl = separator < 0 ? session : session.substring(0, separator);
            sessionId = separator < 0 ? null : session.substring(separator + 1);
        }
        // Empty text or the literal "null" counts as missing, so "null;null" takes both parts from
        // the application.
        if (baseUrl == null || baseUrl.isEmpty() || "null".equals(baseUrl)) {
            baseUrl = IonApplication.getInstance().getBaseUrl();
        }
        if (sessionId == null || sessionId.isEmpty() || "null".equals(sessionId)) {
            sessionId = IonSecurityRequestHelper.getSessionId();
        }
        RequestQueue queue = IonApplication.getInstance().getQueue();
        // The listener still gets an error followed by onRequestFinished, the same pair a delivery
        // would give, and nothing is queued.
        if (baseUrl == null || queue == null) {
            Logger.w(TAG, "No base URL or request queue, " + description + " not sent");
            listener.onErrorResponse(new VolleyError("No base URL or request queue"));
            listener.onRequestFinished();
            return;
        }
        String url = baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
        // A plain CernStringRequest: failed uploads are archived by the listener, not handled with
        // dialogs or session handling.
        CernStringRequest request = new CernStringRequest(Request.Method.POST, url, listener, json.getBytes(StandardCharsets.UTF_8), context) {
            @Override
            public String getBodyContentType() {
                return JSON_CONTENT_TYPE;
            }
        };
        request.setDescription(description);
        request.setBackground(true);
        // The security headers go on first, and the session id is then added to the request's
        // header map.
        IonSecurityRequestHelper.addSecurityHeaders(request);
        if (sessionId != null) {
            IonSecurityRequestHelper.addSessionIdToSecurityHeaders(sessionId, request.getHeaders());
        }
        // This returns at once; the listener hears back when the queue delivers the response.
        queue.add(request);
    }
}
