/*
 * Parcelable bundle of camera settings passed to CameraActivity: banner and torch visibility,
 * output size and JPEG quality, patient and encounter ids, content type, capture type, and whether
 * to show the details dialog or finish after upload. The private Parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package com.ixravio.ion.imaging.capture;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixravio.ion.imaging.capture.ImageCaptureConstants.CAPTURE_TYPE;

/**
 * This stores the default image capture settings to be used by the ION camera
 */
public class CameraConfiguration implements Parcelable {

    /**
     * Default output is portrait, 1200 wide by 1600 high, the same as the Size1200x1600 preset.
     */
    public static final int DEFAULT_IMAGE_WIDTH = 1200;
    public static final int DEFAULT_IMAGE_HEIGHT = 1600;

    /**
     * Preset sizes; setPictureResolution copies a preset's width and height into the
     * configuration.
     */
    public enum PictureResolution {
        Size1200x1600(DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT),
        Size200x200(200, 200),
        Size120x160(120, 160);

        public final int width;
        public final int height;

        PictureResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    /**
     * When true, CameraActivity shows and loads the patient banner.
     */
    public boolean demographicsVisible = true;
    public boolean torchControlVisible = true;
    public int imageWidth = DEFAULT_IMAGE_WIDTH;
    public int imageHeight = DEFAULT_IMAGE_HEIGHT;

    /**
     * Parceled as an int via getValue and rebuilt with fromInt, so it must not be null when
     * written.
     */
    public CAPTURE_TYPE captureType = CAPTURE_TYPE.UnknownCaptureType;
    /**
     * The setter stores any value without range checks.
     */
    public int jpegImageQuality = 90;
    /**
     * When true, accepting a picture opens the image details dialog instead of uploading at once.
     */
    public boolean showImageDetailsDialog = true;
    /**
     * When true, CameraActivity finishes after the first successful upload.
     */
    public boolean dismissImmediate = false;

    public String patientId;
    public String encounterId;
    public String contentType;

    public CameraConfiguration() {}

    /**
     * Reads in writeToParcel order; adding a field to one method but not the other, or at a
     * different position, shifts every later value.
     */
    private CameraConfiguration(Parcel in) {
        // Each boolean travels as one byte, and any nonzero byte reads back as true.
        demographicsVisible = in.readByte() != 0;
        torchControlVisible = in.readByte() != 0;
        imageWidth = in.readInt();
        imageHeight = in.readInt();
        jpegImageQuality = in.readInt();
        patientId = in.readString();
        encounterId = in.readString();
        contentType = in.readString();
        captureType = CAPTURE_TYPE.fromInt(in.readInt());
        showImageDetailsDialog = in.readByte() != 0;
        dismissImmediate = in.readByte() != 0;
    }

    /**
     * For example Size200x200 sets both dimensions to 200.
     */
    public void setPictureResolution(PictureResolution pictureResolution) {
        imageWidth = pictureResolution.getWidth();
        imageHeight = pictureResolution.getHeight();
    }

    public int getImageWidth () {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setDismissImmediate(boolean dismissImmediate) {
        this.dismissImmediate = dismissImmediate;
    }

    public boolean shouldDismissImmediate() {
        return dismissImmediate;
    }

    public int getJpegImageQuality() {
        return jpegImageQuality;
    }

    public void setJpegImageQuality(int jpegImageQuality) {
        this.jpegImageQuality = jpegImageQuality;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getEncounterId() {
        return encounterId;
    }

    public void setEncounterId(String encounterId) {
        this.encounterId = encounterId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public CAPTURE_TYPE getCaptureType() {
        return captureType;
    }

    public void setCaptureType(CAPTURE_TYPE captureType) {
        this.captureType = captureType;
    }

    public boolean isShowImageDetailsDialog() {
        return showImageDetailsDialog;
    }

    public void setShowImageDetailsDialog(boolean showImageDetailsDialog) {
        this.showImageDetailsDialog = showImageDetailsDialog;
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are parceled, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (demographicsVisible ? 1 : 0));
        dest.writeByte((byte) (torchControlVisible ? 1 : 0));
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
        dest.writeInt(jpegImageQuality);
        dest.writeString(patientId);
        dest.writeString(encounterId);
        dest.writeString(contentType);
        dest.writeInt(captureType.getValue());
        dest.writeByte((byte) (showImageDetailsDialog ? 1 : 0));
        dest.writeByte((byte) (dismissImmediate ? 1 : 0));
    }

    /**
     * Bundle.getParcelable in CameraActivity uses this creator to rebuild the configuration from
     * the parcel.
     */
    public static final Creator<CameraConfiguration> CREATOR = new Creator<CameraConfiguration>() {
        @Override
        public CameraConfiguration createFromParcel(Parcel in) {
            return new CameraConfiguration(in);
        }

        @Override
        public CameraConfiguration[] newArray(int size) {
            // Returns an array of the given size with every slot null.
            return new CameraConfiguration[size];
        }
    };
}
