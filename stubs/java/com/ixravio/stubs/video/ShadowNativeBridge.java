/*
 * Stand-in of the native video library libixravio-video (the Vidyo client behind
 * com.ixravio.video.NativeBridge): a Robolectric shadow of NativeBridge's natives, registered in
 * robolectric.properties. It keeps the client's state (started, endpoint id, signed in, muted, camera,
 * rotation), and after a good sign-in it calls back into Java as the library does: joined, then the
 * participant count of the conference it signed in to (the location tag), as the video service
 * (VideoEndpoints) holds it. Nothing is rendered or sent anywhere.
 */
package com.ixravio.stubs.video;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ixravio.stubs.server.VideoEndpoints;
import com.ixravio.video.NativeBridge;
import com.ixravio.video.VideoClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    /** the video service whose conferences the client signs in to */
    public static VideoEndpoints service;

    public static boolean started;
    public static String certificatePath;
    public static String endpointId;
    public static String[] signInArgs;
    public static boolean signedIn;
    public static boolean micMuted;
    public static boolean cameraOn = true;
    public static boolean selfPreview = true;
    public static int orientation;

    @Implementation
    protected static boolean compatibleArchitecture() {
        return true;
    }

    @Implementation
    protected static boolean initNativeVideoLibrary(String certificates, String cachePath, String storagePath, Activity activity) {
        certificatePath = certificates;
        started = activity != null && storagePath != null;
        endpointId = started ? UUID.randomUUID().toString() : null;
        return started;
    }

    @Implementation
    protected static String endpointId() {
        return endpointId;
    }

    /** args: username, access key, location tag, manager identity, address, port, portal address, version, proxy address, port. */
    @Implementation
    protected static boolean signIntoClient(String[] args) {
        if (!started || args == null || args.length != 10 || args[0].isEmpty() || args[1].isEmpty()) {
            return false;
        }
        signInArgs = args;
        signedIn = true;
        final int participants = service.participants(args[2]).size();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VideoClient.onJoined();
                VideoClient.onParticipantsChanged(participants);
            }
        });
        return true;
    }

    @Implementation
    protected static boolean stopClient() {
        boolean wasStarted = started;
        started = false;
        signedIn = false;
        micMuted = false;
        cameraOn = true;
        return wasStarted;
    }

    @Implementation
    protected static boolean toggleSelfPreview(boolean isOn) {
        selfPreview = isOn;
        return started;
    }

    @Implementation
    protected static boolean toggleVideo() {
        if (!signedIn) {
            return false;
        }
        cameraOn = !cameraOn;
        return true;
    }

    @Implementation
    protected static boolean toggleMuteMic(boolean isMuted) {
        if (!signedIn) {
            return false;
        }
        micMuted = isMuted;
        return true;
    }

    @Implementation
    protected static void setOrientation(int orientationValue) {
        orientation = orientationValue;
    }

    @Implementation
    protected static int getVidyoParticipantLowFramerateCount() {
        return 0;
    }

    @Implementation
    protected static String getVidyoBandwidth() {
        return signedIn ? "{\"down\": 1500, \"up\": 800}" : null;
    }

    // The renderer is not rebuilt: the view's draw, resize, release and touch calls do nothing.
    @Implementation
    protected void touchEvent(int action, int x, int y, int id) {
    }

    @Implementation
    protected void resize(int width, int height) {
    }

    @Implementation
    protected void render() {
    }

    @Implementation
    protected void renderRelease() {
    }
}
