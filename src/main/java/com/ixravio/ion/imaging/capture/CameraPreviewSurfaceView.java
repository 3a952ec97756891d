package com.ixravio.ion.imaging.capture;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.AndroidRuntimeException;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixravio.ion.log.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is the surface view in which the camera preview is rendered.
 */
@SuppressWarnings("deprecation")
public final class CameraPreviewSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public final SurfaceHolder surfaceHolder;
    public final Context context;
    public final Camera camera;
    public final int cameraId;
    /**
     * Per-gesture multiplier, kept between 0.9 and 1.1 and reset to 1.0 when a pinch ends.
     */
    public float scaleFactor = initialScaleFactor;
    public ScaleGestureDetector scaleDetector;
    public OrientationEventListener orientationEventListener;

    public static final float initialScaleFactor = 1.0f;
    public static final float scaleVariance = 0.1f;
    public static final int minimumZoomLevel = 2;

    /**
     * Default constructor
     */
    public CameraPreviewSurfaceView(Context context) {
        // With a null camera, getParameters throws a NullPointerException that the constructor
        // catches, so setup stops once the holder callback is added.
        this(context, 0, null);
    }

    /**
     * Constructor used to instantiate this preview from CameraFragment
     */
    public CameraPreviewSurfaceView(Context context, int cameraId, Camera camera) {
        super(context);
        this.context = context;
        this.cameraId = cameraId;
        this.camera = camera;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        // Enables continuous autofocus if the camera is capable of it
        Camera.Parameters parameters;
        try {
            parameters = this.camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i(CameraPreviewSurfaceView.class.getSimpleName(), "Unable to get camera parameters to set focus mode: " + e.getMessage());
            // An early return here leaves the orientation listener and scale detector null.
            return;
        }
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else {
            Logger.i(CameraPreviewSurfaceView.class.getSimpleName(), "Device does not support continuous autofocus!");
        }

        try {
            this.camera.setParameters(parameters);
        } catch (RuntimeException e) {
            Logger.e(CameraPreviewSurfaceView.class.getSimpleName(), "Continuous autofocus could not be set: " + e.getMessage());
        }

        // Picture size must be set first, because setOptimalPreviewSize matches the preview to the
        // picture size read back from the parameters. This call throws out of the constructor when
        // no picture size is available.
        setOptimalPictureSize();
        setOptimalPreviewSize();

        orientationEventListener = new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_NORMAL){
            @Override
            public void onOrientationChanged(int orientation){
                // Runs on every sensor update, but the angle comes from the display rotation, not
                // from the sensor value passed in.
                setCameraDisplayOrientation();
            }
        };
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }

        scaleDetector = new ScaleGestureDetector(this.context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Compounds across events within one gesture. For example, 1.05 then 1.05
                        // gives 1.1025, which the next line clamps to 1.1.
                        scaleFactor *= detector.getScaleFactor();

                        // Don't let the object get too small or too large.
                        scaleFactor = Math.max(initialScaleFactor - scaleVariance, Math.min(scaleFactor, initialScaleFactor + scaleVariance));

                        // Applies the factor to the current zoom on every scale event, so zoom
                        // keeps moving while the pinch continues even though scaleFactor stays
                        // clamped.
                        handleZoom();

                        invalidate();
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // Reset so the next gesture starts again from 1.0.
                        scaleFactor = initialScaleFactor;
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gets called when user is zooming in and out on the camera preview
        if (scaleDetector != null) {
            scaleDetector.onTouchEvent(event);
        }
        // Consuming every event keeps the rest of the pinch gesture coming to this view.
        return true;
    }

    /*
     * Custom comparator for camera picture sizes. Compares the widths of the
     * available sizes so they sort in ascending order.
     */
    public class PictureSizeComparator implements Comparator<Camera.Size> {

        private PictureSizeComparator() {}

        @Override
        public int compare(Camera.Size arg0, Camera.Size arg1) {
            // Sizes sort by width only, so the largest width ends up last.
            return Integer.compare(arg0.width, arg1.width);
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface is now created, so tell camera where to draw preview.
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            Logger.e(CameraPreviewSurfaceView.class.getSimpleName(), "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // do not need to do anything here
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Return if preview is inexistent; if you try to display a preview when
        // it doesn't exist, the app will crash.
        if (surfaceHolder.getSurface() == null || camera == null){
            return;
        }

        // Stop preview before making changes
        camera.stopPreview();

        // Setup camera for portrait display and its size
        setCameraDisplayOrientation();

        // Start the preview again
        try {
            camera.setPreviewDisplay(holder);
            // Skipped when setPreviewDisplay throws, because it sits in the same try block.
            setFitToFillAspectRatio();
        } catch (IOException e) {
            Logger.e(CameraPreviewSurfaceView.class.getSimpleName(), "Error setting camera preview: " + e.getMessage());
        }

        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            Logger.e(CameraPreviewSurfaceView.class.getSimpleName(), "Error starting camera preview: " + e.getMessage());
        }
    }

    /*
     * Gets the width and height of the camera then sets the height of this
     * view so that it fills the parent.
     */
    private void setFitToFillAspectRatio() {
        Camera.Parameters params;
        try {
            params = camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i(CameraPreviewSurfaceView.class.getSimpleName(), "Unable to get camera parameters to calculate preview ratio" + e.getMessage());
            return;
        }

        // The height and width from params is the image size in portrait
        int pictureWidth = params.getPictureSize().width;
        int pictureHeight = params.getPictureSize().height;

        // This view has the parents layout attached to it
        int surfaceWidth = this.getWidth();
        int surfaceHeight = this.getHeight();

        ViewGroup.LayoutParams previewLayout = this.getLayoutParams();

        /*
         * The shorter side of the surface is kept and the other side is
         * scaled by the picture aspect ratio.
         */
        float aspectRatio = (float) pictureWidth / (float) pictureHeight;
        // Example: a 4000x3000 picture gives a ratio of 1.333. A 1080x1920 surface becomes 1080
        // wide and 1440 tall, and a 1920x1080 surface becomes 1440 wide and 1080 tall.
        if (surfaceWidth > surfaceHeight){
            previewLayout.width = (int) (surfaceHeight * aspectRatio);
            previewLayout.height = surfaceHeight;
        } else {
            previewLayout.width = surfaceWidth;
            previewLayout.height = (int) (surfaceWidth * aspectRatio);
        }

        // Commit the layout parameters
        this.setLayoutParams(previewLayout);
    }

    /**
     * Sets the camera display orientation and picture rotation to match the
     * current display rotation.
     */
    @SuppressWarnings("UnusedAssignment")
    private void setCameraDisplayOrientation() {
        if (camera == null) {
            // if for some reason camera is null don't attempt
            // to perform any action since it would be in an invalid state
            return;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (RuntimeException e) {
            Logger.e(CameraPreviewSurfaceView.class.getSimpleName(),
                    "Failed to retrieve info for camera " + cameraId + ": " + e.getMessage());
            return;
        }


        WindowManager winManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // getRotation returns 0 to 3 in quarter turns, so this gives 0, 90, 180 or 270 degrees.
        int rotation = winManager.getDefaultDisplay().getRotation() * 90;

        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front sensor at 270 with the display at 0 gives 270, then 90 after the
            // mirroring step. A back sensor at 90 with the display at 90 gives 0.
            result = (info.orientation + rotation) % 360;
            result = (360 - result) % 360; // compensate the mirroring
        } else { // back-facing
            result = (info.orientation - rotation + 360) % 360;
        }


        try {
            // The preview uses the display angle. The rotation recorded with the captured picture
            // leaves out the front camera's mirroring step.
            camera.setDisplayOrientation(result);

            Camera.Parameters params = camera.getParameters();
            params.setRotation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - result) % 360 : result);
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Logger.e(CameraPreviewSurfaceView.class.getSimpleName(), "Display orientation could not be set: " + e.getMessage());
        }
    }

    /*
     * Picture sizes are dependent on the device that the app is installed into.
     * The supported sizes are sorted by width and the smallest one with a 4:3
     * aspect ratio whose width is at least the larger configured image
     * dimension is chosen. If none matches, the largest size is used.
     */
    private Camera.Size getPictureSize(Camera.Parameters params) {
        Camera.Size picSize = null;
        // A fresh configuration, so only its default image dimensions are used here, not the ones
        // from the launch request.
        CameraConfiguration config = new CameraConfiguration();

        List<Camera.Size> sizes = params.getSupportedPictureSizes();

        if (sizes != null) {
            // Sorts, in place, the list obtained from these parameters.
            Collections.sort(sizes, new PictureSizeComparator());

            final float TARGET_ASPECT_RATIO = (float) (4.0 / 3.0);


            int startIndex = 0;
            if (config.getImageHeight() >= config.getImageWidth()) {
                startIndex = config.getImageHeight();
            } else {
                startIndex = config.getImageWidth();
            }

            boolean pictureFound = false;
            for (int index = 0; index < sizes.size() && !pictureFound; index++) {
                int height = sizes.get(index).height;
                int width = sizes.get(index).width;
                // The larger side is divided by the smaller one, so orientation does not matter.
                // The float match is exact: 4000x3000 matches 4:3, while 4000x3008 does not.
                float sizeRatio = Math.max(height, width) / (float) Math.min(height, width);
                if (sizeRatio == TARGET_ASPECT_RATIO) {
                    if (width >= startIndex) {
                        picSize = sizes.get(index);
                        pictureFound = true;
                    }
                }
            }

            if (!pictureFound) {
                // Get the largest resolution.
                picSize = sizes.get(sizes.size() -1);
            }
        }

        // Null only when the parameters return no size list; the caller then throws.
        return picSize;
    }

    /**
     * Applies the picture size chosen by getPictureSize to the camera, failing
     * if no size could be determined.
     */
    @SuppressWarnings("UnusedAssignment")
    private void setOptimalPictureSize() {
        Camera.Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i(CameraPreviewSurfaceView.class.getSimpleName(), "Unable to get camera parameters to set optimal picture size: " + e.getMessage());
            return;
        }
        Camera.Size picSize = getPictureSize(parameters);

        if (picSize != null) {
            parameters.setPictureSize(picSize.width, picSize.height);

            try {
                camera.setParameters(parameters);
            } catch (RuntimeException e) {
                Logger.e(CameraPreviewSurfaceView.class.getSimpleName(), "Optimal picture size could not be set: " + e.getMessage());
            }
        } else {
            Logger.i(CameraPreviewSurfaceView.class.getSimpleName(), "Unable to set optimal picture size since camera failed");
            // Bail out since there is nowhere to go from here
            throw new AndroidRuntimeException("Camera module failed");
        }
    }

    /*
     * A preview size that makes sure picture size will fill the surface. We get
     * the picture aspect ratio, then traverse through the available preview
     * sizes and use the first one with the same aspect ratio.
     */
    private void setOptimalPreviewSize() {
        Camera.Parameters params;
        try {
            params = camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i(CameraPreviewSurfaceView.class.getSimpleName(), "Unable to get camera parameters to set optimal preview size: " + e.getMessage());
            return;
        }

        int height = params.getPictureSize().height;
        int width = params.getPictureSize().width;

        // Example: a 4000x3000 picture gives 1.3333334, which a 1440x1080 preview matches.
        float sizeRatio = Math.max(height, width) / (float) Math.min(height, width);

        /* Find a size that has the same aspect ratio as the picture that will
         * be taken.
         */
        boolean previewFound = false;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            float supportedSizeRatio = Math.max(size.height, size.width) / (float) Math.min(size.height, size.width);
            // The first match in the order the camera reports wins. With no match, the preview
            // size stays unchanged.
            if (supportedSizeRatio == sizeRatio && !previewFound) {
                previewFound = true;
                params.setPreviewSize(size.width, size.height);
                try {
                    camera.setParameters(params);
                } catch (RuntimeException e) {
                    Logger.e(CameraPreviewSurfaceView.class.getSimpleName(), "Optimal preview size could not be set: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Stop the camera preview and remove the callbacks.
     */
    public void cleanup(){
        // The camera is only stopped here, not released.
        camera.stopPreview();
        this.getHolder().removeCallback(this);
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
    }

    /*
     * Get the camera parameters and check whether zoom is supported on the
     * hardware. If it is, update the zoom level and commit the new camera
     * parameters.
     */
    public void handleZoom(){
        Camera.Parameters params;
        try {
            params = camera.getParameters();
        } catch (RuntimeException e) {
            Logger.i(CameraPreviewSurfaceView.class.getSimpleName(), "Unable to get camera parameters to handle zoom: " + e.getMessage());
            return;
        }

        if (!params.isZoomSupported()){
            // Camera doesn't support zoom
            return;
        }

        int zoom = params.getZoom();
        float newZoom = zoom * scaleFactor;

        // Rounded away from the current level, so every step moves at least one level. For
        // example, 5 * 0.95 = 4.75 rounds down to 4, while 10 * 1.05 = 10.5 rounds up to 11.
        newZoom = (int) (scaleFactor < initialScaleFactor ? Math.floor(newZoom) : Math.ceil(newZoom));

        // Clamped to the camera's maximum. Zooming in goes to at least level 2, so a pinch on an
        // unzoomed camera (zoom 0) sets level 2; zooming out can go back to 0.
        zoom = (int) Math.max(scaleFactor > initialScaleFactor ? minimumZoomLevel : 0, Math.min(newZoom, params.getMaxZoom()));

        params.setZoom(zoom);

        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Logger.i(CameraPreviewSurfaceView.class.getSimpleName(), "Unable to set zoom parameters: " + e.getMessage());
        }
    }
}
