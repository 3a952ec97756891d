/*
 * Runs a take-and-review cycle on the first back-facing camera, holding the camera only between
 * onResume and onPause. onCreate fixes the configuration, and onCreateView wires the buttons
 * before any camera is opened. A capture press sends the camera's JPEG bytes to onPictureData,
 * which scales and re-encodes the picture and carries over its EXIF data. It then switches the
 * buttons into review and gives the same stream to every listener. Reject calls reset, which drops
 * the picture, restarts the preview and brings back capture.
 */
package com.ixravio.ion.imaging.capture;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.ixravio.ion.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

/**
 * Shows the camera preview and takes a picture. The picture is then shown for review, to be accepted
 * or rejected (taken again). Listeners get the picture as a JPEG scaled to the configured size, and
 * the accept and reject presses. The torch control shows when the configuration asks for it and the
 * camera has a torch.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment {

    /**
     * Told of a new picture, and of the accept and reject presses on it.
     */
    public interface CameraFragmentListener {
        void onPictureTaken(ByteArrayOutputStream capturedImage);

        void onAcceptPressed();

        void onRejectPressed();
    }

    /**
     * Callbacks loop over a copy of this list, so a listener may add or remove listeners while it
     * is being called.
     */
    public final List<CameraFragmentListener> listeners = new ArrayList<>();
    /**
     * Set in onCreate and never null after it, so the later code reads it without checks.
     */
    public CameraConfiguration configuration;

    /**
     * Null while the fragment is not resumed or when opening failed; every method that uses it
     * checks for that first.
     */
    public Camera camera;
    public int cameraId;
    public CameraPreviewSurfaceView previewSurfaceView;

    public FrameLayout previewContainer;
    public ImageView capturedImageView;
    public ToggleButton torchButton;
    public Button captureButton;
    public Button acceptButton;
    public Button rejectButton;

    /**
     * The camera can be used when the device has one and the app holds the camera permission.
     */
    public static boolean canUseCameraFragment(Context context) {
        // All three conditions must hold: a device with a camera is still refused until the app
        // holds the camera permission.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                && Camera.getNumberOfCameras() > 0
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void addCameraFragmentListener(CameraFragmentListener listener) {
        // The check stops the same host, attached again after recreation, from being told twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A fragment the platform restores after recreation has no listeners yet: the host takes
        // them up again. (onAttach(Context) is not called before API 23.)
        if (activity instanceof CameraFragmentListener) {
            addCameraFragmentListener((CameraFragmentListener) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The creator must put a CameraConfiguration under this key; without arguments or with
            // nothing under the key, the defaults are used.
            configuration = arguments.getParcelable("CAMERA_CONFIGURATION_KEY");
        }
        if (configuration == null) {
            configuration = new CameraConfiguration();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        previewContainer = view.findViewById(R.id.camera_preview_container);
        capturedImageView = view.findViewById(R.id.camera_captured_image);
        torchButton = view.findViewById(R.id.camera_torch_button);
        captureButton = view.findViewById(R.id.camera_capture_button);
        acceptButton = view.findViewById(R.id.camera_accept_button);
        rejectButton = view.findViewById(R.id.camera_reject_button);

        captureButton.setOnClickListener(v -> takePicture());
        acceptButton.setOnClickListener(v -> {
            for (CameraFragmentListener listener : new ArrayList<>(listeners)) {
                listener.onAcceptPressed();
            }
        });
        rejectButton.setOnClickListener(v -> {
            // reset runs before the listeners, so the preview is live again when they are told of
            // the rejection.
            reset();
            for (CameraFragmentListener listener : new ArrayList<>(listeners)) {
                listener.onRejectPressed();
            }
        });
        torchButton.setOnCheckedChangeListener((CompoundButton button, boolean isChecked) -> setTorch(isChecked));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with stopCamera in onPause, so the camera is held only while the fragment is in
        // the foreground.
        startCamera();
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }

    /**
     * Back to the live preview: the picture under review is dropped and capture is offered again.
     */
    public void reset() {
        // Returns early when the views do not exist yet (before onCreateView).
        if (capturedImageView == null) {
            return;
        }
        capturedImageView.setImageBitmap(null);
        showReview(false);
        if (camera != null) {
            try {
                // The Android camera stops its preview after takePicture, so it must be started
                // again for live capture.
                camera.startPreview();
            } catch (RuntimeException e) {
                Logger.e(CameraFragment.class.getSimpleName(), "Camera preview could not be restarted: " + e.getMessage());
            }
        }
    }

    private void startCamera() {
        // With no cameras this gives 0, Camera.open throws, and the catch below leaves capture
        // disabled until the next onResume.
        cameraId = findBackFacingCamera();
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.e(CameraFragment.class.getSimpleName(), "Camera " + cameraId + " could not be opened: " + e.getMessage());
            camera = null;
            captureButton.setEnabled(false);
            return;
        }

        previewSurfaceView = new CameraPreviewSurfaceView(getActivity(), cameraId, camera);
        // A new surface is made on each resume because stopCamera removes the previous one.
        previewContainer.addView(previewSurfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));

        // A change from checked fires the toggle listener, which calls setTorch(false) on the new
        // camera.
        torchButton.setChecked(false);
        // With torchControlVisible false, hasTorch is not called, because && stops at the first
        // false operand.
        torchButton.setVisibility(configuration.torchControlVisible && hasTorch() ? View.VISIBLE : View.GONE);
        captureButton.setEnabled(true);
    }

    private void stopCamera() {
        if (previewSurfaceView != null) {
            previewSurfaceView.cleanup();
            previewContainer.removeView(previewSurfaceView);
            // Clearing the fields lets stopCamera run twice without error.
            previewSurfaceView = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    /**
     * The first back-facing camera, or camera 0 when there is none.
     */
    private static int findBackFacingCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // For example, with camera 0 facing front and camera 1 facing back, the loop returns 1;
        // with only a front camera it falls through to 0.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return 0;
    }

    private boolean hasTorch() {
        try {
            // Android returns null here when the camera has no flash modes, hence the null check.
            List<String> flashModes = camera.getParameters().getSupportedFlashModes();
            return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
        } catch (RuntimeException e) {
            Logger.i(CameraFragment.class.getSimpleName(), "Unable to get camera parameters to find the torch: " + e.getMessage());
            return false;
        }
    }

    /**
     * Also reached from programmatic setChecked calls on the toggle, such as those in startCamera
     * and showReview.
     */
    private void setTorch(boolean on) {
        if (camera == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.e(CameraFragment.class.getSimpleName(), "Torch could not be switched: " + e.getMessage());
        }
    }

    private void takePicture() {
        if (camera == null) {
            return;
        }
        // Off until the picture has come back, so one press takes one picture.
        captureButton.setEnabled(false);
        try {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera.takePicture(null, null, (data, pictureCamera) -> onPictureData(data));
        } catch (RuntimeException e) {
            Logger.e(CameraFragment.class.getSimpleName(), "Picture could not be taken: " + e.getMessage());
            // Enabled again so a failed attempt can be retried; after a success, capture comes
            // back only through reset.
            captureButton.setEnabled(true);
        }
    }

    /**
     * Scales and turns the camera's JPEG upright, keeps its EXIF data, shows it for review and hands
     * it to the listeners.
     */
    private void onPictureData(byte[] data) {
        Bitmap picture = ImageTools.scaleImage(data, configuration.getImageWidth(), configuration.getImageHeight());
        ByteArrayOutputStream jpeg = ImageTools.createJPEG(picture, configuration.getJpegImageQuality());

        // The EXIF data is read from the camera's bytes, data, not from the re-encoded jpeg.
        TiffOutputSet exif = ExifHelper.readExif(data);
        if (exif != null) {
            // The pixels are upright now, so the camera's orientation tag no longer applies.
            exif.removeField(ExifTagConstants.EXIF_TAG_ORIENTATION);
            Map<TagInfo, Object> fields = new HashMap<>();
            // The stored dimensions are those of the scaled bitmap, so they match the pixels being
            // sent.
            fields.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, picture.getWidth());
            fields.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, picture.getHeight());
            ByteArrayOutputStream withExif = ExifHelper.updateExifMetaData(exif, jpeg, fields);
            // If the update returns null, the JPEG without EXIF data is still sent.
            if (withExif != null) {
                jpeg = withExif;
            }
        }

        // If the view is already gone, nothing is shown, but the listeners still get the picture.
        if (capturedImageView != null) {
            capturedImageView.setImageBitmap(picture);
            showReview(true);
        }
        for (CameraFragmentListener listener : new ArrayList<>(listeners)) {
            // Every listener gets the same stream object.
            listener.onPictureTaken(jpeg);
        }
    }

    /**
     * Called only after capturedImageView was checked, so the views exist here.
     */
    private void showReview(boolean reviewing) {
        capturedImageView.setVisibility(reviewing ? View.VISIBLE : View.GONE);
        acceptButton.setVisibility(reviewing ? View.VISIBLE : View.GONE);
        rejectButton.setVisibility(reviewing ? View.VISIBLE : View.GONE);
        captureButton.setVisibility(reviewing ? View.GONE : View.VISIBLE);
        // Capture is enabled only in the preview state with an open camera.
        captureButton.setEnabled(!reviewing && camera != null);
        if (reviewing) {
            // Unchecking fires the toggle listener, which switches the torch off during review.
            torchButton.setChecked(false);
            torchButton.setVisibility(View.GONE);
        } else {
            // camera is checked before hasTorch because hasTorch reads the camera's parameters.
            torchButton.setVisibility(configuration.torchControlVisible && camera != null && hasTorch() ? View.VISIBLE : View.GONE);
        }
    }
}
