package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.os.SystemClock;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/**
 * Inactivity lock (classic): the tenant's capability sets 15 minutes; when they pass without a
 * touch the app's alarm goes off, the server session is checked, and with no PIN the login page
 * opens in unlock mode.
 */
public class SessionLockTest extends AppJob {
    @Test
    public void inactivityLocksAfterTheServerSessionCheck() throws Exception {
        SignedIn.classic(host);
        int checks = (int) host.server.requests().stream().filter("GET /authn/session"::equals).count();

        // 15 minutes pass without a touch; the system sends the inactivity alarm the app set
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime());
        alarm.operation.send();
        LoginActivity unlock = (LoginActivity) host.next("LoginActivity");
        assertTrue(unlock.getIntent().getBooleanExtra(LoginActivity.UNLOCKING_EXTRA, false));
        assertEquals(AuthnState.PIN_REQUIRED, IonApplication.getInstance().getAuthnState());
        assertEquals(checks + 1, host.server.requests().stream().filter("GET /authn/session"::equals).count());
    }
}
