package com.ixravio.ion.imaging.capture;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.ixravio.ion.request.CernRequest;
import com.ixravio.ion.request.CernResponse;
import com.ixravio.ion.request.CernResponseListenerImpl;
import com.ixravio.ion.request.security.IonJsonRequest;
import com.ixravio.ion.request.security.IonSecurityRequestHelper;
import com.ixravio.ion.security.IonAuthnApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Retriever for the list of media content types
 */
public class MediaContentTypesRetriever
{
    public static final String CONTENT_TYPES_RESOURCE = "%s/contentTypes?actionFilter=ADD";
    /**
     * Shared by all instances; the static accessors below synchronize on the class.
     */
    public static MediaContentTypesResponse cachedMediaContentTypesResponse = null;
    /**
     * Per instance and never removed. They are notified after the one-off callback on every
     * success or failure.
     */
    public final List<MediaContentTypesRetrieverListener> listeners = new ArrayList<MediaContentTypesRetrieverListener>();

    /**
     * Check the cached list of media content types to determine if they are loaded
     *
     * @return the list of media content types
     */
    public static synchronized MediaContentTypesResponse getMediaContentTypes()
    {
        return cachedMediaContentTypesResponse;
    }

    /**
     * The one-off callback is told before the registered listeners.
     */
    private void notifyFailedRetrieval(MediaContentTypesRetrieverListener contentTypesRetrievedCallback) {
        if (contentTypesRetrievedCallback != null) {
            contentTypesRetrievedCallback.contentTypesRetrievalFailed();
        }
        for (MediaContentTypesRetrieverListener listener : listeners) {
            listener.contentTypesRetrievalFailed();
        }
    }

    /**
     * Resets the cached list of media content types to null
     */
    public static synchronized void resetMediaContentTypes()
    {
        cachedMediaContentTypesResponse = null;
    }

    /**
     * Sets the cached list of media content types with the given response
     *
     * @param cachedResponse the MediaContentTypesResponse containing the updated list of media content types
     */
    public static synchronized void setCachedMediaContentTypesResponse(MediaContentTypesResponse cachedResponse)
    {
        cachedMediaContentTypesResponse = cachedResponse;
    }

    /**
     * Add listener object interested in knowing when the content types are received
     *
     * @param listener object interested in content types received
     */
    public void addMediaContentTypesRetrieverListener(MediaContentTypesRetrieverListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Retrieve a list of media content types if not previously loaded and calls the provided callback on success
     *
     * @param contentTypesRetrievedCallback callback to call when the content types are retrieved
     */
    public void retrieveContentTypes(final MediaContentTypesRetrieverListener contentTypesRetrievedCallback) {

        // A cached response skips the request and notifies at once on the calling thread. Calls
        // made before the first response arrives each send their own request.
        MediaContentTypesResponse mediaContentTypes = getMediaContentTypes();
        if (mediaContentTypes != null) {
            if (contentTypesRetrievedCallback != null) {
                contentTypesRetrievedCallback.contentTypesRetrieved(mediaContentTypes);
            }
            for (final MediaContentTypesRetrieverListener listener : listeners) {
                listener.contentTypesRetrieved(mediaContentTypes);
            }
        } else {
            CernResponseListenerImpl<CernResponse<MediaContentTypesResponse>> listener = new CernResponseListenerImpl<CernResponse<MediaContentTypesResponse>>() {
                @Override
                public void onResponse(CernResponse<MediaContentTypesResponse> response) {
                    MediaContentTypesResponse mediaContentTypeResponse = response.data;
                    // sort the list by display name
                    Collections.sort(mediaContentTypeResponse.getContentType());
                    setCachedMediaContentTypesResponse(mediaContentTypeResponse);
                    if (contentTypesRetrievedCallback != null) {
                        contentTypesRetrievedCallback.contentTypesRetrieved(mediaContentTypeResponse);
                    }
                    for (final MediaContentTypesRetrieverListener listener : listeners) {
                        listener.contentTypesRetrieved(mediaContentTypeResponse);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError e) {
                    // Errors leave the cache null, so the next call requests again.
                    notifyFailedRetrieval(contentTypesRetrievedCallback);
                }

                @Override
                public void onNoContent(CernResponse<MediaContentTypesResponse> data) {
                    // No content also leaves the cache null, so the next call retries.
                    notifyFailedRetrieval(contentTypesRetrievedCallback);
                }
            };

            // The base URL fills the %s in CONTENT_TYPES_RESOURCE.
            CernRequest request = new IonJsonRequest<>(MediaContentTypesRetriever.class.getSimpleName(), Request.Method.GET,
                    String.format(CONTENT_TYPES_RESOURCE, IonAuthnApplication.getInstance().getBaseUrl()),
                    listener, null, MediaContentTypesResponse.class, IonAuthnApplication.getInstance().getApplicationContext());
            // The session id goes out as the _ion_server_session cookie on this request.
            request.addHeader("Cookie", "_ion_server_session=" + IonSecurityRequestHelper.getSessionId());
            IonAuthnApplication.getInstance().getQueue().add(request);
        }
    }


    /**
     * Retrieve a list of media content types if not previously loaded and update listeners
     */
    public void retrieveContentTypes()
    {
        // With a null callback, only the registered listeners are notified.
        retrieveContentTypes(null);
    }

    /**
     * Interface for listeners interested in being notified after a successful content types retrieval or if the retrieval was unsuccessful.
     */
    public interface MediaContentTypesRetrieverListener
    {
        /**
         * Callback for when the content types are retrieved
         */
        void contentTypesRetrieved(MediaContentTypesResponse mediaContentTypes);

        /**
         * Callback for when the content types retrieval fails.
         */
        void contentTypesRetrievalFailed();
    }
}
