package com.ixnotec.speechanywhere.internal;

/**
 * Bluetooth headset microphone, as the speech bar shows it.
 */
public class BluetoothController {

	public enum State {
		/** No headset connected: no icon. */
		NOT_AVAILABLE,
		/** A headset is connected, its microphone is not in use: passive icon. */
		OFF,
		/** The headset microphone is in use (SCO audio on): active icon. */
		ON
	}
}
