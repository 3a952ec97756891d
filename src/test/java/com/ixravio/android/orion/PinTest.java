package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.authentication.pin.PinEntryFragment;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.stubs.host.AppHost;
import com.ixravio.stubs.server.StandInBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** PIN create (the wizard after login), change and remove (from the settings list), against the stand-in's PIN service. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Provisions the classic tenant by access code and signs in on the login page (the page's part done as the page would). */
    static void signIn(AppHost host) throws Exception {
        host.launch();
        host.next("GettingStartedActivity").findViewById(R.id.btnGetStarted).performClick();
        Activity accessCode = host.next("AccessCodeActivity");
        ((EditText) accessCode.findViewById(R.id.editTextAccessCode)).setText(AppHost.ACCESS_CODE);
        accessCode.findViewById(R.id.btnSubmit).performClick();
        LoginActivity login = (LoginActivity) host.next("LoginActivity");
        assertTrue(host.waitFor(() -> shadowOf(login.webView).getLastLoadedUrl() != null));
        StandInBrowser browser = StandInBrowser.signIn(shadowOf(login.webView).getLastLoadedUrl(), AppHost.USER, AppHost.PASSWORD);
        android.webkit.CookieManager.getInstance().setCookie(host.server.baseUrl(), browser.cookie);
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, browser.location);
    }

    /** Types a PIN digit by digit into the PIN pad, as the keyboard does. */
    static void type(AppHost host, Activity screen, String pin) {
        EditText field = screen.findViewById(R.id.pin_entry_field);
        for (char digit : pin.toCharArray()) {
            field.append(String.valueOf(digit));
        }
        host.pump();
    }

    /** Waits for a dialog with this title or message and returns it. */
    static AlertDialog dialog(AppHost host, String text) {
        boolean ok = host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && AppHost.texts(ShadowDialog.getLatestDialog()).contains(text));
        assertTrue(text, ok);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AppHost host, Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        host.pump();
    }

    /** Opens the launcher's settings list and picks a row. */
    static void settings(AppHost host, Activity launcher, String row) {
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
    static void createPin(AppHost host, String pin) {
        host.next("PinCreateWizardActivity").findViewById(R.id.pin_continue_button).performClick();
        Activity create = host.next("PinEntryActivity");
        type(host, create, pin);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PinEntryFragment.DELAY_FOR_CONFIRM_MS));
        type(host, create, pin);
        click(host, dialog(host, create.getString(R.string.pin_created_title)), DialogInterface.BUTTON_NEUTRAL);
    }

    /** The user leaves the app for longer than the tenant's lock time and comes back to the launcher. */
    static void comeBackAfterLockTime(AppHost host) {
        org.robolectric.android.controller.ActivityController<?> launcher = null;
        for (org.robolectric.android.controller.ActivityController<?> screen : host.screens) {
            launcher = screen.get() == host.top() ? screen : launcher;
        }
        launcher.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        launcher.restart().start().resume();
        host.pump();
    }

    @Test
    public void createChangeAndRemove() throws Exception {
        signIn(host);
        createPin(host, "2580");
        assertTrue(host.server.hasPin(AppHost.TENANT, AppHost.USER));
        assertTrue(IonAuthnSessionUtils.getUser().hasPin());
        Activity launcher = host.top();
        assertTrue(launcher instanceof IonAuthnActivity);

        settings(host, launcher, launcher.getString(R.string.pin_setup_change_pin_header));
        Activity change = host.next("PinEntryActivity");
        type(host, change, "2580");
        assertTrue(host.waitFor(() -> change.getString(R.string.pin_change_activity_title).equals(((androidx.appcompat.app.AppCompatActivity) change).getSupportActionBar().getTitle())));
        type(host, change, "1470");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PinEntryFragment.DELAY_FOR_CONFIRM_MS));
        type(host, change, "1470");
        click(host, dialog(host, change.getString(R.string.pin_changed_title)), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(host.server.requests().toString(), host.server.requests().containsAll(java.util.Arrays.asList("POST /authn/pin_validation", "POST /authn/pin_create")));

        settings(host, launcher, launcher.getString(R.string.pin_setup_remove_pin_header));
        Activity remove = host.next("PinRemoveWizardActivity");
        remove.findViewById(R.id.pin_remove_button).performClick();
        click(host, dialog(host, remove.getString(R.string.pin_remove_title)), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(remove.isFinishing());
        assertFalse(host.server.hasPin(AppHost.TENANT, AppHost.USER));
        assertFalse(IonAuthnSessionUtils.getUser().hasPin());
    }
}
