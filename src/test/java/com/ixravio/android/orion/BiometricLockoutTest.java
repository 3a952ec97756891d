/*
 * Drives the app through sign-in with biometric unlock, a return after the lock time and a
 * permanent lockout from the biometric prompt, then PIN entry. It uses PinJob's helpers and
 * AppHost to step from activity to activity.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** A biometric lockout falls back to the PIN pad; the right PIN unlocks and lifts the lockout. */
public class BiometricLockoutTest extends PinJob {

    @Test
    public void lockoutFallsBackToPin() throws Exception {
        signInWithBiometricUnlock();

        comeBackAfterLockTime();
        host.next("BiometricAuthenticationActivity");
        // The prompt appears asynchronously, so the test waits for it before failing it.
        assertTrue(host.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        // Fails the open session with the permanent lockout error, as if the sensor had locked
        // out.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT, "locked out");
        Activity unlock = host.next("PinUnlockActivity");
        // The lockout is already recorded as too many attempts before any PIN is typed.
        assertTrue(BiometricUtils.hasTooManyAttempts());
        type(unlock, "2580");
        // A correct PIN finishes the unlock activity, and only after that is the state checked.
        assertTrue(host.waitFor(unlock::isFinishing));
        assertEquals(AuthnState.LOGGED_IN, IonApplication.getInstance().getAuthnState());
        assertFalse(BiometricUtils.hasTooManyAttempts());
    }
}
