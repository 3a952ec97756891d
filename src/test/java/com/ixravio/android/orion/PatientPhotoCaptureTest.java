package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixravio.ion.imaging.capture.CameraActivity;
import com.ixravio.ion.imaging.capture.CameraFragment;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.camera.PictureCameraShadow;
import com.ixravio.stubs.host.AppHost;
import com.ixravio.stubs.server.CameraEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** A patient photo from the start page is stored at once, without details, and the camera closes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCameraShadow.class)
public class PatientPhotoCaptureTest {
    CameraJob job;
    AppHost host;
    CameraEndpoints endpoints;
    List<String> toPages;

    @Before
    public void setUp() {
        job = new CameraJob();
        host = job.host;
        endpoints = job.endpoints;
        toPages = job.toPages;
    }

    @After
    public void tearDown() {
        job.stop();
    }

    @Test
    public void patientPhotoIsStoredAtOnceAndTheCameraCloses() throws Exception {
        IonAuthnActivity launcher = job.signIn();
        JSMessageInterface page = (JSMessageInterface) shadowOf(launcher.webView).getJavascriptInterface("Android");
        // a patient photo: no details asked, whatever the message says
        page.sendMessage("{\"messageId\":\"1\",\"messageType\":\"OrionPhotoCapture.LaunchCamera\","
                + "\"metaData\":{\"patientId\":\"7\",\"encounterId\":\"12\",\"captureType\":0,\"showDetails\":true,"
                + "\"contentType\":\"WOUND\"},\"source\":\"page\"}");
        CameraActivity camera = (CameraActivity) host.next("CameraActivity");
        CameraFragment fragment = (CameraFragment) camera.getFragmentManager().findFragmentByTag(CameraActivity.CAMERA_FRAGMENT_TAG);
        fragment.captureButton.performClick();
        fragment.acceptButton.performClick();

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
