package com.ixnotec.speechanywhere.internal.telephony;

import android.content.Context;
import android.media.AudioManager;

/**
 * Tells whether a phone or VoIP call holds the audio, in which case recording is refused.
 */
public class CallMonitor {

	public static boolean isCallActive(Context context) {
		if (context == null) {
			return false;
		}
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int mode = manager.getMode();
		return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
	}
}
