/*
 * Lazily created, synchronized singleton holding the VuiController that the Dictation Bridge
 * receiver synchronizes and that NuanceDictationSession.endSession clears to null.
 */
package com.ixravio.dictation;

import com.ixnotec.speechanywhere.VuiController;

/**
 * Single instance class to store references to nuance objects
 *
 */
public class DictationControllerManager {

    public static DictationControllerManager instance;

    public static synchronized DictationControllerManager getInstance() {
        if (instance == null) {
            instance = new DictationControllerManager();
        }
        return instance;
    }

    public VuiController vuiController;

}
