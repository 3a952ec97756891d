package com.ixravio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.android.volley.toolbox.Volley;
import com.ixravio.ion.operations.OperationsTestApplication;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.server.StandInServer;
import com.ixravio.stubs.server.VideoEndpoints;
import com.ixravio.stubs.video.ShadowNativeBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = OperationsTestApplication.class)
public class VideoVisitTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private StandInServer server;
    private final VideoEndpoints endpoints = new VideoEndpoints();
    private Activity activity;

    @Before
    public void setUp() {
        IxravioVideo.videoFragment = null;
        IxravioVideo.isSessionActive = false;
        IxravioVideo.isJoined = false;
        VideoClient.isMicMuted = false;
        server = StandInServer.start(0);
        server.handle("/conferences/", endpoints);
        server.handle("/registrations/", endpoints);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        IxravioVideo.configure(new IxravioVideoConfig(server.baseUrl(), Volley.newRequestQueue(activity)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private VideoFragment start() {
        IxravioVideo.getInstance().startSession(activity, "conf-7", "Pat Doe", null);
        waitFor(() -> IxravioVideo.videoFragment != null && IxravioVideo.videoFragment.videoView != null);
        return IxravioVideo.videoFragment;
    }

    @Test
    public void visitJoinsMutesShowsParticipantsAndEnds() {
        VideoFragment fragment = start();
        fragment.onRequestPermissionsResult(121, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        VideoView view = fragment.videoView;
        waitFor(() -> IxravioVideo.isJoined && view.muteButton.isEnabled());
        assertEquals("[Pat Doe]", endpoints.participants.toString());
        assertEquals("[" + ShadowNativeBridge.endpointId + "]", endpoints.endpoints.toString());
        assertEquals("guest-1", ShadowNativeBridge.signInArgs[0]);
        assertEquals(2, IxravioVideo.sessionCounter);
        // audio follows the headset plug while the call shows
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        shadowOf(Looper.getMainLooper()).idle();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        view.muteButton.performClick();
        assertTrue(ShadowNativeBridge.micMuted);
        assertTrue(VideoClient.isMicMuted);

        view.participantListButton.performClick();
        assertTrue(view.participantList.showing);
        // the participant-list page closes the list through its JS message
        new JSMessageInterface(activity, "participants").sendMessage("{\"messageType\":\"video/close-participant-panel\"}");
        waitFor(() -> !view.participantList.showing);

        view.endSessionButton.performClick();
        waitFor(() -> !IxravioVideo.isEnding);
        assertFalse(IxravioVideo.getInstance().isSessionActive());
        assertFalse(ShadowNativeBridge.started);
        assertFalse(fragment.isAdded());
    }

    @Test
    public void refusedCameraGivesUnableToJoinAndItsDialog() {
        VideoFragment fragment = start();
        fragment.onRequestPermissionsResult(121, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.unable_to_join), fragment.videoView.videoCallStatusText.getText().toString());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.check_settings), shadowOf(dialog).getTitle().toString());
        assertFalse(ShadowNativeBridge.signedIn);
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
