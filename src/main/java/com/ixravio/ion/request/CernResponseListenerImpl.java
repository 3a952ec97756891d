/*
 * Gives every CernResponseListener callback a default that only logs at debug level under the
 * interface's simple name, so subclasses override just the callbacks they need. The one default
 * with an effect is onRequestRestarted, which gives the restarted request a fresh correlation ID
 * header.
 */
package com.ixravio.ion.request;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;

public class CernResponseListenerImpl<T> implements CernResponseListener<T> {
    public static final String TAG = CernResponseListener.class.getSimpleName();

    @Override
    public void onErrorResponse(VolleyError error) {
        Logger.d(TAG, "Base class onErrorResponse()");
    }

    @Override
    public void onNoContent(T response) {
        Logger.d(TAG, "Base class onNoContent()");
    }

    @Override
    public void onRequestFinished() {
        Logger.d(TAG, "Base class onRequestFinished()");
    }

    @Override
    public void onRequestInterrupted(CernRequest request) {
        Logger.d(TAG, "Base class onRequestInterrupted()");
    }

    @Override
    public void onResponse(T response) {
        Logger.d(TAG, "Base class onResponse()");
    }

    @Override
    public void onRequestRestarted(CernRequest request) {
        Logger.d(TAG, "Base class onRequestRestarted()");
        request.regenerateCorrelationId();
    }

}
