package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.zenvovo.ZenvovoManager;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The app follows the MDA user (ZenvovoTestApplication: it connected to the MDA at start): jdoe signs
 * in, and when the user signs out at the MDA, the app logs out too and asks for login again.
 */
@Config(application = ZenvovoTestApplication.class)
public class ZenvovoLogoutTest extends AppJob {
    @Test
    public void mdaLogoutLogsTheAppUserOut() throws Exception {
        SignedIn.classic(host);
        assertTrue(ZenvovoManager.getInstance().isImdaConnected());
        ZenvovoTestApplication.mda.logout();
        host.next("LoginActivity");
        assertEquals(AuthnState.LOGIN_REQUIRED, IonAuthnApplication.getInstance().getAuthnState());
        assertNull(IonAuthnSessionUtils.getUser());
        assertTrue(host.waitFor(() -> host.server.sessionOf(AppHost.USER) == null));
    }
}
