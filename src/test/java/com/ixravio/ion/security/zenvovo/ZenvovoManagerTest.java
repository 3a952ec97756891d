package com.ixravio.ion.security.zenvovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.GettingStartedActivity;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** The app follows the MDA user: it connected at start (ZenvovoTestApplication) and jdoe is signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZenvovoTestApplication.class)
public class ZenvovoManagerTest {
    AppHost host;
    IonAuthnApplication app;
    User user;

    @Before
    public void signedIn() {
        host = new AppHost();
        host.pump();
        assertTrue(ZenvovoManager.getInstance().isImdaConnected());
        app = IonAuthnApplication.getInstance();
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = AppHost.TENANT;
        tenant.regionId = "1";
        tenant.prod = true;
        IonAuthnSessionUtils.setTenant(tenant);
        user = User.newUser("urn:ixravio:user:jdoe", AppHost.USER, "Jane", "Doe", null, false, false, "ixravio");
        IonAuthnSessionUtils.setAuthnResponse(app, AuthnResponse.newAuthnResponse(user, null, new HashMap<>(), "ok"));
        app.setAuthnState(AuthnState.LOGGED_IN);
    }

    @After
    public void tearDown() {
        host.stop();
        ZenvovoTestApplication.leave();
    }

    @Test
    public void mdaLogoutLogsTheAppUserOut() {
        assertEquals(AuthnState.LOGGED_IN, app.getAuthnState());
        ZenvovoTestApplication.mda.logout();
        assertTrue(host.waitFor(() -> app.getAuthnState() != AuthnState.LOGGED_IN));
        // no client certificate was ever installed here, so the logout leads to getting started
        assertEquals(AuthnState.NO_CERTIFICATE, app.getAuthnState());
        assertNull(IonAuthnSessionUtils.getUser());
    }

    @Test
    public void anotherMdaUserForcesResync() {
        IonActivity screen = Robolectric.buildActivity(GettingStartedActivity.class).setup().get();
        assertFalse(ZenvovoManager.shouldResync(screen, user));
        ZenvovoTestApplication.mda.badgeTap("rroe", "Richard Roe", "CLINIC");
        assertTrue(ZenvovoManager.shouldResync(screen, user));
        assertEquals(AuthnState.LOGIN_REQUIRED, app.getAuthnState());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
