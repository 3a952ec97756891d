/*
 * Bridges the SDK core and a page hosted in a WebView by exchanging JSON messages. It injects a
 * probe script that asks whether the page loads the speech script. The page's replies are
 * dispatched in handleWebMessage, and outgoing recording, command-set and session messages go
 * through externalBrowser, which calls the page's NUSAI.External functions. It also listens to
 * core events and network changes: losing the network stops any recording and sets
 * reconnectPending, and regaining it reuses the server session and reloads. The flags
 * pageSpeechEnabled, reconnectPending, needsSessionSync and commandSetsLoaded carry state between
 * these callbacks, and the broadcast receiver registered in the constructor stays registered until
 * destroy.
 */
package com.ixnotec.speechanywhere.internal.network;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.ixnotec.speechanywhere.internal.Logger;
import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;
import com.ixnotec.speechanywhere.internal.connectivity.ConnectivityReceiver;
import com.ixnotec.speechanywhere.internal.core.AndroidSdkCore;
import com.ixnotec.speechanywhere.internal.core.AudioQuality;
import com.ixnotec.speechanywhere.internal.core.ErrorReason;
import com.ixnotec.speechanywhere.internal.core.ICoreEventsListener;
import com.ixnotec.speechanywhere.internal.core.RecordEventType;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects the SDK core with the speech-enabled page hosted in a WebView.
 */
@Instrumented
public class WebViewController implements ICoreEventsListener, ConnectivityReceiver.ConnectivityListener {


    public WebView webView;
    public SessionRequestManager requestHandler;
    public WebViewExternalBrowserInterfaceController externalBrowser;
    /**
     * Set from the page's isPageSpeechEnabled reply and cleared at every page start, so each new
     * page must report again before it counts as enabled.
     */
    public boolean pageSpeechEnabled;
    /**
     * True from a disconnect until the next connect; meanwhile toggleRecording refuses to record,
     * and the connect that clears it triggers session reuse and reload.
     */
    public boolean reconnectPending;
    /**
     * Set by reloadSession so that the next openSession branch of handleGetEnvironment also sends
     * synchronize; cleared right after that.
     */
    public boolean  needsSessionSync;
    /**
     * Set after command sets are sent and cleared when a session opens; while true, the page's
     * hideSpeechBar request is ignored.
     */
    public boolean commandSetsLoaded;
    public ConnectivityReceiver connectivityReceiver ;
    /**
     * Random per controller; sent with setEnvironment, and a getEnvironment reply echoing it back
     * means the page already holds this controller's environment.
     */
    public UUID sessionUuid;

    /**
     * Bound to the main looper; destroy uses it to run the final session reuse on the UI thread.
     */
    public Handler mainHandler;

    public AndroidSdkCore sdkCore;

    /**
     * Order matters: the receiver object exists before initWebView attaches this controller as its
     * listener, and it is registered only after externalBrowser and requestHandler exist, so
     * connectivity callbacks never find them null.
     */
    public WebViewController(WebView webView, AndroidSdkCore sdkCore){
        this.webView  = webView;
        this.sdkCore = sdkCore;
        this.sessionUuid = UUID.randomUUID();
        this.mainHandler = new Handler(Looper.getMainLooper());

        CookieManager manager = CookieManager.getInstance();
        // Lets this WebView accept cookies set by origins other than the page's own.
        manager.setAcceptThirdPartyCookies(webView,true);
        IntentFilter mNetworkStateChangedFilter = new IntentFilter();
        mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new ConnectivityReceiver();
        initWebView();
        // This registration is undone only in destroy; skipping destroy leaves the receiver
        // registered on the context.
        this.webView.getContext().registerReceiver(connectivityReceiver, mNetworkStateChangedFilter);

    }

    /**
     * Installed only outside web-view mode (see initWebView); once each main-frame page finishes,
     * it runs the probe if settings are available.
     */
    public class SdkInternalWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            Logger.debugDirect("WebViewController", "onPageFinished in SDKInternalWebViewClient >>>>");
            if (SpeechAnywhereManager.getInstance().isSettingsAvailable()){
                injectSpeechScript();
            }

            super.onPageFinished(view, url);
        }

        /**
         * Notify the host application that a page has started loading. This method
         * is called once for each main frame load so a page with iframes or
         * framesets will call onPageStarted one time for the main frame. This
         * also means that onPageStarted will not be called when the contents of an
         * embedded frame changes, i.e. clicking a link whose target is an iframe.
         *
         * @param view    The WebView that is initiating the callback.
         * @param url     The url to be loaded.
         * @param favicon The favicon for this page if it already exists in the
         *                database.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Logger.debugDirect("WebViewController", "onPageStarted in SDKInternalWebViewClient >>>>");
            // Cleared before the new page loads so the previous page's enablement does not carry
            // over; the probe in onPageFinished sets it again.
            pageSpeechEnabled = false;
            // Hands the currently open session back to the core before the page is replaced; this
            // does nothing when no session id is known yet.
            reuseServerSession();
            super.onPageStarted(view, url, favicon);



        }

    }

    /**
     * The reconnect branch runs only after a disconnect was seen. Trace: offline gives
     * reconnectPending = true; online then reuses the session, asks the page for getEnvironment if
     * no session id exists, reloads if the page was enabled, and clears the flag. An online event
     * without a prior disconnect does nothing.
     */
    @Override
    public void onConnectivityChanged(boolean isNetworkConnected){

        Logger.debugDirect("WebViewController","Internet Connection Changed "+ (isNetworkConnected?"Connected":"DisConnected"));

        if(isNetworkConnected && reconnectPending ){

            Logger.debugDirect("WebViewController","Internet ReConnected re establish Browser Page Connection");
            reuseServerSession();
            // With no session id there is nothing to reuse, so the environment handshake is
            // restarted by asking the page for its environment.
            if(externalBrowser.openSessionInfo.getSessionId().isEmpty())
            {
                this.externalBrowser.sendToNativeControl("{\"method\":\"getEnvironment\"}");
            }

            if(pageSpeechEnabled){
                reloadSession();
            }
            reconnectPending = false;


        }

        if(!isNetworkConnected){
            // Going offline while recording: stop recording, show a communication error, clear the
            // processing indicator and zero the volume meter.
            if(sdkCore.IsRecording()) {
                this.handleRecordingStopped(RecordEventType.StopRecordingViaApi);
                sdkCore.ShowErrorMessage(ErrorReason.ErrorReason_OtherCommunication);
                sdkCore.getGlobalGuiControl().RaiseClearProcessing();
                sdkCore.getGlobalGuiControl().RaiseVolume(0,true,AudioQuality.OK );
            }
            reconnectPending = true;
        }
    }

    /**
     * Acts only when externalBrowser holds a non-empty session id, filled in by sendSetEnvironment
     * or a sessionOpened message. It passes that session info and the manager's cookie store to
     * the core.
     */
    private void reuseServerSession(){
        if(!this.externalBrowser.openSessionInfo.getSessionId().isEmpty()){
            SpeechAnywhereManager.getInstance().getSdkCore().ReuseServerSession(this.externalBrowser.openSessionInfo,SpeechAnywhereManager.getInstance().getCookieStore());
        }
    }

    private void initWebView(){

        // In web-view mode the host keeps its own client, so the page-start and page-finish hooks
        // above are not installed.
        if(!SpeechAnywhereManager.getInstance().isWebViewMode()) {
            this.webView.setWebViewClient(new SdkInternalWebViewClient());
        }
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);

        // All flags start false: not enabled, not reconnecting, no sync needed, no command sets
        // loaded.
        this.pageSpeechEnabled = false;
        this.reconnectPending = false;
        this.needsSessionSync = false;
        this.commandSetsLoaded = false;

        // externalBrowser must be created before requestHandler, which receives it, and before
        // registerListeners, whose callbacks use it.
        this.externalBrowser = new WebViewExternalBrowserInterfaceController(this.webView, SpeechAnywhereManager.getInstance());
        this.requestHandler = new SessionRequestManager(webView.getContext(), this.externalBrowser);
        registerListeners();

        // Probes the already loaded page once at setup; later pages are probed from onPageFinished
        // or onSettingsAvailable.
        if(SpeechAnywhereManager.getInstance().isSettingsAvailable() && !SpeechAnywhereManager.getInstance().isWebViewMode()){
            injectSpeechScript();
        }
    }

    /**
     * Asks the page whether it loads the speech script and reports the answer back to the native side.
     */
    private void injectSpeechScript() {

        // The script checks each script tag's src, falling back to href, lowercased, for the
        // speech script file name. It yields true only if one matches and posts an
        // isPageSpeechEnabled message through NUSAINativeMessageHandler; that reply is handled by
        // the matching case in handleWebMessage.
        String scr = " function NUSAI_IsPageSpeechEnabled(){var i, index;"
                +"var scriptLocation = '';"
                +"var scrName = 'nuance.speechanywhere.js';"
                +"var list = document.getElementsByTagName('script');"

                +"if (list !== null) {"
                +"for (i = 0; i < list.length; ++i) {"
                +"scriptLocation = list[i].src;"
                +"if(!scriptLocation || scriptLocation.length == 0) {"
                +"scriptLocation = list[i].href;"
                +"}"
                +"if(!scriptLocation || scriptLocation.length == 0) {"
                +"continue;"
                +"}"
                +"scriptLocation = scriptLocation.toLowerCase();"
                +"index = scriptLocation.indexOf(scrName);"
                +"if (index >= 0) {"
                +"scriptLocation = scriptLocation.substr(0, index);"
                +"break;"
                +"}"
                +"scriptLocation = '';"
                +"}"
                +"}"
                +"return scriptLocation && scriptLocation.length > 0 ? true : false;"
                +"}"
                +"var isPageEnabled = NUSAI_IsPageSpeechEnabled();"
                +"var jsonObj = { method :'isPageSpeechEnabled',isPageSpeechEnabled: isPageEnabled }"
                +";NUSAINativeMessageHandler.postMessage(JSON.stringify(jsonObj));";

        // evaluateScript posts to the WebView's thread, so this method does not need to run on the
        // UI thread.
        this.externalBrowser.evaluateScript(scr);

    }

    public void reloadSession() {
        // Set before the probe so that, if the handshake reaches openSession, a synchronize
        // follows it.
        needsSessionSync = true;
        reuseServerSession();
        if(SpeechAnywhereManager.getInstance().isSettingsAvailable()){
            injectSpeechScript();
        }
    }

    /**
     * commandSetsLoaded becomes true only after the message is built and sent; a JSONException
     * leaves it unchanged and is only logged.
     */
    public void setCommandSets(String str) {

        try{
            JSONObject obj = new JSONObject();
            obj.put("method", "setCommandSets");
            obj.put("commandSets", str);
            String jsonString = JSONObjectInstrumentation.toString(obj);
            externalBrowser.sendToNativeControl(jsonString);
            commandSetsLoaded = true;
        } catch (JSONException e) {
            Logger.verbose("WebViewController", e.toString());
        }

    }

    public void setCommandPlaceholders(String placeholders) {

        try{
            JSONObject obj = new JSONObject();
            obj.put("method", "setCommandPlaceholders");
            obj.put("placeholders", placeholders);
            String jsonString = JSONObjectInstrumentation.toString(obj);
            externalBrowser.sendToNativeControl(jsonString);

        } catch (JSONException e) {
            Logger.verbose("WebViewController", e.toString());
        }

    }

    /**
     * The caller's string goes under data.method, next to the utterance-breaking flag, and is sent
     * on the hosted-view channel rather than native control.
     */
    public void sendBridgeAction(String jsonArgs, boolean breakUtterance) {

        try{
            JSONObject jsonData = new JSONObject();
            jsonData.put("isUtteranceBreaking", breakUtterance);
            jsonData.put("method", jsonArgs);

            JSONObject obj = new JSONObject();
            obj.put("method", "bridgeaction");
            obj.put("data", jsonData);
            String jsonString = JSONObjectInstrumentation.toString(obj);
            externalBrowser.sendToHostedView(jsonString);

        } catch (JSONException e) {
            Logger.verbose("WebViewController", e.toString());
        }

    }

    /**
     * Any failure while building or sending is logged and swallowed; the caller gets no error.
     */
    public void startRecordingViaApi()
    {
        try {
            sendStartRecording(RecordEventType.StartRecordingViaApi);
        } catch (Exception e) {
            Logger.verbose("WebViewController", e.toString());
        }
    }

    public void startRecordingOneUtterance(int soundLengthLimitMS, int recordTimeoutMS)
    {
        try {
            sendStartRecordingOneUtterance(soundLengthLimitMS, recordTimeoutMS);
        } catch (Exception e) {
            Logger.verbose("WebViewController", e.toString());
        }
    }

    public void toggleRecording(RecordEventType type)
    {
        // While the network is down, a toggle is answered with a stop and a communication error
        // instead of reaching the page.
        if(this.reconnectPending){
            this.handleRecordingStopped(RecordEventType.StopRecordingViaApi);
            sdkCore.ShowErrorMessage(ErrorReason.ErrorReason_OtherCommunication);
        }else {
            externalBrowser.sendToggleRecording(type);
        }
    }

    /**
     * The GUI is switched to recording-off first, so it updates even if sending stopRecording to
     * the page fails.
     */
    public void handleRecordingStopped(RecordEventType type) {

        sdkCore.getGlobalGuiControl().RaiseSetRecordingOff();
        try {
            sendStopRecording(type);
        } catch (Exception e) {
            Logger.verbose("WebViewController", e.toString());
        }
    }


    /**
     * The reason is sent both as its name and as its numeric type.
     */
    private void sendStartRecording(RecordEventType reason) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("method", "startRecording");
        obj.put("reasonString", reason.toString());
        obj.put("reason", reason.getType());

        String jsonString = JSONObjectInstrumentation.toString(obj);
        externalBrowser.sendToNativeControl(jsonString);
    }

    private void sendStartRecordingOneUtterance(int soundLengthLimitMS, int recordingIdleTimeoutMS) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("method", "startrecordingoneutterance");
        obj.put("soundLengthLimitMs", soundLengthLimitMS);
        obj.put("recordingIdleTimeoutMs", recordingIdleTimeoutMS);

        String jsonString = JSONObjectInstrumentation.toString(obj);
        externalBrowser.sendToNativeControl(jsonString);
    }

    private void sendStopRecording(RecordEventType reason) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("method", "stopRecording");
        obj.put("reasonString", reason.toString());
        obj.put("reason", reason.getType());

        String jsonString = JSONObjectInstrumentation.toString(obj);
        externalBrowser.sendToNativeControl(jsonString);
    }

    @Override
    public void OnRecordingStarted() {
        sdkCore.getGlobalGuiControl().RaiseSetRecordingOn();
    }

    @Override
    public void OnRecordingStopped(RecordEventType recordingType) {
        handleRecordingStopped(recordingType);
        sdkCore.getGlobalGuiControl().RaiseVolume(0,false,AudioQuality.OK );
    }

    @Override
    public void OnEos() {
        // End-of-speech from the core goes to the page's recorder channel, not the native control
        // channel.
        externalBrowser.sendToRecorder("{\"method\":\"onEos\"}");
    }

    @Override
    public void OnVolume(int volume, AudioQuality quality) {
        sdkCore.getGlobalGuiControl().RaiseVolume(volume,true,quality);
    }

    @Override
    public void OnError(ErrorReason reason, String errorCode, String errorMessage, String errorDetails) {

    }

    /**
     * Clears commandSetsLoaded so hideSpeechBar works again until new sets arrive, then copies the
     * session parameters into externalBrowser.openSessionInfo, where reuseServerSession reads
     * them.
     */
    private void handleSessionOpened(JSONObject data) throws JSONException {
        commandSetsLoaded = false;
        externalBrowser.updateParamValues(data);
    }

    public void showView(String contentType){
        externalBrowser.sendShowView(contentType);
    }

    public void closeView(){
        this.externalBrowser.sendHideView();
        sdkCore.getWcisControl().RaiseOnHideView();
    }

    public void chooseCorrection(String itemID){
        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "choosecorrection");
            // An empty id is sent as "-1".
            obj.put("itemID", itemID.isEmpty()?"-1":itemID);
            String jsonString = JSONObjectInstrumentation.toString(obj);
            this.externalBrowser.sendToNativeControl(jsonString);
        }catch (JSONException e){
            Logger.verbose("WebViewController", e.toString());
        }

    }

    /**
     * Text that is not valid JSON, or any exception from handling, is logged; messages without a
     * method key are silently ignored.
     */
    public void onWebMessage(String message) {
        try {

            JSONObject json = new JSONObject(message);

            if(json.has("method")) {
                handleWebMessage(json);
            }
        } catch (Exception e) {
            Logger.verboseDirect("WebViewController", "Error For Parsing >>>>>> "+ e.getLocalizedMessage());
        }

    }


    /**
     * Any missing or mistyped field makes a getter throw JSONException, which ends handling of
     * that message with only a log entry.
     */
    private void handleWebMessage(JSONObject message) {

        try {
            String method = message.getString("method");

            switch (method) {
                case "isPageSpeechEnabled":
                    this.pageSpeechEnabled = message.getBoolean("isPageSpeechEnabled");
                    // An enabled page shows the speech bar and starts the environment handshake,
                    // whose reply comes back as getEnvironment.
                    if (this.pageSpeechEnabled) {
                        showSpeechBar();
                        externalBrowser.sendToNativeControl("{\"method\":\"getEnvironment\"}");
                    }
                    break;
                case "getEnvironment":
                    handleGetEnvironment(message);

                    break;
                case "showSpeechBar":
                    showSpeechBar();
                    break;
                case "hideSpeechBar":
                    // The speech bar stays visible while command sets are loaded.
                    if (!commandSetsLoaded) {
                        hideSpeechBar();
                    }
                    break;
                case "recordingStarted":
                    sdkCore.StartRecording(RecordEventType.StartRecordingViaGui);
                    break;
                case "recordingOneUtteranceStarted":
                    int soundLengthLimitMS = message.getInt("soundLengthLimitMs");
                    int recordingIdleTimeoutMS = message.getInt("recordingIdleTimeoutMs");
                    sdkCore.StartRecordingOneUtterance(RecordEventType.StartRecordingViaHostedView, soundLengthLimitMS, recordingIdleTimeoutMS);
                    break;
                case "recordingStopped":
                    sdkCore.StopRecording(RecordEventType.StopRecordingViaGui);
                    break;
                case "showView":
                    String viewName = message.getString("viewName");
                    String url = message.getString("URL");
                    sdkCore.getWcisControl().RaiseOnShowView(viewName,url,"");
                    break;
                case "hideView":
                    sdkCore.getWcisControl().RaiseOnHideView();
                    break;
                case "sendRequest":
                    requestHandler.sendRequest(message);
                    break;
                case "onProcessingStarted":
                    handleProcessingStarted();
                    break;
                case "onProcessingFinished":
                    handleProcessingFinished();
                    break;
                case "sessionOpened":
                    handleSessionOpened(message);
                    break;
                case "stopRecording":
                    // A stop requested by the page is answered by sending stopRecording back to
                    // it, with the voice-command reason.
                    handleStopRecording();
                    break;
                case "startRecording":
                    handleStartRecording();
                    break;
                case "bridgeEvent":
                    sdkCore.getWcisControl().OnBridgeEvent(-1,message.getString("details"));
                    break;
                case "displayMessage":
                    String messageTitle = message.getString("title");
                    String messageText = message.getString("text");
                    String messageType = message.getString("type");
                    String messageDetail = "";

                    switch (messageType){
                        case "info":
                            break;
                        case "warning":
                            break;
                        case "error":
                            break;
                    }
                    SpeechAnywhereManager.getInstance().ShowErrorMessage(messageTitle,messageText,messageDetail);
                    break;
                case "onCommandRecognized":
                    handleCommandRecognized(message);
                    break;
                case "onShowCorrections":
                    String xml = message.getString("XML");
                    SpeechAnywhereManager.getInstance().handleVuiCommand(xml);
                    break;

                case "onHideCorrections":
                    SpeechAnywhereManager.getInstance().cancelSpeech();
                    break;

                default:
                    Logger.warn("WebViewController", "Unknown method: " + method);
            }

        }catch (JSONException e) {
            Logger.verbose("WebViewController", e.toString());
        }

    }

    /**
     * Only messages with publicEvent true are forwarded. Only the first placeholder value is
     * passed, under the key placeholderValues; for example ["a","b"] yields {placeholderValues:
     * "a"}, and an empty or absent array yields an empty map.
     */
    private void handleCommandRecognized(JSONObject message) throws JSONException {

        if(message.getBoolean("publicEvent")){

            HashMap<String, String> dynamicValues = new HashMap<>();
            if(message.has("placeholderValues")){
                JSONArray placeholderValues  = message.getJSONArray("placeholderValues");
                if(placeholderValues.length()>0){
                    dynamicValues.put("placeholderValues", placeholderValues.getString(0));
                }
            }
            SpeechAnywhereManager.getInstance().notifyCommandRecognized(
                    message.getString("cmdId"),
                    message.getString("content"),
                    message.getString("spokenText"),
                    message.getBoolean("publicEvent"),
                    dynamicValues
                    );

        }

    }

    private void handleStartRecording() throws JSONException {
        sendStartRecording(RecordEventType.StartRecordingViaHostedView);
    }

    private void handleStopRecording() throws JSONException {
        sendStopRecording(RecordEventType.StopRecordingOnVoiceCommand);
    }

    private void handleProcessingStarted() {
        sdkCore.getGlobalGuiControl().RaiseSetProcessing();
        SpeechAnywhereManager.getInstance().notifyProcessingStarted();
    }

    private void handleProcessingFinished() {
        sdkCore.getGlobalGuiControl().RaiseClearProcessing();
        SpeechAnywhereManager.getInstance().notifyProcessingFinished();
    }

    private void showSpeechBar() {
        sdkCore.getGlobalGuiControl().RaiseShowSpeechBar();
    }

    private void hideSpeechBar() {
        sdkCore.getGlobalGuiControl().RaiseHideSpeechBar();
    }



    /**
     * An incompatible page version only shows an error. Otherwise it passes on any cookie header,
     * chooses between setEnvironment and openSession, and resends startRecording if the core is
     * still recording.
     */
    private void handleGetEnvironment(JSONObject data) throws JSONException {

        if(!isVersionCompatible(data.getString("version"))){

            sdkCore.ShowErrorMessage(ErrorReason.ErrorReason_WrongWebview_SDKVersion);

        }else {

            // The cookie header is handed to requestHandler only when it is non-empty.
            if (!SpeechAnywhereManager.getInstance().buildCookieHeader().isEmpty()) {
                String cookie = SpeechAnywhereManager.getInstance().buildCookieHeader();
                this.requestHandler.setCookie(cookie);
            }


            // If uuid is null, absent or differs from sessionUuid, setEnvironment is sent tagged
            // with sessionUuid. A matching uuid means the environment is already set, so the
            // session is opened instead.
            boolean resusedEnv = true;
            if (!data.isNull("uuid")) {
                String uuid = data.getString("uuid");
                if (this.sessionUuid.toString().equals(uuid)) {
                    resusedEnv = false;
                }
            }

            if (resusedEnv) {

                this.externalBrowser.sendSetEnvironment(data, this.sessionUuid);

            } else {

                this.externalBrowser.sendOpenSession(data);
                // Set only by reloadSession, so plain first loads skip synchronize.
                if (needsSessionSync) {
                    this.externalBrowser.sendSynchronize();
                    needsSessionSync = false;
                }

            }

            // A recording still running in the core is announced to the page again so it resumes
            // streaming state after the handshake.
            if(sdkCore.IsRecording()){
                sendStartRecording(RecordEventType.StartRecordingViaApi);
            }

        }

    }

    /**
     * Compares numerically, segment by segment, against 3.8.16172.102, treating missing segments
     * as 0. The first differing segment decides, and segments that fail to parse are skipped.
     * Examples: 3.9.0 → true (8 < 9); 3.7.99999 → false; 3.8 → false (16172 > 0); an empty or
     * equal string → true.
     */
    private boolean isVersionCompatible(String webViewVersion){

        if(webViewVersion.equals("3.8.16172.102")){
            return true;
        }

        if(webViewVersion.isEmpty()){
            return true;
        }

        String[] expectedVersion = "3.8.16172.102".split("\\.", 0);
        String[] actualVersion = webViewVersion.split("\\.", 0);

        int maxLength = Math.max(expectedVersion.length, actualVersion.length);
        for (int index = 0; index < maxLength; index++) {
            String expectedSubVersion = expectedVersion.length <= index ? "0" : expectedVersion[index];
            String actualSubVersion = actualVersion.length <= index ? "0" : actualVersion[index];

            try {
                int expectedSubVersionAsInt = Integer.parseInt(expectedSubVersion);
                int actualSubVersionAsInt = Integer.parseInt(actualSubVersion);
                if (expectedSubVersionAsInt < actualSubVersionAsInt) {
                    return true;
                }
                if (expectedSubVersionAsInt > actualSubVersionAsInt) {
                    return false;
                }
            } catch (Exception ignore) {

            }
        }

        return true;

    }

    public void registerListeners(){

        // Undone in destroy; until then every core event reaches this controller.
        sdkCore.addListener(this);
        connectivityReceiver.setListener(this);

    }

    /**
     * Detaches both listeners and unregisters the receiver, then posts a last session reuse to the
     * main thread, where it runs after destroy returns.
     */
    public void destroy(){

           sdkCore.removeListener(this);
           connectivityReceiver.setListener(null);
           this.webView.getContext().unregisterReceiver(connectivityReceiver);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                reuseServerSession();
            }
        });
    }

    @Override
    public void onAudioData(String streamId) {

        try {
            JSONObject obj = new JSONObject();
            obj.put("method", "onData");
            obj.put("data", streamId);
            String jsonString = JSONObjectInstrumentation.toString(obj);
            externalBrowser.sendToRecorder(jsonString);

        } catch (JSONException e) {
            Logger.verbose("WebViewController", e.toString());
        }

    }

    @Override
    public void onSettingsAvailable() {
        // Probes only if the page is not already known to be enabled, and never in web-view mode.
        if(!this.pageSpeechEnabled && !SpeechAnywhereManager.getInstance().isWebViewMode()){
            injectSpeechScript();
        }
    }
}
