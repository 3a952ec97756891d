/*
 * Sends JSON messages to the hosted page by escaping each one into a single-quoted argument of one
 * of four NUSAI.External functions and evaluating that call on the WebView's thread, ignoring the
 * result. It builds the setEnvironment and openSession payloads from the core's session and
 * connection info plus device build fields. openSessionInfo starts with an empty session id, is
 * replaced by the core's info in sendSetEnvironment and updated from sessionOpened data.
 * lastEventId and lastRequestId hold the counters the page last reported.
 */
package com.ixnotec.speechanywhere.internal.network;

import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;
import com.ixnotec.speechanywhere.internal.core.AndroidClientConnectionInfo;
import com.ixnotec.speechanywhere.internal.core.AndroidOpenSessionInfo;
import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;
import com.ixnotec.speechanywhere.internal.core.RecordEventType;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends messages from the SDK to the JavaScript side of the hosted page.
 */
@Instrumented
public class WebViewExternalBrowserInterfaceController {

    public WebView webView;
    /**
     * An empty session id here means there is no session to reuse; WebViewController checks this
     * before reusing or re-requesting the environment.
     */
    public AndroidOpenSessionInfo openSessionInfo;

    public AndroidSdkCore sdkCore;
    /**
     * Reset to 0 on every setEnvironment, then overwritten with the page's reported value if
     * present.
     */
    public int lastEventId = 0;
    public int lastRequestId = 0;
    public SpeechAnywhereManager speechManager;

    public WebViewExternalBrowserInterfaceController(WebView webView, SpeechAnywhereManager speechManager) {
        this.webView = webView;
        this.speechManager = speechManager;
        sdkCore = speechManager.getSdkCore();
        this.openSessionInfo = new AndroidOpenSessionInfo("");
    }

    /**
     * Example: function NUSAI.External.nativeSDKGui with param {"method":"hideView"} evaluates
     * NUSAI.External.nativeSDKGui( '{\"method\":\"hideView\"}' ); the escaped text becomes a
     * JavaScript string literal.
     */
    public void callJsFunction(String function, String param) {

        String escParam = escapeForJs(param);
        if (escParam != null) {
            function += "( '" + escParam + "' );";
        } else {
            function += "();";
        }
        evaluateScript(function);
    }

    /**
     * webView.post queues the call on the WebView's UI thread, so callers may run on any thread;
     * the returned value is ignored.
     */
    public void evaluateScript(final String script) {

        this.webView.post(new Runnable() {

            @Override
            public void run() {
                webView.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        });


    }

    public String escapeForJs(String jsString) {
        // Backslashes are escaped first so the backslashes added by later replacements are not
        // doubled again; single quotes are escaped because the argument is wrapped in single
        // quotes.
        return (jsString.replace("\\", "\\\\").replace("\"", "\\\"").replace("/", "\\/").replace("\n", "\\\n").replace("'", "\\'"));
    }

    public void sendSynchronize() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "synchronize");
            String jsonString = JSONObjectInstrumentation.toString(obj);
            sendToNativeControl(jsonString);
        } catch (JSONException e) {
            Logger.verbose("WebViewExternalBrowserInterfaceController", e.toString());
        }
    }

    public void sendShowView( String contentType)
    {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "showView");
            obj.put("contentType", contentType);
            String jsonString = JSONObjectInstrumentation.toString(obj);
            sendToNativeControl(jsonString);
        } catch (JSONException e) {
            Logger.verbose("WebViewExternalBrowserInterfaceController", e.toString());
        }

    }

    public void sendHideView()
    {
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "hideView");

            String jsonString = JSONObjectInstrumentation.toString(obj);
            sendToGui(jsonString);
        } catch (JSONException e) {
            Logger.verbose("WebViewExternalBrowserInterfaceController", e.toString());
        }

    }

    /**
     * The type only appears in the log; the message always carries the GUI start reason name and
     * the number 2.
     */
    public void sendToggleRecording(RecordEventType type)
    {
        Logger.debug("WebViewExternalBrowserInterfaceController","ToggleRecording :"+type);
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "toggleRecording");
            obj.put("reasonString", "RecordEventType_StartRecordingViaGui");
            obj.put("reason", 2);

            String jsonString = JSONObjectInstrumentation.toString(obj);
            sendToGui(jsonString);
        } catch (JSONException e) {
            Logger.verbose("WebViewExternalBrowserInterfaceController", e.toString());
        }

    }

    public void updateParamValues( JSONObject data) throws JSONException {
        this.openSessionInfo.updateParamValuesFromJson(data);
    }

    public void sendOpenSession(JSONObject lastParam) throws JSONException {

        // This local shadows the field: the payload comes from the core's current session info,
        // and nothing is sent while its session id is empty.
        AndroidOpenSessionInfo openSessionInfo = sdkCore.GetOpenSessionInfo();
        if(!openSessionInfo.getSessionId().isEmpty()) {

            JSONObject sendJsonObject = new JSONObject();

            String runtimeVal = "Android " + Build.VERSION.RELEASE
                    + ", manufacturer:" + Build.MANUFACTURER
                    + ", device:" + Build.DEVICE
                    + ", model:" + Build.MODEL
                    + ", product:" + Build.PRODUCT;

            sendJsonObject.put("method", "openSession");

            // Always 0 here; the page's own value is not passed into this payload.
            sendJsonObject.put("lastProcessedReplaceTextEvent", 0);
            sendJsonObject.put("logLevel", openSessionInfo.getLogLevel());
            sendJsonObject.put("playbackCapability", openSessionInfo.getPlayBackCapabilityLevel());
            sendJsonObject.put("version", "3.9.1805.101");
            sendJsonObject.put("sdkName", "android");
            sendJsonObject.put("runtime", runtimeVal);
            sendJsonObject.put("inputChannel", "MobileMic");
            sendJsonObject.put("sessionId", openSessionInfo.getSessionId());
            sendJsonObject.put("serviceUrl", sdkCore.GetActiveServerUrl());
            sendJsonObject.put("serverVersion", openSessionInfo.getServerVersion());
            sendJsonObject.put("requestId", openSessionInfo.getRequestId0());
            sendJsonObject.put("eventId", openSessionInfo.getEventId());
            sendJsonObject.put("multiVuiFormCapable", openSessionInfo.getMultiVuiFormCapable());
            sendJsonObject.put("embeddedFieldsCapable", openSessionInfo.getEmbeddedFieldsCapable());
            sendJsonObject.put("truncateAudioCapable", openSessionInfo.getTruncateAudioCapable());
            sendJsonObject.put("documentContinuationCapable", openSessionInfo.getDocumentContinuationCapable());
            sendJsonObject.put("refreshAutotextsCapable", openSessionInfo.getRefreshAutoTextsCapable());
            sendJsonObject.put("refreshSbsCommandsCapable", openSessionInfo.getRefreshSbsCommandsCapable());
            sendJsonObject.put("realtimeKpiEnabled", openSessionInfo.getRealtimeKpiEnabled());
            sendJsonObject.put("speechBarMenuContentCapable", openSessionInfo.getSpeechBarMenuContentCapable());

            String jsonString = JSONObjectInstrumentation.toString(sendJsonObject);

            sendToNativeControl(jsonString);
        }
    }

    public void sendSetEnvironment(JSONObject data, UUID sessionUUID) {
        JSONObject sendJsonObject = new JSONObject();

        String runtimeVal = "Android " + Build.VERSION.RELEASE
                + ", manufacturer:" + Build.MANUFACTURER
                + ", device:" + Build.DEVICE
                + ", model:" + Build.MODEL
                + ", product:" + Build.PRODUCT;

        // If the core has no server list, a one-element JSON array string is built from the
        // manager's URL: a URL U becomes ["U"].
        String serverUrl = sdkCore.GetServerUrlList();
        if(serverUrl.isEmpty()){
            serverUrl = "[\"" + speechManager.getServerURL() + "\"]";
        }
        AndroidClientConnectionInfo clientConnectionInfo = sdkCore.GetClientConnectionInfo();

        try {
            sendJsonObject.put("method", "setEnvironment");
            sendJsonObject.put("uuid", sessionUUID.toString());
            sendJsonObject.put("sdkName", "android");
            sendJsonObject.put("version", "3.9.1805.101");
            sendJsonObject.put("inputChannel", "MobileMic");
            sendJsonObject.put("runtime", runtimeVal);
            sendJsonObject.put("serverURL", serverUrl);
            sendJsonObject.put("applicationName", clientConnectionInfo.getApplicationName());
            sendJsonObject.put("userId", clientConnectionInfo.getUserId());
            // Without a VUI controller, topic and language fall back to GeneralMedicine and en.
            sendJsonObject.put("topic", speechManager.getVuiController()!=null? speechManager.getVuiController().getTopic():"GeneralMedicine");
            sendJsonObject.put("language", speechManager.getVuiController()!=null? speechManager.getVuiController().getLanguage():"en");
            sendJsonObject.put("licenseGuid", clientConnectionInfo.getAccountToken());
            sendJsonObject.put("partnerGuid", clientConnectionInfo.getPartnerToken());
            sendJsonObject.put("onlineHelpURL", "");
            sendJsonObject.put("modalViews", true);

            sendJsonObject.put("nhidMode", false);
            sendJsonObject.put("nhidToken", "");
            sendJsonObject.put("nhidInstanceGuid", "");
            sendJsonObject.put("allowsOutOfBandShowView", true);

            // These keys are added only when true and are omitted otherwise.
            if(sdkCore.IsCorrectionModeCapable()) {
                sendJsonObject.put("correctionModeCapable", true);
            }
            if(sdkCore.IsCorrectionModeEnabled()) {
                sendJsonObject.put("correctionMode", true);
            }

            lastEventId = 0;
            lastRequestId = 0;

            // Replaces the field with the core's session info, which WebViewController later
            // reuses; a sessionId key is sent only when its id is non-empty.
            this.openSessionInfo = sdkCore.GetOpenSessionInfo();
            if(!this.openSessionInfo.getSessionId().isEmpty()) {
                sendJsonObject.put("sessionId", this.openSessionInfo.getSessionId());
            }
            if(data.has("lastEventId")){
                lastEventId=data.getInt("lastEventId");
            }
            if(data.has("lastRequestId")){
                lastRequestId=data.getInt("lastRequestId");
            }
            if(data.has("lastProcessedReplaceTextEvent")){
                data.getInt("lastProcessedReplaceTextEvent");
            }

            // -1 marks an unset counter, which is left alone. Otherwise the core's id only rises
            // to the page's value: core 5 and page 8 give 8, while page 3 leaves 5.
            if (this.openSessionInfo.getEventId() != -1)
            {
                if (lastEventId > this.openSessionInfo.getEventId())
                    this.openSessionInfo.setEventId(lastEventId);
            }
            // When the page is ahead, both request id slots are set to the page's last request id.
            if (this.openSessionInfo.getRequestId0() != -1)
            {
                if (lastRequestId > this.openSessionInfo.getRequestId0())
                {
                    this.openSessionInfo.setRequestId0(lastRequestId);
                    this.openSessionInfo.setRequestId1(lastRequestId);
                }
            }

            String jsonString = JSONObjectInstrumentation.toString(sendJsonObject);
            sendToNativeControl(jsonString);

        } catch (JSONException e) {
            Logger.verbose("WebViewExternalBrowserInterfaceController", e.toString());
        }

    }

    /**
     * Native control carries most messages; the recorder, GUI and hosted-view channels below carry
     * audio events, view and toggle messages, and bridge actions.
     */
    public void sendToNativeControl(String param) {
        callJsFunction("NUSAI.External.nativeSDKControl", param);
    }

    public void sendToRecorder(String param) {
        callJsFunction("NUSAI.External.nativeSDKRecorder", param);
    }

    public void sendToGui(String param) {
        callJsFunction("NUSAI.External.nativeSDKGui", param);
    }

    public void sendToHostedView(String param) {
        callJsFunction("NUSAI.External.nativeSDKHostedView", param);
    }

}
