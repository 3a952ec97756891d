package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.ixravio.ion.imaging.capture.CameraActivity;
import com.ixravio.ion.imaging.capture.CameraFragment;
import com.ixravio.ion.imaging.capture.CameraPreviewSurfaceView;
import com.ixravio.ion.imaging.capture.ImageDetailsDialogFragment;
import com.ixravio.stubs.server.CameraEndpoints;

import org.junit.Test;

import java.util.List;

/**
 * The start page asks whether the camera is ready and launches it; each picture taken in the camera
 * is uploaded with the image type and notes chosen in its details, and the page hears of it; a pinch
 * out on the preview zooms out; one Back leaves the camera.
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

        // the device's camera zooms to level 30 and stands at 5; the user pinches the preview out,
        // and on down to 0
        CameraPreviewSurfaceView preview = ((CameraFragment) camera.getFragmentManager()
                .findFragmentByTag(CameraActivity.CAMERA_FRAGMENT_TAG)).previewSurfaceView;
        Camera.Parameters parameters = preview.camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "30");
        parameters.setZoom(5);
        preview.camera.setParameters(parameters);
        pinch(preview, 700, 600, 500);
        assertEquals(4, preview.camera.getParameters().getZoom());
        pinch(preview, 700, 600, 500, 420, 350, 290);
        assertEquals(0, preview.camera.getParameters().getZoom());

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

    /** Two fingers touch the preview the first span (pixels) apart, move through the other spans and lift. */
    private static void pinch(View preview, int... spans) {
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, last = spans[spans.length - 1];
        fingers(preview, down, MotionEvent.ACTION_DOWN, 1, spans[0]);
        fingers(preview, down, MotionEvent.ACTION_POINTER_DOWN | second, 2, spans[0]);
        for (int span : spans) {
            fingers(preview, down, MotionEvent.ACTION_MOVE, 2, span);
        }
        fingers(preview, down, MotionEvent.ACTION_POINTER_UP | second, 2, last);
        fingers(preview, down, MotionEvent.ACTION_UP, 1, last);
    }

    private static void fingers(View preview, long down, int action, int count, int span) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            (ids[i] = new MotionEvent.PointerProperties()).id = i;
            (at[i] = new MotionEvent.PointerCoords()).x = 540 + (i == 0 ? -span : span) / 2f;
            at[i].y = 960;
        }
        preview.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, ids, at,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }
}
