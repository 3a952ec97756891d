package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.ion.imaging.capture.CameraActivity;
import com.ixravio.ion.imaging.capture.ImageDetailsDialogFragment;
import com.ixravio.stubs.server.CameraEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start page asks whether the camera is ready and launches it; the picture taken is uploaded
 * with the image type and notes chosen in its details, and the page hears of it.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest extends CameraJob {
    @Test
    public void startPagePictureIsStoredWithTheChosenTypeAndNotes() throws Exception {
        signIn();
        page.sendMessage("{\"messageId\":\"1\",\"messageType\":\"OrionPhotoCapture.CheckReady\",\"metaData\":{},\"source\":\"page\"}");
        assertTrue(host.waitFor(() -> toPages.contains("cameraReady")));

        CameraActivity camera = takePicture("{\"patientId\":\"1\",\"encounterId\":\"0\",\"captureType\":1}");

        ImageDetailsDialogFragment details = (ImageDetailsDialogFragment) camera.getSupportFragmentManager()
                .findFragmentByTag(CameraActivity.IMAGE_INFO_DIALOG_TAG);
        assertTrue(host.waitFor(() -> details.contentTypes.size() == 3));
        // sorted by name: Burn, Patient photo, Wound
        details.contentTypeList.performItemClick(null, 2, 2);
        details.notesText.setText("Left heel, day 3");
        details.saveButton.performClick();
        assertTrue(host.waitFor(() -> toPages.contains("imageCaptured")));

        assertEquals(1, endpoints.stored.size());
        CameraEndpoints.StoredImage stored = endpoints.stored.get(0);
        assertEquals("WOUND", stored.pathContentType);
        assertEquals("WOUND", stored.contentTypeKey);
        assertEquals("Left heel, day 3", stored.name);
        assertEquals("1", stored.personId);
        assertNull(stored.encounterId);
        assertEquals(0xFF, stored.image[0] & 0xFF);
        assertEquals(0xD8, stored.image[1] & 0xFF);
        assertEquals(List.of(stored.identifier), shadowOf(camera).getResultIntent().getStringArrayListExtra("mediaIdentifier"));

        camera.finish();
        assertTrue(host.waitFor(() -> toPages.get(toPages.size() - 1).equals("cameraDismissed")));
        assertTrue(shadowOf(launcher.webView).getLastEvaluatedJavascript().contains("\"cameraDismissed\""));
    }
}
