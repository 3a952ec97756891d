package com.ixravio.android.orion;

import static org.junit.Assert.assertTrue;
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
import com.ixravio.stubs.host.AppHost;
import com.ixravio.stubs.server.CameraEndpoints;

import org.junit.After;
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
public abstract class CameraJob {
    AppHost host;
    IonAuthnActivity launcher;
    /** the start page's bridge to the app (its script: Android.sendMessage(JSON.stringify(message))) */
    JSMessageInterface page;
    final CameraEndpoints endpoints = new CameraEndpoints("WOUND", "Wound", "BURN", "Burn", "PERSON_PHOTO", "Patient photo");
    /** the types of the messages the app sends to its pages, in order */
    final List<String> toPages = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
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

    @After
    public void tearDown() {
        host.stop();
    }

    /** Provisions by access code, signs in on the login page and skips the PIN; the launcher shows the start page. */
    void signIn() throws Exception {
        host.provision(AppHost.ACCESS_CODE, AppHost.USER, AppHost.PASSWORD);
        host.next("PinCreateWizardActivity").findViewById(com.ixravio.ion.security.R.id.pin_cancel_button).performClick();

        // the launcher comes back on top as the screens above it close
        assertTrue(host.waitFor(() -> host.top() instanceof IonAuthnActivity && ((IonAuthnActivity) host.top()).webView != null));
        launcher = (IonAuthnActivity) host.top();
        page = (JSMessageInterface) shadowOf(launcher.webView).getJavascriptInterface("Android");
    }

    /** The page launches the camera with the given metadata; a picture is taken and accepted. */
    CameraActivity takePicture(String metaData) {
        page.sendMessage("{\"messageId\":\"2\",\"messageType\":\"OrionPhotoCapture.LaunchCamera\",\"metaData\":"
                + metaData + ",\"source\":\"page\"}");
        CameraActivity camera = (CameraActivity) host.next("CameraActivity");
        CameraFragment fragment = (CameraFragment) camera.getFragmentManager().findFragmentByTag(CameraActivity.CAMERA_FRAGMENT_TAG);
        fragment.captureButton.performClick();
        fragment.acceptButton.performClick();
        host.pump();
        return camera;
    }

}
