/*
 * Holds back a fragment's work until the user is authenticated. At create, start and resume,
 * runAuthnLifeCycle asks the host activity's authentication manager whether to proceed, then fires
 * the matching onAuthn hooks or triggers security enforcement. The authenticated flag is set there
 * and cleared in onPause, and addRequest checks it. The fragment must attach to an
 * IonAuthnActivity, which supplies the manager.
 */
package com.ixravio.ion.security;

import android.content.Context;
import android.os.Bundle;

import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.security.authentication.AuthenticationManager;

/**
 * This class is an extension of {@link IonFragment} so that the opportunity to run 
 * code is paused during an unlock flow.  On authentication, the onAuthnxxx methods will be called 
 * in the corresponding lifecycle they represent.
 */
public abstract class IonAuthnFragment extends IonFragment {

    /**
     * runAuthnLifeCycle compares ordinals, so the order CREATE, START, RESUME must be kept.
     */
    public enum State {
        CREATE,
        START,
        RESUME
    }

    public IonAuthnActivity ionAuthnActivity;

    public AuthenticationManager authenticationManager;
    public boolean authenticated;

    /**
     * Never reset, so onAuthnCreate runs at most once per fragment instance.
     */
    public boolean authnCreate;
    /**
     * Cleared in onStop so that each later start fires onAuthnStart again.
     */
    public boolean authnStart;

    /**
     * Step through the onAuthnXxx method calls based on the provided state.
     */
    private void runAuthnLifeCycle(State state) {
        // With no activity or a finishing one, no hooks run and requests stay blocked.
        if (getActivity() == null || getActivity().isFinishing()) {
            authenticated = false;
            return;
        }
        boolean loggedIn = authenticationManager.isLoggedIn();
        // Proceeds when logged in, or when not logged in but the activity overrides unlock and the
        // state is PIN_REQUIRED or REAUTH_REQUIRED.
        if (!loggedIn && (!ionAuthnActivity.isOverrideUnlock() || (authenticationManager
                .getAuthnState() != AuthnState.PIN_REQUIRED && authenticationManager
                .getAuthnState() != AuthnState.REAUTH_REQUIRED))) {
            authenticationManager.enforceSecurity(ionAuthnActivity);
            authenticated = false;
        } else {
            if (loggedIn) {
                authenticationManager.setUserActivity(getActivity());
            }
            authenticated = true;

            if (!authnCreate) {
                authnCreate = true;
                onAuthnCreate();
            }
            // A RESUME call (ordinal 2 ≥ 1) also fires onAuthnStart if the START pass did not.
            if (state.ordinal() >= State.START.ordinal() && !authnStart) {
                authnStart = true;
                onAuthnStart();
            }
            // Only the resume pass leaves authenticated true, so requests are allowed only after
            // onAuthnResume.
            if (state.ordinal() >= State.RESUME.ordinal()) {
                onAuthnResume();
            } else {
                // A CREATE or START pass runs its hooks but leaves requests blocked until resume.
                authenticated = false;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        if (!(context instanceof IonAuthnActivity)) {
            throw new IllegalStateException("IonAuthnFragment requires that its activity be an " +
                    "instance of IonAuthnActivity");
        }
        ionAuthnActivity = (IonAuthnActivity) context;
        // Fetched before super.onAttach, so the manager exists before any lifecycle check.
        authenticationManager = ionAuthnActivity.getAuthenticationManager();
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runAuthnLifeCycle(State.CREATE);
    }

    @Override
    public void onDetach() {
        authenticationManager = null;
        ionAuthnActivity = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        authenticated = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        runAuthnLifeCycle(State.RESUME);
    }

    @Override
    public void onStart() {
        super.onStart();
        runAuthnLifeCycle(State.START);
    }

    @Override
    public void onStop() {
        super.onStop();
        authnStart = false;
    }

    @Override
    public final <T, S extends CernRequest<T>> S addRequest(S request) {
        // Thrown before a successful resume pass or after onPause.
        if (!authenticated) {
            throw new IllegalStateException("Cannot add secured request to queue until onAuthenticated is called!");
        }
        return super.addRequest(request);
    }

    /**
     * Called when onCreate is called if authenticated.
     */
    public void onAuthnCreate() {
    }

    /**
     * Not guaranteed to be called with onAuthnCreate if authenticated.
     */
    public void onAuthnStart() {
    }

    /**
     * Called when onResume is called if authenticated.
     */
    public void onAuthnResume() {
    }

}
