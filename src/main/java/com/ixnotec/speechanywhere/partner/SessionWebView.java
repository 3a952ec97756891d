/*
 * Holds one shared session object: getSharedSession creates a DefaultSessionWebView on the first
 * call, unless the public static field was set earlier, and then returns it.
 */
package com.ixnotec.speechanywhere.partner;

import android.webkit.WebView;

public abstract class SessionWebView {
    public static SessionWebView SessionWebViewInstance;

    public static SessionWebView getSharedSession() {
        if (SessionWebViewInstance == null) {
            SessionWebViewInstance = new DefaultSessionWebView();
        }

        return SessionWebViewInstance;
    }

    public abstract void registerForSpeechRecognition(WebView webView, boolean enableSpeech);
}
