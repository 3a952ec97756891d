/*
 * Relays speech-bar GUI events to registered listeners. Each Raise method loops over
 * getListeners() and calls the matching GlobalGuiControlEventListener callback with its arguments
 * unchanged. Listeners are called in the order getListeners() returns them, on the thread that
 * raised the event. A native handle is created once per instance during construction and exposed
 * through getNative.
 */
package com.ixnotec.speechanywhere.internal.core;

public class AndroidGlobalGuiControl extends EventSource<GlobalGuiControlEventListener> {
    /**
     * Assigned by initializeNative while the object is constructed; being final, the handle stays
     * the same for the object's lifetime.
     */
    public final long _native = initializeNative();

    private native long initializeNative();

    public void RaiseClearProcessing() {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.ClearProcessing();
        }
    }
    public void RaiseHideSpeechBar() {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.HideSpeechBar();
        }
    }
    /**
     * The same array instance is handed to every listener, so a change made by one listener is
     * seen by the listeners called after it.
     */
    public void RaiseOnSpeechBarMenuContent(final AndroidSpeechBarMenuItem[] speechBarMenuItems) {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.OnSpeechBarMenuEvent(speechBarMenuItems);
        }
    }
    public void RaiseSetProcessing() {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.SetProcessing();
        }
    }
    public void RaiseSetRecordingOff() {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.SetRecordingOff();
        }
    }
    public void RaiseSetRecordingOn() {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.SetRecordingOn();
        }
    }
    public void RaiseShowErrorMessage(final String recoTitle, final String recoMessage, final String recoDetail) {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.ShowErrorMessage(recoTitle, recoMessage, recoDetail);
        }
    }
    public void RaiseShowSpeechBar() {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.ShowSpeechBar();
        }
    }
    public void RaiseShowWarningMessage(final String recoTitle, final String recoMessage, final String recoDetail) {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.ShowWarningMessage(recoTitle, recoMessage, recoDetail);
        }
    }
    /**
     * Level, clipping flag and quality assessment are forwarded as given; no range check is made
     * here.
     */
    public void RaiseVolume(int level, boolean clipped, AudioQuality qualityAssessment) {
        for (GlobalGuiControlEventListener guiControlEventListener : getListeners()) {
            guiControlEventListener.Volume(level, clipped, qualityAssessment);
        }
    }

    public long getNative() { return _native; }

}
