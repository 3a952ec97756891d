/*
 * Exposes a JavaScript-callable postMessage to a WebView and forwards each message to the web
 * bridge of the layout's implementation. attachToWebView must run first to turn on JavaScript and
 * register this object. Forwarding also needs enabled set true and view assigned; otherwise
 * messages are dropped.
 */
package com.ixnotec.speechanywhere.internal;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JavascriptBridge {
    public boolean enabled;
    public SpeechAnywhereLayout view;

    /**
     * Attaches the JavaScript bridge to the specified WebView.
     *
     * @param wvWebView The WebView to attach the JavaScript bridge to
     */
    public void attachToWebView(WebView wvWebView) {
        wvWebView.getSettings().setJavaScriptEnabled(true);
        wvWebView.addJavascriptInterface(this, "NUSAINativeMessageHandler");
    }

    public void setView(SpeechAnywhereLayout view) {
        this.view = view;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @SuppressWarnings("JavascriptInterface")
    @JavascriptInterface
    public void postMessage(String message) {
        if (enabled && view.implementation.getWebBridge() != null) {
            view.implementation.getWebBridge().onWebMessage(message);
        }
    }
}
