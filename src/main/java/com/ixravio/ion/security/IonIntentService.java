package com.ixravio.ion.security;

import android.app.IntentService;
import android.content.Context;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;

import java.util.UUID;

/**
 * Abstract Intent Service class that extends the base
 * IntentService and allows us to set tags on our volley
 * requests which make it extremely easy to cancel them when
 * an IntentService is destroyed.
 */
public abstract class IonIntentService extends IntentService implements IonRequestContext {
    /**
     * Uses the base class name for every subclass; the UUID alone keeps tags distinct per
     * instance.
     */
    public final String queueTag = IonIntentService.class.getCanonicalName() + UUID.randomUUID();

    /**
     * Constructor
     *
     * @param name - The name of this IntentService
     */
    public IonIntentService(final String name) {
        super(name);
    }

    /**
     * Assumes the application queue exists; there is no null check here.
     */
    @Override
    public <T, S extends CernRequest<T>> S addRequest(final S request) {
        request.setTag(queueTag);
        IonApplication.getInstance().getQueue().add(request);
        return (request);
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    @Override
    public void onDestroy() {
        // Cancels both queued requests and failed ones waiting for retry, so none outlive the
        // service.
        IonApplication.getInstance().getQueue().cancelAll(queueTag);
        RequestHelper.cancelPendingFailedRequests(queueTag);
        super.onDestroy();
    }

    @Override
    public Context getIonContext() {
        return (this);
    }
}
