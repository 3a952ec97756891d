/*
 * Stand-in of the Vidyo SDK's camera capturer (not rebuilt here): it only logs the host activity's
 * pause and resume. Main code compiles against it (pom: -sourcepath stubs/java).
 */
package com.vidyo.LmiDeviceManager;

import android.util.Log;

public class LmiVideoCapturerInternal {

    public static void onActivityPause() {
        Log.i("LmiVideoCapturer", "onActivityPause");
    }

    public static void onActivityResume() {
        Log.i("LmiVideoCapturer", "onActivityResume");
    }

}
