/*
 * Holds process-wide SDK state: a main-thread Handler used to post listener callbacks, and the
 * most recently connected MdaServiceConnection, through which log messages are sent.
 * MdaServiceConnection registers itself here when its binder arrives and deregisters when the
 * service disconnects.
 */
package com.zenvovo.imda.sdk.client;

import android.os.Handler;
import android.os.Looper;

import com.zenvovo.imda.sdk.common.MdaLogSeverity;

import java.security.InvalidParameterException;

public final class MdaSdkCore {
    /**
     * The nested holder creates the instance when getInstance first reads it, relying on class
     * initialization for thread safety.
     */
    public static class Singleton {
        public static final MdaSdkCore sInstance = new MdaSdkCore();
    }

    public static MdaSdkCore getInstance() {
        return Singleton.sInstance;
    }

    private MdaSdkCore() {
    }

    public Handler mHandler = new Handler(Looper.getMainLooper());
    public MdaServiceConnection mMdaServiceConnection;

    public void log(MdaLogSeverity severity, String message) {
        if (severity == null) {
            throw new InvalidParameterException("Null parameter: severity");
        }
        if (message == null) {
            throw new InvalidParameterException("Null parameter: message");
        }
        // Read once into a local so a concurrent clear cannot null it between the check and the
        // call; with no connection the message is dropped.
        MdaServiceConnection connection = mMdaServiceConnection;
        if (connection != null) {
            connection.log(severity, message);
        }
    }

    public void onMdaServiceConnectionEstablished(MdaServiceConnection mdaServiceConnection) {
        if (mdaServiceConnection == null) {
            return;
        }
        mMdaServiceConnection = mdaServiceConnection;
    }

    public void onMdaServiceConnectionClosed(MdaServiceConnection mdaServiceConnection) {
        // Cleared only when the closing connection is the one stored, so a stale connection's
        // disconnect can't erase a newer one.
        if (mMdaServiceConnection == mdaServiceConnection) {
            mMdaServiceConnection = null;
        }
    }

    public void runOnMainThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    public void runOnMainThread(Runnable runnable, long delay) {
        mHandler.postDelayed(runnable, delay);
    }

}
