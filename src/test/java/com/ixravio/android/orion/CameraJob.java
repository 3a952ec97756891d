package com.ixravio.android.orion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParser;
import com.ixravio.ion.imaging.capture.CameraActivity;
import com.ixravio.ion.imaging.capture.CameraFragment;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.camera.PictureCameraShadow;
import com.ixravio.stubs.server.CameraEndpoints;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the camera job tests: the app signed in on the stand-in server, with a camera (the
 * picture-taking shadow) and the camera's endpoints; records the messages the app sends to its pages.
 */
@Config(shadows = PictureCameraShadow.class)
public abstract class CameraJob extends AppJob {
    IonAuthnActivity launcher;
    /** the start page's bridge to the app (its script: Android.sendMessage(JSON.stringify(message))) */
    JSMessageInterface page;
    final CameraEndpoints endpoints = new CameraEndpoints("WOUND", "Wound", "BURN", "Burn", "PERSON_PHOTO", "Patient photo");
    /** the types of the messages the app sends to its pages, in order */
    final List<String> toPages = new CopyOnWriteArrayList<>();

    @Before
    @Override
    public void setUp() throws Exception {
        super.setUp();
        for (String prefix : endpoints.prefixes()) {
            host.server.handle(prefix, endpoints);
        }
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                toPages.add(JsonParser.parseString(intent.getStringExtra(JSMessageInterface.JS_MESSAGE_BODY))
                        .getAsJsonObject().get("messageType").getAsString());
            }
        }, new IntentFilter(JSMessageInterface.JS_MESSAGE_RESPONSE));
    }

    /** Signs in and skips the PIN; the launcher shows the start page. */
    void signIn() throws Exception {
        launcher = SignedIn.skippingPin(host);
        page = (JSMessageInterface) shadowOf(launcher.webView).getJavascriptInterface("Android");
    }

    /** The page launches the camera with the given metadata; a picture is taken and accepted. */
    CameraActivity takePicture(String metaData) {
        page.sendMessage("{\"messageId\":\"2\",\"messageType\":\"OrionPhotoCapture.LaunchCamera\",\"metaData\":"
                + metaData + ",\"source\":\"page\"}");
        CameraActivity camera = (CameraActivity) host.next("CameraActivity");
        shoot(camera);
        return camera;
    }

    /** In the open camera a picture is taken and accepted. */
    void shoot(CameraActivity camera) {
        CameraFragment fragment = (CameraFragment) camera.getFragmentManager().findFragmentByTag(CameraActivity.CAMERA_FRAGMENT_TAG);
        fragment.captureButton.performClick();
        fragment.acceptButton.performClick();
        host.pump();
    }

}
