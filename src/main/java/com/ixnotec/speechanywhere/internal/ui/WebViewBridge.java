/*
 * Connects JavaScript in a WebView to the speech manager. The constructor registers this object
 * under the name external, so page script calls StartExecution with a reference id and a JSON
 * request whose method field selects the action. Replies go back by evaluating
 * HostedExecutionSink(refId, json) on the main thread, and events such as bridge events and
 * recording state changes go to HostedEventSink as a JSON string. register and unregister attach
 * and detach this object as a recording listener on the manager singleton, which then calls
 * onRecordingStarted and onTextReceived.
 */
package com.ixnotec.speechanywhere.internal.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;
import com.ixnotec.speechanywhere.internal.SpeechListener;
import com.ixnotec.speechanywhere.internal.core.RecordEventType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class defines the bridge between the auto-injected bridge script on the
 * client and native calls.
 */
@Instrumented
public class WebViewBridge implements SpeechListener {

	/**
	 * Sent to script in the getEnvironment reply and also returned by getCapabilities.
	 */
	private static final String CAPABILITIES = "Base=\"true\" FixedEscaping=\"true\"";

	/**
	 * Payload of the getEnvironment reply, turned into JSON by toJsonString.
	 */
	private class SdkInfo extends HashMap<String, Object> {
		SdkInfo() {
			put("sdkName", "android");
			put("sdkVersion", "3.9.1805.101");

			put("capabilities", CAPABILITIES);
		}
	}

	private class ActionInfo extends HashMap<String, Object> {
		ActionInfo(int actionId) {
			put("actionId", actionId);
		}
	}

	public WebView webView;
	public Handler handler;

	public WebViewBridge(WebView webview) {
		webView = webview;
		// Bound to the main looper because evaluateJavascript has to run on the WebView's UI
		// thread, while JavascriptInterface calls arrive on a background thread.
		handler = new Handler(Looper.getMainLooper());
		// Exposes the JavascriptInterface-annotated method StartExecution to page script as
		// window.external.
		webView.addJavascriptInterface(this, "external");
	}

	public void register() {
		SpeechAnywhereManager.getInstance().addRecordingListener(this);
	}

	public void unregister() {
		SpeechAnywhereManager.getInstance().removeRecordingListener(this);
	}

	private String toJsonString(Map<String, Object> object) {
	    // A null map becomes an empty string, so an unknown method gets a reply with an empty
	    // payload.
	    if (object == null) {
		return "";
	    }
        return JSONObjectInstrumentation.toString(new JSONObject(object));
	}

	private void sendExecutionResult(int refId, Map<String, Object> object) {
		// The JSON is passed inside single quotes as a script string literal, so the sink receives
		// text to parse rather than an object.
		evaluateScript("HostedExecutionSink(" + refId + ", " + "'" + toJsonString(object) + "'" + ");");
	}

	private void sendHostedEvent(String jsonString) {
		// Single quotes are backslash-escaped so the JSON stays inside the single-quoted script
		// literal.
		evaluateScript("HostedEventSink('" + jsonString.replace("'", "\\'") + "');");
	}

	public static String getCapabilities() {
		return CAPABILITIES;
	}

	private void sendSdkInfo(int refId) {
		sendExecutionResult(refId, new SdkInfo());
	}

	private void sendRecordingStatus(int refId) {
		final boolean isRecording = SpeechAnywhereManager.getInstance().isRecording();
		sendExecutionResult(refId, new HashMap<String, Object>() {
			{
				// Reported as 1 or 0 rather than as a JSON boolean.
				put("isRecording", isRecording ? 1 : 0);
			}
		});
	}

	private void executeBridgeAction(int refId, String requestJson, boolean isUtteranceBreaking) {
		Logger.verbose("ClientBridge", "bridgeAction(" + "refid = " + refId + ", " + "requestJson = " + requestJson + ", "
				+ "isUtteranceBreaking = " + isUtteranceBreaking + ")");

		// The whole request JSON is forwarded; the manager's returned id goes back to script, and
		// sendBridgeEvent later reports events under an actionId.
		final int actionId = SpeechAnywhereManager.getInstance().sendBridgeAction(requestJson, isUtteranceBreaking);
		sendExecutionResult(refId, new ActionInfo(actionId));
	}

	private void hideView() {
		SpeechAnywhereManager.getInstance().hideView();
	}

	private void showView(String ViewName) {
		SpeechAnywhereManager.getInstance().showView(ViewName);
	}

	private void startRecording2(boolean isSingleUtterance, int soundLengthLimitMs, int recordingIdleTimeoutMs) {
	    Logger.verbose("ClientBridge", "startRecording(" 
                + "isSingleUtterance = "       + isSingleUtterance 
                + ",soundLengthLimitMs=" + soundLengthLimitMs 
                + ",recordingIdleTimeoutMs=" + recordingIdleTimeoutMs 
                + ")");
		if (isSingleUtterance) {
		    SpeechAnywhereManager.getInstance().startRecordingOneUtterance(RecordEventType.StartRecordingViaHostedView, soundLengthLimitMs, recordingIdleTimeoutMs);
		} else {
		    SpeechAnywhereManager.getInstance().startRecordingWithType(RecordEventType.StartRecordingViaHostedView);
		}
	}

	private void stopRecording() {
	    SpeechAnywhereManager.getInstance().stopRecordingWithType(RecordEventType.StopRecordingViaHostedView);
	}

	public void sendBridgeEvent(int actionId, String details) {
		Logger.info("ClientBridge", "onBridgeEvent(" 
                + "actionId = "       + actionId 
		                + ", details = " + details 
		                + ")");

        // One layer of this double escaping is used up by the single-quoted script literal in
        // sendHostedEvent, leaving a JSON string: details hi becomes \"hi\" here and "hi" once the
        // literal is read. With raw details, the text is inserted unchanged and must already be a
        // JSON value.
        if (!SpeechAnywhereManager.getInstance().usesRawEventDetails()) {
            String jsonEscapedDetails = JSONObject.quote(JSONObject.quote(details));
            details = jsonEscapedDetails.substring(1, jsonEscapedDetails.length() - 1);
        }

		sendHostedEvent("{\"clientEvent\": \"bridgeEvent\", \"actionId\": " + actionId + ","
				+ "\"details\": " + details + "}");

	}

	private void notifyRecordingState(Boolean isRecording, String reason) {
        Logger.info("ClientBridge", "onRecordingStateChanged(" + 
                "isRecording = " + isRecording + "," +
				"reason = " + reason + ")");
		String escapeDetails = "";
		if ((reason != null) && (!reason.isEmpty())) {
			// Escaped the same way as bridge event details; a null or empty reason leaves out the
			// reason key.
			String jsonEscapedReason = JSONObject.quote(JSONObject.quote(reason));
			escapeDetails = ",\"reason\":" + jsonEscapedReason.substring(1, jsonEscapedReason.length() - 1);
		}
		// Boolean concatenation writes recordingState as true or false.
		sendHostedEvent("{\"clientEvent\":\"recordingStateChanged\"," +
				"\"recordingState\":" + isRecording +
				escapeDetails + "}");

	}


	private void logMessage(String method, String logLine) {
		// A debug level maps to info; any other level, including an empty one, goes to the plain
		// log call.
		switch(method) {
			case "warn": {
				Logger.warn("ClientBridge", logLine);
				break;
			}
			case "debug":{
				Logger.info("ClientBridge", logLine);
				break;
			}
			case "error":{
				Logger.error("ClientBridge", logLine);
				break;
			}
			default: {
				Logger.log("ClientBridge", logLine);
			}
		}
	}

	/**
	 * Returns null instead of throwing on malformed input, and the caller checks for that.
	 */
	private JSONObject parseJson(String J) {
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(J);
		} catch (JSONException e) {
			Logger.critical("ClientBridge", "There was an error parsing the json string: " + e.toString());
		}
		return jsonObj;
	}


	@JavascriptInterface
	public void StartExecution(int refId, String requestJson, boolean isUtteranceBreaking) {
		Logger.info("ClientBridge", "StartExecution(refid=" + refId + ", requestJson= " + requestJson
				+ ", isUtteranceBreaking=" + isUtteranceBreaking + ")");

		JSONObject jsonObj = parseJson(requestJson);
		// Malformed JSON ends the call without any reply to refId.
		if (jsonObj == null) {
			Logger.critical("ClientBridge", "requestJson object is null, exiting StartExecution ...");
			// todo
			// maybe send an sendExecutionResult ?
			return;
		}
		String method = "";
		String level = "";
		String logLine = "";
		String viewName = "";
		boolean isSingleUtterance = false;
		// Every field is optional, with an empty or false default; a JSONException stops reading
		// and leaves the remaining fields at their defaults.
		try {
			method = jsonObj.has("method") ? jsonObj.getString("method") : "";
			level = jsonObj.has("level") ? jsonObj.getString("level") : "";
			logLine = jsonObj.has("logLine") ? jsonObj.getString("logLine") : "";
			viewName = jsonObj.has("viewName") ? jsonObj.getString("viewName") : "";
			isSingleUtterance = jsonObj.has("isSingleUtterance") ? jsonObj.getBoolean("isSingleUtterance") : false;
		} catch (JSONException e) {
			Logger.error("ClientBridge", e.toString());
		}

		// Only getEnvironment, isRecording, bridgeAction and unknown methods send a reply to
		// refId; the other methods act without one.
		switch (method) {
			case "getEnvironment": {
				sendSdkInfo(refId);
				break;
			}
			case "isRecording": {
				sendRecordingStatus(refId);
				break;
			}
			case "bridgeAction": {
				executeBridgeAction(refId, requestJson, isUtteranceBreaking);
				break;
			}
			case "hideView": {
				hideView();
				break;
			}
			case "showView": {
				showView(viewName);
				break;
			}
			case "startRecording": {
				// Both values default to -1 when missing or unreadable, are passed on unchanged,
				// and are used only for single-utterance recording.
				int soundLengthLimitMs = -1;
				int recordingIdleTimeoutMs = -1;
				try {
					soundLengthLimitMs = jsonObj.has("soundLengthLimitMs") ? jsonObj.getInt("soundLengthLimitMs") : -1;
					if (jsonObj.has("recordingIdleTimeoutMs")) {
						recordingIdleTimeoutMs = jsonObj.getInt("recordingIdleTimeoutMs");
					}
				} catch (JSONException e) {
					Logger.error("ClientBridge", e.toString());
				}
				startRecording2(isSingleUtterance, soundLengthLimitMs, recordingIdleTimeoutMs);
				break;
			}
			case "stopRecording": {
				stopRecording();
				break;
			}
			case "log": {
				logMessage(level, logLine);
				break;
			}
			default: {
				Logger.warn("ClientBridge", "Unknown method: " + method);
				sendExecutionResult(refId, null);
			}
		}
	}

	@Override
	public void onRecordingStarted() {
		notifyRecordingState(Boolean.TRUE, null);
	}

	/**
	 * Received text is forwarded as the reason of a state change with recording false.
	 */
	@Override
	public void onTextReceived(String text) {
		notifyRecordingState(Boolean.FALSE, text);
	}

	private void evaluateScript(final String script) {
		// Posted to the main thread, where scripts run in posting order; the result callback
		// ignores the returned value.
		handler.post(new Runnable() {
			public void run() {
				getWebView(WebViewBridge.this).evaluateJavascript(script, new ValueCallback<String>() {

					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
					@Override
					public void onReceiveValue(String value) {}
				});
			}
		});
	}

	public static WebView getWebView(WebViewBridge bridge) {
		return bridge.webView;
	}
}
