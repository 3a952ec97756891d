/*
 * Activity base that hands each create, start and resume step to the authentication manager, and
 * tracks whether this screen has been seen authenticated. onCreate marks the application as
 * authenticating before super.onCreate and fails fast if no manager is available. onResume applies
 * the secure-window setting before the resume step. The authenticated flag is set when a request
 * is added while logged in and cleared on every pause, and user interaction is reported to the
 * manager while logged in. Subclasses may override the empty onAuthn hooks and onReauthn, which
 * runs after an OK result for request code 203.
 */
package com.ixravio.ion.security;

import android.content.Intent;
import android.os.Bundle;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * Subclass to Activity that prompts the user to log in if they are not already.
 */
public abstract class IonAuthnActivity extends IonActivity {

	public static final String TAG = IonAuthnActivity.class.getSimpleName();

	public enum State {
		CREATE, START, RESUME
	}

	public boolean authnCreate = false;
	public boolean authnStart = false;
	public boolean authenticated = false;
	public boolean overrideUnlock = false;

    public boolean showPinWizard = false;
    public boolean showBiometricWizard = false;
    public static final String SHOW_PIN_WIZARD_EXTRA = "SHOW_PIN_WIZARD";
    public static final String SHOW_BIOMETRIC_WIZARD_EXTRA = "SHOW_BIOMETRIC_WIZARD";
    public static final String OVERRIDE_UNLOCK = IonAuthnActivity.class.getName() + ".OVERRIDE_UNLOCK";

    /**
     * Static, so it is shared by every instance for the life of the process; only the first caller
     * of isFirstActivityAccess gets true.
     */
    public static boolean isFirstActivityAccessSet = false;

    // Returns true only on the first call
    public static boolean isFirstActivityAccess() {
        boolean firstAccess;
        if (isFirstActivityAccessSet) {
            firstAccess = false;
        } else {
            firstAccess = true;
            isFirstActivityAccessSet = true;
        }
        return firstAccess;
    }

    @java.lang.Override
    public void onCreate(final Bundle savedInstanceState) {
        IonApplication.getInstance().setIsAuthenticatingApplication(true);
        super.onCreate(savedInstanceState);

        // Fails with IllegalStateException when the factory yields no manager, before any
        // lifecycle step runs.
        if (getAuthenticationManager() == null) {
            throw new IllegalStateException("Authentication manager is null");
        }

        runAuthnLifeCycle(State.CREATE);
        // The wizard and unlock flags are read after the CREATE step, so they are still false
        // while that step runs.
        showPinWizard = getIntent().getBooleanExtra(SHOW_PIN_WIZARD_EXTRA, false);
        showBiometricWizard = getIntent().getBooleanExtra(SHOW_BIOMETRIC_WIZARD_EXTRA, false);
        overrideUnlock = getIntent().getBooleanExtra(OVERRIDE_UNLOCK, false);
    }

    @Override
    public void onStart() {
        // The manager's step runs before the superclass, whereas onPause calls super first and
        // clears state afterwards.
        runAuthnLifeCycle(State.START);
        super.onStart();
    }

    @Override
    public void onResume() {
        enableSecureWindow();
        runAuthnLifeCycle(State.RESUME);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reset on each pause, so after a resume addRequest has to see a logged-in check again.
        authenticated = false;
        getAuthenticationManager().setCurrentlyCheckingSecurity(false);
    }

    @java.lang.Override
    public void onStop() {
        super.onStop();
        authnStart = false;
    }

    @java.lang.Override
    public void onDestroy() {
        super.onDestroy();
        hideSplash();
    }

    @Override
    public void onUserInteraction() {
        // getAuthnState may restore the state on first call; user activity is reported only when
        // logged in.
        if (IonApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN) {
            getAuthenticationManager().setUserActivity(this);
        }
        super.onUserInteraction();
    }

    public AuthenticationManager getAuthenticationManager() {
        return AuthenticationManager.Factory.get();
    }

    private void runAuthnLifeCycle(final State lifecycle) {
        // Finishing activities skip the manager entirely and are only marked unauthenticated.
        if (isFinishing()) {
            authenticated = false;
        } else {
            getAuthenticationManager().runAuthnLifeCycle(this, lifecycle);
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only RESULT_OK with request code 203 triggers onReauthn; every result is still passed to
		// the superclass.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 203:
				Logger.d(TAG, "OnReauthn");
				onReauthn();
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
    public <T, S extends CernRequest<T>> S addRequest(final S request) {
        // Once set, authenticated stays true until onPause. The request is queued either way; a
        // failed check only logs a warning.
        if (getAuthenticationManager().isLoggedInWithInactivityCheck() || authenticated) {
            authenticated = true;
        } else {
            Logger.w(TAG, "Adding a secured request to queue but the application is not logged in (with inactivity check).");
        }

        return super.addRequest(request);
    }

	public void onAuthnStart() {
	}

	public void onAuthnResume() {
	}

	public void onAuthnCreate() {
	}

    /**
     * 
     * The Activity was reauthenticated
     */
    public void onReauthn() {
    }

    public boolean isOverrideUnlock() {
        return this.overrideUnlock;
    }

}
