package com.ixravio.android.orion;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PIN unlock after the inactivity lock: a wrong PIN is refused, too many wrong PINs lead to signing in again. */
@RunWith(RobolectricTestRunner.class)
public class PinUnlockTest {
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void wrongPinThenTooManyAttempts() throws Exception {
        PinTest.signIn(host);
        PinTest.createPin(host, "2580");
        PinTest.comeBackAfterLockTime(host);

        Activity unlock = host.next("PinUnlockActivity");
        PinTest.type(host, unlock, "1111");
        View error = unlock.findViewById(R.id.pin_error_message_area);
        assertTrue(host.waitFor(() -> error.getVisibility() == View.VISIBLE));
        PinTest.type(host, unlock, "2222");
        assertTrue(host.waitFor(() -> host.server.requests().stream().filter("POST /authn/pin_validation"::equals).count() == 2));
        PinTest.type(host, unlock, "3333");
        PinTest.click(host, PinTest.dialog(host, unlock.getString(R.string.pin_too_many_attempts_title)), DialogInterface.BUTTON_NEUTRAL);
        Activity login = host.next("LoginActivity");
        assertTrue(AppHost.texts(login).contains(login.getString(R.string.login_info_locked)));
    }
}
