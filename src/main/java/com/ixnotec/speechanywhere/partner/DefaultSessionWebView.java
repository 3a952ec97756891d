/*
 * Default implementation that hands the WebView and its speech flag straight to the shared
 * SpeechAnywhereManager's web-view mode setting.
 */
package com.ixnotec.speechanywhere.partner;

import android.webkit.WebView;

import com.ixnotec.speechanywhere.internal.SpeechAnywhereManager;

public class DefaultSessionWebView extends com.ixnotec.speechanywhere.partner.SessionWebView
{
    @Override
    public void registerForSpeechRecognition(WebView webView, boolean enableSpeech)
    {
        SpeechAnywhereManager.getInstance().setWebViewMode(webView, enableSpeech);
    }
}
