package com.ixravio.ion.security;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

/**
 * A server error that IonCommonResponseHandler delivers itself when the user cancels a failed
 * request; handleStatus passes it through so the same error dialog is not raised again.
 */
public class IgnoredServerError extends ServerError {

    public IgnoredServerError(NetworkResponse networkResponse, VolleyError cause) {
        super(networkResponse);
        if (cause != null) {
            initCause(cause);
        }
    }
}
