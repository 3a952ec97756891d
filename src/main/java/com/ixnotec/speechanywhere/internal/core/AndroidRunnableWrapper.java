/*
 * TimerTask that keeps a native handle and, on each run, passes it to the native Run method; the
 * static block loads the native library.
 */
package com.ixnotec.speechanywhere.internal.core;

import java.util.TimerTask;

public class AndroidRunnableWrapper extends TimerTask {
    static {
        System.loadLibrary("com_ixnotec_speechanywhere_internal");
    }
    public long runnable;

    public AndroidRunnableWrapper(long runnable_) {
        runnable = runnable_;
    }

    public native void Run(long ptrRunnable);

    @Override
    public void run(){
        Run(runnable);
    }

}
