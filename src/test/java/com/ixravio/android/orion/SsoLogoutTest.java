package com.ixravio.android.orion;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

/**
 * Logout: the signed-in SSO user logs out from the settings list; the session ends on the server
 * (single logout at the authorization server) and the session-ended screen names the tenant.
 */
public class SsoLogoutTest extends AppJob {
    /** Signs in on the SSO tenant and logs out from the settings list. */
    static void logOutFromTheSettingsList(AppHost host) throws Exception {
        SignedIn.sso(host);
        IonAuthnApplication app = IonAuthnApplication.getInstance();
        assertTrue(host.waitFor(() -> app.getAuthnState() == AuthnState.LOGGED_IN && host.server.sessionOf(AppHost.USER) != null));

        Activity settings = host.start(new android.content.Intent(host.top(), SettingsActivity.class));
        android.widget.ListView list = settings.findViewById(R.id.ionSettingsListView);
        int logout = ((android.widget.ArrayAdapter<String>) list.getAdapter()).getPosition(settings.getString(R.string.logout));
        org.robolectric.Shadows.shadowOf(list).performItemClick(logout);
        // the reminder before an SSO logout: go on
        assertTrue(host.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.logout_continue_button) != null));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.logout_continue_button).performClick();
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheSessionEndedScreen() throws Exception {
        logOutFromTheSettingsList(host);
        Activity ended = host.next("SSOSessionEndActivity");
        assertTrue(host.waitFor(() -> host.server.sessionOf(AppHost.USER) == null));
        assertTrue(AppHost.texts(ended).toString(), AppHost.texts(ended).contains("Ixravio North Clinic"));
        assertNull(com.ixravio.ion.session.IonAuthnSessionUtils.getAuthnResponse());
    }
}
