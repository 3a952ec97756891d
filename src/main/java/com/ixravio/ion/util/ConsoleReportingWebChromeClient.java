package com.ixravio.ion.util;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixravio.ion.log.Logger;
import com.ixravio.ion.security.IonApplication;

/**
 * {@link WebChromeClient} that reports JavaScript console messages
 */
public class ConsoleReportingWebChromeClient extends WebChromeClient {

    public static final String TAG = ConsoleReportingWebChromeClient.class.getSimpleName();

    public final WebViewClient client;

    public final WebView webView;

    public final boolean enableWebViewAlerts;

    public ConsoleReportingWebChromeClient(final WebViewClient client, final WebView webView) {
        this.client = client;
        this.webView = webView;
        // A missing setting counts as false; parseBoolean accepts "true" in any case.
        final String enableWebviewAlerts = IonApplication.getInstance().getBuildSettings().getValue("enableWebviewAlerts");
        this.enableWebViewAlerts = enableWebviewAlerts != null && Boolean.parseBoolean(enableWebviewAlerts);
    }

    /**
     * Log receipt of a JavaScript console message
     *
     * @param consoleMessage Console message received in the WebView from injected JavaScript
     * @return Indicator of whether this method handled the call; always <code>true</code>
     */
    @Override
    public boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        final ConsoleMessage.MessageLevel messageLevel = consoleMessage.messageLevel();
        final String message = (messageLevel + ": " + consoleMessage.message() + " -- From JS on line "
                + consoleMessage.lineNumber() + " of "
                + consoleMessage.sourceId());
        switch (messageLevel) {
            case ERROR:
                Logger.e(TAG, message);
                break;
            case DEBUG:
                Logger.d(TAG, message);
                break;
            case LOG:
                Logger.i(TAG, message);
                break;
            case TIP:
                Logger.v(TAG, message);
                break;
            case WARNING:
                Logger.w(TAG, message);
                break;
            // Any level not listed above is logged as an error, followed by a second line naming
            // the unexpected level.
            default:
                Logger.e(TAG, message);
                final String invalidConsoleLevel = "ConsoleMessage.messageLevel value: " + messageLevel + " is not a valid value.";
                Logger.e(TAG, invalidConsoleLevel);
                break;
        }
        // Returning true marks the message as handled, so the WebView does not log it itself.
        return true;
    }

    /**
     * Alerts are not supported. When webview alerts are enabled a warning is logged and the default handling is
     * used; otherwise the alert is confirmed right away.
     */
    @Override
    public boolean onJsAlert(WebView view, final String url, String message, JsResult result) {
        boolean handled;
        // Returning false leaves the dialog to the WebView's default handling.
        if (enableWebViewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            handled = false;
        } else {
            // Confirming without a dialog lets the page's JavaScript continue as if the user
            // pressed OK.
            result.confirm();
            handled = true;
        }
        return handled;
    }

    /**
     * Handles the page's onbeforeunload dialog. When webview alerts are enabled a warning is logged and the default
     * handling is used; otherwise the result is confirmed right away so the page is not left waiting on a dialog.
     */
    @Override
    public boolean onJsBeforeUnload(WebView view, final String url, String message, JsResult result) {
        boolean handled;
        if (enableWebViewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            handled = false;
        } else {
            // Confirming lets the page unload without waiting on a dialog.
            result.confirm();
            handled = true;
        }
        return handled;

    }

    /**
     * Confirm dialogs are not supported. When webview alerts are enabled a warning is logged and the default handling
     * is used; otherwise the dialog is confirmed right away.
     */
    @Override
    public boolean onJsConfirm(WebView view, final String url, String message, JsResult result) {
        boolean handled;
        if (enableWebViewAlerts) {
            Logger.w(TAG, "Alerts are not supported in Orion and should be deprecated.");
            handled = false;
        } else {
            // Confirming makes the page's confirm() call return true.
            result.confirm();
            handled = true;
        }
        return handled;
    }
}
