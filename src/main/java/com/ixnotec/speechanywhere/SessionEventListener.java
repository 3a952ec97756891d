package com.ixnotec.speechanywhere;

/**
 * Told by the session when recording starts and stops.
 */
public interface SessionEventListener {
    void onRecordingStarted();
    void onRecordingStopped();
}
