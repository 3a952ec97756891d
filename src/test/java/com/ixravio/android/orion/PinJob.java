package com.ixravio.android.orion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;
import com.ixravio.stubs.host.AppHost;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Base of the PIN and biometric job tests: the app against the stand-in, with the steps a user takes
 * on the PIN pad, its dialogs and the settings list.
 */
public abstract class PinJob extends AppJob {
    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        biometrics(false);
    }

    /** Whether the device has a fingerprint enrolled (Robolectric's biometric manager; its default is yes). */
    static void biometrics(boolean enrolled) {
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)))
                .setCanAuthenticate(enrolled);
    }

    /** Types a PIN digit by digit into the PIN pad, as the keyboard does. */
    void type(Activity screen, String pin) {
        EditText field = screen.findViewById(R.id.pin_entry_field);
        for (char digit : pin.toCharArray()) {
            field.append(String.valueOf(digit));
        }
        host.pump();
    }

    /** A new PIN is typed, and again once the pad asks to confirm it. */
    void typeTwice(Activity screen, String pin) {
        typeTwice(screen, pin, pin);
    }

    void typeTwice(Activity screen, String pin, String confirmation) {
        type(screen, pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PinEntryFragment.DELAY_FOR_CONFIRM_MS));
        type(screen, confirmation);
    }

    /** Waits for a dialog with this title or message and returns it. */
    AlertDialog dialog(String text) {
        assertTrue(text, host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && AppHost.texts(ShadowDialog.getLatestDialog()).contains(text)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        host.pump();
    }

    /** Opens the launcher's settings list and picks a row. */
    void settings(Activity launcher, String row) {
        shadowOf(launcher).clickMenuItem(com.ixravio.android.orion.R.id.orion_settings_menu_item);
        ListView list = host.next("SettingsActivity").findViewById(R.id.ionSettingsListView);
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(row)) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** Takes the PIN wizard that follows sign-in and creates a PIN (entered twice). */
    void createPin(String pin) {
        host.next("PinCreateWizardActivity").findViewById(R.id.pin_continue_button).performClick();
        Activity create = host.next("PinEntryActivity");
        typeTwice(create, pin);
        click(dialog(create.getString(R.string.pin_created_title)), DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * On a device with a fingerprint enrolled (Robolectric's biometric manager): signs in, creates a
     * PIN and turns biometric unlock on in the wizard the app offers next.
     */
    void signInWithBiometricUnlock() throws Exception {
        biometrics(true);
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        createPin("2580");
        Activity wizard = host.next("BiometricCreateWizardActivity");
        wizard.findViewById(R.id.removeFingerprintButton).performClick();
        click(dialog(wizard.getString(R.string.biometric_created_title)), DialogInterface.BUTTON_POSITIVE);
    }

    /** The user leaves the app for longer than the tenant's lock time and comes back to the launcher. */
    void comeBackAfterLockTime() {
        host.leaveAndComeBack(Duration.ofMinutes(16));
    }
}
