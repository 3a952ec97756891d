/*
 * Starts a visit in conf-7, answers the permission request with the camera refused and the
 * microphone granted, then checks the call status text, the title of the dialog that leads to the
 * settings, and that the native library never signed in.
 */
package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;

import com.ixravio.stubs.video.ShadowNativeBridge;
import com.ixravio.video.R;
import com.ixravio.video.VideoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** A video visit whose camera the user refuses: unable to join, and a dialog leads to the settings. */
public class VideoPermissionRefusedTest extends VideoJob {
    @Test
    public void refusedCameraGivesUnableToJoinAndItsDialog() {
        VideoFragment fragment = start("conf-7", "Pat Doe");
        // Results are given in the order camera, then microphone, which answerPermissions pairs
        // with the names that were asked for.
        answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        assertEquals(launcher.getString(R.string.unable_to_join), fragment.videoView.videoCallStatusText.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(launcher.getString(R.string.check_settings), shadowOf(dialog).getTitle().toString());
        // One refused permission is enough to stop the visit before the native library signs in.
        assertFalse(ShadowNativeBridge.signedIn);
    }
}
