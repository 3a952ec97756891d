/*
 * Signs in on the SSO tenant, notes the server session's id, picks "Lock session" from the
 * settings list and follows the lock interstitial through reauthentication. Comparing the session
 * id at the start and at the end shows that the unlock reuses the locked session instead of
 * creating a new one.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

import java.util.List;

/**
 * SSO lock: "Lock session" in the settings list locks the server session; with no PIN the lock
 * interstitial names the tenant and the user, and Continue signs in again on the reauthentication
 * page, which unlocks the same session.
 */
public class SsoLockTest extends AppJob {
    @Test
    public void lockShowsTheInterstitialAndReauthenticationUnlocks() throws Exception {
        IonAuthnActivity launcher = SignedIn.sso(host);
        // The id is read before the lock, because both the reauthentication page's assize
        // parameter and the last check compare against it.
        String sessionId = host.server.sessionOf(AppHost.USER).id;
        assertTrue(shadowOf(launcher).clickMenuItem(R.id.orion_settings_menu_item));
        ListView list = host.next("SettingsActivity").findViewById(R.id.ionSettingsListView);
        List<String> rows = SettingsTest.rows(list);
        // The row is found by its label, so its position in the list does not matter; a missing
        // label gives indexOf -1.
        shadowOf(list).performItemClick(rows.indexOf("Lock session"));

        Activity lock = host.next("SSOLockInterstitialActivity");
        assertTrue(host.server.requests().contains("POST /api/v2/authn/session/lock"));
        assertTrue(host.server.sessionOf(AppHost.USER).locked);
        List<String> texts = AppHost.texts(lock);
        // The interstitial must show the title, the tenant, the user's display name and the
        // username together.
        assertTrue(texts.toString(), texts.containsAll(List.of("Session locked", "Ixravio North Clinic", "Doe, Jane", AppHost.USER)));

        lock.findViewById(R.id.inter_continue_button).performClick();
        host.next("SSOLoginActivity");
        String page = host.signInOnCustomTab(AppHost.USER, AppHost.PASSWORD);
        // The Custom Tab must land on the tenant's reauthentication path with the locked session's
        // id, not on a fresh login.
        assertTrue(page, page.contains("/api/v2/authn/reauth/" + AppHost.SSO_TENANT) && page.contains("assize=" + sessionId));
        // The closed interstitial and the LOGGED_IN state are awaited together, since either can
        // happen first.
        assertTrue(host.waitFor(() -> lock.isFinishing()
                && IonApplication.getInstance().getAuthnState() == AuthnState.LOGGED_IN));
        assertFalse(host.server.sessionOf(AppHost.USER).locked);
        assertEquals(sessionId, host.server.sessionOf(AppHost.USER).id);
    }
}
