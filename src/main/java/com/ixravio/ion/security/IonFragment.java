/*
 * Base fragment that sends requests through the shared application queue under a tag unique to
 * each instance. Pausing the fragment cancels its queued requests, and detaching cancels its
 * pending failed requests. onAttach requires the host to be an IonActivity and keeps that
 * reference until onDetach. Dialog access goes through the same host.
 */
package com.ixravio.ion.security;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.util.RequestHelper;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.util.UUID;

/**
 * Abstract class representing a fragment in the ION Framework.
 * It keeps a reference to the host activity and tags its requests so that they
 * are canceled on pause.
 */
@Instrumented
public abstract class IonFragment extends Fragment implements IonRequestContext, TraceFieldInterface {
    /**
     * The class name plus a random UUID makes the tag unique per instance, so cancelAll touches
     * only this fragment's requests and not those of another instance of the same class.
     */
    public final String queueTag = this.getClass().getCanonicalName() + UUID.randomUUID();
    public IonActivity ionActivity;
    public Trace _nr_trace;

    public IonActivity getIonActivity() {
        return (ionActivity);
    }

    public DialogController getDialogs() {
        // Returns null before onAttach and after onDetach.
        if (ionActivity != null) {
            return (ionActivity.getDialogs());
        }
        return (null);
    }

    @Override
    public <T, S extends CernRequest<T>> S addRequest(final S request) {
        request.setTag(queueTag);
        final RequestQueue requestQueue = IonApplication.getInstance().getQueue();
        if (requestQueue != null) {
            requestQueue.add(request);
        }
        return (request);
    }

    @Override
    public Context getIonContext() {
        return (getActivity());
    }

    @Override
    public String getBaseUrl() {
        return IonApplication.getInstance().getBaseUrl();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        if (context instanceof IonActivity) {
            ionActivity = (IonActivity) context;
        } else {
            throw new IllegalStateException("Host Activity of IonFragment must be an IonActivity");
        }
    }

    @Override
    public void onDetach() {
        ionActivity = null;
        RequestHelper.cancelPendingFailedRequests(queueTag);
        super.onDetach();
    }

    @Override
    public void _nr_setTrace(final Trace trace) {
        try {
            _nr_trace = trace;
        } catch (Exception e) {

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // Cancellation runs on every pause, so a request started earlier does not complete while
        // the fragment is paused.
        final RequestQueue requestQueue = IonApplication.getInstance().getQueue();
        if (requestQueue != null) {
            requestQueue.cancelAll(queueTag);
        }
        super.onPause();
    }
}
