package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.ixnotec.speechanywhere.VuiController;
import com.ixravio.dictation.DictationControllerManager;
import com.ixravio.stubs.host.AppHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Dictation: the signed-in launcher opens the speech session for its user; the speech server
 * refuses the licence, and the speech bar's help shows its error.
 */
public class DictationTest extends AppJob {
    @Test
    public void speechSessionIsRefusedTheLicence() throws Exception {
        IonAuthnActivity launcher = SignedIn.classic(host);
        assertTrue(host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid licence", AppHost.texts(error).get(0));
        assertTrue(AppHost.texts(error).get(1).contains("user \"" + AppHost.USER + "\""));
        // no session: the speech bar with its record button stays hidden
        VuiController vui = DictationControllerManager.getInstance().vuiController;
        assertSame(vui, launcher.webView.getParent().getParent().getParent());
        assertEquals(View.GONE, vui.uiView.dialogView.getVisibility());
    }
}
