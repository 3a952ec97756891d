package com.ixravio.ion.imaging.capture;

import android.content.Context;

import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListener;
import com.ixravio.ion.request.security.IonStringRequest;

import java.util.UUID;

/**
 * An extension of the {@link IonStringRequest} base class, used for sending multipart string data
 * to the server.
 */
public class MultipartRequest extends IonStringRequest {

    /** The boundary used to separate the multipart sections. */
    public String boundary;

    /**
     * Constructor for building a multipart request.
     *
     * @param boundary The boundary used to separate the multipart sections.
     */
    public MultipartRequest(String boundary, String tag, int method, String url,
            CernResponseListener<CernResponse<String>> listener, byte[] body, Context context) {
        super(tag, method, url, listener, body, context);
        this.boundary = boundary;
    }

    /**
     * A random UUID string, so the boundary is unlikely to appear inside any part's data.
     */
    public static String generateBoundary() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getBodyContentType() {
        // The body bytes must be delimited with this same boundary, or the server cannot split the
        // parts.
        return "multipart/form-data; boundary=" + boundary;
    }

}
