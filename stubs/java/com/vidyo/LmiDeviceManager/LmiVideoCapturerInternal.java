/*
 * Stand-in of the Vidyo SDK's camera capturer (not rebuilt here): only the pause flag that the host
 * activity's pause and resume set. Main code compiles against it (pom: -sourcepath stubs/java).
 */
package com.vidyo.LmiDeviceManager;

import android.util.Log;

public class LmiVideoCapturerInternal {
    private static boolean paused;

    public static void onActivityPause() {
        Log.i("LmiVideoCapturer", "onActivityPause");
        paused = true;
    }

    public static void onActivityResume() {
        Log.i("LmiVideoCapturer", "onActivityResume");
        paused = false;
    }

}
