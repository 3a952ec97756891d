/*
 * Builds and queues the PIN requests for creating, deleting, validating and unlocking a PIN. Each
 * public method picks the SSO path or the older path from IonAuthnApplication.isSSOEnabled() and
 * hands it to sendRequest, which resolves it against the application's base URL, wraps any PIN in
 * a JSON body and adds an uncached PinJsonRequest to the caller's IonRequestContext.
 * PinJsonRequest sends that body as UTF-8 JSON and calls the listener's onRequestFinished after an
 * error has been delivered.
 */
package com.ixravio.ion.apiclient.pin;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonRequestContext;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.google.common.base.Charsets;
import com.google.gson.JsonObject;

/**
 * APIs to access pin api set
 * 
 */
public final class PinApiClient {

    /**
     * JSON key under which sendRequest places the PIN, giving a body such as {"pin":"1234"}.
     */
    public static final String PIN = "pin";
    public static final String PIN_CREATION_URL = "/authn/pin_create";
    public static final String PIN_DELETE_URL = "/authn/pin";
    public static final String PIN_VALIDATION_URL = "/authn/pin_validation";
    
    /**
     * Unlike the paths above these have no leading slash; the Uri builder makes the path absolute
     * when the base URL has an authority, so both forms give the same URL shape.
     */
    public static final String SSO_PIN_CREATION_URL = "api/v2/authn/pin/create";
    public static final String SSO_PIN_DELETE_URL = "api/v2/authn/pin";
    public static final String SSO_PIN_UNLOCK_URL = "api/v2/authn/session/pin/unlock";
    public static final String SSO_PIN_VALIDATION_URL = "api/v2/authn/pin/validate";


    public static IonJsonRequest<String> sendRequest(String pinString, String tag, int method, CernResponseListener<CernResponse<String>> listener,
            IonRequestContext context, String endpoint) {
        JsonObject json = null;
        String pinUrl = Uri.parse(IonApplication.getInstance().getBaseUrl()).buildUpon()
                .encodedPath(endpoint).build().toString();

        // A null PIN, which deletePin always passes, sends the request with no body at all.
        if (pinString != null) {
            json = new JsonObject();
            json.addProperty(PIN, pinString);
        }
        PinJsonRequest request = new PinJsonRequest(tag, method, pinUrl, listener, json != null ? json.toString().getBytes(
                Charsets.UTF_8) : null, context.getIonContext());
        // Disables Volley's response cache so every PIN call reaches the server.
        request.setShouldCache(false);
        return context.addRequest(request);
    }
    
    public static class PinJsonRequest extends IonJsonRequest<String> {

        public static final String CHARSET_PARAM = "; charset=";
        public static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

        public PinJsonRequest(String tag, int method, String url, CernResponseListener<CernResponse<String>> listener, byte[] body,
                Context context) {
            super(tag, method, url, listener, body, String.class, context);
        }
        
        /**
         * The base class delivers the error first, so the listener is told the request finished
         * only after its error callback has run, for every failure.
         */
        @Override
        public void deliverError(VolleyError error) {
            super.deliverError(error);
            cernResponseListener.onRequestFinished();
        }

        @Override
        public String getBodyContentType() {
            return PROTOCOL_CONTENT_TYPE;
        }

    }

    public static IonJsonRequest<String> createPin(String pinString, CernResponseListener<CernResponse<String>> listener,
            IonRequestContext context) {

        return sendRequest(pinString, "Pin Create", Request.Method.POST, listener, context, 
                IonAuthnApplication.isSSOEnabled() ? SSO_PIN_CREATION_URL : PIN_CREATION_URL);

    }

    public static IonJsonRequest<String> deletePin(CernResponseListener<CernResponse<String>> listener, IonRequestContext context) {
        return sendRequest(null, "Pin Delete", Request.Method.DELETE, listener, context, 
                IonAuthnApplication.isSSOEnabled() ? SSO_PIN_DELETE_URL : PIN_DELETE_URL);
    }

    public static IonJsonRequest<String> validatePin(String savedPinString, CernResponseListener<CernResponse<String>> listener,
            IonRequestContext context) {
        
        // Returns null without queuing anything when no base URL is set, so callers must handle a
        // null request.
        if (IonApplication.getInstance().getBaseUrl() != null) {
            return sendRequest(savedPinString, "Pin Validate", Request.Method.POST, listener, context, 
                    IonAuthnApplication.isSSOEnabled() ? SSO_PIN_VALIDATION_URL : PIN_VALIDATION_URL);
        } else { 
            return null;
        }

    }
    
    public static IonJsonRequest<String> unlockWithPin(String pinString, CernResponseListener<CernResponse<String>> listener,
            IonRequestContext context) {
        
        if (IonApplication.getInstance().getBaseUrl() != null) {
            // Outside SSO the unlock call uses PIN_VALIDATION_URL, so it hits the same endpoint as
            // validatePin.
            return sendRequest(pinString, "Pin Unlock", Request.Method.POST, listener, context, 
                    IonAuthnApplication.isSSOEnabled() ? SSO_PIN_UNLOCK_URL: PIN_VALIDATION_URL);
        } else { 
            return null;
        }
    }
}
