package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.ion.imaging.capture.CameraActivity;
import com.ixravio.ion.imaging.capture.ImageDetailsDialogFragment;
import com.ixravio.stubs.server.CameraEndpoints;

import org.junit.Test;

import java.util.List;

/**
 * The start page asks whether the camera is ready and launches it; each picture taken in the camera
 * is uploaded with the image type and notes chosen in its details, and the page hears of it; one
 * Back leaves the camera.
 */
public class CameraCaptureTest extends CameraJob {
    @Test
    public void startPagePicturesAreStoredWithTheChosenTypeAndNotes() throws Exception {
        signIn();
        page.sendMessage("{\"messageId\":\"1\",\"messageType\":\"OrionPhotoCapture.CheckReady\",\"metaData\":{},\"source\":\"page\"}");
        assertTrue(host.waitFor(() -> toPages.contains("cameraReady")));

        CameraActivity camera = takePicture("{\"patientId\":\"1\",\"encounterId\":\"0\",\"captureType\":1}");
        // sorted by name: Burn, Patient photo, Wound
        describe(camera, 2, "Left heel, day 3");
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

        // a second picture in the same camera gets details of its own
        shoot(camera);
        describe(camera, 0, "Right hand");
        assertTrue(host.waitFor(() -> toPages.stream().filter("imageCaptured"::equals).count() == 2));
        CameraEndpoints.StoredImage second = endpoints.stored.get(1);
        assertEquals("BURN", second.pathContentType);
        assertEquals("BURN", second.contentTypeKey);
        assertEquals("Right hand", second.name);
        assertEquals(List.of(stored.identifier, second.identifier),
                shadowOf(camera).getResultIntent().getStringArrayListExtra("mediaIdentifier"));

        camera.onBackPressed();
        assertTrue(host.waitFor(() -> toPages.get(toPages.size() - 1).equals("cameraDismissed")));
        assertTrue(shadowOf(launcher.webView).getLastEvaluatedJavascript().contains("\"cameraDismissed\""));

        // a page with no encounter sends encounterId null; the camera still opens and stores the picture
        CameraActivity noEncounter = takePicture("{\"patientId\":\"1\",\"encounterId\":null,\"captureType\":1}");
        describe(noEncounter, 2, "No encounter");
        assertTrue(host.waitFor(() -> endpoints.stored.size() == 3));
        assertNull(endpoints.stored.get(2).encounterId);
    }

    /** The picture's details come up; the type at the given place in the list is chosen, the notes written and saved. */
    private void describe(CameraActivity camera, int type, String notes) {
        ImageDetailsDialogFragment[] details = new ImageDetailsDialogFragment[1];
        assertTrue(host.waitFor(() -> (details[0] = (ImageDetailsDialogFragment) camera.getSupportFragmentManager()
                .findFragmentByTag(CameraActivity.IMAGE_INFO_DIALOG_TAG)) != null
                && details[0].isVisible() && details[0].contentTypes.size() == 3));
        details[0].contentTypeList.performItemClick(null, type, type);
        details[0].notesText.setText(notes);
        details[0].saveButton.performClick();
    }
}
