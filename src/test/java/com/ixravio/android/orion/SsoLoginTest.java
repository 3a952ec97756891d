package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.ixravio.ion.provisioning.ProvisionedTenantStore;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

/**
 * SSO login: an access code without its region is looked up, the tenant turns out to use SSO, the
 * user signs in on the SSO page in the Custom Tab, the app exchanges the one-time code for a session
 * and the code is claimed; the other ION apps on the device are told of the sign-in.
 */
public class SsoLoginTest extends AppJob {
    @Test
    public void signsInOnTheSsoPageAndExchangesTheCode() throws Exception {
        host.enterAccessCode(AppHost.SSO_ACCESS_CODE);
        host.next("SSOLoginActivity");
        String page = host.signInOnCustomTab(AppHost.USER, AppHost.PASSWORD);
        assertTrue(page, page.contains("/api/v2/authn/login/" + AppHost.SSO_TENANT + "?provisioning=true"));

        IonAuthnApplication app = IonAuthnApplication.getInstance();
        assertTrue(host.waitFor(() -> host.server.device(AppHost.SSO_TENANT) != null
                && ProvisionedTenantStore.getAll().size() == 1 && app.getAuthnState() == AuthnState.LOGGED_IN));
        assertTrue(host.server.requests().contains("GET /devices/access_codes/" + AppHost.SSO_ACCESS_CODE + "/region"));
        assertTrue(host.server.requests().contains("POST /api/v2/authn/session/create"));
        assertTrue(IonAuthnApplication.isSSOEnabled());
        assertEquals(AppHost.USER, host.server.device(AppHost.SSO_TENANT).username);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(told -> "com.ixravio.ion.security.SSOAuthnState".equals(told.getAction())
                && AuthnState.LOGGED_IN.name().equals(told.getStringExtra(AuthnState.CURRENT_AUTHN_STATE_EXTRA))));
    }
}
