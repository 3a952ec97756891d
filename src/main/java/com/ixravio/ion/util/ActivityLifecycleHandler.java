/*
 * Turns activity foreground and background transitions into a message for the web app. Each of the
 * two static methods builds one with type "notification" and a metadata object whose "lifecycle"
 * key is "active" or "inactive". It then passes the message to the web view's
 * sendJavaScriptMessage.
 */
package com.ixravio.ion.util;

import android.util.Log;

import com.ixravio.ion.webview.IonWebView;
import com.ixravio.ion.webview.JSMessage;
import com.google.gson.JsonObject;

public class ActivityLifecycleHandler {

	public static final String TAG = ActivityLifecycleHandler.class.getSimpleName();
	/**
	 * Both methods set this same type, so the "active" or "inactive" value under
	 * NOTIFICATION_PROPERTY is what tells the two messages apart.
	 */
	public static final String NOTIFICATION_TYPE = "notification";
	public static final String NOTIFICATION_PROPERTY = "lifecycle";

	/**
	 * Tell the web app that the activity was brought back into the foreground.
	 * @param ionWebView
	 */
	public static void onActive(IonWebView ionWebView) {
		Log.d(TAG, "Activity Active");
		JSMessage appEnterForgroundNotification = new JSMessage();
		appEnterForgroundNotification.setMessageType(NOTIFICATION_TYPE);
		JsonObject lifecycleData = new JsonObject();
		lifecycleData.addProperty(NOTIFICATION_PROPERTY, "active");
		appEnterForgroundNotification.setMetaData(lifecycleData);
		// With a null web view the message is still built and the transition logged, but nothing
		// is sent.
		if (ionWebView != null) {
			ionWebView.sendJavaScriptMessage(appEnterForgroundNotification);
		}
	}

	/**
	 * Tell the web app that the activity was pushed into the background.
	 * @param ionWebView
	 */
	public static void onInactive(IonWebView ionWebView) {
		Log.d(TAG, "Activity Inactive");
		JSMessage appEnterBackgroundNotification = new JSMessage();
		appEnterBackgroundNotification.setMessageType(NOTIFICATION_TYPE);
		JsonObject lifecycleData = new JsonObject();
		lifecycleData.addProperty(NOTIFICATION_PROPERTY, "inactive");
		appEnterBackgroundNotification.setMetaData(lifecycleData);
		if (ionWebView != null) {
			ionWebView.sendJavaScriptMessage(appEnterBackgroundNotification);
		}
	}
}
