package com.ixravio.android.orion;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * SSO logout in the browser: for a tenant that signs out in the browser, the logout from the settings
 * list goes on in the logout screen, which opens the server's logout page; the session ends there.
 */
public class SsoBrowserLogoutTest extends AppJob {
    @Test
    public void logoutEndsTheSessionOnTheServersLogoutPage() throws Exception {
        host.server.tenant(AppHost.SSO_TENANT).browserLogout = true;
        SsoLogoutTest.logOutFromTheSettingsList(host);
        Activity logout = host.next("SSOLogoutActivity");
        Intent tab = host.nextOutside();
        // the session lasts until the browser opens the logout page
        assertNotNull(host.server.sessionOf(AppHost.USER));
        String page;
        try (InputStream in = new URL(tab.getDataString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page, page.contains("Signed out of Ixravio North Clinic."));
        assertNull(host.server.sessionOf(AppHost.USER));
        // the user closes the browser: the logout screen closes
        host.leaveAndComeBack(java.time.Duration.ZERO);
        assertTrue(logout.isFinishing());
    }
}
