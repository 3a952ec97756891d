package com.ixravio.video;

import com.android.volley.RequestQueue;

import java.util.HashMap;

/**
 * Public configuration class with data required to setup the IxravioVideo library.
 */
public class IxravioVideoConfig {
    /**
     * The base URL for video service requests.
     */
    public String baseUrl;

    /**
     * The request queue used to make video service requests.
     */
    public RequestQueue requestQueue;

    /**
     * The implementation for interacting with feature cache data.
     */
    public IxravioVideoFeatureCache featureCache;

    /**
     * Optional headers to set on HTTP requests.
     */
    public HashMap<String, String> headers = new HashMap<>();

    /**
     * Public constructor.
     */
    public IxravioVideoConfig(String baseUrl, RequestQueue requestQueue) {
        // baseUrl must not be null. A trailing slash is added, because paths are appended without
        // a separator. "base" becomes "base/".
        this.baseUrl = baseUrl;
        if (!this.baseUrl.endsWith("/")) {
            this.baseUrl += "/";
        }
        this.requestQueue = requestQueue;

        // The library's own cache, which its readers expect.
        featureCache = new DefaultFeatureCache();
    }
}
