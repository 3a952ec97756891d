package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

/**
 * Logout (classic): the user logs out from the settings list; the server session is deleted and the
 * login page comes back. (The SSO logout with its session-ended screen: SsoLogoutTest.)
 */
public class LogoutTest extends AppJob {
    static void logoutFromSettings(AppHost host, IonAuthnActivity launcher) {
        assertTrue(shadowOf(launcher).clickMenuItem(R.id.orion_settings_menu_item));
        ListView list = host.next("SettingsActivity").findViewById(R.id.ionSettingsListView);
        shadowOf(list).performItemClick(SettingsTest.rows(list).indexOf("Log out"));
        host.pump();
    }

    @Test
    public void classicLogoutDeletesTheServerSessionAndAsksForLoginAgain() throws Exception {
        IonAuthnActivity launcher = SignedIn.classic(host);
        logoutFromSettings(host, launcher);
        host.next("LoginActivity");
        assertTrue(host.server.requests().contains("DELETE /authn/session"));
        assertNull(host.server.sessionOf(AppHost.USER));
        assertEquals(AuthnState.LOGIN_REQUIRED, IonApplication.getInstance().getAuthnState());
    }
}
