package com.ixravio.ion.request.security;

import android.content.Context;

import com.ixravio.ion.request.CernRequest;

/**
 * The scope Ion requests are made in (an activity, fragment or service): it queues the request,
 * names the base URL the request is built on and gives the context the request is tied to.
 */
public interface IonRequestContext {
    <T, S extends CernRequest<T>> S addRequest(S request);

    String getBaseUrl();

    Context getIonContext();
}
