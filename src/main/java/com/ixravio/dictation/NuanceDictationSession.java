package com.ixravio.dictation;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixnotec.speechanywhere.Session;

import java.lang.ref.WeakReference;

/**
 * An instance to maintain session states of Dictation
 */
public class NuanceDictationSession {

    /**
     * Cancel the Dictation session. This ends the previously initialized session and terminates any recording
     * taking place.
     */
    public static void endSession() {
        // Recording is stopped before the shared session is closed. The controller reference is
        // then cleared, so late bridge messages are not synchronized.
        Session sharedSession = Session.getSharedSession();
        sharedSession.stopRecording();
        sharedSession.close();
        DictationControllerManager.getInstance().vuiController = null;

        // stop listening for Dictation Bridge messages
        DictationBridgeMessageManager manager = DictationBridgeMessageManager.getInstance();
        WeakReference<Context> contextRef = manager.contextRef;
        // Unregistering is skipped while no context has been stored on the manager.
        if (contextRef != null) {
            LocalBroadcastManager.getInstance(contextRef.get()).unregisterReceiver(manager.receiver);
        }
    }
}
