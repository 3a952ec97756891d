/*
 * Signs in with biometric unlock enabled, comes back after the lock time, and passes the
 * fingerprint prompt through Robolectric's shadow, expecting the user to be logged in again.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.authentication.biometrics.BiometricUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Biometric enrolment offered after the PIN is created, and unlock with a fingerprint (Robolectric's biometric shadows as the device). */
public class BiometricTest extends PinJob {

    @Test
    public void enrolThenUnlockWithFingerprint() throws Exception {
        signInWithBiometricUnlock();
        // Signing in this way must leave the user's biometric preference on.
        assertTrue(BiometricUtils.userBiometricPreference());

        comeBackAfterLockTime();
        host.next("BiometricAuthenticationActivity");
        assertTrue(host.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Runs the callbacks queued by the successful authentication before the state is read.
        host.pump();
        assertEquals(AuthnState.LOGGED_IN, IonApplication.getInstance().getAuthnState());
    }
}
