/*
 * Provisions and creates PIN 2580, then checks that both the server and the cached session user
 * record it. From the launcher's settings list it changes the PIN to 1470, with the old PIN
 * validated first, and then removes it, checking both sides again.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixravio.ion.security.R;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;

/** PIN create (the wizard after sign-in), change and remove (from the settings list), against the stand-in's PIN service. */
public class PinTest extends PinJob {

    @Test
    public void createChangeAndRemove() throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        createPin("2580");
        assertTrue(host.server.hasPin(AppHost.TENANT, AppHost.USER));
        assertTrue(IonAuthnSessionUtils.getUser().hasPin());
        // Once the created dialog is closed the launcher must be on top, because settings() opens
        // its menu.
        Activity launcher = host.top();
        assertTrue(launcher instanceof IonAuthnActivity);

        settings(launcher, launcher.getString(R.string.pin_setup_change_pin_header));
        Activity change = host.next("PinEntryActivity");
        type(change, "2580");
        // The title change shows that the old PIN was accepted and the screen now asks for the new
        // one, so the test waits for it before typing.
        assertTrue(host.waitFor(() -> change.getString(R.string.pin_change_activity_title).equals(((androidx.appcompat.app.AppCompatActivity) change).getSupportActionBar().getTitle())));
        typeTwice(change, "1470");
        click(dialog(change.getString(R.string.pin_changed_title)), DialogInterface.BUTTON_NEUTRAL);
        // containsAll ignores order and repeats; the full request list is printed on failure.
        assertTrue(host.server.requests().toString(), host.server.requests().containsAll(java.util.Arrays.asList("POST /authn/pin_validation", "POST /authn/pin_create")));

        settings(launcher, launcher.getString(R.string.pin_setup_remove_pin_header));
        Activity remove = host.next("PinRemoveWizardActivity");
        remove.findViewById(R.id.pin_remove_button).performClick();
        click(dialog(remove.getString(R.string.pin_remove_title)), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(remove.isFinishing());
        assertFalse(host.server.hasPin(AppHost.TENANT, AppHost.USER));
        // The cached session user must drop the PIN as well as the server.
        assertFalse(IonAuthnSessionUtils.getUser().hasPin());
    }
}
