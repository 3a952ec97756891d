/*
 * Ten callbacks that drive the speech bar: showing and hiding it, recording and processing
 * indicators, menu items, error and warning messages, and volume with its AudioQuality.
 */
package com.ixnotec.speechanywhere.internal.core;

/**
 * Speech bar events raised by AndroidGlobalGuiControl.
 */
public interface GlobalGuiControlEventListener {
    void ClearProcessing();
    void HideSpeechBar();
    void OnSpeechBarMenuEvent(AndroidSpeechBarMenuItem[] menuItems);
    void SetProcessing();
    void SetRecordingOff();
    void SetRecordingOn();
    void ShowErrorMessage(String title, String message, String detail);
    void ShowSpeechBar();
    void ShowWarningMessage(String title, String message, String detail);
    void Volume(int levelPercent, boolean audioDetected, AudioQuality quality);
}
