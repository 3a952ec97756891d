package com.ixravio.video;

import android.content.Context;

import com.android.volley.Response;
import com.ixravio.ion.request.CernJsonRequest;
import com.ixravio.ion.request.CernResponse;
import com.google.common.net.MediaType;

import java.util.Map;

public class VideoJsonRequest<T> extends CernJsonRequest<T>
{
    public VideoJsonRequest(int method, String url, Response.Listener<CernResponse<T>> listener, Response.ErrorListener errorListener, byte[] requestBody, Class<T> clazz, Context context)
    {
        super(method, url, listener, errorListener, requestBody, clazz, context);
    }

    /**
     * Request bodies are always sent as JSON.
     *
     * @return the JSON_UTF_8 content type.
     */
    @Override
    public String getBodyContentType()
    {
        return MediaType.JSON_UTF_8.toString();
    }

    /**
     * Get the headers that will be sent with this Request.
     * @return the headers that will be sent with this request
     */
    @Override
    public Map<String, String> getHeaders()
    {
        Map<String, String> headers = super.getHeaders();
        // Cached headers overwrite any header of the same name from the superclass.
        headers.putAll(HTTPRequestManager.headerCache);

        // Removed after the merge, so Ixravio-App-ID is never sent, even when the cache holds it.
        headers.remove("Ixravio-App-ID");

        return headers;
    }
}
