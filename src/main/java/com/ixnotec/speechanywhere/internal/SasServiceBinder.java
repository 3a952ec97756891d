package com.ixnotec.speechanywhere.internal;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Follows the Bluetooth headset and its SCO audio link for the session, reports each change to
 * its callback, and routes the microphone to the headset (resume) or back to the device (pause).
 */
public class SasServiceBinder {

	/**
	 * Bluetooth changes, each with the speech bar state it leads to.
	 */
	public enum Event {
		HEADSET_DISCONNECTED(BluetoothController.State.NOT_AVAILABLE),
		HEADSET_CONNECTED(BluetoothController.State.OFF),
		SCO_CONNECTED(BluetoothController.State.ON),
		SCO_DISCONNECTED(BluetoothController.State.OFF);

		public final BluetoothController.State state;

		Event(BluetoothController.State state) {
			this.state = state;
		}
	}

	public interface Callback {
		void notifySessionEvent(Event event, boolean shouldResume);
	}

	public final Context context;
	public final AudioManager audioManager;
	public Callback callback;

	public final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
				int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
				if (state == BluetoothProfile.STATE_CONNECTED) {
					// A newly connected headset takes over the microphone.
					report(Event.HEADSET_CONNECTED, true);
				} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
					report(Event.HEADSET_DISCONNECTED, false);
				}
			} else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
				if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
					report(Event.SCO_CONNECTED, false);
				} else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
					report(Event.SCO_DISCONNECTED, false);
				}
			}
		}
	};

	public SasServiceBinder(Context context) {
		this.context = context;
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		context.registerReceiver(receiver, filter);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	private void report(Event event, boolean shouldResume) {
		if (callback != null) {
			callback.notifySessionEvent(event, shouldResume);
		}
	}

	/**
	 * Records through the headset.
	 */
	public void resume() {
		audioManager.startBluetoothSco();
		audioManager.setBluetoothScoOn(true);
	}

	/**
	 * Records through the device's microphone again.
	 */
	public void pause() {
		audioManager.setBluetoothScoOn(false);
		audioManager.stopBluetoothSco();
	}

	public void release() {
		callback = null;
		context.unregisterReceiver(receiver);
		if (audioManager.isBluetoothScoOn()) {
			pause();
		}
	}
}
