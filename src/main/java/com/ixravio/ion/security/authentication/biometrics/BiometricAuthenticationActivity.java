/*
 * Shows a biometric prompt as soon as the activity is created and turns its result into a session
 * unlock. The user's names and the tenant display name are read from the session when the activity
 * is constructed, and they become the prompt's subtitle and description. A recognised fingerprint
 * clears the logged-in flag. When SSO is enabled it then asks the SSO manager to unlock the
 * session, and the reply either marks the app LOGGED_IN and finishes, or, on status 207, shows a
 * PIN-duration dialog that starts reauthentication. Any prompt error hands off to PIN unlock and
 * finishes.
 */
package com.ixravio.ion.security.authentication.biometrics;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import com.android.volley.VolleyError;
import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.IonAuthnCheckpointLogger;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.IonAuthnHelper;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.PinManager;
import com.ixravio.ion.security.authentication.SSOAuthenticationManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;

import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Class that authenticates the user using biometrics (fingerprint)
 */

public class BiometricAuthenticationActivity extends IonActivity {

    public static final String TAG = BiometricAuthenticationActivity.class.getSimpleName();
    /**
     * The unlock listener treats this status as the PIN duration having been exceeded rather than
     * as a successful unlock, and both onResponse and onNoContent check it first.
     */
    public static final int HTTP_MULTI_STATUS = 207;
    /**
     * Field initialisers run when the activity object is instantiated, before onCreate, so this is
     * the tenant in the session at that moment.
     */
    public final ProvisionedTenant tenant = IonAuthnSessionUtils.getTenant();
    public final String tenantName = ProvisionedTenant.getDisplayName(tenant);
    public String fullName;
    public final String firstName;
    public final String lastName;
    /**
     * Shared by every instance: it is built once with the title and negative button text, and each
     * launch overwrites only the subtitle and description.
     */
    public static BiometricPrompt.PromptInfo.Builder biometricPromptBuilder;

    /**
     * Captures the current user's names at construction; with no session user both stay null and
     * are passed as null to the full-name format in onCreate.
     */
    public BiometricAuthenticationActivity() {
        User currentUser = IonAuthnSessionUtils.getUser();
        if (currentUser != null) {
            firstName = currentUser.getFirstName();
            lastName = currentUser.getLastName();
        } else {
            firstName = null;
            lastName = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biometric_authentication);

        // Passes last name first, then first name, to the full_name resource; this must run before
        // launchBiometricPrompt, which uses fullName as the subtitle.
        fullName = String.format(getString(R.string.full_name), lastName, firstName);
        launchBiometricPrompt();
    }

    private void handleDurationPINTimedOut() {
        Logger.d(TAG, "handleDuratonPINTimedOut()");

        // The continue button restarts authentication from this activity.
        showError(getString(R.string.pin_duration_exceeded_title),
                getString(R.string.pin_duration_exceeded), getString(R.string.pin_obvious_pin_continue_button),
                (dialog, which) -> AuthenticationManager.Factory.get().startReauthentication(BiometricAuthenticationActivity.this, null));

    }

    private void launchBiometricPrompt() {

        final CernResponseListener<CernResponse<JSONObject>> listener = new CernResponseListenerImpl<CernResponse<JSONObject>>() {
            // A failed unlock request only logs a checkpoint event and the Volley error; the auth
            // state is left unchanged and this activity is not finished.
            @Override
            public void onErrorResponse(@NonNull VolleyError error) {
                IonActivity activity = IonActivity.getCurrentIONBaseActivity();
                if (activity != null) {
                    IonAuthnCheckpointLogger.logEvent(activity, "UNLOCK_REQUEST_FAILED");
                }
                CernVolley.logVolleyError("error unlocking session", error);
            }

            @Override
            public void onNoContent(@NonNull CernResponse<JSONObject> response) {
                // An empty reply with status 207 means the PIN duration ran out; any other status
                // counts as a successful unlock.
                if (response.statusCode == HTTP_MULTI_STATUS) {
                    handleDurationPINTimedOut();
                } else {
                    IonApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
                    BiometricAuthenticationActivity.this.finish();
                }
            }

            @Override
            public void onResponse(@NonNull CernResponse<JSONObject> response) {
                if (response.statusCode == HTTP_MULTI_STATUS) {
                    handleDurationPINTimedOut();
                } else {
                    IonApplication.getInstance().setAuthnState(AuthnState.LOGGED_IN);
                    BiometricAuthenticationActivity.this.finish();
                }
            }
        };

        BiometricPrompt.AuthenticationCallback biometricCallback = new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(
                    int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                Logger.d(TAG, "An unrecoverable error occurred");

                // A permanent lockout marks too many attempts; any error falls back to PIN unlock
                if (errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
                    BiometricUtils.setTooManyAttempts(true);
                }

                // BiometricPrompt also reports a tap on the negative button as an error, so that
                // tap leads here too and opens PIN unlock on the current activity if there is one.
                IonActivity activity = IonActivity.getCurrentIONBaseActivity();
                if (activity != null) {
                    PinManager.Factory.get().startPinUnlock(activity);
                }

                BiometricAuthenticationActivity.this.finish();

            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                // A fingerprint that does not match is not terminal: the prompt stays up for
                // another try, so the code only logs it.
                Logger.d(TAG, "Fingerprint not recognized");
            }

            @Override
            public void onAuthenticationSucceeded(
                    @NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                Logger.d(TAG, "Fingerprint recognized successfully");
                // Cleared before unlocking; with SSO, LOGGED_IN is set only once the unlock
                // listener gets a reply other than 207.
                IonAuthnHelper.setLoggedIn(false);

                if (IonAuthnApplication.isSSOEnabled()) {
                    SSOAuthenticationManager ssoAuthenticationManager = new SSOAuthenticationManager(getApplication());
                    ssoAuthenticationManager.unlockSession(IonActivity.getCurrentIONBaseActivity(), listener);
                } else {
                    BiometricAuthenticationActivity.this.finish();
                }

            }
        };

        if (biometricPromptBuilder == null) {
            BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
            builder.setTitle(getString(R.string.biometric_prompt_title_unlock));
            builder.setNegativeButtonText(getString(R.string.biometric_prompt_button_unlock));
            biometricPromptBuilder = builder;
        }

        // The main executor makes the callbacks above, which finish the activity and show dialogs,
        // run on the UI thread.
        Executor executor = IonApplication.getInstance().getMainExecutor();
        BiometricPrompt biometricPrompt =
                new BiometricPrompt(BiometricAuthenticationActivity.this, executor, biometricCallback);

        try {
            biometricPromptBuilder.setSubtitle(fullName);
            biometricPromptBuilder.setDescription(tenantName);
            BiometricPrompt.PromptInfo promptInfo = biometricPromptBuilder.build();
            Logger.d(TAG, "Starting biometric prompt display");
            // Any exception from building or showing the prompt is only logged, and the activity
            // stays open with no prompt.
            biometricPrompt.authenticate(promptInfo);
        } catch (Exception ignored) {
            Logger.d(TAG, "Error generating biometric prompt: " + ignored);
        }
    }


    /**
     * Passes null for the remaining dialog options; when getDialogs() returns null no dialog
     * appears and the OK listener never runs.
     */
    private void showError(
            String title, String message, String okButtonText, DialogInterface.OnClickListener okListener) {
        if (getDialogs() != null) {
            getDialogs().showError(
                    title, message, okButtonText, okListener, null, null, null, null);
        }
    }


}
