package com.ixravio.ion.imaging.capture;

/**
 * Partial model object for uploaded media.
 */
public class MediaObject {
    /**
     * Id of the uploaded media, returned as is by getId.
     */
    public String identifier;

    /**
     * Get the id of the uploaded media object.
     *
     * @return the id of the uploaded object
     */
    public String getId() {
        return identifier;
    }
}
