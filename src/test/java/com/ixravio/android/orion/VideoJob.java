package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.server.VideoEndpoints;
import com.ixravio.stubs.video.ShadowNativeBridge;
import com.ixravio.video.IxravioVideo;
import com.ixravio.video.VideoFragment;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Base of the video visit job tests: the app signed in on the stand-in server, with the video
 * service's endpoints (two conferences, each with its clinician in it) and the native video library's
 * stand-in signing in to them.
 */
public abstract class VideoJob extends AppJob {
    IonAuthnActivity launcher;
    final VideoEndpoints endpoints = new VideoEndpoints("conf-7", "Dr. Ann Lee", "conf-8", "Dr. Bo Chen");

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        host.server.handle("/conferences/", endpoints);
        host.server.handle("/registrations/", endpoints);
        ShadowNativeBridge.service = endpoints;
        launcher = SignedIn.skippingPin(host);
    }

    /** The start page asks for a visit. */
    void ask(String conference, String displayName) {
        ((JSMessageInterface) shadowOf(launcher.webView).getJavascriptInterface("Android")).sendMessage(
                "{\"messageType\":\"video/start-session\",\"metaData\":{\"conferenceId\":\"" + conference
                + "\",\"displayName\":\"" + displayName + "\"}}");
    }

    /** The start page asks for a visit; the video screen shows. */
    VideoFragment start(String conference, String displayName) {
        ask(conference, displayName);
        assertTrue(host.waitFor(() -> IxravioVideo.videoFragment != null && IxravioVideo.videoFragment.isResumed()));
        return IxravioVideo.videoFragment;
    }

    /** The system's permission screen answers the app's request for the camera and microphone, one result each. */
    void answerPermissions(int cameraResult, int microphoneResult) {
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = {cameraResult, microphoneResult};
        for (int i = 0; i < asked.length; i++) {
            if (results[i] == PackageManager.PERMISSION_GRANTED) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[i]);
            }
        }
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        host.pump();
    }
}
