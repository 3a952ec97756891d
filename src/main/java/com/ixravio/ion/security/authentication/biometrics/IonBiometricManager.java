/*
 * Connects the app's biometric manager interface to the biometric activities and to the preference
 * helpers in BiometricUtils. Callers either start the setup wizard, which launches only when the
 * user has not opted in and reminders are still on, or start the unlock activity, which shows the
 * biometric prompt.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.authentication.BiometricManager;
import com.ixravio.ion.util.Validate;

/**
 * Implementation of BiometricManager that starts the biometric setup wizard and unlock activity.
 */

public class IonBiometricManager implements BiometricManager {

    public static final String TAG = "IonBiometricManager";

    /**
     * Request code for the wizard launch, so the calling activity can pick out the wizard's result
     * in onActivityResult.
     */
    public static final int START_BIOMETRIC_WIZARD = 21;

    public final IonApplication application;


    public IonBiometricManager(final Application application) {
        // The application must be an IonApplication; any other Application makes this cast throw
        // ClassCastException.
        this.application = (IonApplication) application;
    }

    @Override
    public void setRemindForBiometricOnLogin(boolean reminder) { BiometricUtils.setRemindForBiometric(reminder); }

    @Override
    public void setUseBiometrics(boolean biometricEnabled) { BiometricUtils.setUserBiometricPreference(biometricEnabled); }

    @Override
    public boolean startBiometricWizard(IonActivity activity) {
        boolean biometricRequired = false;
        // Show the setup wizard when the user has not opted into biometrics
        // and should still be reminded about it
        if ((!BiometricUtils.userBiometricPreference())
                && BiometricUtils.remindForBiometric()) {
            biometricRequired = true;
            Logger.d(TAG, "Starting biometric create wizard");
            // For example, preference off and reminder on launches the wizard and returns true,
            // while preference on returns false without launching.
            activity.startActivityForResult(biometricCreateWizardIntent(),START_BIOMETRIC_WIZARD);
        }
        return biometricRequired;
    }

    @Override
    public void startBiometricUnlock(final IonActivity activity) {
        Validate.notNull(activity, "activity");
        Logger.d(TAG, "Starting biometric authentication activity");
        Intent intent = new Intent(activity, BiometricAuthenticationActivity.class);

        // Reuse the authentication activity if it is already on top
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @NonNull
    public Intent biometricCreateWizardIntent() {
        Intent intent = new Intent(application, BiometricCreateWizardActivity.class);
        // A wizard that is already running is brought to the front instead of being created again.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return intent;
    }
}
