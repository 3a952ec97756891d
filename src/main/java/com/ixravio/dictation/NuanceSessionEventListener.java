/*
 * Turns each recording start and stop callback into a named checkpoint event logged against the
 * application instance.
 */
package com.ixravio.dictation;

import com.ixravio.ion.operations.CheckpointLogger;
import com.ixravio.ion.security.IonApplication;
import com.ixnotec.speechanywhere.SessionEventListener;

/**
 * SessionEventListener implementation
 */
public class NuanceSessionEventListener implements SessionEventListener {

    /**
     * Never assigned within this class, so it stays null unless other code sets it.
     */
    public static NuanceSessionEventListener instance;

    @Override
    public void onRecordingStarted() {
        CheckpointLogger.logEvent(IonApplication.getInstance(), "DICTATION_RECORDING_START");
    }

    @Override
    public void onRecordingStopped() {
        CheckpointLogger.logEvent(IonApplication.getInstance(), "DICTATION_RECORDING_STOP");
    }
}
