package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

/** PIN unlock after the inactivity lock: a wrong PIN is refused, too many wrong PINs lead to signing in again, which lets the user back in. */
public class PinUnlockTest extends PinJob {

    @Test
    public void wrongPinThenTooManyAttempts() throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        createPin("2580");
        comeBackAfterLockTime();

        Activity unlock = host.next("PinUnlockActivity");
        type(unlock, "1111");
        View error = unlock.findViewById(R.id.pin_error_message_area);
        assertTrue(host.waitFor(() -> error.getVisibility() == View.VISIBLE));
        type(unlock, "2222");
        assertTrue(host.waitFor(() -> host.server.requests().stream().filter("POST /authn/pin_validation"::equals).count() == 2));
        type(unlock, "3333");
        click(dialog(unlock.getString(R.string.pin_too_many_attempts_title)), DialogInterface.BUTTON_NEUTRAL);
        Activity login = host.next("LoginActivity");
        assertTrue(AppHost.texts(login).contains(login.getString(R.string.login_info_locked)));

        // signing in again on the login page lets the user back in
        host.signInOnLoginPage((LoginActivity) login, AppHost.USER, AppHost.PASSWORD);
        assertTrue(host.waitFor(unlock::isFinishing));
        assertEquals(AuthnState.LOGGED_IN, IonApplication.getInstance().getAuthnState());
    }
}
