/*
 * Turns request descriptions held in JSON objects into Volley HTTP calls and reports each outcome
 * back to the controller as a JSON "requestCompleted" command. sendRequest first raises the
 * session's stored request and event ids, then queues a POST or GET StringRequest that carries the
 * current session cookie. Each completion, whether a parsed response or an error, goes through
 * dispatchResponse into handleResponse. handleResponse may capture a new cookie, works out a
 * status text and passes the serialized result to sendToNativeControl. The cookie field is shared
 * state that every later request reads.
 */
package com.ixnotec.speechanywhere.internal.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sendRequest reads callback.openSessionInfo, so the controller must supply it before any request
 * is sent.
 */
@Instrumented
public class SessionRequestManager {

    public Context context;
    public WebViewExternalBrowserInterfaceController callback;
    public RequestQueue requestQueue;
    /**
     * An empty value means no session cookie is known, and both request builders then leave out
     * the cookie header.
     */
    public String cookie = "";

    public SessionRequestManager(Context context, WebViewExternalBrowserInterfaceController callBack) {
        this.context = context;
        // This flag is static, so it switches off Volley debug logging for the whole process, not
        // only for this queue.
        VolleyLog.DEBUG = false;
        // Runs after context is assigned, because getRequestQueue needs it to build the queue.
        this.requestQueue = getRequestQueue();
        this.callback = callBack;
    }

    /**
     * Both request kinds use this listener, so failures are reported in the same way as successes.
     */
    public class ErrorResponseListener implements Response.ErrorListener {
        public JSONObject requestObject;

        public ErrorResponseListener(JSONObject requestObject) {
            this.requestObject = requestObject;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            NetworkResponse volleyResponse = error.networkResponse;
            if (volleyResponse != null) {
                dispatchResponse(SessionRequestManager.this, requestObject, volleyResponse);
            } else {
                // With no network response at all, as on a timeout, it builds status 0 with an
                // empty body; handleResponse then calls parseErrorId("") and reports
                // ERROR_COMMUNICATION.
                dispatchResponse(SessionRequestManager.this, requestObject, new NetworkResponse(0, new byte[0], new HashMap<String, String>(), false));
            }
        }
    }


    /**
     * Reads url, isXml and body from the request object; a missing key throws JSONException before
     * anything is queued.
     */
    @SuppressWarnings("NullableProblems")
    private void sendPostRequest(final JSONObject requestObject, String requestCallbackName, final boolean isXml) throws JSONException {

        String url = requestObject.getString("url");
        final boolean xml = requestObject.getBoolean("isXml");

        final String body = requestObject.getString("body");// The request might include a list of commands to be POSTed
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    // Left empty because completion is reported from parseNetworkResponse, which
                    // still has the raw status and headers.
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new ErrorResponseListener(requestObject)) {

            @SuppressWarnings("NullableProblems")
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", xml ? "text/xml" : "text/json; charset=utf-8");
                if (!body.isEmpty()) {    // The request might not have a body
                    // The length counts UTF-8 bytes, so a body of "é" declares 2, not 1.
                    headers.put("Content-Length", String.valueOf(getBody().length));
                }
                // The cookie is read again for every request, so a cookie stored by an earlier
                // response is picked up.
                if (!getCookie(SessionRequestManager.this).isEmpty()) {
                    headers.put("cookie", getCookie(SessionRequestManager.this));
                }
                return headers;
            }

            @Override
            public byte[] getBody() {
                return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
            }


            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }

            @SuppressWarnings("NullableProblems")
            @Override
            public Response parseNetworkResponse(NetworkResponse response) {
                // Dispatches before the superclass parses, passing the raw bytes and headers;
                // statuses that Volley treats as errors arrive through ErrorResponseListener
                // instead.
                dispatchResponse(SessionRequestManager.this, requestObject, response);
                return super.parseNetworkResponse(response);
            }
        };

        // Each attempt gets a 5000 ms timeout, with up to 5 retries; a multiplier of 1.0 keeps
        // every retry at 5000 ms.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.0f));
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);

    }


    /**
     * Works like the POST path but sends no body; the URL it requests is the request's url value
     * that sendRequest passes in.
     */
    @SuppressWarnings("NullableProblems")
    private void sendGetRequest(final JSONObject requestObject, String requestCallbackName, final boolean isXml) {

        // The request is a GET and does not have a body

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, requestCallbackName,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new ErrorResponseListener(requestObject)) {

            @SuppressWarnings("NullableProblems")
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Here the Content-Type comes from the isXml argument and not from the request
                // object.
                headers.put("Content-Type", isXml ? "text/xml" : "text/json; charset=utf-8");
                if (!getCookie(SessionRequestManager.this).isEmpty()) {
                    headers.put("cookie", getCookie(SessionRequestManager.this));
                }
                return headers;
            }

            @Override
            public Priority getPriority() {
                return Priority.HIGH;
            }

            @SuppressWarnings("NullableProblems")
            @Override
            public Response parseNetworkResponse(NetworkResponse response) {
                // Same dispatch as the POST path, so GET responses reach the controller in the
                // same way.
                dispatchResponse(SessionRequestManager.this, requestObject, response);
                return super.parseNetworkResponse(response);
            }
        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.0f));
        // Add the request to the RequestQueue.
        requestQueue.add(stringRequest);
    }

    /**
     * Creates the queue lazily on first use and returns that same instance on every later call.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    /**
     * Static entry point that lets the listeners and request subclasses route every outcome into
     * handleResponse.
     */
    public static void dispatchResponse(SessionRequestManager manager, JSONObject requestObject, NetworkResponse volleyResponse) {
        manager.handleResponse(requestObject, volleyResponse);
    }

    /**
     * Returns the text between the first "<Id>" and the first "</Id>"; for
     * "...ClientErrorDetail...<Id>42</Id>" it gives "42". If the marker or either tag is missing,
     * it gives ERROR_COMMUNICATION.
     */
    public String parseErrorId(String error) {
        // Without a ClientErrorDetail return "ERROR_COMMUNICATION" as error id
        if (error.indexOf("ClientErrorDetail") < 0) {
            return "ERROR_COMMUNICATION";
        }

        // If could not find opening <Id> return "ERROR_COMMUNICATION" as error id
        int indexOfOpeningTag = error.indexOf("<Id>");

        if (indexOfOpeningTag < 0) {
            return "ERROR_COMMUNICATION";
        }

        // If could not find closing </Id> return "ERROR_COMMUNICATION" as error id
        int indexOfClosingTag = error.indexOf("</Id>");
        if (indexOfClosingTag < 0) {
            return "ERROR_COMMUNICATION";
        }

        // Retrieve the substring between the opening and closing tags of the error id
        return error.substring(indexOfOpeningTag + "<Id>".length(), indexOfClosingTag);
    }

    /**
     * If async, isXml, log, body, url, requestMethod, callId or requestCallbackName is missing, a
     * JSONException is thrown and the response is dropped without a callback.
     */
    private void handleResponse(JSONObject requestObject, NetworkResponse volleyResponse) {

        try {
            if (volleyResponse.data != null) {
                // parseCharset falls back to ISO-8859-1 when Content-Type names no charset.
                String result = new String(volleyResponse.data, HttpHeaderParser.parseCharset(volleyResponse.headers));


                boolean async = requestObject.getBoolean("async");
                boolean isXml = requestObject.getBoolean("isXml");
                boolean log = requestObject.getBoolean("log");

                if (volleyResponse.headers != null && volleyResponse.headers.containsKey("set-cookie")) {
                    // The cookie is only captured from the open-session request, matched without
                    // regard to case; set-cookie headers on other responses are ignored.
                    if (requestObject.getString("requestCallbackName").equalsIgnoreCase("NUSAICtrl_onOpenSessionCompleted")) {
                        cookie = volleyResponse.headers.get("set-cookie");
                        SpeechAnywhereManager.getInstance().setSessionCookie(cookie);
                    }

                }

                String body = requestObject.getString("body");
                Object contentHeader = JSONObject.NULL;
                // A body that is the literal text "null", in any case, is reported as JSON null
                // and not as a string.
                if (!body.equalsIgnoreCase("null")) {
                    contentHeader = requestObject.getString("body");
                }
                String sessionId = null;
                if (requestObject.has("sessionId") && !requestObject.isNull("sessionId")) {
                    sessionId = requestObject.getString("sessionId");
                }
                // A request without an id is reported with -1.
                int requestId = -1;
                if (requestObject.has("requestId") && (requestObject.get("requestId") != null)) {
                    requestId = requestObject.getInt("requestId");
                }

                // Only exactly 200 counts as OK; a 204, for example, goes through parseErrorId
                // and, lacking ClientErrorDetail, becomes ERROR_COMMUNICATION.
                String statusText = volleyResponse.statusCode == HttpURLConnection.HTTP_OK ? "OK" : parseErrorId(result);

                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("method", "requestCompleted");
                if (sessionId != null)
                    jsonResponse.put("sessionId", sessionId);
                jsonResponse.put("requestId", requestId);
                jsonResponse.put("isXml", isXml);
                jsonResponse.put("async", async);
                jsonResponse.put("log", log);
                jsonResponse.put("url", requestObject.getString("url"));
                jsonResponse.put("requestMethod", requestObject.getString("requestMethod"));
                // The completion is reported in the form of a finished XMLHttpRequest, with the
                // same text given as both responseXML and responseText.
                jsonResponse.put("readyState", 4);                  // readyState, always 4
                jsonResponse.put("status", volleyResponse.statusCode);             // status
                jsonResponse.put("statusText", statusText);          // statusText
                jsonResponse.put("callId", requestObject.getInt("callId"));
                jsonResponse.put("requestCallbackName", requestObject.getString("requestCallbackName"));
                jsonResponse.put("body", contentHeader);
                jsonResponse.put("responseXML", result);
                jsonResponse.put("responseText", result);

                // The JSON is serialized through the instrumentation wrapper before it goes to the
                // controller.
                String nativeCommandJSONString = JSONObjectInstrumentation.toString(jsonResponse);
                callback.sendToNativeControl(nativeCommandJSONString);
            }

        } catch (UnsupportedEncodingException | JSONException e) {
            // Responses that cannot be decoded are ignored
        }

    }


    /**
     * Throws JSONException if requestMethod, url or isXml is missing, before any id tracking
     * happens.
     */
    public void sendRequest(JSONObject requestObject) throws JSONException {

        String method = requestObject.getString("requestMethod");
        String requestCallbackName = requestObject.getString("url");
        boolean isXml = requestObject.getBoolean("isXml");

        // Track the latest request and event ids
        if (requestObject.has("requestId") && requestObject.get("requestId") != null) {
            int requestId = requestObject.getInt("requestId");
            // The ids only ever rise: with 7 stored, an incoming 9 sets both ids to 9, while 5 or
            // 0 leaves them unchanged.
            if (requestId > 0 && requestId > callback.openSessionInfo.getRequestId0()) {
                callback.openSessionInfo.setRequestId0(requestId);
                callback.openSessionInfo.setRequestId1(requestId);
            }
        }
        // lastEventId likewise only raises the stored event id and never lowers it.
        if (requestObject.has("lastEventId") && ((requestObject.get("lastEventId") != null)) && (requestObject.getInt("lastEventId") > callback.openSessionInfo.getEventId())) {
            callback.openSessionInfo.setEventId(requestObject.getInt("lastEventId"));
        }

        // Any method other than POST or GET, matched without regard to case, sends nothing,
        // although the ids above were already updated.
        if (method.equalsIgnoreCase("post")) {
            sendPostRequest(requestObject, requestCallbackName, isXml);
        } else if (method.equalsIgnoreCase("get")) {
            sendGetRequest(requestObject, requestCallbackName, isXml);
        }
    }

    /**
     * Static accessor that the anonymous request subclasses use when they build their headers.
     */
    public static String getCookie(SessionRequestManager manager) {
        return manager.cookie;
    }

    public void setCookie(String cookie) {
        // An empty string is ignored, so this method can't clear a stored cookie.
        if (!cookie.isEmpty())
            this.cookie = cookie;
    }

}
