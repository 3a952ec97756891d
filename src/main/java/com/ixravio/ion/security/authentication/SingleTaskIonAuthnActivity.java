package com.ixravio.ion.security.authentication;

import com.ixravio.ion.security.IonAuthnActivity;
import com.ixravio.ion.security.IonCommonResponseHandler;

/**
 * Use this class when the activity is to be launched with singleTask launch mode
 */
public abstract class SingleTaskIonAuthnActivity extends IonAuthnActivity {

    @Override
    public void onResume() {

        // Reset the reauthenticating state of IonCommonResponseHandler on every
        // resume, since a singleTask activity may be resumed without being recreated.

        IonCommonResponseHandler.resetReauthenticatingState();
        // The reset runs before super.onResume(), so the base resume handling already sees the
        // cleared state.
        super.onResume();
    }
}
