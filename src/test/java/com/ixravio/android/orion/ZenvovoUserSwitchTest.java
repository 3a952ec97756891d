package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The app follows the MDA user (ZenvovoTestApplication): jdoe signs in; after another user's badge tap
 * the app, opened again, asks for login.
 */
@Config(application = ZenvovoTestApplication.class)
public class ZenvovoUserSwitchTest extends AppJob {
    @Test
    public void anotherMdaUserMakesTheAppAskForLogin() throws Exception {
        SignedIn.classic(host);
        ZenvovoTestApplication.mda.badgeTap("rroe", "Richard Roe", "CLINIC");
        // the user opens the app again (on the API-27 device: the app checks the MDA user)
        ZenvovoTestApplication.atApi27(host::launch);
        host.next("LoginActivity");
        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
    }
}
