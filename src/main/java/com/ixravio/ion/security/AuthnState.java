package com.ixravio.ion.security;

import android.content.Intent;

/**
 * The authentication state of the application. IonApplication broadcasts each change with the
 * action "com.ixravio.ion.security.AuthnState", carrying the previous and the current state's
 * name() under PREVIOUS_AUTHN_STATE_EXTRA and CURRENT_AUTHN_STATE_EXTRA.
 */
public enum AuthnState {
    /** A user session is active and unlocked. */
    LOGGED_IN,
    /** No session: the user must log in. */
    LOGIN_REQUIRED,
    /** The session is locked: the user must unlock it (PIN, biometrics or login). */
    PIN_REQUIRED,
    /** The session must be confirmed by logging in again as the same user. */
    REAUTH_REQUIRED,
    /** There is no client certificate for the tenant: the device must be provisioned. */
    NO_CERTIFICATE,
    /** An SSO state change is pending on the server. */
    AUTH_PENDING;

    public static final String PREVIOUS_AUTHN_STATE_EXTRA = "com.ixravio.ion.security.PREVIOUS_AUTHN_STATE";
    public static final String CURRENT_AUTHN_STATE_EXTRA = "com.ixravio.ion.security.CURRENT_AUTHN_STATE";

    /**
     * Returns true when a state-change broadcast reports a logout: the new state is one without
     * a session (LOGIN_REQUIRED or NO_CERTIFICATE) and the previous one had a session.
     */
    public static boolean isLogout(Intent intent) {
        if (intent == null) {
            return false;
        }
        AuthnState previous = fromName(intent.getStringExtra(PREVIOUS_AUTHN_STATE_EXTRA));
        AuthnState current = fromName(intent.getStringExtra(CURRENT_AUTHN_STATE_EXTRA));
        return isLoggedOut(current) && previous != null && !isLoggedOut(previous);
    }

    /**
     * Returns true for the states reported to other applications in the SSO state broadcast:
     * LOGGED_IN, LOGIN_REQUIRED and PIN_REQUIRED.
     */
    public static boolean isSSOAuthnState(AuthnState state) {
        return state == LOGGED_IN || state == LOGIN_REQUIRED || state == PIN_REQUIRED;
    }

    private static boolean isLoggedOut(AuthnState state) {
        return state == LOGIN_REQUIRED || state == NO_CERTIFICATE;
    }

    private static AuthnState fromName(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
