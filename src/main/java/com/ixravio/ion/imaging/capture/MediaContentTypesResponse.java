/*
 * Wraps a list of media content types read from JSON.
 */
package com.ixravio.ion.imaging.capture;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Response containing the list of media content types
 */
public class MediaContentTypesResponse
{
    /**
     * Gson fills this field from the JSON key "ContentType", and a missing key leaves it null.
     */
    @SerializedName("ContentType")
    public ArrayList<MediaContentType> contentType;

    public ArrayList<MediaContentType> getContentType()
    {
        return contentType;
    }

    public void setContentType(ArrayList<MediaContentType> contentType)
    {
        this.contentType = contentType;
    }
}
