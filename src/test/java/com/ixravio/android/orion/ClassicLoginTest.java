package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

/**
 * Classic login: a provisioned device whose user logged out starts on the tenant list, goes on to the
 * login page (the only tenant is chosen by itself), the user signs in, the session details come in
 * and the launcher shows the tenant's start page.
 */
public class ClassicLoginTest extends AppJob {
    @Test
    public void signsInThroughTheLoginPageWithSessionDetails() throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        IonAuthnApplication app = IonAuthnApplication.getInstance();
        app.getAuthenticationManager().logout(app);
        assertTrue(host.waitFor(() -> app.getAuthnState() == AuthnState.LOGIN_REQUIRED));

        host.launch();
        host.next("TenantManagementActivity");
        LoginActivity login = (LoginActivity) host.next("LoginActivity");
        int before = host.server.requests().size();
        host.signInOnLoginPage(login, AppHost.USER, AppHost.PASSWORD);

        assertTrue(host.waitFor(() -> app.getAuthnState() == AuthnState.LOGGED_IN));
        assertTrue(host.server.requests().subList(before, host.server.requests().size()).contains("GET /authn/session/details"));
        assertEquals("Doe", IonAuthnSessionUtils.getUser().getLastName());
        // the user skips the PIN the app offers; the launcher shows the start page
        host.next("PinCreateWizardActivity").findViewById(com.ixravio.ion.security.R.id.pin_cancel_button).performClick();
        IonAuthnActivity launcher = (IonAuthnActivity) host.next("IonAuthnActivity");
        assertTrue(host.waitFor(() -> launcher.webView != null && shadowOf(launcher.webView).getLastLoadedUrl() != null));
        assertEquals(host.server.baseUrl(), shadowOf(launcher.webView).getLastLoadedUrl() + "/");
    }
}
