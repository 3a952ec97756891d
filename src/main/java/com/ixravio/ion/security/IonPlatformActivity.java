/*
 * Before the base start logic runs, marks the authentication tracker as pending, unless a
 * reauthentication is already required, in which case that state is kept.
 */
package com.ixravio.ion.security;

import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Special version of IonActivity for the platform.
 */
public abstract class IonPlatformActivity extends IonAuthnActivity {

    @Override
    public void onStart() {
        if (AuthenticationManager.Factory.get().getAuthnState() != AuthnState.REAUTH_REQUIRED) {
            AuthenticationManager.Factory.get().setAuthnTrackerState(AuthnState.AUTH_PENDING);
        }
        super.onStart();
    }
}
