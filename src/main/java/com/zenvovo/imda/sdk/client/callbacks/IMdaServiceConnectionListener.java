package com.zenvovo.imda.sdk.client.callbacks;

import com.zenvovo.imda.sdk.common.MdaSdkResult;

/**
 * Told of the client's connection to the MDA identity service; always called on the main thread.
 */
public interface IMdaServiceConnectionListener {
    void onConnected();

    void onDisconnected();

    void onConnectionFailed(MdaSdkResult result);
}
