/*
 * Seven callbacks: recording start, stop with a RecordEventType, volume with AudioQuality, audio
 * data as a string, OnEos, errors, and settings becoming available.
 */
package com.ixnotec.speechanywhere.internal.core;

/**
 * Recording and session events raised by AndroidSdkCore.
 */
public interface ICoreEventsListener {
    void OnRecordingStarted();
    void OnRecordingStopped(RecordEventType type);
    void OnVolume(int levelPercent, AudioQuality quality);
    void onAudioData(String audioBase64Strings);
    void OnEos();
    void OnError(ErrorReason reason, String err, String key, String detail);
    void onSettingsAvailable();
}
