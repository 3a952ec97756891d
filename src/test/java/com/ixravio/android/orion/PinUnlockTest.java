package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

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
        EditText pad = unlock.findViewById(R.id.pin_entry_field);
        View error = unlock.findViewById(R.id.pin_error_message_area);
        for (String wrong : new String[] {"1111", "2222"}) {
            type(unlock, wrong);
            // the server's answer clears the pad and shows the incorrect-PIN message
            assertTrue(host.waitFor(() -> pad.length() == 0 && error.getVisibility() == View.VISIBLE));
            assertTrue(AppHost.texts(unlock).contains("The PIN is incorrect. Try again."));
        }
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
