package com.ixravio.ion.request;

/**
 * Asked by CernRequest.cancel() before the request is cancelled; returning false keeps the request
 * running.
 */
public interface CancelHandler {
    boolean cancel(CernRequest<?> request);
}
