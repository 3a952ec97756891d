/*
 * Wraps Volley's result delivery so that each error or response posted through it is checked for
 * CernRequest and CernResponse types; a mismatch is logged as an error through Logger, and
 * delivery then continues to the superclass unchanged.
 */
package com.ixravio.ion.operations;

import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;

/**
 *  ExecutorDelivery class to assist in using CheckpointLogger in tandem with VolleyRequests
 */
public class CheckpointExecutorDelivery extends ExecutorDelivery {
    public static final String TAG = CheckpointExecutorDelivery.class.getSimpleName();

    public static final String SERVER_RESPONSE_TIME_HEADER = "Server-Response-Time";
    public static final String IXRAVIO_CORRELATION_ID_HEADER = "Ixravio-Correlation-ID";

    public static final String BEGIN_CLIENT_REQUEST = "BEGIN_CLIENT_REQUEST";
    public static final String END_CLIENT_REQUEST = "END_CLIENT_REQUEST";

    public static final String SERVER_RESPONSE_TIME = "ServerResponseTime";
    public static final String CORRELATION_ID = "CorrelationId";
    public static final String REQUEST_SUB_EVENT = "RequestSubEvent";

    /**
     * The handler goes to ExecutorDelivery, which posts each delivery through it.
     */
    public CheckpointExecutorDelivery(Handler handler) {
        super(handler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postError(Request<?> request, VolleyError error) {
        // isAssignableFrom also accepts subclasses of CernRequest; this check only logs and never
        // blocks the error delivery.
        if (!CernRequest.class.isAssignableFrom(request.getClass())) {
            Logger.e(TAG, "Attempting to postError for a non-CernRequest");
        }
        super.postError(request, error);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postResponse(Request<?> request, Response<?> response) {
        // A null result counts as a mismatch, and testing it first keeps getClass from being
        // called on null.
        if (response.result == null || !CernResponse.class.isAssignableFrom(response.result.getClass())
                || !CernRequest.class.isAssignableFrom(request.getClass())) {
            Logger.e(TAG, "Attempting to postResponse for a non-CernResponse or non-CernRequest");
        }
        // Delivery goes ahead even after a logged mismatch, so the request still gets its
        // response.
        super.postResponse(request, response);
    }
}
