/*
 * Signs in through SSO, turns the logout reminder off in its dialog and cancels, then logs out
 * again from settings. The second logout shows no dialog and opens the session-ended screen,
 * marked as started by the user.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.SSOLogoutActionDialog;
import com.ixravio.ion.security.SSOSessionEndActivity;

import org.junit.Test;

/** SSO logout reminder: turned off in its dialog, the next logout goes straight on. */
public class LogoutReminderTest extends AppJob {
    @Test
    public void reminderTurnedOffLetsTheNextLogoutGoStraightOn() throws Exception {
        IonAuthnActivity launcher = SignedIn.sso(host);
        LogoutTest.logoutFromSettings(host, launcher);
        ((SwitchCompat) SSOLogoutActionDialog.getLogoutAlertDialog().findViewById(R.id.logout_remind_switch)).setChecked(false);
        SSOLogoutActionDialog.getLogoutAlertDialog().findViewById(R.id.logout_cancel_button).performClick();
        // Runs the click's queued main-thread work, so the check that the user is still logged in
        // sees the result of the cancel.
        host.pump();
        assertEquals(AuthnState.LOGGED_IN, IonApplication.getInstance().getAuthnState());

        LogoutTest.logoutFromSettings(host, launcher);
        // No dialog on the second logout shows that the switch setting was kept.
        assertNull(SSOLogoutActionDialog.getLogoutAlertDialog());
        SSOSessionEndActivity ended = (SSOSessionEndActivity) host.next("SSOSessionEndActivity");
        assertTrue(ended.userInitiatedLogout);
    }
}
