package com.ixravio.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.google.gson.JsonObject;
import com.vidyo.LmiDeviceManager.LmiDeviceManagerView;

import java.io.File;

/**
 * Singleton through getInstance. As a receiver it also switches audio routing.
 */
public class VideoClient extends BroadcastReceiver implements LmiDeviceManagerView.Callback {

  public static boolean libraryLoaded;
  public static int instanceCount;
  public static NativeBridge nativeBridge;

  public static boolean signedIn = false;
  // whether the microphone is muted in the call; changed by the mute button
  public static boolean isMicMuted = false;
  public static final String logTag = VideoClient.class.getSimpleName();
  public static VideoClient instance = null;

  static {
    // Touching NativeBridge runs its static initializer first, which loads the library and sets
    // libraryLoaded.
    if (NativeBridge.instance == null) {
      NativeBridge.instance = new NativeBridge();
    }
    nativeBridge = NativeBridge.instance;
  }

  public static String getFilesDirPath(Context context) {
    String path = null;
    File filesDir = context.getFilesDir();
    if (filesDir != null) {
      // The path ends with a slash. The method returns null when the context has no files
      // directory.
      path = filesDir.toString() + "/";
    } else {
      VideoLogger.error(logTag, "Error: getFilesDir() for given context failed");
    }
    return path;
  }

  public static VideoClient getInstance() {
    // Created lazily on first call, with no locking.
    if (instance == null) {
      instance = new VideoClient();
    }
    return instance;
  }

  public void signInGuest(JsonObject response) {
    // Does nothing when the native library failed to load.
    if (libraryLoaded) {
      JsonObject conference = response.getAsJsonObject("room");
      JsonObject manager = conference.getAsJsonObject("manager");
      JsonObject portal = conference.getAsJsonObject("portal");
      JsonObject proxy = conference.getAsJsonObject("proxy");

      // The native side receives these by position. Slots 8 and 9 hold the proxy address and port
      // and stay empty without a proxy. A missing required field makes Gson's get return null, and
      // getAsString then throws NullPointerException.
      String[] participantInfoArray = {
              response.get("username").getAsString(),
              response.get("access_key").getAsString(),
              conference.get("location_tag").getAsString(),
              manager.get("identity").getAsString(),
              manager.get("address").getAsString(),
              manager.get("port").getAsString(),
              portal.get("address").getAsString(),
              portal.get("version").getAsString(),
              "",
              ""
      };

      // getAsJsonObject returns null when the response has no "proxy" member.
      if (proxy != null) {
        participantInfoArray[8] = proxy.get("address").getAsString();
        participantInfoArray[9] = proxy.get("port").getAsString();
      }

      boolean result = NativeBridge.signIntoClient(participantInfoArray);
      if (!result) {
        VideoLogger.error(logTag, "Error sending guest sign in request");
      }
    }
  }

  /**
   * Switches audio to in-call mode and uses the speakerphone unless a wired headset is connected.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMode(AudioManager.MODE_IN_CALL);
    // The speakerphone stays off while a wired headset is plugged in.
    audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
  }

  /**
   * Called by the native library, on its own thread, once the guest has signed in and joined the
   * conference, with the microphone on. Mute and camera act from then on, and the bandwidth check
   * starts.
   */
  public static void onJoined() {
    signedIn = true;
    isMicMuted = false;
    IxravioVideo.isJoined = true;
    final VideoFragment fragment = IxravioVideo.videoFragment;
    if (fragment != null) {
      fragment.handler.post(fragment.bandwidthCheckRunnable);
    }
  }

  /**
   * Called by the native library, on its own thread, when the number of participants in the
   * conference changes. The fragment's receiver updates the silhouette, controls, status and list.
   */
  public static void onParticipantsChanged(int count) {
    IxravioVideo.sessionCounter = count;
    final VideoFragment fragment = IxravioVideo.videoFragment;
    if (fragment != null && fragment.getActivity() != null) {
      final Context context = fragment.getActivity();
      fragment.handler.post(new Runnable() {
        @Override
        public void run() {
          fragment.networkLossReceiver.onReceive(context, new Intent("com.ixravio.video.PARTICIPANTS_CHANGED"));
        }
      });
    }
  }

  @Override
  public void LmiDeviceManagerViewRender() {
    nativeBridge.render();
  }

  @Override
  public void LmiDeviceManagerViewResize(int width, int height) {
    nativeBridge.resize(width, height);
  }

  @Override
  public void LmiDeviceManagerViewRenderRelease() {
    nativeBridge.renderRelease();
  }

  @Override
  public void LmiDeviceManagerViewTouchEvent(int id, int type, int x, int y) {
    nativeBridge.touchEvent(type, x, y, id);
  }

}
