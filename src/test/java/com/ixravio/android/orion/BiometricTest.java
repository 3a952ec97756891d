package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Biometric enrolment offered after the PIN is created, and unlock with a fingerprint (Robolectric's biometric shadows as the device). */
@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void enrolThenUnlockWithFingerprint() throws Exception {
        PinTest.signIn(host);
        PinTest.createPin(host, "2580");
        Activity wizard = host.next("BiometricCreateWizardActivity");
        wizard.findViewById(R.id.removeFingerprintButton).performClick();
        PinTest.click(host, PinTest.dialog(host, wizard.getString(R.string.biometric_created_title)), DialogInterface.BUTTON_POSITIVE);

        PinTest.comeBackAfterLockTime(host);
        host.next("BiometricAuthenticationActivity");
        assertTrue(host.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        host.pump();
        assertEquals(AuthnState.LOGGED_IN, IonApplication.getInstance().getAuthnState());
    }
}
