package com.ixravio.ion.webview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.operations.RemoteErrorLog;
import com.ixravio.ion.security.IonActivity;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.security.IonAuthnApplication;
import com.ixravio.ion.security.R;
import com.ixravio.ion.security.SecuritySettingsActivity;
import com.ixravio.ion.security.authentication.AuthenticationManager;
import com.ixravio.ion.security.authentication.IonResponseHandler;
import com.ixravio.ion.util.ConsoleReportingWebChromeClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * <p>Extension of {@link WebView} delegating client functionality to an {@link IonWebViewClient}, which provides:</p>
 *
 * <ul>
 * <li>javascript integration through local broadcast receivers and {@link JSMessageInterface}</li>
 * <li>loading indicator</li>
 * <li>http status handling</li>
 * <li>generic UI error recovery</li>
 * </ul>
 *
 * <h2>Related classes</h2>
 *
 * <ul>
 * <li>{@link JSMessage}: representation of the message sent back and forth between this web view and the page's
 * javascript.</li>
 * <li>{@link JSMessageInterface} and {@link NullSafeJSMessageDeserializer} work together to convert JSON to
 * JSMessage</li>
 * </ul>
 *
 * <h2>Integration</h2>
 *
 * <p>Add the IonWebView to a layout instead of a plain WebView and call
 * {@link #setWebViewListener(WebViewListenerBase)} to plug in an implementation of {@link WebViewListenerBase} that
 * will handle the events coming back from the WebView.</p>
 */
@Instrumented
public class IonWebView extends WebView {
    public static final String ANDROID_CLIENT_HEADER = "Android-1.0.0";

    public static final String CLIENT_SOURCE = "client";

    public static final String TAG = IonWebView.class.getSimpleName();

    public static final String CLIENT_ID_HEADER = "IXRAVIO-CLIENT-ID";

    public static final String MESSAGE_HEADERS = "headers";

    public static final String MESSAGE_CAPABILITIES = "capabilities";

    /**
     * The content view for displaying error messages.
     */
    public RelativeLayout errorViewContainer;

    /**
     * The content view for displaying loading status.
     */
    public FrameLayout progressBarContainer;

    /**
     * Flag indicating if dictation is allowed. When set to false, the privateImeOptions of the EditorInfo are set to
     * disable dictation.
     */
    public boolean allowDictation = true;

    /**
     * A unique id for this webview.
     */
    public final String tag = UUID.randomUUID().toString();

    /**
     * The handler that is given the http status codes reported by javascript.
     */
    public IonResponseHandler ionResponseHandler;

    /**
     * A reference to the {@link IonWebViewClient} we are delegating to.
     */
    public IonWebViewClient webViewClient;

    /**
     * A broadcast receiver for receiving javascript messages.
     */
    public final BroadcastReceiver jsMessageResponseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = intent.getStringExtra(JSMessageInterface.JS_MESSAGE_TAG);
            if (tag == null || IonWebView.this.tag.equals(tag)) {
                String body = intent.getStringExtra(JSMessageInterface.JS_MESSAGE_BODY);
                sendJavaScriptMessage(body);
            }
        }
    };

    /**
     * A broadcast receiver for http status messages.
     */
    public final BroadcastReceiver httpStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = intent.getStringExtra(JSMessageInterface.JS_MESSAGE_TAG);
            if (tag != null && tag.equals(IonWebView.this.tag)) {
                String body = intent.getStringExtra(JSMessageInterface.JS_MESSAGE_BODY);
                Gson gson = new Gson();
                JSMessage jsMessage = GsonInstrumentation.fromJson(gson, body, JSMessage.class);
                JsonElement code = jsMessage.getMetaData().get(JSMessageInterface.STATUS_CODE_KEY);
                if (code == null) {
                    Logger.w(TAG, "httpStatusReceived message without " + JSMessageInterface.STATUS_CODE_KEY);
                    return;
                }
                int statusCode = code.getAsInt();
                if (ionResponseHandler != null && (!IonAuthnApplication.isSSOEnabled() || IonActivity.getCurrentIONBaseActivity() != null)) {
                    IonActivity ionActivity = getContext() instanceof IonActivity ? (IonActivity) getContext() : IonActivity.getCurrentIONBaseActivity();
                    ionResponseHandler.handleStatus(statusCode, ionActivity);
                }
                if (webViewClient != null) {
                    WebViewListenerBase listener = webViewClient.getWebViewListener();
                    if (listener != null) {
                        listener.onHttpStatusResponse(statusCode);
                    }
                }
            }
        }
    };

    /**
     * A broadcast receiver for receiving messages for javascript to ask the native framework what capabilities it
     * supports.
     */
    public final BroadcastReceiver capabilityDiscoverMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tag = intent.getStringExtra(JSMessageInterface.JS_MESSAGE_TAG);
            if (tag == null || !tag.equals(IonWebView.this.tag)) {
                return;
            }
            String body = intent.getStringExtra(JSMessageInterface.JS_MESSAGE_BODY);
            Gson gson = new Gson();
            JSMessage jsMessage = GsonInstrumentation.fromJson(gson, body, JSMessage.class);
            sendCapabilityResponse(jsMessage.getMessageId());
        }
    };

    /**
     * A broadcast receiver for receiving messages for javascript to ask the native framework to lock the current
     * session.
     */
    public final BroadcastReceiver authenticationLockMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IonApplication.getInstance().getAuthenticationManager().lockSession(IonActivity
                                                                                        .getCurrentIONBaseActivity
                                                                                                ());
        }
    };

    /**
     * A broadcast receiver for receiving messages for javascript to ask the native framework to log out.
     */
    public final BroadcastReceiver authenticationLogoutMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IonApplication.getInstance().getAuthenticationManager().userInitiatedLogout(IonActivity
                                                                                               .getCurrentIONBaseActivity
                                                                                                       ());
        }
    };

    /**
     * A broadcast receiver for receiving messages for javascript to ask the native framework to show security settings.
     */
    public final BroadcastReceiver authenticationShowSecurityMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IonActivity currentActivity = IonActivity.getCurrentIONBaseActivity();
            if (currentActivity == null) {
                Logger.w(TAG, "no current activity to show security settings");
                return;
            }
            currentActivity.startActivity(new Intent(currentActivity, SecuritySettingsActivity.class));
        }
    };

    /**
     * A button click listener for the error view's reload button.
     */
    public final OnClickListener errorRetryOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.i(TAG, "attempting to reload page");
            showLoadingView();
            if (errorViewContainer != null) {
                errorViewContainer.setVisibility(View.GONE);
            }
            if (webViewClient.getWebViewListener() != null) {
                webViewClient.getWebViewListener().resetLoadSucceeded();
            }
            reload();
        }
    };

    /**
     * Constructor to inflate WebView from XML.
     *
     * @param context The Activity's context
     * @param attrs The Android attributes
     */
    public IonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor to create the WebView from code.
     *
     * @param context The Activity's context
     */
    public IonWebView(Context context) {
        super(context);
        init();
    }

    /**
     * Show loading view.
     */
    private void showLoadingView() {
        if (webViewClient.getWebViewListener() != null && webViewClient.getWebViewListener().isHostView(this)) {
            Logger.i(TAG, "showLoadingView");
            if (progressBarContainer == null) {
                progressBarContainer = (FrameLayout) LayoutInflater.from(getContext()).inflate(
                        R.layout.webview_loading,
                        this,
                        false);
                addView(progressBarContainer);
            } else {
                progressBarContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unregisters registered broadcast receivers and calls superclass destroy.
     */
    @Override
    public void destroy() {
        // clean up broadcast receivers
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(jsMessageResponseReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(httpStatusReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(capabilityDiscoverMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(authenticationLockMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(authenticationLogoutMessageReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(authenticationShowSecurityMessageReceiver);
        super.destroy();
    }

    /**
     * Handle network errors.
     */
    public void handleError() {
        if (errorViewContainer == null) {
            errorViewContainer = (RelativeLayout) LayoutInflater.from(getContext())
                                                                .inflate(R.layout.webview_error, this, false);
            errorViewContainer.findViewById(R.id.retryButton)
                              .setOnClickListener(errorRetryOnClickListener);
            addView(errorViewContainer);
        } else {
            errorViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handle page load finished.
     */
    public void handleOnPageFinished() {
        if (progressBarContainer != null) {
            progressBarContainer.setVisibility(View.GONE);
        }
    }

    @SuppressLint("addJavascriptInterface")
    public void init() {
        Logger.i(TAG, "using default WebViewListenerBase. Override with setWebViewListener(WebViewListenerBase)");
        init(new WebViewListenerBase());
    }

    @Override
    public void loadUrl(String url) {
        Map<String, String> headers = Collections.singletonMap(CLIENT_ID_HEADER, ANDROID_CLIENT_HEADER);
        loadUrl(url, headers);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (!allowDictation) {
            outAttrs.privateImeOptions = "nm";
        }
        return super.onCreateInputConnection(outAttrs);
    }

    /**
     * Send a message to javascript listing the capabilities that the native framework supports.
     *
     * @param messageId the message id of the capability discovery request
     */
    public void sendCapabilityResponse(String messageId) {
        IonApplication application = IonApplication.getInstance();
        JsonObject frameworkJSCapabilities = application.getFrameworkJSCapabilities();
        JsonObject nested = (JsonObject) frameworkJSCapabilities.get(MESSAGE_CAPABILITIES);
        HashMap<String, Boolean> applicationJSCapabilities = application.getApplicationJSCapabilities();
        if (applicationJSCapabilities != null) {
            for (String capability : applicationJSCapabilities.keySet()) {
                JsonPrimitive entry = new JsonPrimitive(applicationJSCapabilities.get(capability));
                nested.add(capability, entry);
            }
        }
        JSMessage jsMessage = new JSMessage();
        jsMessage.setMessageId(messageId);
        jsMessage.setMessageType(JSMessageInterface.CAPABILITY_MESSAGE);
        Gson gson = new Gson();
        jsMessage.setMetaData(frameworkJSCapabilities);
        jsMessage.setSuccess(true);
        jsMessage.setSource(CLIENT_SOURCE);
        sendJavaScriptMessage(GsonInstrumentation.toJson(gson, jsMessage));
    }

    /**
     * Send a JSMessage over to javascript
     *
     * @param jsmessage a JSMessage to send over to javascript
     */
    public void sendJavaScriptMessage(JSMessage jsmessage) {
        jsmessage.setSource(CLIENT_SOURCE);
        Gson gson = new Gson();
        String s = GsonInstrumentation.toJson(gson, jsmessage);
        sendJavaScriptMessage(s);
    }

    /**
     * Enables or disables dictation by utilizing the {@code privateImeOptions} flag in EditorInfo.
     *
     * @param flag Flag indicating if dictation is allowed. When set to false dictation is disabled.
     */
    public void setAllowDictation(boolean flag) {
        allowDictation = flag;
    }

    /**
     * Provide {@link WebViewListenerBase} so host Activity may know what's happening.
     *
     * @param webViewListener {@link WebViewListenerBase}
     */
    public void setWebViewListener(WebViewListenerBase webViewListener) {
        webViewClient.setWebViewListener(webViewListener);
        if (webViewListener != null) {
            webViewListener.setHostView(this);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (additionalHttpHeaders == null) {
            additionalHttpHeaders = Collections.singletonMap(CLIENT_ID_HEADER, ANDROID_CLIENT_HEADER);
        } else if (!additionalHttpHeaders.containsKey(CLIENT_ID_HEADER)) {
            additionalHttpHeaders.put(CLIENT_ID_HEADER, ANDROID_CLIENT_HEADER);
        }
        if (webViewClient.getWebViewListener() != null) {
            webViewClient.getWebViewListener().resetLoadSucceeded();
        }
        if (!URLUtil.isJavaScriptUrl(url)) {
            Logger.i(TAG, "not a javascript url. Showing loading view.");
            showLoadingView();
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Configures the web settings, the clients, the javascript interface and the broadcast receivers.
     *
     * @param webViewListener {@link WebViewListenerBase} to listen for ION-specific WebView events.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void init(WebViewListenerBase webViewListener) {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);

        // Disallow file access in the WebView.
        settings.setAllowFileAccess(false);

        // Let the WebView respect the viewport meta tag.
        settings.setUseWideViewPort(true);

        // Zoom out content that is wider than the viewport.
        settings.setLoadWithOverviewMode(true);

        // Enable built-in zoom controls.
        settings.setBuiltInZoomControls(true);

        // Hide the on-screen zoom buttons.
        settings.setDisplayZoomControls(false);

        // For the client to be capable of letting the user zoom, we set support zoom to true.
        settings.setSupportZoom(true);

        // Disable saving form data
        settings.setSaveFormData(false);

        RemoteErrorLog.setWebViewVersion(settings.getUserAgentString());

        if (webViewListener != null) {
            webViewListener.setHostView(this);
        }

        // If we are an ION application and we have a response handler, keep a reference to it since it is given the
        // http status codes reported by javascript.
        IonApplication ionApplication = IonApplication.getInstance();
        if (ionApplication != null) {
            AuthenticationManager authManager = ionApplication.getAuthenticationManager();
            if (authManager != null && authManager.getResponseHandler() != null) {
                ionResponseHandler = authManager.getResponseHandler();
            }
        }

        webViewClient = new IonWebViewClient(getContext(), webViewListener);

        setWebChromeClient(new ConsoleReportingWebChromeClient(webViewClient, this));
        setWebViewClient(webViewClient);

        addJavascriptInterface(new JSMessageInterface(getContext(), tag), "Android");

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(jsMessageResponseReceiver,
                                                         new IntentFilter(
                                                                 JSMessageInterface.JS_MESSAGE_RESPONSE));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(httpStatusReceiver,
                                                         new IntentFilter(JSMessageInterface.JS_MESSAGE + JSMessageInterface.STATUS_CODE_MESSAGE));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(capabilityDiscoverMessageReceiver,
                                                         new IntentFilter(JSMessageInterface.JS_MESSAGE +
                                                                                  JSMessageInterface.CAPABILITY_MESSAGE));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(authenticationLockMessageReceiver,
                                                         new IntentFilter(JSMessageInterface.JS_MESSAGE +
                                                                                  JSMessageInterface.LOCK_MESSAGE));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(authenticationLogoutMessageReceiver,
                                                         new IntentFilter(JSMessageInterface.JS_MESSAGE +
                                                                                  JSMessageInterface.LOGOUT_MESSAGE));

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(authenticationShowSecurityMessageReceiver,
                                                         new IntentFilter(JSMessageInterface.JS_MESSAGE +
                                                                                  JSMessageInterface.SECURITY_SETTINGS_MESSAGE));
    }

    /**
     * Send a javascript message response
     *
     * @param jsonResponse Javascript to be sent to the web page
     */
    private void sendJavaScriptMessage(final String jsonResponse) {
        Logger.d(TAG, "Sending js response: " + jsonResponse);
        String script = "window.ionClient.messaging.sendMessage(" + jsonResponse + ");";
        evaluateJavascript(script, null);
    }

}
