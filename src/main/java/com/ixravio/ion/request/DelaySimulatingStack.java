package com.ixravio.ion.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * A custom OkHttpStack to simulate network delay
 */
public class DelaySimulatingStack extends OkHttpStack {

    public int debugNetworkDelay = 0;

    public DelaySimulatingStack(SSLSocketFactory sslSocketFactory) {
        super(sslSocketFactory);
    }

    /**
     * Set an artificial network delay. Useful for debugging.
     * @param milliseconds the delay in milliseconds
     */
    public void setNetworkDelay(int milliseconds) {
        debugNetworkDelay = milliseconds;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        // Sleeps on the calling Volley network thread, so that thread is held for the whole delay.
        // An interrupt ends the sleep early, restores the interrupt flag and ends the request.
        if (debugNetworkDelay > 0) {
            try {
                Thread.sleep(debugNetworkDelay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted during network delay");
            }
        }

        return super.executeRequest(request, additionalHeaders);
    }

}
