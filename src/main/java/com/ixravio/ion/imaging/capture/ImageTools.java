package com.ixravio.ion.imaging.capture;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;

@Instrumented
public final class ImageTools {

    /**
     * Decode the image bytes and rotate the bitmap according to its EXIF orientation.
     */
    public static Bitmap createBitmap(byte[] image) {
        // Get bitmap using Factory.decodeByteArray.
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(image, 0, image.length);

        // Retrieve the information from the EXIF data about the current orientation of the image.
        // This is the angle the image needs to be rotated to place it in portrait mode
        int orientation = ExifHelper.getOrientation(image);

        // Rotate and set the image in the view.
        Matrix matrix = new Matrix();
        // Bitmap.createBitmap fits the rotated bounds, so rotating about the origin needs no
        // translation. 90 or 270 swaps width and height.
        matrix.preRotate(orientation);

        // Create a new bitmap using the old image and the rotation information from the EXIF data.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

    /**
     * Compress the bitmap as JPEG with the given quality.
     */
    public static ByteArrayOutputStream createJPEG(Bitmap bitmap, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // quality is the JPEG quality, 0 to 100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return baos;
    }

    /**
     * Resize the image bytes to the desired image dimensions, preserving the image aspect ratio
     * and correcting for any image rotation.
     *
     * @param imageBytes         the bytes to rescale
     * @param thumbnailWidth the desired thumbnail width
     * @param thumbnailHeight the desired thumbnail height
     * @return bitmap of the scaled image
     */
    public static Bitmap scaleImage(byte[] imageBytes, int thumbnailWidth, int thumbnailHeight) {

        // Get bitmap using Factory.decodeByteArray.
        Bitmap bitmap = BitmapFactoryInstrumentation.decodeByteArray(imageBytes, 0, imageBytes.length);

        // Calculate the appropriate scale according to aspect ratio
        int scaledWidth = thumbnailWidth;
        // Only the short side is pinned. Landscape keeps thumbnailHeight and widens; portrait or
        // square keeps thumbnailWidth and lengthens. E.g. 4000x3000 to 200x200 gives 266x200.
        int scaledHeight = thumbnailHeight;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            // Landscape image
            scaledWidth = (int) ((float) scaledHeight * bitmap.getWidth() / bitmap.getHeight());
        } else {
            // Portrait image, make sure your width is less than your height
            scaledHeight = (int) ((float) scaledWidth * bitmap.getHeight() / bitmap.getWidth());
        }

        // Retrieve the information from the EXIF data about the current orientation of the image.
        // This is the angle the image needs to be rotated to place it in portrait mode
        int orientation = ExifHelper.getOrientation(imageBytes);

        // Rotate and set the image in the view.
        Matrix matrix = new Matrix();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // With no size change the matrix stays identity apart from the rotation.
        if (width != scaledWidth || height != scaledHeight) {
            float scaleWidth = ((float) scaledWidth) / width;
            float scaleHeight = ((float) scaledHeight) / height;
            matrix.setScale(scaleWidth, scaleHeight);
        }

        // Rotate for portrait if necessary.
        matrix.preRotate(orientation);

        // Create a new bitmap using the old image and the rotation information from the EXIF data.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height,
                matrix, true);
    }

    /**
     * Scale the provided image so that one dimension is at maxViewDimension and the other is proportionally
     * scaled.
     *
     * @param curImage The image to scale down.
     * @param maxViewDimension The dimension that one of the sides of the image should equal.
     * @param minViewDimension The dimension that one of the sides of the image should equal.
     * @return The bitmap of the scaled image.
     */
    public static Bitmap scaleImageAspectFit(Bitmap curImage, int maxViewDimension, int minViewDimension) {
        // aspectRatio is long side over short side, so it is at least 1. Landscape pins height to
        // minViewDimension; portrait or square pins width to maxViewDimension. E.g. 3000x4000 with
        // max 300 gives 300x400.
        float aspectRatio = Math.max((float) curImage.getWidth() / curImage.getHeight(), (float) curImage.getHeight() / curImage.getWidth());
        int scaledHeight;
        int scaledWidth;
        if (curImage.getWidth() > curImage.getHeight()) {
            // Landscape image
            scaledHeight = minViewDimension;
            scaledWidth = (int) (aspectRatio * scaledHeight);
        } else {
            // Portrait image
            scaledWidth = maxViewDimension;
            scaledHeight = (int) (aspectRatio * scaledWidth);
        }

        return Bitmap.createScaledBitmap(curImage, scaledWidth, scaledHeight, true);
    }
}
