package com.ixravio.video;

/**
 * Told by the VideoFragment when the camera and microphone permissions are granted.
 */
public interface IxravioVideoPermissionsCallback extends IxravioVideo.Callback {
    /**
     * Called once the camera and microphone permissions are granted.
     */
    void onPermissionsGranted();
}
