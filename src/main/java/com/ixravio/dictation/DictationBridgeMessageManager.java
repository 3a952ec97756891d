/*
 * Keeps one lazily created instance whose broadcast receiver, for each message received, asks the
 * VuiController stored in DictationControllerManager to synchronize, or logs an error when none is
 * stored. NuanceDictationSession.endSession reads the saved context reference to unregister this
 * same receiver from LocalBroadcastManager.
 */
package com.ixravio.dictation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixravio.ion.log.Logger;
import com.ixnotec.speechanywhere.VuiController;

import java.lang.ref.WeakReference;

/**
 * Manages the Dictation Bridge messages
 *
 */
public class DictationBridgeMessageManager {

    public static DictationBridgeMessageManager instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DictationBridgeMessageManager getInstance() {
        if (instance == null) {
            instance = new DictationBridgeMessageManager();
        }
        return instance;
    }

    /**
     * Held weakly so it does not keep the context alive; endSession skips unregistering when this
     * field is null.
     */
    public WeakReference<Context> contextRef;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A Dictation Bridge message was received, synchronize the controller
            VuiController vuiController = DictationControllerManager.getInstance().vuiController;
            // endSession sets the controller back to null, so a message arriving after a session
            // ends only logs the error.
            if (vuiController != null) {
                vuiController.synchronize();
            } else {
                Logger.e(DictationControllerManager.class.getName(),
                        "Cannot initiate Dictation since VuiController is null.");
            }
        }
    };
}
