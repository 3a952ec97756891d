package com.ixnotec.speechanywhere;

import android.view.View;

import java.util.HashMap;

/**
 * Implemented by the activity that hosts a VuiController, to hear of recognised commands and of
 * the processing of dictated speech.
 */
public interface VuiControllerEventListener {
    void onCommandRecognized(String spokenPhrase, String command, String commandSet, HashMap<String, String> placeholderValues);
    void onProcessingStarted();
    void onProcessingFinished();
    void onProcessingStarted(View view);
    void onProcessingFinished(View view);
}
