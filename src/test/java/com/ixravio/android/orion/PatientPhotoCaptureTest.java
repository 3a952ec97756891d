package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.imaging.capture.CameraActivity;
import com.ixravio.stubs.server.CameraEndpoints;

import org.junit.Test;

import java.util.List;

/** A patient photo from the start page is stored at once, without details, and the camera closes. */
public class PatientPhotoCaptureTest extends CameraJob {
    @Test
    public void patientPhotoIsStoredAtOnceAndTheCameraCloses() throws Exception {
        signIn();
        // a patient photo: no details asked, whatever the message says
        CameraActivity camera = takePicture("{\"patientId\":\"7\",\"encounterId\":\"12\",\"captureType\":0,"
                + "\"showDetails\":true,\"contentType\":\"WOUND\"}");

        assertTrue(host.waitFor(camera::isFinishing));
        assertNull(camera.getSupportFragmentManager().findFragmentByTag(CameraActivity.IMAGE_INFO_DIALOG_TAG));
        CameraEndpoints.StoredImage stored = endpoints.stored.get(0);
        assertEquals("PERSON_PHOTO", stored.contentTypeKey);
        assertEquals("", stored.name);
        assertEquals("7", stored.personId);
        assertEquals("12", stored.encounterId);
        assertTrue(host.waitFor(() -> toPages.equals(List.of("imageCaptured", "cameraDismissed"))));
    }
}
