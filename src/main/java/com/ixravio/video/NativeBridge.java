/*
 * Java side of the JNI binding to the ixravio-video native library. The static block loads the
 * library once, when the class is initialized. On success it sets VideoClient.libraryLoaded, which
 * gates guest sign-in. On failure it only logs, and calling any native method afterwards throws
 * UnsatisfiedLinkError. The instance methods are called on the shared instance that VideoClient
 * creates.
 */
package com.ixravio.video;

import android.app.Activity;

import com.ixravio.ion.log.Logger;

public class NativeBridge {
  public final static String logTag = "NativeBridge";

  public static NativeBridge instance;

  static {
    VideoLogger.debug(NativeBridge.class.getSimpleName(), "Loading ixravio-video library");
    try {
      System.loadLibrary("ixravio-video");
      VideoLogger.debug(logTag, "Loading ixravio-video library COMPLETE");
      VideoClient.libraryLoaded = true;
    } catch (UnsatisfiedLinkError e) {
      Logger.e(logTag, e.toString());
    }
  }

  public static native boolean compatibleArchitecture();

  public static native boolean initNativeVideoLibrary(String appName, String hostname, String filesDirPath, Activity pActivity);

  /**
   * The argument order differs from the view callback's (id, type, x, y), which VideoClient
   * reorders.
   */
  public native void touchEvent(int action, int x, int y, int id);

  /**
   * Expects the ten-entry array from VideoClient.signInGuest, whose last two proxy entries stay
   * empty when no proxy is given.
   */
  public static native boolean signIntoClient(String[] registerArgs);

  public static native boolean stopClient();

  public static native boolean toggleSelfPreview(boolean isOn);

  public static native boolean toggleVideo();

  public static native boolean toggleMuteMic(boolean isMuted);

  public native void resize(int width, int height);

  public native void render();

  public native void renderRelease();

  public static native void setOrientation(int orientationValue);

  public static native int getVidyoParticipantLowFramerateCount();

  public static native String getVidyoBandwidth();

  public static native String endpointId();

}
