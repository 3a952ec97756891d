/*
 * Runnable that holds a native handle and, when run, passes it to the native Execute method. The
 * static block loads the native library when the class is initialised.
 */
package com.ixnotec.speechanywhere.internal.core;

public class AndroidExecutableRunWrapper implements Runnable {
    static {
        System.loadLibrary("com_ixnotec_speechanywhere_internal");
    }
    public boolean done;
    public long executable;
    public AndroidExecutableRunWrapper(long executable_) {
        executable = executable_;
        done = false;
    }

    public native void Execute(long ptrExecutable);

    @Override
    public void run() {
        Execute(executable);
    }

}
