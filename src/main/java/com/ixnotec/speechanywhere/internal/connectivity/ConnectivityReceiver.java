/*
 * Turns each connectivity broadcast into a single boolean for the listener, computed from the
 * active network when the broadcast arrives rather than from the intent's extras.
 */
package com.ixnotec.speechanywhere.internal.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered for CONNECTIVITY_ACTION; tells its listener whether the device is online.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	public interface ConnectivityListener {
		void onConnectivityChanged(boolean isNetworkConnected);
	}

	public ConnectivityListener listener;

	public void setListener(ConnectivityListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (listener == null) {
			return;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which counts as
		// offline, as does a network that is present but not yet connected.
		listener.onConnectivityChanged(info != null && info.isConnected());
	}
}
