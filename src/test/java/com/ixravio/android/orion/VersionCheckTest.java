/*
 * Each test sets what the server answers to the version request, enters the access code to reach
 * the login page, and reads the dialog that the version check raises there. The update dialog is
 * found by waiting for the newest dialog, and its buttons by visible label, so a missing "Later"
 * can be asserted as null. The checker's preferences are cleared before the base setup, so a skip
 * recorded by one test (for example after "Later") cannot carry into the next.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.security.R;
import com.ixravio.stubs.host.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Version check before the login page: the stand-in reports a newer version, the update dialog
 * offers Update and Later; Update opens the server's update URL, or fallbackUpdateUrl from
 * buildsettings.json when nothing on the device opens it.
 */
public class VersionCheckTest extends AppJob {
    @Before
    @Override
    public void setUp() throws Exception {
        // the checker keeps its preferences for the life of the process; each test is a fresh device
        com.ixravio.ion.security.VersionChecker.setPreferences(null);
        // The base setup runs only after the cleared preferences, so it starts with nothing
        // remembered.
        super.setUp();
    }

    /** From the start to the login page of the access code's tenant, which checks the version first. */
    LoginActivity loginScreen() {
        host.enterAccessCode(AppHost.ACCESS_CODE);
        // The version check runs as the login page opens, so the dialog comes after this screen.
        return (LoginActivity) host.next("LoginActivity");
    }

    AlertDialog updateDialog() {
        // Waiting for the message view as well as isShowing makes sure the dialog is fully built
        // before its text is read.
        assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message) != null));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The positive, negative and neutral slots are searched in that order; null or hidden buttons
     * are skipped, and null is returned when no label matches.
     */
    static android.widget.Button button(AlertDialog dialog, String label) {
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            android.widget.Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == android.view.View.VISIBLE && label.equals(button.getText().toString())) {
                return button;
            }
        }
        return null;
    }

    @Test
    public void expiringVersionUpdatesThroughTheFallbackUrl() {
        // The server offers a market link, which nothing on the test device opens.
        host.server.setLatestVersion("99.0", 3, "market://details?id=com.ixravio.android.orion");
        LoginActivity login = loginScreen();
        AlertDialog dialog = updateDialog();
        assertEquals("This version of the app expires in 3 days. Update it now?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue(button(dialog, "Later") != null);

        button(dialog, "Update").performClick();
        Intent update = host.nextOutside();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        // The view intent therefore carries the fallback download address and not the market link
        // from the server.
        assertEquals("http://127.0.0.1:47315/application/download", update.getDataString());
        // Choosing Update closes the login screen.
        assertTrue(login.isFinishing());
        // The request path carries the app's own version, 1.0.
        assertTrue(host.server.requests().contains("GET /application/versions/1.0"));
    }

    @Test
    public void expiredVersionOffersNoLater() {
        // Zero days left gives the expired wording and no way to postpone.
        host.server.setLatestVersion("99.0", 0, null);
        loginScreen();
        AlertDialog dialog = updateDialog();
        assertEquals("This version of the app has expired. Update it to continue.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, button(dialog, "Later"));
    }

    @Test
    public void laterShowsTheLoginPageAndSkipsTheCheckForADay() {
        host.server.setLatestVersion("99.0", 3, null);
        LoginActivity login = loginScreen();
        button(updateDialog(), "Later").performClick();
        assertTrue(host.waitFor(() -> shadowOf(login.webView).getLastLoadedUrl() != null));

        int versionChecks = versionChecks();
        // The empty callback does not matter here; only whether a new request or dialog follows is
        // checked.
        com.ixravio.ion.security.VersionChecker.checkVersion(login, (d, w) -> { });
        host.pump();
        // The request count is unchanged, so the second check made no call to the server within
        // the skip period.
        assertEquals(versionChecks, versionChecks());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Counts every version request, whatever version is in its path.
     */
    int versionChecks() {
        return (int) host.server.requests().stream().filter(r -> r.startsWith("GET /application/versions/")).count();
    }

    @Test
    public void failedCheckOffersRetryWhichGoesOnToTheLoginPage() {
        java.util.concurrent.atomic.AtomicInteger calls = new java.util.concurrent.atomic.AtomicInteger();
        // the version service fails once, then answers that this version is the latest
        host.server.handle("/application/versions/", exchange -> {
            byte[] body = "{\"version\":\"1.0\",\"latest_version\":true,\"days_till_expired\":0}".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            // calls is incremented once per exchange and then only read: the first call sends 500
            // with length -1 (no body), every later call sends 200 with the JSON length.
            exchange.sendResponseHeaders(calls.incrementAndGet() == 1 ? 500 : 200, calls.get() == 1 ? -1 : body.length);
            if (calls.get() > 1) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        LoginActivity login = loginScreen();
        AlertDialog error = updateDialog();
        // The Retry label comes from the app's resources, so the lookup follows the app's own
        // text.
        button(error, login.getString(R.string.retry)).performClick();
        assertTrue(host.waitFor(() -> shadowOf(login.webView).getLastLoadedUrl() != null));
        // Two calls: the failed one and the retry, which answers that the version is the latest.
        assertEquals(2, calls.get());
        // A successful retry leads on to the login page instead of closing it.
        assertFalse(login.isFinishing());
    }
}
