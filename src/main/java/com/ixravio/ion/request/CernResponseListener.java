package com.ixravio.ion.request;

import com.android.volley.VolleyError;

/**
 * Callbacks of a CernRequest built with a CernResponseListener. A delivery calls onResponse (body
 * present), onNoContent (empty body) or onErrorResponse, then onRequestFinished. The common
 * response handler calls onRequestInterrupted when it holds a request back (e.g. until the session
 * is unlocked) and onRequestRestarted when it sends it again.
 */
public interface CernResponseListener<T> {
    void onResponse(T response);

    void onNoContent(T response);

    void onErrorResponse(VolleyError error);

    void onRequestFinished();

    void onRequestInterrupted(CernRequest request);

    void onRequestRestarted(CernRequest request);
}
