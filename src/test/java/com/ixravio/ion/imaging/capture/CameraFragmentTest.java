/*
 * Tests CameraFragment's torch button against Robolectric's camera shadows plus
 * PictureCameraShadow. Host is a bare activity holding the container the fragment is added to, and
 * show builds a new one per call with a CameraConfiguration in the fragment's arguments. The test
 * first sets up a back camera that supports torch, then checks that the button follows
 * torchControlVisible, switches the flash mode, and is hidden with the flash off while a captured
 * picture is reviewed.
 */
package com.ixravio.ion.imaging.capture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.ixravio.stubs.camera.PictureCameraShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureCameraShadow.class)
public class CameraFragmentTest {

    /**
     * Gives the fragment a FrameLayout with the R.id.camera_view id that show adds it to.
     */
    public static class Host extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(R.id.camera_view);
            setContentView(container);
        }
    }

    /**
     * executePendingTransactions runs the add at once, and idling the main looper runs what the
     * fragment posted, so its views and camera are ready on return.
     */
    private CameraFragment show(boolean torchControlVisible) {
        CameraConfiguration configuration = new CameraConfiguration();
        configuration.torchControlVisible = torchControlVisible;
        Bundle arguments = new Bundle();
        arguments.putParcelable("CAMERA_CONFIGURATION_KEY", configuration);
        CameraFragment fragment = new CameraFragment();
        fragment.setArguments(arguments);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getFragmentManager().beginTransaction().add(R.id.camera_view, fragment).commit();
        host.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void torchFollowsTheConfigurationAndIsOffWhileReviewing() {
        // Sets camera 0 up in the shadow as back-facing with flash modes off and torch, before any
        // fragment opens it; releasing it leaves it free for the fragment to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(parameters)).setSupportedFlashModes(
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        device.setParameters(parameters);
        device.release();

        // With torchControlVisible false the button stays GONE even though the camera supports
        // torch.
        assertEquals(View.GONE, show(false).torchButton.getVisibility());

        CameraFragment fragment = show(true);
        assertEquals(View.VISIBLE, fragment.torchButton.getVisibility());
        fragment.torchButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, fragment.camera.getParameters().getFlashMode());

        // Capture moves the fragment into review once the looper runs the picture work: the torch
        // is hidden and the flash forced off.
        fragment.captureButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, fragment.torchButton.getVisibility());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, fragment.camera.getParameters().getFlashMode());

        // Rejecting the picture goes back to capture, where both buttons show again.
        fragment.rejectButton.performClick();
        assertEquals(View.VISIBLE, fragment.captureButton.getVisibility());
        assertEquals(View.VISIBLE, fragment.torchButton.getVisibility());
    }
}
