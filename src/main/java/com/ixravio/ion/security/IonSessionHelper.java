/*
 * Ends the server session and clears its local traces, and forwards session checks to the
 * application's authentication manager. deleteSession builds a DELETE request carrying the session
 * id captured at build time and hands it to the application's request queue. On success,
 * cleanupSession removes the session cookie and syncs cookies to the WebView. Failures are logged,
 * with a checkpoint event when an activity is present.
 */
package com.ixravio.ion.security;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.request.CookieUtil;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.request.security.IonStringRequest;
import com.ixravio.ion.session.SessionCheckHandler;

import java.util.Map;

/**
 * Helpers for checking and deleting the current session.
 */

public class IonSessionHelper {

    public static final String TAG = "IonSessionHelper";

    /**
     * Delegates to the authentication manager held by the application singleton and does no work
     * of its own.
     */
    public static void checkSession(IonActivity ionActivity, SessionCheckHandler sessionCheckHandler) {
        IonAuthnApplication.getInstance().getAuthenticationManager().checkSession(ionActivity, sessionCheckHandler);
    }

    public static void deleteSession(String url, CernResponseListener<CernResponse<String>> listener) {
        // A null listener is replaced by a default one, so callers passing null still get cleanup
        // on success and logging on failure.
        if (listener == null) {
            listener = new CernResponseListenerImpl<CernResponse<String>>() {

                // A no-content reply and a normal reply are both treated as success and run the
                // same cleanup.
                @Override
                public void onNoContent(CernResponse<String> response) {
                    cleanupSession(response);
                }

                @Override
                public void onResponse(CernResponse<String> response) {
                    cleanupSession(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The checkpoint event needs an activity, so it is skipped when none is
                    // current; the Volley error is logged either way.
                    IonActivity ionActivity = IonActivity.getCurrentIONBaseActivity();
                    if(ionActivity != null) {
                        IonAuthnCheckpointLogger.logEvent(ionActivity, "LOGOUT_REQUEST_FAILED");
                    }
                    CernVolley.logVolleyError("error deleting session", error);
                }
            };
        }
        // A DELETE with no body, since data is null, built with the application context.
        DeleteSessionStringRequest request = new DeleteSessionStringRequest("Session Delete", Request.Method.DELETE, url, listener, null, IonApplication.getInstance());
        // The call only queues the request and returns; the listener runs later when the response
        // arrives.
        IonApplication.getInstance().getQueue().add(request);
    }

    public static void cleanupSession(CernResponse<String> response) {
        Logger.d(TAG, String.format("deleteSession success: statusCode = %s",
                response.statusCode));
        // The cookie is cleared before the copy so the WebView does not receive the deleted
        // session cookie.
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        CookieUtil.copyCookiesToWebview(IonApplication.getInstance());
    }

    /**
     * Delete request that sends the session id captured when the request was built.
     */
    public static class DeleteSessionStringRequest extends IonStringRequest {
        /**
         * Set when the request object is built, so a session id that changes before the queue
         * sends the request is not picked up.
         */
        public final String sessionId = IonSecurityRequestHelper.getSessionId();

        public DeleteSessionStringRequest(String TAG, int method, String url, CernResponseListener<CernResponse<String>> listener, byte[] data, Context context) {
            super(TAG, method, url, listener, data, context);
        }

        @Override
        public Map<String, String> getHeaders() {
            // The session id header is added to the parent's header map, which is then returned.
            Map<String, String> headers = super.getHeaders();
            IonSecurityRequestHelper.addSessionIdToSecurityHeaders(sessionId, headers);
            return headers;
        }
    }
}
