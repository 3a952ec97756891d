package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Version check: before the login page the app asks the server about its version; an outdated one
 * gets the update dialog, and Update opens the update page (the build settings' fallback page when
 * no app takes the server's link) and leaves the login.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {
    AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        host.server.setLatestVersion("2.0", 5, "market://details?id=com.ixravio.android.orion");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void outdatedVersionShowsTheUpdateDialog() {
        host.launch();
        host.next("GettingStartedActivity").findViewById(R.id.btnGetStarted).performClick();
        Activity accessCode = host.next("AccessCodeActivity");
        ((EditText) accessCode.findViewById(R.id.editTextAccessCode)).setText(AppHost.ACCESS_CODE);
        accessCode.findViewById(R.id.btnSubmit).performClick();
        Activity login = host.next("LoginActivity");
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && AppHost.texts(ShadowDialog.getLatestDialog()).contains(login.getString(R.string.version_expired_title))));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(AppHost.texts(dialog).toString(), AppHost.texts(dialog).contains(
                login.getResources().getQuantityString(R.plurals.version_expiring_body, 5, 5)));

        // "Later" and "Update" (the dialog puts them on its neutral and negative buttons)
        assertEquals(login.getString(R.string.version_later_button_label), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(login.getString(R.string.version_update_button_label), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent update = host.nextOutside();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://127.0.0.1:47315/application/download", update.getDataString());
        assertTrue(login.isFinishing());
    }
}
