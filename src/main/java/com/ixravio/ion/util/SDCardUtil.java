package com.ixravio.ion.util;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

import java.io.File;
import java.io.IOException;

/**
 * Utility to provider error-checking SD card functionality for ION storage.
 */
public final class SDCardUtil {

    public static final String TAG = SDCardUtil.class.getSimpleName();
    public static final String IXRAVIO_DIRECTORY_NAME = ".ixravio";

    /**
     * Checks whether or not storage media has been mounted.
     * @param errorMessageId the resource ID
     * @throws IOException if SD Card not mounted.
     */
    public static void checkSDCardMounted(final int errorMessageId) throws IOException {
        // Assert that the external storage is mounted
        final String externalState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            Logger.d(TAG, "getStorageFile: external storage available, proceeding: " + externalState);
        } else {
            Logger.e(TAG, "getStorageFile: external storage not available! Throwing IOException. State: " + externalState);
            // A non-positive id skips the toast. The IOException below is thrown either way.
            if (errorMessageId > 0) {
                final Looper mainLooper = Looper.getMainLooper();
                // Toasts must be shown from the main thread, so calls from other threads post the
                // toast to the main looper. In that case the exception is thrown before the toast
                // appears.
                if (Looper.myLooper() == mainLooper) {
                    createToast(errorMessageId).show();
                } else {
                    new Handler(mainLooper).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    createToast(errorMessageId).show();
                                }
                            });
                }
            }
            throw new IOException("Media is not available or ready");
        }
    }

    /**
     * Creates a toast based on the Android resource id parameter.
     * @param stringId the reference id for the message.
     * @return the message displayed at the bottom of the screen
     */
    public static Toast createToast(final int stringId) {
        // This is built with the application instance rather than a caller's context, so it works
        // without an Activity.
        return Toast.makeText(IonApplication.getInstance(), stringId, Toast.LENGTH_LONG);
    }

    /**
     * Get the public .ixravio directory.
     * @return the .ixravio directory
     */
    public static File getIxravioDirectory() {
        // The leading dot makes this a hidden directory on Unix-like file systems. Nothing here
        // creates it, so it may not exist yet.
        return Environment.getExternalStoragePublicDirectory(IXRAVIO_DIRECTORY_NAME);
    }

}
