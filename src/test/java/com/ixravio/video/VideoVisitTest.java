package com.ixravio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.ixravio.android.orion.IonAuthnActivity;
import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.security.AuthnState;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.session.AuthnResponse;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.User;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.host.AppHost;
import com.ixravio.stubs.server.VideoEndpoints;
import com.ixravio.stubs.video.ShadowNativeBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class VideoVisitTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private AppHost host;
    private final VideoEndpoints endpoints = new VideoEndpoints();
    private IonAuthnActivity activity;

    @Before
    public void setUp() {
        IxravioVideo.videoFragment = null;
        IxravioVideo.isSessionActive = false;
        IxravioVideo.isJoined = false;
        host = new AppHost();
        host.server.handle("/conferences/", endpoints);
        host.server.handle("/registrations/", endpoints);
        host.pump();
        // signed in to the tenant, so the launcher stays on top
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = AppHost.TENANT;
        tenant.regionId = "1";
        tenant.prod = true;
        IonAuthnSessionUtils.setTenant(tenant);
        IonAuthnApplication app = IonAuthnApplication.getInstance();
        User user = User.newUser("urn:ixravio:user:jdoe", AppHost.USER, "Jane", "Doe", null, false, false, "ixravio");
        IonAuthnSessionUtils.setAuthnResponse(app, AuthnResponse.newAuthnResponse(user, null, new HashMap<>(), "ok"));
        app.setAuthnState(AuthnState.LOGGED_IN);
        activity = (IonAuthnActivity) host.launch();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private VideoFragment start() {
        // the start page asks for the visit
        new JSMessageInterface(activity, "start-page").sendMessage("{\"messageType\":\"video/start-session\","
                + "\"metaData\":{\"conferenceId\":\"conf-7\",\"displayName\":\"Pat Doe\"}}");
        assertTrue(host.waitFor(() -> IxravioVideo.videoFragment != null && IxravioVideo.videoFragment.videoView != null));
        return IxravioVideo.videoFragment;
    }

    @Test
    public void visitJoinsMutesShowsParticipantsAndEnds() {
        VideoFragment fragment = start();
        fragment.onRequestPermissionsResult(121, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        VideoView view = fragment.videoView;
        assertTrue(host.waitFor(() -> IxravioVideo.isJoined && view.muteButton.isEnabled()));
        assertEquals("[Pat Doe]", endpoints.participants.toString());
        assertEquals("[" + ShadowNativeBridge.endpointId + "]", endpoints.endpoints.toString());
        assertEquals("guest-1", ShadowNativeBridge.signInArgs[0]);
        assertEquals(2, IxravioVideo.sessionCounter);
        // the participant-list page, asked to refresh once the participants changed
        assertEquals(host.server.baseUrl() + "conferences/conf-7/participants", shadowOf(view.participantList.webView).getLastLoadedUrl());
        assertTrue(shadowOf(view.participantList.webView).getLastEvaluatedJavascript().contains("video/refresh-participant-list"));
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
        assertTrue(host.waitFor(() -> !view.participantList.showing));

        view.endSessionButton.performClick();
        assertTrue(host.waitFor(() -> !IxravioVideo.isEnding));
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
}
