package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixravio.ion.security.SSOAuthnStateTracker;
import com.ixravio.ion.security.SSOSessionEndActivity;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * A session the server ended (SSO): the tracker's periodic session check finds it logged off, the
 * app logs out and shows the session-ended screen, which returns to the app's start by itself.
 */
public class SessionEndedTest extends AppJob {
    @Test
    public void sessionEndedByTheServerShowsTheEndedScreenThenReturns() throws Exception {
        SignedIn.sso(host);
        host.server.endSession(AppHost.USER);
        // the tracker's periodic check (every 30 s while the app is in front)
        SSOAuthnStateTracker.retrieveSessionStatus();
        SSOSessionEndActivity ended = (SSOSessionEndActivity) host.next("SSOSessionEndActivity");
        assertFalse(ended.userInitiatedLogout);
        assertTrue(AppHost.texts(ended).toString(), AppHost.texts(ended).contains("Ixravio North Clinic"));
        // two seconds later it goes back to the app's start by itself, once, even when the user
        // left and came back within the two seconds
        host.leaveAndComeBack(Duration.ofMillis(500));
        assertTrue(host.waitFor(ended::isFinishing));
        Thread.sleep(1000);
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        int starts = 0;
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            if (start.getComponent().equals(i.getComponent())) {
                starts++;
            }
        }
        assertEquals(1, starts);
    }
}
