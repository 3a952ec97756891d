package com.ixravio.android.orion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonParser;
import com.ixravio.ion.imaging.capture.CameraActivity;
import com.ixravio.ion.imaging.capture.CameraFragment;
import com.ixravio.ion.imaging.capture.ImageDetailsDialogFragment;
import com.ixravio.ion.security.LoginActivity;
import com.ixravio.ion.webview.JSMessageInterface;
import com.ixravio.stubs.camera.PictureCameraShadow;
import com.ixravio.stubs.host.AppHost;
import com.ixravio.stubs.server.CameraEndpoints;
import com.ixravio.stubs.server.StandInBrowser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The start page asks whether the camera is ready and launches it; the picture taken is uploaded
 * with the image type and notes chosen in its details, and the page hears of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCameraShadow.class)
public class CameraCaptureTest {
    AppHost host;
    final CameraEndpoints endpoints = new CameraEndpoints("WOUND", "Wound", "BURN", "Burn");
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
    IonAuthnActivity signIn() throws Exception {
        host.launch();
        host.next("GettingStartedActivity").findViewById(com.ixravio.ion.security.R.id.btnGetStarted).performClick();
        Activity accessCode = host.next("AccessCodeActivity");
        ((EditText) accessCode.findViewById(com.ixravio.ion.security.R.id.editTextAccessCode)).setText(AppHost.ACCESS_CODE);
        accessCode.findViewById(com.ixravio.ion.security.R.id.btnSubmit).performClick();
        LoginActivity login = (LoginActivity) host.next("LoginActivity");
        assertTrue(host.waitFor(() -> shadowOf(login.webView).getLastLoadedUrl() != null));
        StandInBrowser browser = StandInBrowser.signIn(shadowOf(login.webView).getLastLoadedUrl(), AppHost.USER, AppHost.PASSWORD);
        android.webkit.CookieManager.getInstance().setCookie(host.server.baseUrl(), browser.cookie);
        shadowOf(login.webView).getWebViewClient().shouldOverrideUrlLoading(login.webView, browser.location);
        host.next("PinCreateWizardActivity").findViewById(com.ixravio.ion.security.R.id.pin_cancel_button).performClick();

        // the launcher comes back on top as the screens above it close
        assertTrue(host.waitFor(() -> host.top() instanceof IonAuthnActivity));
        for (ActivityController<? extends Activity> screen : host.screens) {
            if (screen.get() == host.top()) {
                screen.pause().stop().restart().resume();
            }
        }
        assertTrue(host.waitFor(() -> ((IonAuthnActivity) host.top()).webView != null));
        return (IonAuthnActivity) host.top();
    }

    @Test
    public void startPagePictureIsStoredWithTheChosenTypeAndNotes() throws Exception {
        IonAuthnActivity launcher = signIn();
        // the start page's script: Android.sendMessage(JSON.stringify(message))
        JSMessageInterface page = (JSMessageInterface) shadowOf(launcher.webView).getJavascriptInterface("Android");
        page.sendMessage("{\"messageId\":\"1\",\"messageType\":\"OrionPhotoCapture.CheckReady\",\"metaData\":{},\"source\":\"page\"}");
        assertTrue(host.waitFor(() -> toPages.contains("cameraReady")));

        page.sendMessage("{\"messageId\":\"2\",\"messageType\":\"OrionPhotoCapture.LaunchCamera\","
                + "\"metaData\":{\"patientId\":\"1\",\"encounterId\":\"0\",\"captureType\":1},\"source\":\"page\"}");
        CameraActivity camera = (CameraActivity) host.next("CameraActivity");
        CameraFragment fragment = (CameraFragment) camera.getFragmentManager().findFragmentByTag(CameraActivity.CAMERA_FRAGMENT_TAG);
        fragment.captureButton.performClick();
        fragment.acceptButton.performClick();
        host.pump();

        ImageDetailsDialogFragment details = (ImageDetailsDialogFragment) camera.getSupportFragmentManager()
                .findFragmentByTag(CameraActivity.IMAGE_INFO_DIALOG_TAG);
        assertTrue(host.waitFor(() -> details.contentTypes.size() == 2));
        // sorted by name: Burn, Wound
        details.contentTypeList.performItemClick(null, 1, 1);
        details.notesText.setText("Left heel, day 3");
        details.saveButton.performClick();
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
        assertEquals(List.of(stored.identifier), shadowOf(camera).getResultIntent().getStringArrayListExtra("mediaIdentifier"));

        camera.finish();
        assertTrue(host.waitFor(() -> toPages.get(toPages.size() - 1).equals("cameraDismissed")));
        assertTrue(shadowOf(launcher.webView).getLastEvaluatedJavascript().contains("\"cameraDismissed\""));
    }
}
