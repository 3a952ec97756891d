package com.ixravio.ion.imaging.capture;

/**
 * Constants for usage in dealing with image capturing or image information.
 */
public final class ImageCaptureConstants {

    /** Key for storing in intent to use with getting the custom provided patient ID for capture. */
    public static final String PATIENT_ID_KEY = "patientId";

    /** Key for specifying the image should be dismissed in middle of capture process */
    public static final String DISMISS_IMMEDIATE_KEY = "dismissImmediate";

    /** Key for storing in intent to use with getting the custom encounter ID for capture. */
    public static final String ENCOUNTER_ID_KEY = "encounterId";

    /** Key for storing in intent to use with getting the content type during capturing photos */
    public static final String CONTENT_TYPE_KEY = "contentType";
    /** Key for storing in intent to use with getting the source of the capture request
     * During Image capturing photos */
    public static final String CAPTURE_TYPE_KEY = "captureType";

    /** Key for storing in intent for showing the demographics view or not */
    public static final String DEMOGRAPHICS_VISIBILITY_KEY = "showDemographics";

    /** Key for storing in intent for showing the image details view or not */
    public static final String SHOW_IMAGE_DETAILS_KEY = "showDetails";

    /** Key for storing the camera configuration key in intent */
    public static final String CAMERA_CONFIGURATION_KEY = "CAMERA_CONFIGURATION_KEY";

    /** Key for storing the camera preferences object in intent */    
    public static final String CAMERA_PREFERENCES_KEY = "CAMERA_PREFERENCES_KEY";

    /** Key for storing the image details title */
    public static final String IMAGE_DETAILS_TITLE_KEY = "IMAGE_DETAILS_TITLE_KEY";

    /** Key for storing in intent to use with Options to override metadata content type. */
    public static final String METADATA_OPTIONS_KEY = "options";

    public static final String PICTURE_RESOLUTION_KEY = "resolution";
    /**
     * Convenience enumeration for passing around the various capture types.
     */
    public enum CAPTURE_TYPE {
        /**
         * These ints are what fromInt maps back, so keep them in step with its switch.
         */
        PatientPhotoCaptureType(0),
        ClinicalPhotoCaptureType(1),
        GenericPhotoCaptureType(2),
        UnknownCaptureType(3);

        public final int value;

        private CAPTURE_TYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Retrieve the capture type from an int.
         *
         * @param i The integer to resolve.
         * @return The capture type that the int resolves to or UnknownCaptureType if it does not resolve.
         */
        public static CAPTURE_TYPE fromInt(final int i) {
            // Any int outside 0 to 2, negatives included, gives UnknownCaptureType, which is why 3
            // needs no case of its own.
            switch (i) {
                case 0:
                    return PatientPhotoCaptureType;

                case 1:
                    return ClinicalPhotoCaptureType;

                case 2:
                    return GenericPhotoCaptureType;

                default:
                    return UnknownCaptureType;
            }
        }
    }
}
