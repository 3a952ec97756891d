package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.video.ShadowNativeBridge;
import com.ixravio.video.IxravioVideo;
import com.ixravio.video.VideoClient;
import com.ixravio.video.VideoFragment;
import com.ixravio.video.VideoView;

import org.junit.Test;

import java.util.List;

/**
 * Video visits from the start page: a visit, asked for once or twice, registers the guest once in its
 * conference, asks for the camera and microphone, joins, mutes, shows and closes the participant list
 * and ends; a second visit in the same run joins and ends like the first.
 */
public class VideoVisitTest extends VideoJob {
    @Test
    public void twoVisitsInOneRunEachJoinAndEnd() {
        // the page asks twice before the service answers; one visit starts, with the guest registered once
        ask("conf-7", "Pat Doe");
        VideoFragment fragment = start("conf-7", "Pat Doe");
        VideoView view = join();
        assertEquals(List.of("Dr. Ann Lee", "Pat Doe"), endpoints.participants("conf-7"));
        assertEquals(List.of(ShadowNativeBridge.endpointId), endpoints.endpoints);
        assertEquals("guest-1", ShadowNativeBridge.signInArgs[0]);
        // the participant-list page, asked to refresh once the participants changed
        assertEquals(host.server.baseUrl() + "conferences/conf-7/participants", shadowOf(view.participantList.webView).getLastLoadedUrl());
        assertTrue(shadowOf(view.participantList.webView).getLastEvaluatedJavascript().contains("video/refresh-participant-list"));
        // audio follows the headset plug while the call shows
        launcher.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
        host.pump();
        AudioManager audio = (AudioManager) launcher.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());

        view.muteButton.performClick();
        assertTrue(ShadowNativeBridge.micMuted);
        assertTrue(VideoClient.isMicMuted);

        view.participantListButton.performClick();
        assertTrue(view.participantList.showing);
        // the participant-list page closes the list through its JS message
        new JSMessageInterface(launcher, "participants").sendMessage("{\"messageType\":\"video/close-participant-panel\"}");
        assertTrue(host.waitFor(() -> !view.participantList.showing));

        end(view);
        assertFalse(fragment.isAdded());

        // a second visit in the same run
        start("conf-8", "Sam Roe");
        VideoView second = join();
        // the page's close message closes the list once in the second visit too
        second.participantListButton.performClick();
        new JSMessageInterface(launcher, "participants").sendMessage("{\"messageType\":\"video/close-participant-panel\"}");
        assertTrue(host.waitFor(() -> !second.participantList.showing));
        end(second);
        assertEquals(List.of("Dr. Bo Chen", "Sam Roe"), endpoints.participants("conf-8"));
    }

    /** The user lets the app have the camera and microphone; the visit joins and its controls come on. */
    private VideoView join() {
        answerPermissions(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        VideoView view = IxravioVideo.videoFragment.videoView;
        assertTrue(host.waitFor(() -> IxravioVideo.isJoined && view.muteButton.isEnabled()));
        return view;
    }

    /** The user ends the visit: the client stops and the video screen goes. */
    private void end(VideoView view) {
        view.endSessionButton.performClick();
        assertTrue(host.waitFor(() -> !IxravioVideo.isEnding && !IxravioVideo.videoFragment.isAdded()));
        assertFalse(IxravioVideo.getInstance().isSessionActive());
        assertFalse(ShadowNativeBridge.started);
    }
}
