package com.ixravio.ion.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthnStateTest {

    private static Intent change(AuthnState previous, AuthnState current) {
        Intent intent = new Intent("com.ixravio.ion.security.AuthnState");
        if (previous != null) {
            intent.putExtra(AuthnState.PREVIOUS_AUTHN_STATE_EXTRA, previous.name());
        }
        intent.putExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA, current.name());
        return intent;
    }

    @Test
    public void logoutIsALossOfTheSession() {
        assertTrue(AuthnState.isLogout(change(AuthnState.LOGGED_IN, AuthnState.LOGIN_REQUIRED)));
        assertTrue(AuthnState.isLogout(change(AuthnState.PIN_REQUIRED, AuthnState.NO_CERTIFICATE)));
        assertFalse(AuthnState.isLogout(change(null, AuthnState.LOGIN_REQUIRED)));
        assertFalse(AuthnState.isLogout(change(AuthnState.NO_CERTIFICATE, AuthnState.LOGIN_REQUIRED)));
        assertFalse(AuthnState.isLogout(change(AuthnState.LOGGED_IN, AuthnState.PIN_REQUIRED)));
    }

    @Test
    public void ssoBroadcastCarriesOnlyLoginLockAndLogout() {
        assertTrue(AuthnState.isSSOAuthnState(AuthnState.PIN_REQUIRED));
        assertFalse(AuthnState.isSSOAuthnState(AuthnState.REAUTH_REQUIRED));
        assertFalse(AuthnState.isSSOAuthnState(AuthnState.AUTH_PENDING));
    }
}
