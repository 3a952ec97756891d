package com.ixravio.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * A class that abstracts away the network interaction code into a common interface.
 *
 *
 */
public class WebClient {
	public static WebClient instance;
	public static HTTPRequestManager requestManager;

	/**
	 * Gets an indication of whether or not the device has an internet connection available.
	 *
	 * @param context The android context.
	 *
	 * @return True if the device has an internet connection; false otherwise.
	 */
	public static boolean isNetworkAvailable(Context context) {
		// A null context counts as having no connection.
		if (context == null) {
			return false;
		}
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork = null;

		if (cm != null) {
			activeNetwork = cm.getActiveNetworkInfo();
		}
		// A network that is still connecting also counts as available.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Caches the shared HTTPRequestManager. Creation happens under its lock, so concurrent first
	 * callers all receive the same instance.
	 */
	public final HTTPRequestManager getRequestManager() {
		if (requestManager == null) {
			HTTPRequestManager manager;
			synchronized (HTTPRequestManager.lock) {
				if (HTTPRequestManager.instance == null) {
					HTTPRequestManager.instance = new HTTPRequestManager();
				}
				manager = HTTPRequestManager.instance;
			}
			requestManager = manager;
		}
		return requestManager;
	}
}
